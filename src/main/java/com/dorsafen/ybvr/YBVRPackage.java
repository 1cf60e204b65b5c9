/*
 * Registers the YBVR view manager and the YBVRReactMethods bridge module with React Native. Only
 * the subclass is listed as a module, so the YBVRModule setup runs through it.
 */
package com.dorsafen.ybvr;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class YBVRPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext ctx) {
        return Arrays.<ViewManager>asList(new YBVRViewManager(ctx));
    }

    @Override
    public List<NativeModule> createNativeModules( ReactApplicationContext ctx) {
        return Arrays.<NativeModule>asList(new YBVRReactMethods(ctx));
    }
}
