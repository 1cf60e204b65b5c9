/*
 * Registers two modules with React Native, ConfigProvider and LocalAuthenticationController from
 * the localAuthentication package. Each is built by its create factory with the given context, and
 * no views are added.
 */
package com.dorsafen.uk.jado.config;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorsafen.uk.jado.localAuthentication.LocalAuthenticationController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the ConfigProvider and LocalAuthenticationController modules.
 */
public class ConfigPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            ConfigProvider.create(reactContext),
            LocalAuthenticationController.create(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because neither module draws anything.
        return Collections.emptyList();
    }

}
