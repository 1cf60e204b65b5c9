/*
 * Collects analytics documents in a buffer as pairs of an index header object and a payload
 * object, and starts an AnalyticsPoster on the configured host's "/_bulk" path once the number of
 * added pairs reaches the configured buffer size. reportPeriodic is the main path: each call first
 * adds one document per newly closed viewport change, then one periodic document with playback
 * state, head orientation and telemetry read from the data collector and device position.
 * Configuration is read from YBVRConfigManager in the constructor and again in createSession,
 * which also resets the session id, the buffer and the content timestamp baseline. Setters fill
 * the identity and stream fields that buildUserInfo and buildMessage copy into every document, and
 * appSessionId is static, so all instances share it.
 */
package com.privaza.ybvranalytics;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.privaza.ybvrlib.AngleUtils;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;
import java.util.Locale;

public class YBVRReporter {

    public static final String TAG = "YBVRAnalytics";
    /**
     * Sent as "reporterVersion" in the message block of every document built by buildMessage.
     */
    private String reporterVersion = "10.0b77";
    private String appSignature;
    private String appName;
    private String platform;

    private String host;
    private String port;
    private String protocol;
    private String clientIp;
    private String clientCountry;
    private String analyticsIndex;
    private String viewportChangeIndex;
    private String playerType;
    private String geometry;
    /**
     * Counts index/payload pairs added since the last post, not buffer entries, because
     * flushIfFull is called once per pair.
     */
    private int bufferCount;
    /**
     * Number of pairs per post; the config default of 20 means 40 buffer entries.
     */
    private int bufferSize;
    /**
     * Report period in milliseconds; reportPeriodic uses it to cap how much viewport change time
     * is counted per report.
     */
    private int reportingPace;
    private String userId;
    private String deviceId;
    private String deviceName;
    private String sessionId;
    private String contentProviderId;
    private String contentId;
    private String streamingProtocol;
    /**
     * Content timestamp sent in the previous periodic report, or -1 after construction or
     * createSession.
     */
    private long lastVideoTimestamp;
    /**
     * Newest end timestamp among past viewport changes already walked; starts at 0 and
     * createSession does not reset it.
     */
    private long reportedChangesEnd;
    private String videoUrl;
    /**
     * Alternates header object, payload object, in the order expected by the bulk endpoint.
     */
    private ArrayList<JsonObject> buffer;

    /**
     * Static, so the first maybeCreateAppSession call in any instance fixes it for every reporter
     * while the class stays loaded.
     */
    private static String appSessionId = "undefined";

    /**
     * reportPeriodic converts angles only when this unit's ordinal is 0, so the result depends on
     * the declaration order of AnalyticsAngleUnit.
     */
    private AngleUtils.AnalyticsAngleUnit angleUnit = AngleUtils.AnalyticsAngleUnit.NATIVE_RADIANS;


    public YBVRReporter() {
        // loadConfig runs first so bufferSize and the endpoint fields are set before any report is
        // buffered.
        loadConfig();
        bufferCount = 0;
        buffer = new ArrayList<JsonObject>();
        contentProviderId = "Demo-Provider";
        contentId = "DemoContent";
        videoUrl = "";
        streamingProtocol = "undefined";
        userId = "undefined";
        sessionId = "undefined";
        deviceId = "";
        geometry = "n/a";
        lastVideoTimestamp = -1;
        playerType = "exoplayer1";
        deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
    }

    /**
     * Called once after each index/payload pair is added; the URL is protocol, "://", host, ":",
     * port and "/_bulk", all from loadConfig.
     */
    private void flushIfFull() {

        bufferCount++;
        if(bufferCount == bufferSize) {

            try {
                String completeUrl = protocol + "://" + host + ":" + port + "/_bulk";
                AnalyticsPoster mAnalytics = new AnalyticsPoster(completeUrl, buffer);
                mAnalytics.execute();
            } catch (Exception e) {
                YBVRLog.logException(TAG, "An error occurred while posting URL ", e);
            }
            // The buffer is cleared and the count reset even when creating or starting the poster
            // threw, so a failed batch is dropped rather than retried.
            buffer.clear();
            bufferCount = 0;
        }
    }


