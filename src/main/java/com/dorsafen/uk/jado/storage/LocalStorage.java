package com.dorsafen.uk.jado.storage;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native module "LocalStorage": string values by key in LocalStorageHandler's preferences file.
 */
public class LocalStorage extends ReactContextBaseJavaModule {

    /**
     * Opens the storage on the activity's context; MainActivity calls this before React Native starts.
     */
    public static void setMainActivityRef(Activity mainActivity) {
        LocalStorageHandler.init(mainActivity);
    }

    public LocalStorage(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LocalStorage";
    }

    @ReactMethod
    public void setItem(String key, String value) {
        LocalStorageHandler.getInstance().putString(key, value);
    }

    /**
     * Resolves with the stored value, or null when the key is absent.
     */
    @ReactMethod
    public void getItem(String key, Promise promise) {
        promise.resolve(LocalStorageHandler.getInstance().getString(key));
    }

    @ReactMethod
    public void removeItem(String key) {
        LocalStorageHandler.getInstance().remove(key);
    }

    @ReactMethod
    public void clear() {
        LocalStorageHandler.getInstance().clear();
    }
}
