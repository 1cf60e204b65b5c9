// Stand-in for React Native's NativeModule (the host is stubs/com/facebook/react/ReactInstanceManager).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the host once every module of the context exists. */
    void initialize();

    void onCatalystInstanceDestroy();
}
