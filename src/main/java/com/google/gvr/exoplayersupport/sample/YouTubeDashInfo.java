package com.google.gvr.exoplayersupport.sample;

import android.os.Handler;
import android.os.Looper;

/**
 * Looks up the DASH manifest URL of a video id of the "YouTube" provider. That site's API is an outside service this
 * project does not reach, so the lookup finds no URL and ends canceled: onPostExecute runs on the main thread with
 * isCanceled() true.
 */
public class YouTubeDashInfo {

    private final String videoId;
    private String url;
    private boolean canceled;

    public YouTubeDashInfo(String videoId) {
        this.videoId = videoId;
    }

    public void execute() {
        canceled = url == null;
        new Handler(Looper.getMainLooper()).post(this::onPostExecute);
    }

    /** Runs on the main thread once the lookup is over. */
    protected void onPostExecute() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The manifest URL found for the video id, or null. */
    public String getUrl() {
        return url;
    }
}
