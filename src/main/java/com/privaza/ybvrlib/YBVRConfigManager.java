package com.privaza.ybvrlib;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *******************************************************************************************************************
 * YBVR-specific config file manager.
 * Takes care of loading the packaged local config and downloading the remote one.
 * Holds the actual config object currently in use
 *******************************************************************************************************************
 */

public class YBVRConfigManager implements YBVRAsyncDownloader.AsyncResponse
{
    /**
     * Set only by the full getConfig(...). The no-argument fallback leaves it false.
     */
    public static boolean isInitialized = false;

    private Context appContext;
    /**
     * Process-wide singleton, shared by all static accessors.
     */
    public static YBVRConfigManager instance;

    private static String deviceId;
    private static String deviceName;

    private String remoteBaseUrl;

    private String appName = "";
    private int appVersionCode = 0;
    private String platform = "unknown";

    public interface Listener { void onConfigDownloaded(boolean succeeded); }
    private ArrayList<Listener> listeners;

    public ConfigStatus configValidityStatus = ConfigStatus.OUTDATED;

    /**
     * Requires a constructed instance, because the listener list is created in the constructor.
     */
    public static void addListener(Listener l) { instance.listeners.add(l); }
    public static void removeListener(Listener l) { instance.listeners.remove(l); }

    /**
     * Only LOADED is ever stored for REMOTE, after a successful download, so failed downloads keep
     * this false.
     */
    public boolean isRemoteLoadFinished() { return loadStatusBySource.get(SourceType.REMOTE) != null; }

    private HashMap<SourceType, LoadState> loadStatusBySource;

    private SourceType currentSource;
    private YBVRConfigFile localConfigFile;
    private YBVRConfigFile remoteConfigFile;

    public Map<String, Object> currentConfiguration; // this is the currently used configuration

    protected YBVRConfigManager() { }

    // these getConfigX methods first check that the currentConfiguration map actually has a non-null entry
    // for the given key.  If it doesn't, return the supplied default.
    // If the value can't be parsed to the desired type, the supplied default is returned as well.
    public static boolean getConfigBoolean(String key, boolean defaultValue) { try { if (getConfig().currentConfiguration.get(key) != null) return Boolean.parseBoolean(String.valueOf(getConfig().currentConfiguration.get(key))); } catch (Exception ignored) { } return defaultValue; }
    /**
     * Values are parsed from their text form, so YAML 3 and "3" both give 3.0 here. 3.5 read by
     * getConfigInt fails to parse and returns the default.
     */
    public static double getConfigDouble(String key, double defaultValue) { try { if (getConfig().currentConfiguration.get(key) != null) return Double.parseDouble(String.valueOf(getConfig().currentConfiguration.get(key))); } catch (Exception ignored) { } return defaultValue; }
    public static float getConfigFloat(String key, float defaultValue) { try { if (getConfig().currentConfiguration.get(key) != null) return Float.parseFloat(String.valueOf(getConfig().currentConfiguration.get(key))); } catch (Exception ignored) { } return defaultValue; }
    public static int getConfigInt(String key, int defaultValue) { try { if (getConfig().currentConfiguration.get(key) != null) return Integer.parseInt(String.valueOf(getConfig().currentConfiguration.get(key))); } catch (Exception ignored) { } return defaultValue; }
    /**
     * Has no try block, so failures here reach the caller instead of returning the default.
     */
    public static Object getConfigObject(String key, Object defaultValue) { if (getConfig().currentConfiguration.get(key) != null) return getConfig().currentConfiguration.get(key); else return defaultValue; }
    public static String getConfigString(String key, String defaultValue) { try { if (getConfig().currentConfiguration.get(key) != null) return String.valueOf(getConfig().currentConfiguration.get(key)); } catch (Exception ignored) { } return defaultValue; }
    /**
     * Writes into the props map of the currently published file. A later publishConfiguration
     * switching source drops the entry.
     */
    public static void setConfigObject(String key, Object obj) { getConfig().currentConfiguration.put(key, obj); }

