/*
 * Runs one HTTP GET off the main thread through AsyncTask and passes the response text to a
 * listener on the UI thread. doInBackground calls download, which returns the body on HTTP 200, an
 * empty string on any other status and null if an exception is thrown. onPostExecute forwards that
 * value unchanged through deliverResult.
 */
package com.zalrotro.korea.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetTask extends AsyncTask<String, Integer, String> {

    public interface ResultListener {
        void onResult(String data);
    }

    public ResultListener listener;

    public HttpGetTask(ResultListener listener) {
        this.listener = listener;
    }

    protected String download(String... urlArr) {
        String result = null;

        try {
            // Only the first argument is used as the URL, and any others are ignored.
            URL url = new URL(urlArr[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts are each 10000 ms, that is 10 seconds.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoInput(true);

            int response_code = conn.getResponseCode();
            System.out.println("[TRACE], response code : " + response_code);
            if (response_code == HttpURLConnection.HTTP_OK) {
                InputStream istream = conn.getInputStream();
                InputStreamReader data = new InputStreamReader(istream, "UTF-8");
                BufferedReader reader = new BufferedReader(data);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a \n added back, and a body
                    // of two lines comes out as "a\nb\n".
                    sb.append(line + "\n");
                }
                reader.close();

                result = sb.toString();
            } else {
                conn.disconnect();
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected String doInBackground(String... urlArr) {
        return download(urlArr);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        // The listener is called on every outcome, so it must handle null, an empty string and
        // body text alike.
        listener.onResult(result);
    }
}
