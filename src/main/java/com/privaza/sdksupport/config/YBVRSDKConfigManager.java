/*
 * Wraps the library's config download for the SDK as a lazily created singleton. Creating it
 * builds a ConfigLoader and registers itself with YBVRConfigManager. Each download result reported
 * through onConfigDownloaded is logged and then forwarded to every listener registered here, in
 * registration order.
 */
package com.privaza.sdksupport.config;

import android.content.Context;

import com.privaza.sdksupport.internal.config.ConfigLoader;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class YBVRSDKConfigManager implements YBVRConfigManager.Listener {
    public interface Listener {
        void onConfigDownloaded(boolean success);
    }

    private static YBVRSDKConfigManager instance;

    private ArrayList<Listener> listeners;
    private Context context;
    private ConfigLoader config;

    private YBVRSDKConfigManager(Context context, String configFileRes) {
        this.context = context;
        config = new ConfigLoader(context, configFileRes);
        listeners = new ArrayList<Listener>();

        YBVRConfigManager.addListener(this);
    }

    /**
     * Returns null until the two-argument getInstance or YBVRSDKManager.initialize has created the
     * instance.
     */
    public static YBVRSDKConfigManager getInstance() {
        return instance;
    }

    /**
     * Only the first call's context and config file are used; later calls return the existing
     * instance and ignore their arguments.
     */
    public static YBVRSDKConfigManager getInstance(Context context, String configFileRes) {
        if (instance == null) {
            instance = new YBVRSDKConfigManager(context, configFileRes);
        }

        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public ConfigLoader getConfig() {
        return config;
    }

    @Override
    public void onConfigDownloaded(boolean success) {
        YBVRLog.log("YBVRSDKConfigManager-", "onConfigDownloaded() -> Config downloaded! Success: " + success);

        if (!success) {
            YBVRLog.logError("YBVRSDKConfigManager-", "cannot download the videoplayer config...", 3000);
        } else {
            YBVRLog.log("YBVRSDKConfigManager-", "Attempting to download content list from " + YBVRConfigManager.getConfigString("contentList", "unknown"));
        }

        // Listeners must not add or remove listeners from inside this callback, because changing
        // the ArrayList during the for-each loop throws ConcurrentModificationException.
        for (Listener listener : listeners) {
            listener.onConfigDownloaded(success);
        }
    }

    public void reloadConfig() {
        YBVRConfigManager.instance.loadRemoteFile();
    }

    /**
     * Removes only the first equal entry, so a listener added twice stays registered once.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

}
