// Stand-in for React Native's ReadableArray: a JS array passed to native code (here a WritableNativeArray).
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
