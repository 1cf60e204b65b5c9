/*
 * Provides a React Native module that reports device details as a JSON string and the top
 * display-cutout inset. Both methods rely on static state that setMainActivityRef fills, so it
 * must run first. getDeviceInformation uses the stored application context, and
 * getNotchInformation uses the activity's window.
 */
package com.dorsafen.uk.jado.deviceInformation;

import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerController;
import com.dorsafen.uk.jado.info.DeviceInformation;

import java.util.logging.Logger;

public class DeviceInformationProvider extends ReactContextBaseJavaModule {

    private static final Logger LOGGER = Logger.getLogger(ExoPlayerController.class.getName());

    private static DeviceInformationProvider instance;

    private static ReactActivity mainActivity;

    private static Context context;

    public static void setMainActivityRef(ReactActivity mainActivity) {
        DeviceInformationProvider.mainActivity = mainActivity;
        // DeviceInformation reads its screen metrics through this application context.
        context =  mainActivity.getApplicationContext();
    }

    // constructor
    private DeviceInformationProvider(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static DeviceInformationProvider create(ReactApplicationContext reactContext) {
        if (instance != null)
            return instance;
        else
            return new DeviceInformationProvider(reactContext);
    }

    public static DeviceInformationProvider getInstance() {
        return instance;
    }

    @ReactMethod
    public void getDeviceInformation(Callback callback) {
        // A new DeviceInformation is built on each call, so CPU and screen data are read again
        // every time.
        callback.invoke(
                new DeviceInformation(context).toJSONString()
        );
    }

    @ReactMethod
    public void getNotchInformation(Callback callback) {
        try {
            // The callback fires only on API 28 or later when a cutout exists. In every other case
            // the JavaScript side gets no reply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                DisplayCutout cutout = mainActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

                if (cutout != null) {
                    // The top safe inset is a pixel count, sent as a string.
                    int safeInsetInt = cutout.getSafeInsetTop();
                    callback.invoke(String.valueOf(safeInsetInt));
                }
            }
        } catch (Exception e) {
            // Failures, such as root window insets not being available yet, are only logged and
            // also leave the callback uninvoked.
            LOGGER.warning(" @123 getNotchInformation failed : " + e);
        }
    }


    @Override
    public String getName() {
        return "DeviceInformation";
    }
}
