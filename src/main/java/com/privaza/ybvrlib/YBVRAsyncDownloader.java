/*
 * Downloads a text resource on a background thread and hands the result to a callback on the main
 * thread. doInBackground reads the first URL parameter and fills a map with url, outcome, msg and,
 * once the connection opens, finalUrl; onPostExecute passes that map to the delegate given at
 * construction. The url and outcome keys are set on both the success and the error path, so a
 * callback can tell which request finished and how.
 */
package com.privaza.ybvrlib;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 *******************************************************************************************************************
 * Config file downloader, a generic string file downloader
 *******************************************************************************************************************
 */

public class YBVRAsyncDownloader extends AsyncTask<String, Integer, HashMap<String, String>>
{
    public static final String TAG = "YBVRAsyncDownloader";
    public interface AsyncResponse { public void processFinish(HashMap<String, String> resultMap); }

    private int timeoutMillis = 10000;               // timeout for the download operation

    public AsyncResponse delegate = null;                           // Call back interface

    /**
     * Chains to the one-argument constructor first, then replaces the default 10000 ms used for
     * both connect and read timeouts.
     */
    public YBVRAsyncDownloader(AsyncResponse asyncResponse, int timeoutMillis) {
        this(asyncResponse);
        this.timeoutMillis = timeoutMillis;
    }

    public YBVRAsyncDownloader(AsyncResponse asyncResponse) {
        delegate = asyncResponse;
    }

    @Override
    protected HashMap<String, String> doInBackground(String ... params)
    {
        // Only the first parameter is read; any further URLs are ignored.
        String urlString = params[0]; // URL to call
        String resultToDisplay = "";
        HashMap<String, String>resultMap = new HashMap<>();
        resultMap.put("url", urlString);

        try
        {
            URL url = new URL(urlString);

            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeoutMillis); // timeout for connection
            conn.setReadTimeout(timeoutMillis); // timeout for read operation
            conn.setRequestProperty("Cache-Control", "no-cache");

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {

            // Read after the input stream is opened, so for HTTP it reflects any redirect followed
            // and can differ from url.
            resultMap.put("finalUrl", conn.getURL().toString());

            String inputLine;

            // readLine strips line terminators, so every line, the last included, gets a trailing
            // newline; an empty body leaves msg empty.
            while ((inputLine = in.readLine()) != null) {
                resultToDisplay += inputLine + "\n";
            }

            } finally {
                in.close();
            }

            resultMap.put("outcome", "success");
            resultMap.put("msg", resultToDisplay);
        }
        catch (Exception e)
        {
            YBVRLog.logException(TAG, "doInBackground(): Caught Exception: ", e);
            // Any failure, such as a malformed URL or a timeout, is reported through the map
            // instead of thrown, with msg holding the exception's toString.
            resultMap.put("outcome", "error");
            resultMap.put("msg", e.toString());
        }

        return resultMap;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result)
    {
        // Runs on the UI thread after doInBackground and receives the same map it returned.
        delegate.processFinish(result);
    }
}
