/*
 * Hosts the React Native UI and turns incoming launches into content requests for it. Every intent
 * the activity receives, at creation or later through onNewIntent, goes to handleIntent. The path
 * reported by the Branch session started in onStart goes to handleDeeplink. Both routes can end in
 * launchContent, which stores contentId, contentType, launchType and launchUri in default shared
 * preferences and also emits them when a LaunchContentEmitter instance exists. Lifecycle callbacks
 * report active, inactive and background states to JavaScript, and font scale is pinned to 1 on
 * creation and on configuration changes.
 */
package com.dorsafen.uk.jado;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.framework.CastContext;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerController;
import com.dorsafen.uk.jado.LocalNotifications.LaunchContentEmitter;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.dorsafen.uk.jado.deviceInformation.DeviceInformationProvider;
import com.dorsafen.uk.jado.storage.LocalStorage;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.rnbranch.RNBranchModule;

import java.util.logging.Logger;

import dorsafen.otv.sdk.OTVSDK;

import org.devio.rn.splashscreen.SplashScreen;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {

    private static final String ORIENTATION_TAG = "ORIENTATION";
    public static final String analyticsAddress = "";
    public static final String nanoCDN = "discover";
    public static final String broadPeakDomainName = "";

    private static final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());

    /**
     * Shared preference keys written by launchContent; each holds the value from the latest
     * accepted launch request.
     */
    public static String LAUNCH_CONTENT_ID = "launchContentId";
    public static String LAUNCH_CONTENT_TYPE = "launchContentType";
    public static String LAUNCH_TYPE = "launchType";
    public static String LAUNCH_URI = "launchUri";
    public static String EMPTY_CONTENT_ID = "empty";

    /**
     * Set by createReactActivityDelegate and returned by getJadoActivityDelegate; null until React
     * asks for the delegate.
     */
    private JadoActivityDelegate jadoActivityDelegate;

    // Routes the deep link path delivered by Branch through the regular deep link handling
    private final Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            // The "$android_deeplink_path" value goes through handleDeeplink, so it only has an
            // effect when it parses as a full URI whose scheme contains "deeplinking" and whose
            // host is "content". A missing key makes getString throw, and the catch below logs
            // that.
            if (error == null) {
                try {
                    String deeplinkPath = referringParams.getString("$android_deeplink_path");
                    handleDeeplink(Uri.parse(deeplinkPath));
                } catch (Exception ex) {
                    LOGGER.info("branch intent error: " + ex.toString());
                }
            } else {
                LOGGER.info("branch intent error: " + error.getMessage());
            }
        }
    };


    @Override
    protected String getMainComponentName() {

        return "Jado";
    }

    private int deviceOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Non-cancelable dialog whose only button finishes the activity, so the user cannot dismiss it
     * and keep using the app.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You do not have permission to run the application on this device");
        builder.setCancelable(false);
        final MainActivity activity = this;
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Masking screenLayout keeps only the size bits; large and extra-large size classes both
     * compare at or above SCREENLAYOUT_SIZE_LARGE, so both count as tablets.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // UNSPECIFIED reaches the override below, which only logs it, so the requested orientation
        // is left as it was.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        adjustFontScale(config);

        // Runs after super.onCreate, so the React delegate already exists. A cold-start deep link
        // or reminder is written to preferences whether or not an emitter exists yet.
        handleIntent(getIntent()); // handle intents that opened the app

        // init cast SDK
        CastContext.getSharedInstance(this);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Both Branch sessions read the current intent's data; after onNewIntent has called
        // setIntent, this is the newest intent rather than the launching one.
        RNBranchModule.initSession(getIntent().getData(), this);
        Branch.getInstance().initSession(branchReferralInitListener, getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handle intents that opened the app
        handleIntent(intent);

        // update intent for react native module
        setIntent(intent);
        // Runs after setIntent, so the Branch module sees the same intent that getIntent now
        // returns.
        RNBranchModule.onNewIntent(intent);
    }

    /**
     * Maps the first path segment to a content type: "live" to BTV_EVENT, "vod" to VOD and "news"
     * to NEWS. Any other value, null included, is returned unchanged.
     */
    private String getMappedContentType(String pathContentType) {
        if (pathContentType != null) {
            if (pathContentType.equals("live")) {
                // contentType live -> BTV_EVENT;
                return "BTV_EVENT";
            } else if (pathContentType.equals("vod")) {
                // contentType vod -> VOD;
                return "VOD";
            } else if (pathContentType.equals("news")) {
                // contentType news -> NEWS;
                return "NEWS";
            }
        }
        return pathContentType;
    }

    /**
     * Drops the request when contentType is null or empty or contentId is empty. Otherwise the
     * four values go to default shared preferences with apply, which writes asynchronously, and
     * are then emitted as a map when an emitter instance exists. With no emitter, the stored
     * values are the only record.
     */
    private void launchContent(String contentId, String contentType, String launchType, String launchUri) {
        if (contentType == null || (contentType.equals("")) || (contentId.equals(""))) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        LaunchContentEmitter emitter = LaunchContentEmitter.getInstance();
        editor.putString(LAUNCH_CONTENT_ID, contentId);
        editor.putString(LAUNCH_CONTENT_TYPE, contentType);
        editor.putString(LAUNCH_TYPE, launchType);
        editor.putString(LAUNCH_URI, launchUri);

        editor.apply();
        if (emitter != null) {
            WritableMap map = new WritableNativeMap();
            map.putString("contentId", contentId);
            map.putString("contentType", contentType);
            map.putString("launchType", launchType);
            map.putString("launchUri", launchUri);

            emitter.sendLaunchContentEvent(map);
        }
    }

    private void handleDeeplinking(Uri data) {
        if (data == null || data.getPath() == null) {
            return;
        }

        String launchUri = data.toString();
        String path = data.getPath();
        // Splitting a path with a leading slash yields an empty first element: "/live/42" gives
        // ["", "live", "42"], so index 1 is the type and index 2 the id. A path with fewer
        // segments throws here, and the callers' catch blocks log that.
        String splittedPath[] = path.split("/");

        String contentType = getMappedContentType(splittedPath[1]);
        String contentId = splittedPath[2];

        launchContent(contentId, contentType, "DEEP_LINKING", launchUri);
    }

    private void handleReminder(Bundle intentData) {
        if (intentData != null) {
            String contentId = intentData.getString("eventId");
            // Reminders always launch as BTV_EVENT with launch type REMINDER and an empty
            // launchUri; the id comes from the "eventId" extra.
            launchContent( contentId, "BTV_EVENT", "REMINDER", "");
        }
    }

    /**
     * A URI in the intent takes precedence. Reminders are considered only when getData is null,
     * and then only if an "eventId" extra is present or the action matches the reminder action.
     * Any exception from this handling is logged and does not propagate to the lifecycle callback.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            Uri data = intent.getData();
            if (data != null) {
                handleDeeplink(data);
            } else {
                String action = intent.getAction();
                if (intent.hasExtra("eventId") || (action != null && action.equals("com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER"))) {
                    handleReminder(intent.getExtras());
                }
            }
        }
        catch (Exception ex) {
            LOGGER.info("-----handle intent error catch " + ex.toString());
        }
    }

    private void handleDeeplink(Uri data) {

        String scheme = data.getScheme();
        String host = data.getHost();

        // Only URIs whose scheme contains "deeplinking" and whose host is exactly "content" are
        // handled; all others are ignored without logging.
        if (scheme != null && scheme.contains("deeplinking") && (host != null) && host.equals("content")) {
            handleDeeplinking(data);
        }
    }

    /**
     * Pins font scale to 1 whatever the system setting. Example: with fontScale 1.3 and density
     * 2.0, scaledDensity becomes 1 × 2.0 = 2.0 instead of 2.6, so sp text renders at dp size. A
     * scale already at 1 skips the update.
     */
    private void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adjustFontScale(newConfig);

        // Broadcasts the new Configuration under the action "onConfigurationChanged" with the
        // extra "newConfig", for any receiver registered for that action.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);

        getReactInstanceManager();
        LOGGER.info(ORIENTATION_TAG + " onConfigurationChanged() :" + newConfig.orientation);
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        LOGGER.warning("createReactActivityDelegate() called");

        // The anonymous subclass swaps in a gesture-handler-enabled root view, which the gesture
        // handler library needs in order to receive touches.
        jadoActivityDelegate = new JadoActivityDelegate( this, getMainComponentName() ) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };

        return jadoActivityDelegate;
    }

    @Override
    public void setRequestedOrientation(int orientation) {

        LOGGER.info(ORIENTATION_TAG + " setRequestedOrientation() :" + orientation);

        // UNSPECIFIED requests are logged but never forwarded, so no caller can clear a locked
        // orientation through this method.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            super.setRequestedOrientation(orientation);
        }
    }

    /**
     * Sends {event: state} as "ActivityStateChange" through the device event emitter; when no
     * React context exists yet, the event is dropped.
     */
    private void emitStateChange(String state) {
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        WritableMap params = Arguments.createMap();
        params.putString("event", state);

        if (reactContext != null) {
            getReactInstanceManager()
                    .getCurrentReactContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ActivityStateChange", params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        emitStateChange("active");
    }

    @Override
    public void onPause() {
        super.onPause();
        emitStateChange("inactive");
    }

    @Override
    public void onStop() {
        super.onStop();
        emitStateChange("background");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();


    }

    public JadoActivityDelegate getJadoActivityDelegate() {
        return jadoActivityDelegate;
    }




    /**
     * Delegate that registers the activity with native helpers before React starts, and passes the
     * build version to JavaScript as initial props.
     */
    public static class JadoActivityDelegate extends ReactActivityDelegate {

        private final MainActivity mActivity;
        private final Bundle mInitialProps = null;


        public JadoActivityDelegate(MainActivity activity, String mainComponentName) {
            super(activity, mainComponentName);

            this.mActivity = activity;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {


            // The static holders get the activity and the SDK is loaded before super.onCreate, so
            // all are set before the React root starts. The splash screen is shown only after
            // that.
            ExoPlayerController.setMainActivityRef(mActivity);
            OTVSDK.load(mActivity.getApplicationContext());
            ConfigProvider.setMainActivityRef(mActivity);
            DeviceInformationProvider.setMainActivityRef(mActivity);
            LocalStorage.setMainActivityRef(mActivity);

            super.onCreate(savedInstanceState);
            SplashScreen.show(mActivity);

        }

        /**
         * Returns at once: the registration and SDK load are repeated on a new background thread,
         * and any exception there is only logged.
         */
        public void waitForConfigToBeAvailable()
        {
            Runnable initSmartLib = new Runnable() {
                public void run() {

                    try {


                        ExoPlayerController.setMainActivityRef(mActivity);
                        LOGGER.info(" OTVSDK.load BEFORE");
                        OTVSDK.load(mActivity.getApplicationContext());
                        LOGGER.info(" OTVSDK.load AFTER");

                    } catch (Exception e) {
                        LOGGER.info(" BpkMdnsMgr: 8 catch " + e.toString());
                    }

                }
            };

            Thread thread = new Thread(initSmartLib);
            thread.start();
        }

        public void initSmartLib(String emptyString)
        {
            LOGGER.info("BpkMdnsMgr initSmartLib");
        }

        @Override
        protected Bundle getLaunchOptions() {
            Bundle initialProperties = new Bundle();
            String versionString = BuildConfig.VERSION_NAME;
            initialProperties.putString("version", versionString);
            return initialProperties;
        }


    }


}
