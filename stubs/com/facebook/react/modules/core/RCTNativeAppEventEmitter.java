// Stand-in for React Native's RCTNativeAppEventEmitter JS module (see ReactContext.getJSModule).
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
