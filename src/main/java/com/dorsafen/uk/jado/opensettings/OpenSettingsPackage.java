/*
 * Registers the OpenSettings native module with React Native and supplies no view managers.
 */
package com.dorsafen.uk.jado.opensettings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class OpenSettingsPackage implements ReactPackage {
    @Override
    public  List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // No custom views, so an empty immutable list is returned.
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
            @Nonnull ReactApplicationContext reactContext) {
        // A new OpenSettings is built each time React Native asks this package for modules.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new OpenSettings(reactContext));
        return modules;
    }
}
