/*
 * Sends a launch-content event from native code to JavaScript listeners through
 * RCTNativeAppEventEmitter. Native callers reach the module through the static instance that its
 * constructor stores, and they pass a ready-made map of content data.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.logging.Logger;

public class LaunchContentEmitter extends ReactContextBaseJavaModule {

    private static final Logger LOGGER = Logger.getLogger(LaunchContentEmitter.class.getName());

    private static LaunchContentEmitter instance;

    public static LaunchContentEmitter getInstance() {
        return instance;
    }

    /**
     * Returns the existing instance if it is bound to the given context. Otherwise the constructor
     * stores the new one for getInstance, which returns null until then.
     */
    public static LaunchContentEmitter create(ReactApplicationContext context) {
        if (instance != null && instance.getReactApplicationContext() == context) {
            return instance;
        }
        return new LaunchContentEmitter(context);
    }

    private LaunchContentEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    @Override
    public String getName() {
        return "ReminderEvents";
    }

    /**
     * Emits through the JavaScript module of the context this instance was built with; any
     * exception from that reaches the caller.
     */
    public void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }


    public void sendLaunchContentEvent(WritableMap contentData) {
        // Emission errors are caught and logged as warnings, so callers of this method get no
        // exception.
        try {
            sendEvent(LaunchContentNames.LAUNCHED_FROM_REMINDER, contentData);
        } catch (Exception e) {
            LOGGER.warning("Launch Content Event Emitter error: " + e );
        }
    }

}
