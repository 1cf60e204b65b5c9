/*
 * Entry point that, once initialize has run, holds the SDK's config manager and video player
 * manager and sets the library's log level.
 */
package com.privaza.sdksupport.config;

import android.content.Context;

import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.ybvrlib.YBVRLog;

public class YBVRSDKManager {
    private static YBVRSDKManager instance;

    private YBVRSDKConfigManager configManager;
    private YBVRSDKVideoPlayerManager videoPlayerManager;

    private YBVRSDKManager(Context context, String configFileRes, LogType logLevel) {
        instance = this;
        configManager = YBVRSDKConfigManager.getInstance(context, configFileRes);
        videoPlayerManager = YBVRSDKVideoPlayerManager.getInstance();
        // Relies on LogType values matching YBVRLog.LogType order: warning has value 1 and so
        // selects the library's second level.
        YBVRLog.logLevel = YBVRLog.LogType.values()[logLevel.getValue()];
    }

    /**
     * Both static getters dereference instance, so calling them before initialize throws
     * NullPointerException.
     */
    public static YBVRSDKConfigManager getConfigManager() {
        return instance.configManager;
    }

    public static YBVRSDKVideoPlayerManager getVideoPlayerManager() {
        return instance.videoPlayerManager;
    }

    /**
     * Calling again builds a new manager, but the config manager keeps the context and file from
     * the first call.
     */
    public static void initialize(Context context, String configFileRes, LogType logLevel) {
        instance = new YBVRSDKManager(context, configFileRes, logLevel);
    }
}
