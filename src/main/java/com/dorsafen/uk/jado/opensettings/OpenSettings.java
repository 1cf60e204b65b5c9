/*
 * One JS-callable method builds a settings intent from the running app's package name and starts
 * it from the application context.
 */
package com.dorsafen.uk.jado.opensettings;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native module "OpenSettings": opens the system settings page of this app.
 */
public class OpenSettings extends ReactContextBaseJavaModule {

    public OpenSettings(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "OpenSettings";
    }

    @ReactMethod
    public void openSettings() {
        ReactApplicationContext context = getReactApplicationContext();
        // The data must be a package: URI, such as package: followed by the app's package name, so
        // the settings screen knows which app to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // Needed because the activity is started from the application context rather than an
        // activity; without this flag startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
