/*
 * A one-shot background HTTP form post. The caller builds the task with a CallBack and runs it
 * with two strings. doInBackground does all the network and stream work on a worker thread.
 * onPostExecute then hands whatever that returned to the stored callback, so every callback must
 * handle a null result.
 */
package com.zalrotro.korea.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the form body (second argument) to the URL (first argument) off the main thread and hands
 * the response body, or null on any failure or non-200 status, to callBack on the main thread.
 */
public class JsonApiTask extends AsyncTask<String, Integer, String> {

    public interface CallBack {
        void onResponse(String strJson);
    }

    private CallBack callBack;

    public JsonApiTask(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(args[0]).openConnection();
            // Both timeouts are ten seconds, so a stalled connect or read ends in an exception and
            // a null result instead of blocking the worker.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(args[1].getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline put back; the result
                // therefore always ends with a newline, even when the body did not.
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callBack.onResponse(result);
    }
}