    private void loadConfig() {

        // Each getter's second argument is the value used when the key is absent from the
        // configuration.
        bufferSize = YBVRConfigManager.getConfigInt("analyticsBufferSize", 20);
        host = YBVRConfigManager.getConfigString("analyticsHost", "analytics-host.example");
        port = YBVRConfigManager.getConfigString("analyticsPort", "9200");
        protocol = YBVRConfigManager.getConfigString("analyticsProtocol", "http");
        analyticsIndex = YBVRConfigManager.getConfigString("analyticsIndex", "ybvr_demo_analytics_001");
        viewportChangeIndex = YBVRConfigManager.getConfigString("viewportChangeIndex", "vpc_log");

        appSignature = YBVRConfigManager.getConfig().getAppSignature();
        appName = YBVRConfigManager.getConfig().getAppName();
        platform = YBVRConfigManager.getConfig().getPlatform();
        clientIp = YBVRConfigManager.getConfigString("clientIP", "");
        clientCountry = YBVRConfigManager.getConfigString("clientCountry", "");

    }

    /**
     * Must run after setDeviceId and setUserId to include them: deviceId "abc", userId "u1" and
     * time 12345 give sessionId "abcu112345". Pairs still in the buffer are discarded without
     * being posted.
     */
    public void createSession() {
        loadConfig();
        sessionId = deviceId + userId + String.valueOf(System.currentTimeMillis());
        lastVideoTimestamp = -1;
        buffer.clear();
        bufferCount = 0;
    }

    public void maybeCreateAppSession() {
        // Creates a new app-level session ID only if a session does not already exist
        if(appSessionId == "undefined") {
            // The reference comparison above holds only while the field still holds its initial
            // literal, because equal string literals are interned to one object; once assigned
            // here, later calls leave the id unchanged.
            appSessionId = "a-" + deviceId + userId + String.valueOf(System.currentTimeMillis());
        }
    }

