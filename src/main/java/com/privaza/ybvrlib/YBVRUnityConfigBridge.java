/*
 * Singleton that exposes configuration values, device details, clipboard text and analytics
 * reporting through plain methods. The first getInstance call with a context creates the instance.
 * That call also initializes YBVRConfigManager with the device's Android ID and the given key,
 * secret and tracking values, unless the manager is already initialized. Later calls only update
 * the log level and context. Most config accessors delegate to YBVRConfigManager's static getters
 * or its static instance. contentListURL also fills bracketed device-id placeholders.
 */
package com.privaza.ybvrlib;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.exoplayer.ExoPlayerImplInternal;
import com.privaza.ybvranalytics.YBVRAnalyticsDataCollector;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YBVRUnityConfigBridge {

    private static YBVRUnityConfigBridge instance;

    /**
     * No-context path: reads YBVRConfigManager.getConfig() without supplying any credentials.
     */
    private Map<String, Object> loadConfiguration(){
        return loadConfiguration(null,null,null,null);
    }

    private Map<String, Object> loadConfiguration(Context context, String appKey, String appSecret, String tracking) {



        if(context != null) {
            // An already initialized manager wins, so the credentials passed in are ignored and
            // the context is not stored here.
            if (YBVRConfigManager.isInitialized) {
                return YBVRConfigManager.getConfig().currentConfiguration;
            }


            this.context = context;
            // The device's ANDROID_ID from Settings.Secure is passed to the manager along with the
            // key, secret and tracking values.
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            YBVRConfigManager configManager = YBVRConfigManager.getConfig(androidID, appKey, appSecret, tracking, context.getApplicationContext());
            return configManager.currentConfiguration;
        }else{
            YBVRConfigManager configManager = YBVRConfigManager.getConfig();
            return configManager.currentConfiguration;
        }
    }

    public static YBVRUnityConfigBridge getInstance(){
        if (instance == null){
            instance = new YBVRUnityConfigBridge();
        }

        return instance;
    }
    public static YBVRUnityConfigBridge getInstance(Context context, String appKey, String appSecret,String tracking, int logLevel, String userName){
        // The level is an index into LogType's declared order, from 0 for info to 5 for none, and
        // values outside 0 to 5 throw ArrayIndexOutOfBoundsException. It is applied on every call,
        // even when the instance already exists.
        YBVRLog.logLevel = YBVRLog.LogType.values()[logLevel];
        if (instance == null){
            // Only the first call's keys and user name are used. Later calls replace the context
            // only when the new one is non-null.
            instance = new YBVRUnityConfigBridge(context,appKey,appSecret,tracking,userName);
        }
        if (context!=null){instance.context=context;}
        return instance;
    }

    protected YBVRUnityConfigBridge( ){
        Map<String, Object> configuration = loadConfiguration();
        analyticsCollector = new YBVRAnalyticsDataCollector();
    }
    protected YBVRUnityConfigBridge(Context context,String key,String signature, String tracking, String userName){

        this.userName = userName;

        Map<String, Object> configuration = loadConfiguration(context,  key,  signature,  tracking);

        analyticsCollector = new YBVRAnalyticsDataCollector();
    }

    /**
     * Passes the previous result as the default for the contentList key. Any bracketed token whose
     * name contains deviceid, in any case, is replaced by the Android ID, and other tokens stay as
     * they are. For example, list?d=[DeviceId] becomes list?d= followed by the ID.
     */
    public String contentListURL(){


        String newConfig = YBVRConfigManager.getConfigString("contentList", contentListCache);
        // The lookbehind and lookahead match the text between [ and ] without the brackets. The
        // lazy +? stops at the first ], so [a][b] yields a and b.
        String regex = "(?<=\\[).+?(?=])";

        Pattern p = Pattern.compile(regex);
//Replace the default contentList with a couple of strings that can be substituted at runtime
        Matcher m = p.matcher(newConfig);
        if (m.find()) {
            ArrayList<String> toSubstitute = new ArrayList<String>();
            // Get all groups for this match
            Matcher words = p.matcher(newConfig);
            while (words.find()){
                toSubstitute.add(words.group());
            }
            String androidID = "";
            for (String key : toSubstitute) {

                    // Needs a context. Without one, the ID stays empty and the replace below is
                    // skipped, leaving the token in place.
                    if (key.toLowerCase().contains("deviceid")&&(null!=context)){
                        androidID = getDeviceId();
                    }else {
                        androidID = "";
                    }
                    if ((androidID!=null)&&androidID.length()!=0){newConfig = newConfig.replace("["+key+"]",androidID);}

            }
        }


        contentListCache = newConfig;
        return contentListCache;
    }

    private String contentListCache ="";

    public String getClipboard(){
        // Without a context the clipboard service cannot be reached, so the result is empty.
        if (null == context) return "";
        ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (!(clipManager.hasPrimaryClip())) return "";
        if (!(clipManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)||
                clipManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)||
                clipManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)||
                clipManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)
        )) { // Only text-like clips are read
            return "";
        }
        ClipData clipData = clipManager.getPrimaryClip();

        if ((null!=clipData)&&(clipData.getItemCount()>0)) {

            ClipData.Item item = clipData.getItemAt(0);

            // Only the first item is read. coerceToText turns URI or intent items into text.
            return item.coerceToText(context).toString();
        }

        return "";
    }
    public String getConfigString (String selector) {
        return YBVRConfigManager.getConfigString(selector, "");
    }

    public void outdateConfigFile(){
        // Marks the config stale, which is the only state in which updateConfigFile reloads.
        // YBVRConfigManager.instance must already exist.
        YBVRConfigManager.instance.configValidityStatus = ConfigStatus.OUTDATED;
    }

    public String configFileStatus(){
        return YBVRConfigManager.instance.configValidityStatus.toString();
    }

    public void updateConfigFile(){

        // A config that is UPDATED or DOWNLOADING is left alone, so repeated calls do not start
        // overlapping downloads.
        if (YBVRConfigManager.instance.configValidityStatus == ConfigStatus.OUTDATED){

            YBVRConfigManager.instance.loadRemoteFile();
        }

    }


    public int isLive(){
        // Returns 0 when the key is absent.
        return YBVRConfigManager.getConfigInt("liveEventOngoing", 0);
    }

    public String audioFeedbackEndpointURL(){
        return YBVRConfigManager.getConfigString("audioFeedbackEndpoint", "");
    }

    public String getDeviceId() {
        // Requires a context, which is set only through the context-taking getInstance or
        // constructor.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUserName() {
        return userName;
    }

    public void updateUserName(String userName) {
        this.userName = userName;
    }

    private String userName="YBVR-DEFAULT_USER_NAME";

    public String getSharedExperienceInternalConfig() {
        SharedExperienceInternalConfig ybvrSharedExperienceInternalConfig = new SharedExperienceInternalConfig();
        return ybvrSharedExperienceInternalConfig.getConfigString();
    }


    public String getDeviceCharacteristics(){
        // Appends the hardware name, lower-cased, after a comma.
        return YBVRConfigManager.getDeviceCharacteristics() + "," + Build.HARDWARE.toLowerCase();
    }

    public void setVideoPlayerParameters(int maxTimeUntilNextLoopMs) {
        // Assigns a static field of the player class, so the value applies process-wide rather
        // than to one player.
        ExoPlayerImplInternal.RENDERING_INTERVAL_MS = maxTimeUntilNextLoopMs;

    }

    public void cleanVideoData() {
        // Sets the field to null rather than empty, so the getter returns null afterwards even
        // though the field starts as an empty string.
        currentVideoSignalingJSONString = null;
    }
    public String currentVideoSignalingJSONString="";

    public String getCurrentVideoSignalingJSONString() {
        return currentVideoSignalingJSONString;
    }

    private Context context;

    public void reportRootURL(String replace) {
        // Both report methods forward to the collector created in the constructor.
        this.analyticsCollector.setRootURL(replace);
    }

    public void reportCameraChangeEnd(int newCamNum) {
        this.analyticsCollector.setCamEnabled(newCamNum);
    }


    final private YBVRAnalyticsDataCollector analyticsCollector;

}
