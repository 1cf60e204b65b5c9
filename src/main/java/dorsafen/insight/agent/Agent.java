/*
 * Agent loads a JSON configuration from the host application's raw resources and, when every
 * required field is present, creates device info, a dispatcher aimed at the collector URL, and the
 * Android ID. startSession builds a player-context JSON that describes the application, network,
 * device, hardware, OS and player, and wraps it in a PlaybackSession. It then starts a metrics
 * reporter and an events reporter, which share that dispatcher and session. stopSession stops both
 * reporters and then the session. A package-private constructor injects all collaborators and sets
 * isUnitTest, so startSession reuses them instead of creating new ones.
 */
package dorsafen.insight.agent;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import dorsafen.insight.agent.reporters.EventsReporter;
import dorsafen.insight.agent.reporters.MetricsReporter;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.IAgentDispatchListener;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.info.Device;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agent {

    private static final String TAG = "Agent";
    private static final String CONFIG_NAME = "analytics";
    private static final String CONFIG_TYPE = "raw";
    private static final String VERSION = "version";

    private String insightCollectorURL;
    private int samplingPeriod;
    private int reportingPeriod;
    private int reportingPeriodInitialDelay;

    private ContentInfoHolder mContentInfoHolder;
    private Dispatcher mDispatcher;
    private Device mDevice;
    private PlaybackSession mPlaybackSession;
    private MetricsReporter mMetricsReporter;
    private EventsReporter mEventsReporter;
    private String mAndroidUniqueID;
    private Context mContext;
    private OTVVideoView mVideoView;
    /**
     * Cached so that an offset set before startSession is handed to the metrics reporter created
     * there; it starts at 0.
     */
    private Integer mOffsetFromLive = 0;
    /**
     * Only the injecting constructor sets this, which makes startSession keep the injected session
     * and reporters.
     */
    private boolean isUnitTest = false;

    /**
     * These static values are shared by every Agent instance and copied as they stand into the
     * decoder, drm, gpu and os parts of the player context.
     */
    private static String audioDecoderType = "";
    private static String videoDecoderType = "";
    private static String drmName = "";
    private static String drmVersion = "";
    private static String streamingFormat = "";
    private static String gpuModel = "Not available";
    private static String osType = "Android";

    private String appVersion;
    private String appName;
    private String deviceType;
    private String operatorId;
    /**
     * When non-null, getNetworkClass returns this string instead of querying the device.
     */
    private String fakeNetworkClass = null;

    public Agent(Context context) {

        OTVLog.i(TAG, "Enter");

        mContext = context;

        // If configure returns false, device, dispatcher and Android ID all stay null, so the
        // listener methods below do nothing and the player context omits cpu and gpu figures.
        if (configure(getConfiguration())) {
            mDevice = new Device(mContext);
            mDispatcher = new Dispatcher(insightCollectorURL, operatorId);
            // Sent as the device id in the player context and written to the log when a session
            // starts.
            mAndroidUniqueID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Test Constructor
     */
    Agent(JSONObject config, Device device, Dispatcher dispatcher, String androidUniqueID, String fakeNetworkClass,
          PlaybackSession playbackSession, MetricsReporter metricsReporter, EventsReporter eventsReporter) {

        OTVLog.i(TAG, "Enter");
        isUnitTest = true;
        // The result is ignored here, and the injected collaborators are assigned whether or not
        // configuration succeeded.
        configure(config);
        this.mDevice = device;
        this.mDispatcher = dispatcher;
        this.mAndroidUniqueID = androidUniqueID;
        this.mPlaybackSession = playbackSession;
        this.mMetricsReporter = metricsReporter;
        this.mEventsReporter = eventsReporter;
        this.fakeNetworkClass = fakeNetworkClass;

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Fields are assigned in order, so a missing later key such as appName throws only after
     * insightCollectorURL and the periods are already set, and the method still returns false. The
     * four integer settings never fail: the initial delay falls back to 3000 and the reporting and
     * sampling periods fall back to -1.
     */
    private boolean configure(JSONObject config) {

        try {
            if (config != null) {

                // getString throws JSONException for an absent key, which sends control to the
                // first catch and makes the method return false.
                insightCollectorURL = config.getString("insightCollectorURL");
                reportingPeriodInitialDelay = getIntFromConfigItemWithDefault(config, "reportingPeriodInitialDelay", 3000);
                reportingPeriod = getIntFromConfigItemWithDefault(config, "reportingPeriod", -1);
                samplingPeriod = getIntFromConfigItemWithDefault(config, "samplingPeriod", -1);
                appName = config.getString("appName");
                appVersion = config.getString("appVersion");
                deviceType = config.getString("deviceType");
                operatorId = config.getString("operatorId");
                return true;

            } else {
                OTVLog.e(TAG, "Could not configure the Insight Agent. No parameters were available");
            }
        } catch (JSONException e) {
            OTVLog.e(TAG, "Couldn't find one of the Insight configuration items: " + e.getMessage());
        } catch (Exception exc) {
            OTVLog.e(TAG, "Issue during configuration setup: " + exc.getMessage() );
        }

        return false;
    }

    public void startSession(OTVVideoView videoView, ContentInfoHolder contentInfoHolder) {
        OTVLog.i(TAG, "Enter");
        // Delegates with no user info, so the PlaybackSession is built with a null UserInfoHolder.
        startSession(videoView, contentInfoHolder, null);
        OTVLog.i(TAG, "Leave");
    }

    public void startSession(OTVVideoView videoView, ContentInfoHolder contentInfoHolder, UserInfoHolder userInfoHolder) {

        OTVLog.i(TAG, "Enter");
        // Must be assigned before createPlayerContext runs, because that method reads the maximum
        // bandwidth and buffer size from this view.
        mVideoView = videoView;
        mContentInfoHolder = contentInfoHolder;

        if (!isUnitTest) {
            mPlaybackSession = new PlaybackSession(createPlayerContext(), mContentInfoHolder, userInfoHolder, mVideoView);
            mMetricsReporter = new MetricsReporter(reportingPeriodInitialDelay,
                    reportingPeriod,
                    samplingPeriod,
                    mDispatcher,
                    mPlaybackSession);
        }

        // Applied after the reporter exists, whether created or injected, so an offset stored
        // earlier through setOffsetFromLive reaches it.
        mMetricsReporter.setOffsetFromLive(mOffsetFromLive);

        if (!isUnitTest) {
            mEventsReporter = new EventsReporter(
                    reportingPeriodInitialDelay,
                    reportingPeriod,
                    mDispatcher,
                    mPlaybackSession);
        }

        // Both reporters are started only after both are built, so each begins with the same
        // dispatcher and session.
        mMetricsReporter.start();
        mEventsReporter.start();

        OTVLog.i(TAG,"Insight Agent Started with deviceId: " + mAndroidUniqueID);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Every collaborator is null-checked, so calling this before any session is a no-op. The
     * reporters are stopped before the session they read from.
     */
    public void stopSession() {
        OTVLog.i(TAG, "Enter");

        if (mMetricsReporter != null) {
            mMetricsReporter.stop();
        }

        if (mEventsReporter != null) {
            mEventsReporter.stop();
        }

        if (mPlaybackSession != null) {
            mPlaybackSession.stop();
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * The value is always stored. It is forwarded only when a reporter already exists; otherwise
     * startSession applies it later.
     */
    public void setOffsetFromLive(Integer value) {
        this.mOffsetFromLive = value;

        if (mMetricsReporter != null) {
            mMetricsReporter.setOffsetFromLive(value);
        }
    }

    /**
     * Requires a prior startSession, since the content holder is only assigned there.
     */
    public void setSubtitleLanguage(String language){
        mContentInfoHolder.setSubtitleLanguage(language);
    }

    public void setAudioLanguage(String language){
        mContentInfoHolder.setAudioLanguage(language);
    }

    /**
     * Add a dispatch listener to the agent's dispatcher
     */
    public void addAgentDispatchListener(IAgentDispatchListener agentDispatchListener) {
        // Does nothing when the public constructor's configuration failed and left the dispatcher
        // null.
        if (mDispatcher != null)
            mDispatcher.addAgentDispatchListener(agentDispatchListener);
    }

    /**
     * Remove a single dispatch listener
     */
    public void removeAgentDispatchListener(IAgentDispatchListener agentDispatchListener) {
        if (mDispatcher != null)
            mDispatcher.removeAgentDispatchListener(agentDispatchListener);
    }

    /**
     * Remove all listeners that have been added
     */
    public void removeAllAgentDispatchListeners() {
        if (mDispatcher != null)
            mDispatcher.removeAllAgentDispatchListeners();
    }

    /**
     * Nested objects are filled first and attached to playerContext last. If any put throws, the
     * error is logged and a partly filled or empty object is returned rather than null. The drm
     * array always holds exactly one provider entry and supportedFormats exactly one string.
     */
    private JSONObject createPlayerContext() {
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        JSONObject playerContext = new JSONObject();
        JSONObject application = new JSONObject();
        JSONObject network = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject hardware = new JSONObject();
        JSONObject cpu = new JSONObject();
        JSONObject gpu = new JSONObject();
        JSONObject screen = new JSONObject();
        JSONObject os = new JSONObject();
        JSONObject player = new JSONObject();
        JSONObject decoder = new JSONObject();
        JSONObject drmProvider = new JSONObject();
        JSONArray drmArray = new JSONArray();
        JSONArray supportedFormats = new JSONArray();

        try {
            application.put("name", appName);
            application.put("version", appVersion);

            network.put("connection", getNetworkClass());

            device.put("id", mAndroidUniqueID);
            device.put("type", deviceType);

            // Without device info, cpu stays empty and gpu gets only the model written below.
            if (mDevice != null) {
                cpu.put("cores", mDevice.getCPU().cores);
                cpu.put("frequency", mDevice.getCPU().frequency);
                cpu.put("neon", mDevice.getCPU().neon);

                gpu.put("cores", mDevice.getGPU().cores);
                gpu.put("frequency", mDevice.getGPU().frequency);
            }
            gpu.put("model", gpuModel);

            // Pixel sizes come from the current display metrics, so they reflect the orientation
            // at the moment the session starts.
            screen.put("density", displaymetrics.densityDpi);
            screen.put("height", displaymetrics.heightPixels);
            screen.put("width", displaymetrics.widthPixels);

            hardware.put("manufacturer", android.os.Build.MANUFACTURER);
            hardware.put("model", android.os.Build.MODEL);
            hardware.put("cpu", cpu);
            hardware.put("gpu", gpu);
            hardware.put("screen", screen);

            OTVLog.d(TAG,"Hardware info: " + hardware.toString());

            os.put("runtime", "");
            os.put("type", osType);
            os.put("version", android.os.Build.VERSION.RELEASE);

            decoder.put("video", videoDecoderType);
            decoder.put("audio", audioDecoderType);

            drmProvider.put("provider", drmName);
            drmProvider.put("version", drmVersion);
            drmArray.put(drmProvider);

            supportedFormats.put(streamingFormat);

            player.put("version", OTVSDK.getSdkVersion());
            // These two reads require mVideoView to be non-null, which startSession ensures only
            // if it is given a view.
            player.put("maxBitrate", mVideoView.getMaxBandwidth());
            player.put("decoder", decoder);
            player.put("drm", drmArray);
            player.put("supportedFormats", supportedFormats);
            player.put("bufferSize", mVideoView.getBufferSize());

            playerContext.put("application", application);
            playerContext.put("network", network);
            playerContext.put("device", device);
            playerContext.put("hardware", hardware);
            playerContext.put("os", os);
            playerContext.put("player", player);

        } catch (JSONException e) {
            OTVLog.e(TAG,"Error whilst building json player context: " + e.getMessage());
        }
        return playerContext;
    }

    /**
     * This reads res/raw/analytics from the host application's package. It returns null when the
     * resource is missing or on a read or parse error, which configure then logs.
     */
    private JSONObject getConfiguration() {

        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when no such resource exists, and openRawResource(0) then throws
        // Resources.NotFoundException, which the catch turns into a null result.
        int configFileId = resources.getIdentifier(CONFIG_NAME, CONFIG_TYPE, mContext.getPackageName());
        JSONObject config = null;

        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(resources.openRawResource(configFileId), StandardCharsets.UTF_8))) {

            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops line terminators, so a multi-line file is joined into one string;
            // JSON treats those newlines as whitespace only, so parsing is unaffected.
            for (String line; (line = bufferedReader.readLine()) != null; ) {
                stringBuilder.append(line);
            }

            config = new JSONObject(stringBuilder.toString());

        } catch (IOException | JSONException | Resources.NotFoundException exception) {
            OTVLog.e(TAG, exception.getMessage());
        }

        return config;
    }

    private static int getIntFromConfigItemWithDefault(JSONObject jSONObject, String jSONObjectPath, int defaultValue) {
        try {
            // getString coerces numbers to text, so both 5000 and "5000" parse to 5000. A value of
            // 5000.5 becomes "5000.5", which fails parseInt and yields the default, and a missing
            // key does the same.
            return Integer.parseInt(jSONObject.getString(jSONObjectPath));
        } catch (NumberFormatException | JSONException ignored) { }

        return defaultValue;
    }

    private String getNetworkClass() {
        // Outside tests this is null, so the real connection class is read from the context.
        if (fakeNetworkClass == null) {
            return Utils.getNetworkClass(mContext);
        }
        return fakeNetworkClass;
    }
}