    public void reportPeriodic(YBVRAnalyticsDataCollector dataCollector, YBVRDevicePosition devicePosition) {

        // The periodic document's header is built from analyticsIndex before the loop below
        // reassigns index, so that reassignment does not affect it.
        String index = analyticsIndex;

        JsonObject tmpIdx = new JsonObject();
        tmpIdx.addProperty("_index", index);

        JsonObject esIndex = new JsonObject();
        esIndex.add("index", tmpIdx);

        float yaw = devicePosition.getYaw();
        // Maps 0..360 degrees to -pi..pi radians: yaw 270 becomes -90 degrees, about -1.5708.
        if(angleUnit.ordinal() == 0) yaw = ((yaw >= 180) ? (yaw - 360) : yaw) / 180.0f * 3.1415927f;
        float pitch = devicePosition.getPitch();
        // Same wrap as yaw but with the sign flipped: pitch 30 becomes -30 degrees, about -0.5236.
        if(angleUnit.ordinal() == 0) pitch = -1 * ((pitch >= 180) ? (pitch - 360) : pitch) / 180.0f * 3.1415927f;
        float roll = devicePosition.getRoll();
        // Roll is shifted by 180 rather than wrapped: roll 270 becomes 90 degrees, about 1.5708.
        if(angleUnit.ordinal() == 0) roll = (roll - 180.0f) / 180.0f * 3.1415927f;

        // We now extract some data derived from the ongoing and closed viewport changes

        long now = System.currentTimeMillis();

        // Both totals are computed on every call but are only sent in the dash block further down.
        int changeCount = 0;
        int currentChangeMismatchTime = 0;

        // If a viewport change is ongoing we add the time elapsed from its start up to now
        if (devicePosition.hasOpenViewportChange()) {
            // An open change is counted for at most one reporting period: with pace 1000 ms, a
            // change that started 2500 ms ago adds 1000.
            long currentChangeMismatchTime_tmp = Math.min(now - devicePosition.getCurrentViewportChange().getStartTS(), reportingPace);
            currentChangeMismatchTime += (int) currentChangeMismatchTime_tmp;
            YBVRLog.log(TAG, "currentChangeMismatch time=" + currentChangeMismatchTime + " now=" + now + " startTS=" + devicePosition.getCurrentViewportChange().getStartTS());
        }

        /* We now extract the viewport change class objects and inspect them in reverse order.
         * We will stop when we reach one that ended no later than the newest change already reported, so
         * a change that closes just as a report walks the list is still reported by the next one.
         */

        ArrayList<viewportChangeTracker> pastViewportChanges = devicePosition.getPastViewportChanges();
        // The loop raises reportedChangesEnd as it goes; comparing against this snapshot instead
        // keeps the walk going through several changes that are all new in one report.
        long reportedUpTo = reportedChangesEnd;
        // The walk goes from newest to oldest and stops at the first change already reported. This
        // only finds every qualifying change if the list is ordered by end time.
        for(int i = pastViewportChanges.size() - 1; i >=0; i--) {
            viewportChangeTracker vpc = pastViewportChanges.get(i);
            if(vpc.getEndTS() > reportedUpTo) {
                reportedChangesEnd = Math.max(reportedChangesEnd, vpc.getEndTS());
                if(vpc.isClosed()) {
                    Long thisTimestamp = System.currentTimeMillis();

                    JsonObject message = buildMessage(thisTimestamp);
                    JsonObject user = buildUserInfo();

                    JsonObject videoViewState = new JsonObject();
                    videoViewState.addProperty("videoUrl", videoUrl);


                    JsonObject viewState = new JsonObject();
                    viewState.addProperty("timestamp", thisTimestamp);
                    viewState.add("videoViewState",videoViewState);
                    
                    JsonObject viewportChange = new JsonObject();
                    viewportChange.addProperty("startViewport", vpc.getStartViewport());
                    viewportChange.addProperty("endViewport", vpc.getEndViewport());
                    viewportChange.addProperty("startTS", vpc.getStartTS());
                    viewportChange.addProperty("endTS", vpc.getEndTS());
                    viewportChange.addProperty("changeTime", vpc.getViewportChangeTime());
                    viewportChange.addProperty("isCamChange", vpc.isCamChange());

                    JsonObject payload = new JsonObject();
                    payload.add("message", message);
                    payload.add("user", user);
                    payload.add("viewState", viewState);
                    payload.add("viewportChange", viewportChange);

                    index = viewportChangeIndex;

                    JsonObject vpcIndex = new JsonObject();
                    vpcIndex.addProperty("_index", index);

                    JsonObject vpcEsIndex = new JsonObject();
                    vpcEsIndex.add("index", vpcIndex);

                    // Change pairs go in before the periodic pair, and a flush can happen in the
                    // middle of this walk.
                    buffer.add(vpcEsIndex);
                    buffer.add(payload);
                    flushIfFull();

                    // Only the part of the change that falls within the latest reporting period is counted
                    long startTs4Mismatch = Math.max(vpc.getStartTS(), now - reportingPace);
                    // Example: pace 1000, now 10000, change from 8500 to 9600; the start is moved
                    // to 9000, so 600 ms is added.
                    int closedViewportChangemismatch = (int) (vpc.getEndTS() - startTs4Mismatch);
                    currentChangeMismatchTime += closedViewportChangemismatch;
                    changeCount++;
                    YBVRLog.log(TAG, "pastChangeMismatch time="+currentChangeMismatchTime + " realStart=" + vpc.getStartTS() + " adjustedStart=" + startTs4Mismatch + " endTS=" + vpc.getEndTS());
                }
            } else {
                break;
            }
        }


        // The periodic document gets its own timestamp, later than any change document built
        // above.
        Long thisTimestamp = System.currentTimeMillis();

        String state;
        // We determine what playback state we have
        switch(playerType) {
            case "exoplayer1":
                switch(dataCollector.getCurrentPlaybackState()) {
                    case 1:
                        state="idle";
                        break;
                    case 2:
                        state="preparing";
                        break;
                    case 3:
                        state="buffering";
                        break;
                    case 4:
                        state="ready";
                        break;
                    case 5:
                        state="ended";
                        break;
                    default:
                        state="undef";
                        break;
                }
                break;
            case "exoplayer2":
                switch(dataCollector.getCurrentPlaybackState()) {
                    case 1:
                        state="idle";
                        break;
                    case 2:
                        state="buffering";
                        break;
                    case 3:
                        state="ready";
                        break;
                    case 4:
                        state="ended";
                        break;
                    default:
                        state="undef";
                        break;
                }
                break;
            default:
                state="undef";
                break;
        }

        JsonObject message = buildMessage(thisTimestamp);
        JsonObject contentProvider = new JsonObject();
        JsonObject user = buildUserInfo();
        JsonObject videoViewState = new JsonObject();
        JsonObject viewState = new JsonObject();
        JsonObject bufferTelemetry = new JsonObject();
        JsonObject viewEvaluatorTelemetry = new JsonObject();
        JsonObject bandwidthTelemetry = new JsonObject();

        JsonObject google = new JsonObject();

        message.addProperty("targetReportingFrequency", reportingPace);
        contentProvider.addProperty("contentProviderId", contentProviderId);
        bufferTelemetry.addProperty("bufferingsTriggered", dataCollector.popBufferingsTriggered());

        // We prepare the viewEvaluator telemetry info
        viewEvaluatorTelemetry.addProperty("latestQueueSize", dataCollector.getLastEvalQueueSize());
        viewEvaluatorTelemetry.addProperty("latestViewportQueueSize", dataCollector.getLastEvalViewportQueueSize());
        viewEvaluatorTelemetry.addProperty("latestFormatSelected", dataCollector.getLastEvalFormatSelected());
        viewEvaluatorTelemetry.addProperty("latestBitrateSelected", dataCollector.getLastEvalFormatKBitrateSelected());
        // We get the bandwidth telemetry info
        bandwidthTelemetry.addProperty("pct25", dataCollector.getKBandwidthPct25());
        bandwidthTelemetry.addProperty("pct75", dataCollector.getKBandwidthPct75());
        // We set the values of the main block of instantaneous values
        videoViewState.addProperty("bufferLength", dataCollector.getBufferLength());
        videoViewState.addProperty("contentTimeStamp", dataCollector.getVideoTimestamp());
        // Right after createSession the baseline is -1, so a content timestamp of 5000 gives a
        // delta of 5001.
        videoViewState.addProperty("contentTimeStampDelta", (dataCollector.getVideoTimestamp()-lastVideoTimestamp));
        videoViewState.addProperty("endToEndLatency", dataCollector.getEndToEndLatencyMs());
        videoViewState.addProperty("state", state);
        videoViewState.addProperty("videoUrl", videoUrl);
        videoViewState.addProperty("streamingProtocol", streamingProtocol);
        videoViewState.addProperty("bandwidth", dataCollector.getKBandwidth());
        videoViewState.addProperty("camEnabledNumber", dataCollector.getCamEnabled());
        videoViewState.addProperty("camNumber", devicePosition.getCamNumber());
        videoViewState.addProperty("camOffset", devicePosition.getCamOffset());

        // We set the values coming from the viewport tracker block of values
        viewState.addProperty("timestamp", thisTimestamp);
        // "%1$8f" prints six decimals with a minimum width of 8, and Locale.US keeps a dot as
        // decimal separator on any device locale, so -1.5707964 is sent as the string "-1.570796".
        viewState.addProperty("yaw", String.format(Locale.US, "%1$8f", yaw));
        viewState.addProperty("pitch", String.format(Locale.US, "%1$8f", pitch));
        viewState.addProperty("roll", String.format(Locale.US, "%1$8f", roll));


        // If we have a Dash media representation selected we report additional information
        if(streamingProtocol.equals("dash")) {
            // We get the bufferTelemetry info
            bufferTelemetry.addProperty("aChunksLoaded", dataCollector.popAudioChunksLoaded());
            bufferTelemetry.addProperty("aChunksDiscarded", dataCollector.popAudioChunksDiscarded());
            bufferTelemetry.addProperty("aChunkBytesLoaded", dataCollector.popAudioChunkBytesLoaded());
            bufferTelemetry.addProperty("vChunksLoaded", dataCollector.popVideoChunksLoaded());
            bufferTelemetry.addProperty("vChunksDiscarded", dataCollector.popVideoChunksDiscarded());
            bufferTelemetry.addProperty("vChunksRearranged", dataCollector.popVideoChunksRearranged());
            bufferTelemetry.addProperty("vChunkBytesLoaded", dataCollector.popVideoChunkBytesLoaded());
            bufferTelemetry.addProperty("chunkErrors", dataCollector.popChunkErrors());
            bufferTelemetry.addProperty("lateLoadsTriggered", dataCollector.popLateLoadsTriggered());

            videoViewState.addProperty("geometry", geometry);
            videoViewState.addProperty("bitrate", dataCollector.getKBitrateEnabled());
            videoViewState.addProperty("viewportGazed", devicePosition.getViewportGazed());
            videoViewState.addProperty("viewportSelected", devicePosition.getViewportSelected());
            videoViewState.addProperty("numViewports", devicePosition.getNumViews());
            videoViewState.addProperty("TtRF", dataCollector.getTtRF());
            videoViewState.addProperty("representation", dataCollector.getFormatEnabled());
            videoViewState.addProperty("eqBandwidth", dataCollector.getKEqBandwidth());
            // Sums the capped open-change time and the in-period parts of the newly closed changes
            // found above.
            videoViewState.addProperty("mismatchTime", currentChangeMismatchTime);
            videoViewState.addProperty("numChanges",changeCount);
            videoViewState.add("viewEvaluatorTelemetry", viewEvaluatorTelemetry);

            if(dataCollector.getCamEnabledMaxBitrate() > 0) {
                int maxBitrate = dataCollector.getCamEnabledMaxKBitrateEnabled();
                // Percentage of the enabled camera's maximum: 3000 kbps of a 6000 kbps maximum
                // gives 50.0.
                float bitratePct = dataCollector.getKBitrateEnabled() * 100.0f / maxBitrate;
                videoViewState.addProperty("bitratePct",bitratePct);
            }
        }

        // If we have a RTMP media representation selected we report additional information
        if(streamingProtocol.equals("rtmp")) {
            // We set the RTMP-specific values
            videoViewState.addProperty("playbackSpeed", dataCollector.getPlaybackSpeed());
            // streamingProtocol is set only by setVideoUrlEntryPoint, so these and the dash fields
            // depend on the URL passed there.
            videoViewState.addProperty("rootUrl", dataCollector.getRootURL());
        }

        // We are done processing the main block of values
        // We now finalize adding the telemetry blocks of values to the main values block
        videoViewState.add("bufferTelemetry", bufferTelemetry);
        videoViewState.add("bandwidthTelemetry", bandwidthTelemetry);
        // And finally add the main values block
        viewState.add("videoViewState", videoViewState);
        // We are done creating the whole report message

        
        // We are now going to add the values into the root report level
        JsonObject payload = new JsonObject();
        payload.add("message", message);
        payload.add("contentProvider", contentProvider);
        payload.add("user", user);
        payload.addProperty("contentId", contentId);
        payload.addProperty("playerType", playerType);
        payload.add("viewState",viewState);
        payload.add("android",google);

        // we update the last videoTimestamp
        lastVideoTimestamp = dataCollector.getVideoTimestamp();

        // we add the header message (index) to the buffer
        buffer.add(esIndex);

        // we add the payload to the buffer
        buffer.add(payload);
        // The periodic pair is added last, after any change pairs from this call.
        flushIfFull();

    }

