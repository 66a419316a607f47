/*
 * Builds a form-encoded body with group g fixed at 4 and passes it, with one of two fixed endpoint
 * URLs, to a JsonApiTask with a callback that reads the reply. All the work happens in the
 * constructor, so creating an instance triggers the call. Type 0 sends a name and group id, and
 * its callback rebuilds a dash-joined summary of the returned entries without storing it anywhere.
 * Type 1 adds a timestamp and the message and only prints the reply. Any other type sends nothing.
 */
package com.zalrotro.korea.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryApiRequester {

    public CategoryApiRequester(String strName, String strGrpId, String strMsg, int type) {
        String strApi1 = "https://www.relay-api.example:46436/api/v2/q-00r";
        String strApi2 = "https://www.relay-api.example:46436/api/v2/u-00r";
        String postParam = "";

        switch (type) {
            case 0:
                try {
                    // strName is percent-encoded as UTF-8 and strGrpId is appended as given. If
                    // encoding fails, the constructor returns before any task is created.
                    postParam = "n=" + URLEncoder.encode(strName, "UTF-8") + "&g=4&t=" + strGrpId;
                } catch (UnsupportedEncodingException ex1) {
                    ex1.printStackTrace();
                    return;
                }

                try {
                    JsonApiTask.CallBack cb = new JsonApiTask.CallBack() {
                        @Override
                        public void onResponse(String strJson) {
                            // A null response ends the callback at once.
                            if (strJson == null)
                                return;

                            try {
                                StringBuilder sb = new StringBuilder();
                                JSONObject json = new JSONObject(strJson);
                                String strRsltData = json.getString("result");
                                // An ERROR result, matched case-insensitively, is printed with the
                                // raw reply, and parsing stops there.
                                if (strRsltData.compareToIgnoreCase("ERROR") == 0) {
                                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                                    return;
                                }
                                // The result string is itself a JSON array, so it is parsed a
                                // second time.
                                JSONArray ja = new JSONArray(strRsltData);
                                String strNameLane = "";
                                String strCount = "";

                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo_ = ja.getJSONObject(i);
                                    strNameLane = jo_.getString("name");
                                    // Names are URL-decoded as UTF-8 and trimmed before they are
                                    // shortened.
                                    strNameLane = URLDecoder.decode(strNameLane, "UTF-8").trim();
                                    strCount = jo_.getString("count");

                                    // The five-character cut runs twice, so a 12-character name
                                    // becomes 7 and then 2 characters, while an 8-character name
                                    // becomes 3 and the second check leaves it at 3.
                                    if (strNameLane.length() > 5) {
                                        strNameLane = strNameLane.substring(0, strNameLane.length() - 5);
                                    }
                                    if (strNameLane.length() > 5) {
                                        strNameLane = strNameLane.substring(0, strNameLane.length() - 5);
                                    }

                                    // Entries are joined as name--count with -- between them, so
                                    // ("ab", 2) and ("cd", 5) give "ab--2--cd--5". The last entry
                                    // gets no trailing separator.
                                    if (i < ja.length() - 1) {
                                        sb.append(strNameLane);
                                        sb.append("--");
                                        sb.append(strCount);
                                        sb.append("--");
                                    } else {
                                        sb.append(strNameLane);
                                        sb.append("--");
                                        sb.append(strCount);
                                    }
                                }
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    JsonApiTask task = new JsonApiTask(cb);
                    task.execute(strApi1, postParam);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Case 0 returns after starting the task, so it never falls into case 1.
                return;
            case 1:
                String nowDate = "";

                try {
                    // The time is formatted in the Korean locale, and each field value is
                    // URL-encoded. If this block fails, postParam stays empty and the request
                    // still goes out.
                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
                    Date tempDate = new Date();
                    nowDate = sdFormat.format(tempDate);

                    // Fields go in the order vd (timestamp), n, g fixed at 4, t and c (the
                    // message), and each value is URL-encoded.
                    postParam = "vd=" + URLEncoder.encode(nowDate, "UTF-8") +
                            "&n=" + URLEncoder.encode(strName, "UTF-8") +
                            "&g=4&t=" +URLEncoder.encode(strGrpId, "UTF-8") +
                            "&c=" +URLEncoder.encode(strMsg, "UTF-8");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                try {
                    JsonApiTask.CallBack cb = new JsonApiTask.CallBack() {
                        @Override
                        public void onResponse(String strJson) {
                            if (strJson == null) {
                                return;
                            }

                            try {
                                JSONObject json = new JSONObject(strJson);
                                String strRsltData = json.getString("result");
                                // Whether or not the result is ERROR, the reply is only printed
                                // and nothing is kept.
                                if (strRsltData.compareToIgnoreCase("ERROR") == 0) {
                                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse(strJson) : " + strJson);
                                    return;
                                }
                                System.out.println("[TRACE], JsonApiTask.CallBack.onResponse(strJson) : " + strJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    JsonApiTask task = new JsonApiTask(cb);
                    task.execute(strApi2, postParam);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
