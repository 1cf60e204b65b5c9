/*
 * Adds to React Native the native module that DeviceInformationProvider.create builds for the
 * given context, and adds no views.
 */
package com.dorsafen.uk.jado.deviceInformation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the DeviceInformation module.
 */
public class DeviceInformationPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            DeviceInformationProvider.create(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because device information is read through the module and nothing is drawn.
        return Collections.emptyList();
    }

}
