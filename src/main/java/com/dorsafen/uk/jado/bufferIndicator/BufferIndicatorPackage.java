/*
 * Adds the BufferIndicator view manager to React Native and no native modules.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the BufferIndicator view and no modules.
 */
public class BufferIndicatorPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Empty because the view takes everything it needs as props and offers no methods for JS
        // to call.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
            new BufferIndicatorViewManager()
        );
    }

}
