/*
 * Gives React Native this player's two native modules, each built by its own create factory, and a
 * new ExoPlayerViewManager on every call. The emitter's factory returns the emitter it already
 * holds when the context is the same one.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the ExoPlayerController module, the emitter that sends its events, and the "PlayerController" view.
 */
public class ExoPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            ExoPlayerController.create(reactContext),
            ExoPlayerEventEmitter.create(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new ExoPlayerViewManager());
    }

}
