// Stand-in for React Native's WritableNativeMap: a plain Java map, in insertion order, that the host prints as JSON.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * Keeps values in insertion order; each getter casts the stored object.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override public ReadableMap getMap(String name) { return (ReadableMap) get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
    @Override public String getString(String name) { return (String) get(name); }
    /**
     * A missing key makes getInt, getDouble and getBoolean throw NullPointerException from
     * unboxing, where React Native throws NoSuchKeyException.
     */
    @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putInt(String key, int value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putBoolean(String key, boolean value) { put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { put(key, value); }
    @Override public void putNull(String key) { put(key, null); }
}
