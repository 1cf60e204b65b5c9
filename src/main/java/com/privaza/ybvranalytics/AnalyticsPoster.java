/*
 * Copies a batch of JSON events when constructed, then, on a background thread, sends them to the
 * given URL in one HTTP POST body. Each event is serialized with Gson and followed by a newline.
 * After the body is closed, the code reads the response code. A code of 400 or above has the start
 * of the error stream logged under code 2601; any other code has the start of the response body
 * read and dropped. Exceptions are logged under code 2600, and the connection is disconnected in
 * the finally block.
 */
package com.privaza.ybvranalytics;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privaza.ybvrlib.YBVRLog;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Posts a batch of events to the given URL, one JSON object per line
class AnalyticsPoster extends AsyncTask<String, Void, String> {

    private ArrayList<JsonObject> events;
    private String url;

    public AnalyticsPoster(String url, ArrayList<JsonObject> events) {
        // Builds a new list with the same JsonObject references, so later adds or removes on the
        // caller's list do not change what is posted; edits to the event objects themselves still
        // show through.
        this.events = new ArrayList<JsonObject>(events.size());
        for (JsonObject evt : events)
            this.events.add(evt);
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params) {
        Gson gson = new Gson();
        HttpURLConnection urlConnection = null;
        try {
            URL theURL = new URL(url);
            urlConnection = (HttpURLConnection) theURL.openConnection();
            urlConnection.setRequestMethod("POST");
            // Both timeouts are 10000 ms (10 s); if either runs out, the exception lands in the
            // catch block and is logged rather than thrown.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            for (JsonObject event : events) {
                dos.writeBytes(gson.toJson(event) + "\n");
            }
            int length = dos.size();

            dos.flush();
            dos.close();

            // Closing the output stream completes the request body; getResponseCode then waits for
            // the server's status line.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode >= 400) {
                // Get the error stream
                InputStream stream = urlConnection.getErrorStream();

                // Only one read call is made, so at most 5000 bytes of the error body reach the
                // log message.
                byte[] buffer = new byte[5000];
                stream.read(buffer);

                // Now you have the error message from the server, forward it to the log
                YBVRLog.logError("YBVRAnalytics", "Analytics error. Error code received from the server :" + new String(buffer), 2601);
                // Close this stream
                stream.close();
            }
            else {
                // The success body is read once into a buffer that is then dropped; nothing from
                // it is logged or returned.
                InputStream stream = urlConnection.getInputStream();
                byte[] buffer = new byte[5000];
                stream.read(buffer);
                stream.close();
            }
        }
        catch (Exception ex) {
            YBVRLog.logException("YBVRAnalytics", "Analytics exception. An error occurred while posting URL within Poster ", ex, 2600);
        }
        finally {
            // urlConnection stays null if the URL is malformed or openConnection fails, hence the
            // check before disconnecting.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // The empty string is the task's result on every path through this method.
        return "";
    }
}
