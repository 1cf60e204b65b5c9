// Stand-in for react-native-splash-screen's SplashScreen: shows the app's layout "launch_screen" in a
// full-screen dialog until JS hides it (module "SplashScreen", SplashScreenReactPackage).
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog dialog;

    public static void show(final Activity activity) {
        activity.runOnUiThread(() -> {
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            dialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    public static void hide(Activity activity) {
        if (activity != null && dialog != null) {
            activity.runOnUiThread(dialog::dismiss);
        }
    }
}
