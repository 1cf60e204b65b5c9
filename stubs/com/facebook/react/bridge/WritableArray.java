// Stand-in for React Native's WritableArray: a JS array built by native code (here a WritableNativeArray).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushMap(ReadableMap value);

    void pushArray(ReadableArray value);

    void pushNull();
}
