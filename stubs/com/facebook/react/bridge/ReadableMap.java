// Stand-in for React Native's ReadableMap: a JS object passed to native code (here a WritableNativeMap).
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);
}
