/*
 * Keeps one emitter per React context in a static field, and passes a named event with its map of
 * values to JS through the app event emitter module. create hands back the held emitter when the
 * context is the same one; otherwise it builds a new one. The new emitter's constructor overwrites
 * the static reference. So getInstance returns the last emitter built, or null before any is
 * built.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

/**
 * Sends ExoPlayerController's events to JS: playerNotification, urlChanged and the track lists and selections.
 */
public class ExoPlayerEventEmitter extends ReactContextBaseJavaModule {

    /**
     * Set only by the constructor, so each new emitter replaces the one held before.
     */
    private static ExoPlayerEventEmitter instance;

    public static ExoPlayerEventEmitter getInstance() {
        return instance;
    }

    public static ExoPlayerEventEmitter create(ReactApplicationContext context) {
        if (instance != null && instance.getReactApplicationContext() == context) {
            return instance;
        }
        return new ExoPlayerEventEmitter(context);
    }

    private ExoPlayerEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    @Override
    public String getName() {
        return "ExoPlayerEvents";
    }

    public void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }

}
