// Stand-in for React Native's WritableNativeArray: a plain Java list that the host prints as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
    @Override public void pushString(String value) { add(value); }
    @Override public void pushDouble(double value) { add(value); }
    @Override public void pushBoolean(boolean value) { add(value); }
    @Override public void pushMap(ReadableMap value) { add(value); }
    @Override public void pushArray(ReadableArray value) { add(value); }
    @Override public void pushNull() { add(null); }
}
