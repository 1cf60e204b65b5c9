/*
 * Wraps one private SharedPreferences file for string storage, shared process-wide. init builds
 * the shared handler on its first call, and getInstance returns it or null before init. Every
 * write uses commit, so it finishes synchronously before the method returns.
 */
package com.dorsafen.uk.jado.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorageHandler {

    private static final String SHARED_PREFERENCE_NAME = "ion_shared_preferences";
    private SharedPreferences sharedPreferences;
    private static LocalStorageHandler localStorageHandler;

    public static LocalStorageHandler getInstance() {
        return localStorageHandler;
    }

    public static void init(Context context) {
        if (localStorageHandler == null) {
            localStorageHandler = new LocalStorageHandler(context);
        }
    }

    /**
     * The constructor is public, so more handlers over the same file can exist beside the shared
     * one.
     */
    public LocalStorageHandler(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, Object value) {
        // value is cast to String, so any other type throws ClassCastException; null passes the
        // cast.
        this.sharedPreferences.edit().putString(key, (String) value).commit();
    }

    public String getString(String key) {
        // A missing key gives null.
        return this.sharedPreferences.getString(key, null);
    }

    public void clear() {
            this.sharedPreferences.edit().clear().commit();
    }

    public void remove (String key) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
              editor.remove(key);
              editor.commit();
    }
}
