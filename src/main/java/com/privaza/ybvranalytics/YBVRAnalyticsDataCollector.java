/*
 * Holds the player and network metrics that analytics reports read. Every field is static, so all
 * instances share one set of values; the instance setters and loggers write those statics through
 * `this`. Event counters and byte totals grow through the log* methods and are handed out and
 * zeroed by the matching pop* methods. Gauges such as bandwidth, buffer length and playback state
 * are overwritten by setters, and the K* getters divide them by 1024. A video format change from
 * the player records the bitrate and format id and, through the camera setup, the camera and its
 * maximum bitrate. setVideoTimestamp turns each video timestamp into an end-to-end latency.
 */
package com.privaza.ybvranalytics;

import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.b.y1OK;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.privaza.ybvrlib.YBVRDashCameraSetup;
import com.privaza.ybvrlib.YBVRLog;

/**
 * Registered with the player as its InfoListener; onVideoFormatEnabled is the only callback here
 * that does any work.
 */
public class YBVRAnalyticsDataCollector implements VideoExoPlayer.InfoListener {
    public final static String TAG = "YBVRAnalyticsDataCollector";
    /**
     * The lastEval* values change only through their setters and return to "" or 0 on clear.
     */
    private static String lastEvalFormatSelected = "";
    private static int lastEvalQueueSize = 0;
    private static int lastEvalViewportQueueSize = 0;
    private static int lastEvalFormatBitrateSelected = 0;

    /**
     * -1 is the value before any face is reported and again after clear.
     */
    private static int faceDisplayed = -1;
    /**
     * 0 is also what setFormatEnabled stores when no camera setup is present.
     */
    private static int camEnabled = 0;
    private static int videoChunksLoaded = 0;
    private static int videoChunksDiscarded = 0;
    private static int videoChunksRearranged = 0;
    private static int audioChunksLoaded = 0;
    private static int audioChunksDiscarded = 0;
    private static int lateLoadsTriggered = 0;
    private static int bufferingsTriggered = 0;
    private static int chunkErrors = 0;
    private static int timeToFirstFrame = 0;

    /**
     * Byte totals add whatever values the log*ChunkBytesLoaded methods are given, with no unit
     * conversion, until popped.
     */
    private static long videoChunkBytesLoaded = 0;
    private static long audioChunkBytesLoaded = 0;

    private static long bandwidth = 0;  // calculated bandwidth estimate
    private static long bandwidthPct25 = 0;  // 25% percentile of bandwidth bin
    private static long bandwidthPct75 = 0;  // 75% percentile of bandwidth bin
    private static long eqBandwidth = 0;  // equivalent bandwidth
    private static float playbackSpeed = 0;  // playback speed factor
    private static long bitrateEnabled = 0;  // current video chunks bitrate
    /**
     * -1 is the value whenever no camera setup has supplied a maximum bitrate.
     */
    private static long camEnabledMaxBitrate = -1;  // based on bitrate of enabled chunks and cameraSetup

    private static long videoTimestamp = 0;
    private static long endToEndLatencyMs = 0;
    /**
     * Integer.MIN_VALUE is widened to long and shifts the computed epoch time back by
     * 2,147,483,648 ms (about 24.8 days). Until setTimestampOffsetMs is called, the window check
     * in setVideoTimestamp therefore passes only if videoTimestamp alone is about that far ahead
     * of the clock.
     */
    private static long timestampOffsetMs = Integer.MIN_VALUE;

    private static long bufferLength = 0;

    /**
     * Playback state starts at 1 and clear sets it back to 1.
     */
    private static int currentPlaybackState = 1;
    private static String formatEnabled = "n/a";

    /**
     * clear does not touch rootURL, so it survives between sessions.
     */
    private static String rootURL;

    /**
     * Shared by all instances; clear sets it to null, so later format changes yield camera 0 and
     * max bitrate -1 until setCameraSetup is called again.
     */
    private static YBVRDashCameraSetup cameraSetup = null;

