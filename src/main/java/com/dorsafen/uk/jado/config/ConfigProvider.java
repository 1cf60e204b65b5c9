/*
 * Exposes a React Native module that returns bundled JSON files from the app's raw resources and
 * an uppercase MD5 hex digest of the device's ANDROID_ID. Raw files are found through the activity
 * stored by setMainActivityRef, so that call must come first; until then every file read comes
 * back as null. One instance is kept in a static field that the constructor sets and that create
 * and getInstance return.
 */
package com.dorsafen.uk.jado.config;

import android.provider.Settings;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigProvider extends ReactContextBaseJavaModule {

    /**
     * The first create call sets this field, and later create calls return it without using their
     * context argument.
     */
    private static ConfigProvider instance;

    public static void setMainActivityRef(ReactActivity mainActivity) {
        ConfigProvider.mainActivity = mainActivity;
    }

    private static ReactActivity mainActivity;

    // constructor
    private ConfigProvider(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static ConfigProvider create(ReactApplicationContext reactContext) {
        if (instance != null)
            return instance;
        else
            return new ConfigProvider(reactContext);
    }

    public static ConfigProvider getInstance() {
        return instance;
    }

    @ReactMethod
    public void getConfig(Callback callback) {
        // A map is null when its file is missing or is not a JSON object, because
        // getFileJsonObject turns every failure into null.
        WritableMap config = getFileJsonObject("platformconfig");
        WritableMap localization = getFileJsonObject("localization");
        WritableMap custom_strings = getFileJsonObject("custom_strings");
        WritableMap first_launch_guide = getFileJsonObject("first_launch_guide");

        // The callback receives false first, then the four maps in this fixed order.
        callback.invoke(false, config, localization, custom_strings, first_launch_guide);
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        String deviceId = md5(Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        promise.resolve(deviceId.toUpperCase());
    }

    private String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            // An MD5 digest is 16 bytes and each byte becomes two hex digits, so the result has 32
            // characters; len << 1 sizes the builder for that up front.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : bytes) {
                // Masking with 0xff gives the unsigned value of the byte, so -1 becomes 255 and is
                // written as "FF".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string instead of throwing, so getDeviceId still resolves the
            // promise.
            return "";
        }
    }

    @Override
    public String getName() {
        return "ConfigProvider";
    }

    private static StringBuilder readFileContents(String filename) {
        // The resource is looked up by name in the app package. This line sits outside the try, so
        // a missing resource or an unset activity throws to the caller, and every caller catches
        // that and returns null.
        InputStream inputStream = mainActivity.getResources().openRawResource(mainActivity.getResources().getIdentifier(filename, "raw", mainActivity.getPackageName()));
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with no separator; in
                // JSON, newlines between tokens are only whitespace.
                stringBuilder.append(line);
            }
            return stringBuilder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONObject getFileAsJson(final String filename) {
        try {
            StringBuilder stringBuilder = readFileContents(filename);
            return new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private WritableMap getFileJsonObject(final String filename) {
        try {
            StringBuilder stringBuilder = readFileContents(filename);
            final JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            return JsonConverter.convertJsonToMap(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private WritableArray getFileJsonArray(final String filename) {
        try {
            StringBuilder stringBuilder = readFileContents(filename);
            final JSONArray jsonArray = new JSONArray(stringBuilder.toString());
            WritableArray writableArray = new WritableNativeArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is serialized again and parsed as a JSONObject, so an array that
                // holds anything other than objects throws and the whole result becomes null.
                writableArray.pushMap(JsonConverter.convertJsonToMap(new JSONObject(jsonArray.get(i).toString())));
            }
            return writableArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
