/*
 * Walks a parsed org.json tree and rebuilds it as React Native writable maps and arrays, choosing
 * the put or push call by each value's runtime type. Objects and arrays recurse into each other,
 * so nesting of any depth converts, bounded only by the call stack.
 */
package com.dorsafen.uk.jado.config;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns parsed JSON into the maps and arrays React Native passes to JS. Numbers become doubles, as in JS.
 */
public class JsonConverter {

    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The key was just taken from keys(), so it is always present, and get returns its
            // value rather than throwing.
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every Number type, Integer and Long as much as Double, is put as a double: the
                // JSON 42, parsed as an Integer, reaches JS as 42.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // Reached by JSONObject.NULL, which matches none of the checks above, so a JSON
                // null stays null in JS.
                map.putNull(key);
            }
        }
        return map;
    }

    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();
        // Walks by index, so the JS array keeps the JSON order.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                // As for maps, any other value, JSON null included, is pushed as null.
                array.pushNull();
            }
        }
        return array;
    }
}
