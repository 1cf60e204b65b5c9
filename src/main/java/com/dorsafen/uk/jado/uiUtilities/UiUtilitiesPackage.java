/*
 * Registers two modules, UiUtilities and BatchEpgViews from the batchEpgViews package, each built
 * by its create factory with the given context, and no view managers.
 */
package com.dorsafen.uk.jado.uiUtilities;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorsafen.uk.jado.batchEpgViews.BatchEpgViews;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the UiUtilities and BatchEpgViews modules.
 */
public class UiUtilitiesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            UiUtilities.create(reactContext),
            BatchEpgViews.create(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because both modules work through methods only.
        return Collections.emptyList();
    }

}