    /**
     * Static so it can be set before any collector exists; it affects only the next
     * setFormatEnabled call and does not recompute camEnabled for the format already enabled.
     */
    public static void setCameraSetup(YBVRDashCameraSetup cameraSetup) {
        YBVRAnalyticsDataCollector.cameraSetup = cameraSetup;
    }


    /**
     * Puts counters, totals and gauges back to their initial values and drops the camera setup;
     * playbackSpeed, endToEndLatencyMs, timestampOffsetMs and rootURL keep their current values.
     */
    public void clear() {
        faceDisplayed = -1;
        cameraSetup = null;
        bitrateEnabled = 0;
        formatEnabled = "n/a";
        camEnabledMaxBitrate = -1;
        camEnabled = 0;
        timeToFirstFrame = 0;
        videoTimestamp = 0;
        bufferLength = 0;
        bandwidth = 0;
        bandwidthPct25 = 0;
        bandwidthPct75 = 0;
        eqBandwidth = 0;
        currentPlaybackState = 1;
        videoChunksLoaded = 0;
        videoChunksDiscarded = 0;
        videoChunksRearranged = 0;
        chunkErrors = 0;
        audioChunksLoaded = 0;
        audioChunksDiscarded = 0;
        lateLoadsTriggered = 0;
        bufferingsTriggered = 0;
        audioChunkBytesLoaded = 0;
        videoChunkBytesLoaded = 0;
        lastEvalQueueSize = 0;
        lastEvalViewportQueueSize = 0;
        lastEvalFormatSelected = "";
        lastEvalFormatBitrateSelected = 0;
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public long getBandwidthPct25() {
        return bandwidthPct25;
    }

    public long getBandwidthPct75() {
        return bandwidthPct75;
    }

    public long getBitrateEnabled() {
        return bitrateEnabled;
    }

    public long getBufferLength() {
        return bufferLength;
    }

    public int getCamEnabled() {
        return camEnabled;
    }

    // camera max bitrate for current cam, based on camera setup
    public long getCamEnabledMaxBitrate() {
        return camEnabledMaxBitrate;
    }

    // camera max bitrate for current cam, based on camera setup
    public int getCamEnabledMaxKBitrateEnabled() {
        // Java integer division truncates toward zero, so the default -1 gives 0 and 3,000,000
        // gives 2929.
        return (int) (camEnabledMaxBitrate /1024);
    }

    public int getCurrentPlaybackState() {
        return currentPlaybackState;
    }

    public long getEndToEndLatencyMs() {
        return endToEndLatencyMs;
    }

    public long getEqBandwidth() {
        return eqBandwidth;
    }

    public int getFaceDisplayed() {
        return faceDisplayed;
    }

    public String getFormatEnabled() {
        return formatEnabled;
    }

    public long getKBandwidth() {
        // The K* getters truncate, for example 1,500,000 / 1024 = 1464.
        return bandwidth / 1024;
    }

    public long getKBandwidthPct25() {
        return bandwidthPct25 / 1024;
    }

    public long getKBandwidthPct75() {
        return bandwidthPct75 / 1024;
    }

    public int getKBitrateEnabled() {
        return (int) (bitrateEnabled / 1024);
    }

    public long getKEqBandwidth() {
        return eqBandwidth / 1024;
    }

    public int getLastEvalFormatBitrateSelected() {
        return lastEvalFormatBitrateSelected;
    }

    public int getLastEvalFormatKBitrateSelected() {
        return (lastEvalFormatBitrateSelected / 1024);
    }

    public String getLastEvalFormatSelected() {
        return lastEvalFormatSelected;
    }

    public int getLastEvalQueueSize() {
        return lastEvalQueueSize;
    }

    public int getLastEvalViewportQueueSize() {
        return lastEvalViewportQueueSize;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public String getRootURL() {
        return rootURL;
    }


    // time to first frame - default 0
    public int getTtRF() {
        return timeToFirstFrame;
    }
    

    public long getVideoTimestamp() {
        return videoTimestamp;
    }


    /**
     * Adds to the running total that popAudioChunkBytesLoaded returns and zeroes.
     */
    public void logAudioChunkBytesLoaded(long kbs) {
        this.audioChunkBytesLoaded += kbs;
    }


    /**
     * The log*() counters increment static fields, so counts from every instance end up in one
     * total.
     */
    public void logAudioChunkDiscarded() {
        this.audioChunksDiscarded++;
    }

    public void logAudioChunkLoaded() {
        this.audioChunksLoaded++;
    }


    public void logBufferingTriggered() {
        this.bufferingsTriggered++;
    }

    public void logChunkError() {
        this.chunkErrors++;
    }

    public void logLateLoadTriggered() {
        this.lateLoadsTriggered++;
    }

    public void logVideoChunkBytesLoaded(long kbs) {
        this.videoChunkBytesLoaded += kbs;
    }


    public void logVideoChunkDiscarded() {
        this.videoChunksDiscarded++;
    }


    public void logVideoChunkLoaded() {
        this.videoChunksLoaded++;
    }


    public void logVideoChunkRearranged() {
        this.videoChunksRearranged++;
    }

    // listens for the bitrate enabled by the player
    @Override
    public void onVideoFormatEnabled(y1OK format, int trigger, long mediaTimeMs) {
        // Stores format.e8UM_4 as the bitrate and format.e8UM as the format id; the camera fields
        // are derived inside setFormatEnabled.
        setBitrateEnabled(format.e8UM_4); // bitrate - get from format
        setFormatEnabled(format.e8UM); // get from format
    }

    /**
     * The pop* methods return the current value and then zero it. After three logAudioChunkLoaded
     * calls, popAudioChunksLoaded returns 3 and a second call returns 0.
     */
    public long popAudioChunkBytesLoaded() {
        long ret = audioChunkBytesLoaded;
        audioChunkBytesLoaded = 0;
        return ret;
    }


    public int popAudioChunksDiscarded() {
        int ret = audioChunksDiscarded;
        audioChunksDiscarded = 0;
        return ret;
    }

    public int popAudioChunksLoaded() {
        int ret = audioChunksLoaded;
        audioChunksLoaded = 0;
        return ret;
    }


    public int popBufferingsTriggered() {
        int ret = bufferingsTriggered;
        bufferingsTriggered = 0;
        return ret;
    }


    public int popChunkErrors() {
        int ret = chunkErrors;
        chunkErrors = 0;
        return ret;
    }

    public int popLateLoadsTriggered() {
        int ret = lateLoadsTriggered;
        lateLoadsTriggered = 0;
        return ret;
    }

    public long popVideoChunkBytesLoaded() {
        long ret = videoChunkBytesLoaded;
        videoChunkBytesLoaded = 0;
        return ret;
    }

    public int popVideoChunksDiscarded() {
        int ret = videoChunksDiscarded;
        videoChunksDiscarded = 0;
        return ret;
    }

    public int popVideoChunksLoaded() {
        int ret = videoChunksLoaded;
        videoChunksLoaded = 0;
        return ret;
    }


    public int popVideoChunksRearranged() {
        int ret = videoChunksRearranged;
        videoChunksRearranged = 0;
        return ret;
    }


    /**
     * Stored as given; getKBandwidth derives the value divided by 1024.
     */
    public void setBandwidth(long bandwidth) {
        this.bandwidth = bandwidth;
    }


    public void setBandwidthPct25(long bandwidth) {
        this.bandwidthPct25 = bandwidth;
    }


    public void setBandwidthPct75(long bandwidth) {
        this.bandwidthPct75 = bandwidth;
    }

    public void setBitrateEnabled(long bitrateEnabled) {
        this.bitrateEnabled = bitrateEnabled;
    }


    public void setBufferLength(long bufferLength) {
        this.bufferLength = bufferLength;
    }


    /**
     * A value set here stays only until the next setFormatEnabled, which overwrites it.
     */
    public void setCamEnabled(int camEnabled) {
        this.camEnabled = camEnabled;
    }


    public void setCurrentPlaybackState(int currentPlaybackState) {
        this.currentPlaybackState = currentPlaybackState;
    }


    public void setEqBandwidth(long eqBandwidth) {
        this.eqBandwidth = eqBandwidth;
    }

    public void setFaceDisplayed(int faceDisplayed) {
        this.faceDisplayed = faceDisplayed;
    }

    public void setFormatEnabled(String formatEnabled) {
        this.formatEnabled = formatEnabled;
        // get the camera for this format and camera setup and update information
        if (cameraSetup != null) {
            // camEnabled and camEnabledMaxBitrate both come from the camera setup's lookup for
            // this format id.
            this.camEnabled = cameraSetup.getCamIdForFormat(formatEnabled);
            this.camEnabledMaxBitrate = cameraSetup.getCamMaxBitrateForFormat(formatEnabled);
        }
        else {
            // Without a camera setup, both camera fields go back to their defaults of 0 and -1.
            this.camEnabled = 0;
            this.camEnabledMaxBitrate = -1;
        }
    }

    public void setLastEvalFormatBitrateSelected(int qs) {
        this.lastEvalFormatBitrateSelected = qs;
    }

    public void setLastEvalFormatSelected(String qs) {
        this.lastEvalFormatSelected = qs;
    }

    public void setLastEvalQueueSize(int qs) {
        this.lastEvalQueueSize = qs;
    }

    public void setLastEvalViewportQueueSize(int qs) {
        this.lastEvalViewportQueueSize = qs;
    }

    public void setPlaybackSpeed(float ps) {
        this.playbackSpeed = ps;
    }

    public void setRootURL(String rootURL) {
        this.rootURL = rootURL;
    }

    /**
     * The offset is added to each video timestamp in setVideoTimestamp, so it needs to be set
     * before timestamps arrive.
     */
    public void setTimestampOffsetMs(long offsetMs) {
        this.timestampOffsetMs = offsetMs;
    }

    // time to first frame - default 0
    public void setTtRF(int ttRFms) {
        this.timeToFirstFrame = ttRFms;
    }
    
    public void setVideoTimestamp(long videoTimestamp) {
        this.videoTimestamp = videoTimestamp;
        // Worked example: with offset 1000, videoTimestamp 1,700,000,000,000 and a clock of
        // 1,700,000,002,500, the difference is 1500 ms.
        long videoTimestampMs = videoTimestamp + timestampOffsetMs;
        long currentTimeMs = System.currentTimeMillis();
        long secondsFromCurrentTimeMs = currentTimeMs - videoTimestampMs;
        // Only a difference strictly between 0 and 100000 ms replaces the latency. Zero, negative
        // or larger values leave the previous latency, which is still logged below.
        if (0 < secondsFromCurrentTimeMs && secondsFromCurrentTimeMs < 100000) {
            this.endToEndLatencyMs = secondsFromCurrentTimeMs;
        }
        
        YBVRLog.log(TAG, "TIMESTAMP_ANALYSIS videoTimestamp " + videoTimestamp +
                                            " epochTimestampMs " + videoTimestampMs +
                                            " currentTimeMs " + currentTimeMs +
                                            " endToEndLatencyMs " + endToEndLatencyMs);
    }

    /**
     * The remaining callbacks have empty bodies.
     */
    @Override
    public void onAudioFormatEnabled(y1OK format, int trigger, long mediaTimeMs) {

    }

    @Override
    public void onAvailableRangeChanged(int streamIndex, TimeRange availableRange) {

    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, y1OK format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {

    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, y1OK format, long mediaStartTimeMs, long mediaEndTimeMs) {

    }
}
