package com.google.gvr.exoplayersupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gvr.exoplayersupport.sample.DASHAsyncRendererBuilder;
import com.google.gvr.exoplayersupport.sample.ExtractorRendererBuilder;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;

/**
 * Creates the ExoPlayer-based video player and the renderer builder for a stream: DASH for streaming type 0, and a
 * single local file otherwise.
 */
public class DefaultVideoPlayerFactory {

    /** The streaming type of a DASH stream. */
    private static final int STREAMING_TYPE_DASH = 0;

    public VideoPlayer createPlayer(Context context) {
        return new VideoExoPlayer(context);
    }

    public AsyncRendererBuilder createRendererBuilder(Context context, int streamingType, String url, String videoId,
            String provider, boolean requiresSecurePlayback) {
        String userAgent = getUserAgent(context);
        if (streamingType == STREAMING_TYPE_DASH) {
            return new DASHAsyncRendererBuilder(context, userAgent, url, videoId, provider, requiresSecurePlayback);
        }
        return new ExtractorRendererBuilder(context, userAgent, url);
    }

    /** Releases a player made by createPlayer. */
    public void destroyPlayer(VideoPlayer player) {
        ((VideoExoPlayer) player).release();
    }

    /** "<package>/<versionName> (Linux;Android <release>)". */
    private static String getUserAgent(Context context) {
        String versionName = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            // The version stays unknown.
        }
        return context.getPackageName() + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
