/*
 * Lets JavaScript switch the current activity's system bars between normal and immersive modes.
 * Each bridge method posts its work to the UI thread with UiThreadUtil, and the private helpers
 * set the decor view's visibility flags and record the chosen layout in the static orientation
 * field. AndroidImmersiveModeAuto resets the flags, then picks portrait or landscape from the
 * display's pixel size, while AndroidImmersiveModeOff only resets them. Exceptions are caught and
 * logged at info level instead of reaching JavaScript.
 */
package com.dorsafen.uk.jado.navBarImmersiveToggle;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class NavBarImmersiveToggle extends ReactContextBaseJavaModule {
    private static NavBarImmersiveToggle instance = null;

    /**
     * Builds the module once per process and returns that same object on later calls, even for a
     * new context; getInstance is null until the first call.
     */
    public static NavBarImmersiveToggle create(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new NavBarImmersiveToggle(reactContext);
        }
        return instance;
    }
    public static NavBarImmersiveToggle getInstance() {
        return instance;
    }
    private NavBarImmersiveToggle(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AndroidImmersive";
    }

    private enum Orientation { PORTRAIT, LANDSCAPE, UNKNOWN }
    /**
     * Last immersive layout applied, written only by the two helpers; static, so it is shared by
     * every instance.
     */
    private static Orientation orientation = Orientation.UNKNOWN;

    private void goAndroidPortraitImmersive() {
        try {
            final Window window = getCurrentActivity().getWindow();
            orientation = Orientation.PORTRAIT;
            // Replaces every existing visibility flag with SYSTEM_UI_FLAG_IMMERSIVE alone.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
            // A null current activity makes getWindow throw, which is logged here.
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    private void goAndroidLandscapeImmersive() {
        try {
            final Window window = getCurrentActivity().getWindow();
            orientation = Orientation.LANDSCAPE;
            // Hides the navigation and status bars and dims what remains; IMMERSIVE keeps them
            // hidden until the user swipes them back in.
            int hideNavFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                              View.SYSTEM_UI_FLAG_IMMERSIVE |
                              View.SYSTEM_UI_FLAG_LOW_PROFILE |
                              View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(hideNavFlag);
        } catch (Exception e) {
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @ReactMethod
    public void AndroidImmersiveModeAuto() {
        try {
            // Metrics are read on the calling thread before posting; a null activity throws here
            // and is logged by the catch below.
            final DisplayMetrics dm = getCurrentActivity().getResources().getDisplayMetrics();
            final NavBarImmersiveToggle instance = this;
            UiThreadUtil.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // Flags are reset to 0 first, so the new mode starts from the default
                            // system UI.
                            if ((getCurrentActivity() != null) )
                                getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                            // Example: 1080 by 1920 pixels goes portrait and 1920 by 1080 goes
                            // landscape; a square display matches neither and keeps only the reset
                            // flags.
                            if (dm.widthPixels < dm.heightPixels) {
                                instance.goAndroidPortraitImmersive();
                            } else if (dm.widthPixels > dm.heightPixels) {
                                instance.goAndroidLandscapeImmersive();
                            }
                        }
                    });      
        } catch (Exception e) {
            // This catch only covers posting; failures inside the posted runnable are handled by
            // the helpers' own try blocks.
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }
    @ReactMethod
    public void GoPortraitImmersive() {
        try {
            // Captured so the runnable calls the helper on this module.
            final NavBarImmersiveToggle instance = this;
            UiThreadUtil.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            instance.goAndroidPortraitImmersive();
                        }
                    });      
        } catch (Exception e) {
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @ReactMethod
    public void AndroidImmersiveModeOff() {
        try {
            UiThreadUtil.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // Without a current activity nothing is changed.
                            if ((getCurrentActivity() != null))
                                getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                        }
                    });
        } catch (Exception e) {
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }
}