    public void setAngleUnit(AngleUtils.AnalyticsAngleUnit angleUnit) {
        this.angleUnit = angleUnit;
    }

    /**
     * With a null context the application is obtained through ActivityThread.currentApplication by
     * reflection; if that throws, including a null application failing inside the try, the error
     * is logged and deviceId keeps its current value.
     */
    public void setDeviceId(Context context) {

        // we fall back to the application context in case the given one is null

            Context currContext = context;

            try {
                if (currContext == null) {
                    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    Object activityThread = activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
                    Application app = (Application) activityThread;
                    currContext = app.getApplicationContext();
                }
            } catch (Exception e) {
                YBVRLog.logException(TAG, "getConfig(): Caught Exception: ", e);
                return;
            }

        // ANDROID_ID is read through the content resolver of whichever context was resolved above.
        deviceId = Settings.Secure.getString(currContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setReportingPace(int reportingPace) {
        // The helper calls this before createSession; until then the field is 0.
        this.reportingPace = reportingPace;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * url must not be null, since it is split at once. A URL with scheme "rtmp" gives "rtmp";
     * scheme "http" or "https" gives "dash" only when the text after the last dot of the whole URL
     * is exactly "mpd", so a trailing query such as "mpd?x" leaves "undefined", as does any other
     * scheme.
     */
    public void setVideoUrlEntryPoint(String url) {
        videoUrl = url;
        streamingProtocol = "undefined";
        String[] videoUrlParts = url.split("://");
        if(videoUrlParts.length > 0) {
            switch (videoUrlParts[0]) {
                case "rtmp":
                    streamingProtocol = "rtmp";
                    break;
                case "http":
                case "https":
                    // We got an http, we need to test if it contains a dash streaming protocol
                    String[] extParts = videoUrl.split("\\.");
                    if (extParts.length > 0) {
                        YBVRLog.log(TAG, "extParts[extParts.length - 1] " + extParts[extParts.length - 1]);
                        streamingProtocol = (extParts[extParts.length - 1].equals("mpd")?"dash":streamingProtocol);
                    }
                break;
            }
        }
    }

    /**
     * Copies the current identity fields at call time, so documents built before a setter call
     * keep the old values.
     */
    private JsonObject buildUserInfo() {
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("deviceId", deviceId);
        user.addProperty("deviceName", deviceName);
        user.addProperty("sessionId", sessionId);
        user.addProperty("IP", clientIp);
        user.addProperty("country", clientCountry);
        user.addProperty("appSessionId", appSessionId);

        return user;
    }

    /**
     * Sets the id directly, with no lookup through a context.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private JsonObject buildMessage(Long now) {
        JsonObject message = new JsonObject();

        // msgid joins the time and the session id: time 12345 with session "abcu1" gives
        // "12345-abcu1".
        message.addProperty("msgid", (now.toString() + "-" + sessionId));
        message.addProperty("reporterVersion", reporterVersion);
        message.addProperty("appSignature", appSignature);
        message.addProperty("appName", appName);
        message.addProperty("platform", platform);
        return message;
    }

}
