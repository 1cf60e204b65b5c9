/*
 * Listens to player, info and internal-error events and times a playback session. startSession
 * stores the SystemClock.elapsedRealtime() value, and endSession logs the elapsed time in seconds
 * under the "EventLogger" tag. Of the many callbacks, two keep state: onLoadStarted saves a start
 * time per source id, and onAvailableRangeChanged saves the latest range bounds. Every other
 * callback has an empty body.
 */
package com.privaza.ybvranalytics;

import android.media.MediaCodec;
import android.os.SystemClock;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.b.y1OK;
import com.google.gvr.exoplayersupport.VideoPlayer;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.privaza.ybvrlib.YBVRLog;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Listens to player events and logs the session duration.
 */
public class YBVREventLogger implements VideoPlayer.Listener, VideoExoPlayer.Listener,
        VideoExoPlayer.InfoListener, VideoExoPlayer.InternalErrorListener {


    /**
     * Shared by all instances and set up once in the static block. The US locale keeps the decimal
     * separator a dot on any device, and the two digit limits force exactly two decimals.
     */
    private static final NumberFormat timeFormat;

    static {
        timeFormat = NumberFormat.getInstance(Locale.US);
        timeFormat.setMinimumFractionDigits(2);
        timeFormat.setMaximumFractionDigits(2);
    }

    /**
     * Stays 0 until startSession runs; calling endSession before that reports the time since boot.
     */
    private long sessionStartTime;

    /**
     * Indexed by the sourceId from onLoadStarted.
     */
    private long[] loadStartTimes;
    /**
     * Starts as null and is passed back into getCurrentBoundsUs each time a range changes.
     */
    private long[] bounds;


    public YBVREventLogger() {
        // Four slots, so only source ids 0 to 3 are valid; any other id makes onLoadStarted throw
        // ArrayIndexOutOfBoundsException.
        loadStartTimes = new long[4];
    }

    public void endSession() {
        // elapsedRealtime keeps counting through device sleep. Example: a difference of 125,430 ms
        // becomes 125.43 s and is logged as "end [125.43]".
        long sessionDuration = SystemClock.elapsedRealtime() - sessionStartTime;
        YBVRLog.log("EventLogger", "end [" + timeFormat.format(sessionDuration / 1000f) + "]");
    }

    @Override
    public void onError(VideoPlayer player, Exception e) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {

    }

    @Override
    public void onVideoEvent(VideoPlayer player, int event) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onAudioFormatEnabled(y1OK format, int trigger, long mediaTimeMs) {

    }

    @Override
    public void onAudioTrackInitializationError(com.google.android.exoplayer.a.FHMb.DTIs e) {

    }

    @Override
    public void onAudioTrackWriteError(com.google.android.exoplayer.a.FHMb.UxZm e) {

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        String msg = "audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", "
                + elapsedSinceLastFeedMs + "]";

    }

    @Override
    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
        // Replaces the stored bounds with whatever getCurrentBoundsUs returns for the new range.
        bounds = availableRange.getCurrentBoundsUs(bounds);
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                     long initializationDurationMs) {

    }

    @Override
    public void onDrmSessionManagerError(Exception e) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onLoadError(int sourceId, IOException e) {

    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, y1OK format,
                              long mediaStartTimeMs, long mediaEndTimeMs) {
        // Overwrites any earlier start time for the same source id.
        loadStartTimes[sourceId] = SystemClock.elapsedRealtime();

    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, y1OK format,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                                long loadDurationMs) {

    }

    @Override
    public void onRendererInitializationError(Exception e) {

    }

    @Override
    public void onVideoFormatEnabled(y1OK format, int trigger, long mediaTimeMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {

    }

    /**
     * Marks the start of the session.
     */
    public void startSession() {
        // Calling this again restarts timing; the earlier start time is lost.
        sessionStartTime = SystemClock.elapsedRealtime();
    }
}