    public String getAppName() { return appName; }
    public String getAppSignature() {
        String appVersion;
        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            appVersion = "p:" + pInfo.packageName + " v:" + pInfo.versionCode + " vn:" + pInfo.versionName;
        }
        catch (Exception ex)
        {
            appVersion = "n/a";
        }
        return appVersion;
    }
    public String getId() { return deviceId; }
    public String getPlatform() { return platform; }

    /**
     * deviceName is URL-encoded. It reads as "null" if the encoding in the constructor failed.
     */
    public static String getDeviceCharacteristics() { return deviceName + "," + deviceId; }

    /**
     * Reloads the packaged localconfig.yml and republishes. A remote config that has already
     * loaded stays published. loadStatusBySource must exist before this is called.
     */
    public void setContext(Context context)
    {
        appContext = context;

        String curAppDataDir = appContext.getApplicationInfo().dataDir;

        AssetManager assetManager = appContext.getAssets();
        try (InputStream inputStream = assetManager.open("localconfig.yml")) {
            localConfigFile = new YBVRConfigFile(inputStream);
        }
        catch (Exception e)
        {
            YBVRLog.logException("YBVRConfigManager", "fetchLocalPackagedFile(): Caught Exception: ", e);
            localConfigFile = null;
        }

        // load the local config to the current configuration
        publishConfiguration();
    }

    public void setId(String id) { deviceId = id; }

    /**
     * Only the first call uses app, platform and baseUrl, or the first one after the no-argument
     * getConfig created the instance. Later calls update just the context and the id.
     */
    public static YBVRConfigManager getConfig(String id, String app, String platform, String baseUrl, Context context)
    {
        if (instance == null)
        {
            instance = new YBVRConfigManager(id, app, platform, baseUrl, context);
        }
        else
        {
            instance.setContext(context);
            instance.setId(id);
            if (!isInitialized)
            {
                instance.appName = app;
                instance.platform = platform;
                instance.remoteBaseUrl = baseUrl;
                instance.loadRemoteFile();
            }
        }
        isInitialized = true;
        return instance;
    }

    public static YBVRConfigManager getConfig()
    {
        if (instance == null) // this should only happen when other components are requested the final configuration before the Activity is initialized.
        {
            // try to get context anyway using current app
            try
            {
                // Obtains the application through the static ActivityThread.currentApplication so
                // a context is available without a caller. The instance is then built with the
                // literal "uninitialized" for id, app, platform and base URL.
                Application application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null,null);
                instance = new YBVRConfigManager("uninitialized", "uninitialized", "uninitialized", "uninitialized", application.getApplicationContext());
            }
            catch (Exception e)
            {
                YBVRLog.logException("YBVRConfigManager", "getConfig(): Caught Exception: ", e);
                // hope for the best, if this happens then presumably we don't need the response anyway.  Instance might still be null
            }
        }
        return instance;
    }

    private YBVRConfigManager(String id, String app, String platform, String baseUrl, Context context)
    {
        // The local server is started before any config loading. A start failure is only printed.
        if(!YBVRLocalServer.getServer().isAlive())
        {
            try {
                YBVRLocalServer.getServer().start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Created before setContext, which publishes and reads this map.
        loadStatusBySource = new HashMap<>();
        // NOTE: setContext here ends up loading the local config FIRST into currentConfig, and publishing it
        setContext(context);
        setId(id);

        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Encoded because it is inserted into the query string by buildRemoteUrl.
            deviceName = URLEncoder.encode(a.a.a.a.e8UM.e8UM(), "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Assigned before loadRemoteFile because buildRemoteUrl reads them.
        appName = app;
        remoteBaseUrl = baseUrl;
        this.platform = platform;
        listeners = new ArrayList<>();

        // trigger load of remote config
        loadRemoteFile();

        YBVRLog.log("YBVRConfigManager", "----Done launching config objects initialization, at this stage the published scope is " + currentSource + "---");
    }

    private boolean isLocalhost(String url)
    {
        // Matches only when a port follows, as in "localhost:8080".
        return (url.contains("localhost:") || url.contains("127.0.0.1:"));
    }

    /**
     * Example with appName "demo" and version 12: a localhost base gives base + "/demo.yml". Any
     * other base not ending in .yml gives base + "/demo/12?deviceId=D&deviceName=N&platform=P".
     * deviceId is inserted unencoded.
     */
    private String buildRemoteUrl()
    {
        // allows for configURL to either end in a base dir or with .yml file name to be loaded
        if (isLocalhost(remoteBaseUrl)) // if we're accessing localhost, serve the appName.yml as-is
        {
            return remoteBaseUrl + "/" + appName + ".yml";
        }
        else if (remoteBaseUrl.endsWith(".yml"))
        {
            return remoteBaseUrl;
        }
        else  // we're not on localhost, so build the URL from app name, version code and device info
        {
            return remoteBaseUrl + "/" + appName + "/" + appVersionCode + "?deviceId=" + deviceId + "&deviceName=" + deviceName + "&platform=" + platform;
        }
    }

    public void loadRemoteFile()
    {
        try
        {
            // try downloading
            configValidityStatus = ConfigStatus.DOWNLOADING;
            // Uses a 5 s timeout. On the thread-pool executor the download is not queued behind
            // serial AsyncTasks. The result arrives in processFinish.
            new YBVRAsyncDownloader(this, 5000).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRemoteUrl());
        }
        catch (Exception e)
        {
            configValidityStatus = ConfigStatus.OUTDATED;
            YBVRLog.logException("YBVRConfigManager", "LoadRemoteFile(): Caught Exception: ", e);
        }
    }

    /**
     * REMOTE wins only once it is LOADED. Otherwise the packaged local config is published.
     */
    private void publishConfiguration()
    {
        // we always start with the local config, then load and publish remote config

        // default initial assignment for the new scope we're trying to load, we assume it's not loaded yet and set the default local
        SourceType newSource = SourceType.LOCAL_DEFAULT;

        // here we want to assign to current config the highest priority config that is finished loading
        if(loadStatusBySource.get(SourceType.REMOTE) == LoadState.LOADED)
            newSource = SourceType.REMOTE;

        currentSource = newSource;
        switch(currentSource)
        {
            case LOCAL_DEFAULT:
                // Points at the file's own map, not a copy, so later puts change that map.
                if (localConfigFile != null)
                    currentConfiguration = localConfigFile.props;
                else
                    currentConfiguration = new HashMap<>();
                break;
            case REMOTE:
                currentConfiguration = remoteConfigFile.props;
                break;
        }

        YBVRLog.log("YBVRConfigManager", "Configuration for " + currentSource + " published");
    }

    @Override
    public void processFinish(HashMap<String, String> output)
    {
        // A download from the no-argument getConfig's placeholder root that ends after the full
        // getConfig has set the real root is not acted on.
        if (isInitialized && output.get("url").startsWith("uninitialized/")) return;
        // The downloader always sets "outcome", so this lookup is never null.
        if(output.get("outcome").equals("success")) // download SUCCEED
        {
            YBVRConfigFile tempConfigFile = new YBVRConfigFile(output.get("msg"));

            LoadState targetState = LoadState.LOADED;
            SourceType targetSource = SourceType.REMOTE;

            configValidityStatus = ConfigStatus.UPDATED;
            remoteConfigFile = tempConfigFile;

            this.loadStatusBySource.put(targetSource, targetState);
            publishConfiguration();

            String finalURL = (String)output.get("url");
            String receivedURL = (String)output.get("finalUrl");
            String clientCountry = null;
            String clientIP = null;
            // The two differ only when the connection ended at another URL. clientCountry and
            // clientIP are then read from that URL's query.
            if (!finalURL.equals(receivedURL))
            {
                try
                {
                    Uri receivedUri = Uri.parse(receivedURL);
                    clientCountry = receivedUri.getQueryParameter("clientCountry");
                    clientIP = receivedUri.getQueryParameter("clientIP");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Always stored, as "" when absent, so getConfigString returns "" rather than the
            // caller's default.
            clientIP = clientIP == null ? "" : clientIP;
            clientCountry = clientCountry == null ? "" : clientCountry;

            currentConfiguration.put("clientIP", clientIP);
            currentConfiguration.put("clientCountry", clientCountry);

            YBVRLog.log("YBVRConfigManager", "Config download loop SUCCEED for " + output.get("url"));

            if(listeners != null)
                for(Listener l: listeners)
                    l.onConfigDownloaded(true);
        }
        else // download FAILED
        {
            // Failures mark the config OUTDATED and are reported to listeners. Only localhost
            // retries with defaultconfig.yml.
            configValidityStatus = ConfigStatus.OUTDATED;
            if (isLocalhost(remoteBaseUrl)) {
                YBVRLog.logError("YBVRConfigManager", "Config download loop FAILED for " + output.get("url"), 2000);

                if (listeners != null)
                    for (Listener l : listeners)
                        l.onConfigDownloaded(false);

                // try defaultconfig.yml unless that was the download that failed
                if (!output.get("url").contains("defaultconfig.yml"))
                {
                    // create a different configURL that points to defaultconfig in the same directory.  serve file as-is
                    String newURL = remoteBaseUrl + "/defaultconfig.yml";
                    // The "defaultconfig.yml" check above limits this fallback to one attempt.
                    YBVRLog.log("YBVRConfigManager", "Trying to download config from " + newURL + " instead...");
                    new YBVRAsyncDownloader(this, 5000).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newURL);
                }
            }
            else if (listeners != null)
                for (Listener l : listeners)
                    l.onConfigDownloaded(false);
        }
    }
}
