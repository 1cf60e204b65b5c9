package com.privaza.sdksupport.internal.config;

import android.content.Context;
import android.provider.Settings;

import com.privaza.ybvrlib.YBVRConfigFile;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRLog;

import java.io.InputStream;
import java.util.Map;

/**
 * Starts the SDK's configuration: creates the config manager for this device (its ANDROID_ID), the given config file
 * name as the app name (the remote file is "<configURL>/<name>.yml" on a localhost root, or
 * "<configURL>/<name>/<versionCode>?..." elsewhere) and the platform "android". The remote root is the "configURL"
 * entry of the packaged localconfig.yml; without it only the packaged config is used.
 */
public class ConfigLoader {

    private static final String TAG = "ConfigLoader";
    private static final String LOCAL_CONFIG_ASSET = "localconfig.yml";
    private static final String PLATFORM = "android";

    private final YBVRConfigManager configManager;

    public ConfigLoader(Context context, String configFileRes) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        configManager = YBVRConfigManager.getConfig(deviceId, configFileRes, PLATFORM, readConfigUrl(context),
                context.getApplicationContext());
    }

    private static String readConfigUrl(Context context) {
        try (InputStream in = context.getAssets().open(LOCAL_CONFIG_ASSET)) {
            Map<String, Object> props = new YBVRConfigFile(in).props;
            Object url = props == null ? null : props.get("configURL");
            return url == null ? null : url.toString();
        } catch (Exception e) {
            YBVRLog.logException(TAG, "readConfigUrl(): Caught Exception: ", e);
            return null;
        }
    }
}
