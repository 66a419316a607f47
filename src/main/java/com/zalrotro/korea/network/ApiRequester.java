/*
 * Builds a form-encoded request body from the constructor arguments and passes it, with one of two
 * fixed endpoint URLs, to a JsonApiTask along with a callback that reads the reply. All the work
 * happens in the constructor, so creating an instance is what triggers the call, and the class
 * keeps no fields afterward. Type 0 sends a name and group id; when the reply's result is a JSON
 * array, the callback rebuilds a summary string and stores the last entry's count through
 * AppPrefs.setLastPoint. Type 1 adds a timestamp and the message, and its callback only prints the
 * reply.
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

import com.zalrotro.korea.prefs.AppPrefs;

public class ApiRequester {

    public ApiRequester(String strName, String strGrpId, String strMsg, int type) {
        String strApi1 = "https://www.relay-api.example:46436/api/v2/q-00r";
        String strApi2 = "https://www.relay-api.example:46436/api/v2/u-00r";
        String postParam = "";

        // The type argument picks both the endpoint and the body. Values other than 0 or 1 match
        // no case, so nothing is built or executed.
        switch (type) {
            case 0:
                try {
                    // Here g is fixed at 1, and strName is percent-encoded as UTF-8, so a space
                    // becomes +. strMsg is not part of this body.
                    postParam = "n=" + URLEncoder.encode(strName, "UTF-8") + "&g=1&t="+strGrpId;
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                    break;
                }
                try {
                    JsonApiTask.CallBack cb = new JsonApiTask.CallBack() {
                        @Override
                        public void onResponse(String strJson) {
                            // A null response ends the callback without touching AppPrefs.
                            if (strJson == null) {
                                return;
                            }
                            try {
                                StringBuilder sb = new StringBuilder();
                                JSONObject json = new JSONObject(strJson);

                                // The result field holds either the word ERROR, compared
                                // case-insensitively, or a JSON array sent as a string, which is
                                // then parsed a second time as a JSONArray.
                                String strRsltData = json.getString("result");
                                if (strRsltData.compareToIgnoreCase("ERROR") == 0) {
                                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                                    return;
                                }

                                JSONArray ja = new JSONArray(strRsltData);
                                String strNameLane = "";
                                String strCount = "";
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo_ = ja.getJSONObject(i);
                                    strNameLane = jo_.getString("name");
                                    // Each name arrives URL-encoded, so it is decoded as UTF-8 and
                                    // trimmed before it is shortened.
                                    strNameLane = URLDecoder.decode(strNameLane, "UTF-8").trim();
                                    strCount = jo_.getString("count");

                                    // Names longer than five characters lose their last five, so
                                    // "abcdefgh" becomes "abc". Names of five characters or fewer
                                    // are kept whole.
                                    if (strNameLane.length() > 5) {
                                        strNameLane = strNameLane.substring(0, strNameLane.length() - 5);
                                    }

                                    // Entries are joined as name--count with -- between entries,
                                    // so two entries ("abc", 3) and ("xyz", 7) give
                                    // "abc--3--xyz--7".
                                    if (i < ja.length() - 1) {
                                        sb.append(strNameLane);
                                        sb.append("--");
                                        sb.append(strCount);
                                        sb.append("--");
                                    } else {
                                        sb.append(strNameLane);
                                        sb.append("--");
                                        sb.append(strCount);
                                        // Only the last array entry reaches AppPrefs, so in the
                                        // example above the stored point is 7. An empty array
                                        // skips the loop and stores nothing.
                                        AppPrefs.setLastPoint(Integer.parseInt(strCount));
                                    }
                                }
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    JsonApiTask task = new JsonApiTask(cb);
                    // The body built above goes to the first endpoint. The second endpoint is used
                    // only by type 1.
                    task.execute(strApi1, postParam);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            case 1:
                String nowDate = "";
                try {
                    // The time is formatted in the Korean locale, and each field value is
                    // URL-encoded. If this block fails, postParam stays empty and the request is
                    // still sent.
                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
                    Date tempDate = new Date();
                    nowDate = sdFormat.format(tempDate);

                    // Fields go in the order vd (timestamp in yyyy.MM.dd HH:mm:ss), n, g fixed at
                    // 1, t and c (the message).
                    postParam = "vd=" + URLEncoder.encode(nowDate, "UTF-8") +
                            "&n=" + URLEncoder.encode(strName, "UTF-8") +
                            "&g=1&t="+URLEncoder.encode(strGrpId, "UTF-8") +
                            "&c="+URLEncoder.encode(strMsg, "UTF-8");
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
                                // Both an ERROR result and any other result are only printed, so
                                // nothing from this reply is stored.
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
                    return;
                }
        }
    }
}
