/*
 * Emits a reminder-launch event to JavaScript, built from the extras of a reminder intent. The
 * constructor stores the newest instance for getInstance, and events go through
 * RCTNativeAppEventEmitter of that instance's context.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.logging.Logger;

public class ReminderEventEmitter extends ReactContextBaseJavaModule {

    private static final Logger LOGGER = Logger.getLogger(ReminderEventEmitter.class.getName());

    private static ReminderEventEmitter instance;

    public static ReminderEventEmitter getInstance() {
        return instance;
    }

    /**
     * Returns the stored instance if it is bound to the given context. Otherwise it builds one whose constructor
     * stores itself for getInstance.
     */
    public static ReminderEventEmitter create(ReactApplicationContext context) {
        // The stored instance is reused only for the same context; a new context gets a new
        // instance, which then replaces the stored one.
        if (instance != null && instance.getReactApplicationContext() == context) {
            return instance;
        }
        return new ReminderEventEmitter(context);
    }

    private ReminderEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    @Override
    public String getName() {
        return "ReminderEvents";
    }

    public void sendEvent(String eventName, WritableMap params) {
        // Any exception thrown while emitting reaches the caller; sendReminderEvent catches it.
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }

    public void sendReminderEvent(Intent intent) {
        Bundle bundle = intent.getExtras();

        WritableMap event = new WritableNativeMap();
        // contentId comes from the eventId extra. contentType and launchType are fixed, so
        // JavaScript always sees the launch type REMINDER for this event.
        event.putString("contentId", bundle.getString("eventId"));
        event.putString("contentType", "BTV_EVENT");
        event.putString("launchType", "REMINDER");

        // Emission errors are logged as warnings and do not reach the caller.
        try {
            sendEvent(ReminderEventNames.LAUNCHED_FROM_REMINDER, event);
        } catch (Exception e) {
            LOGGER.warning("Reminder Event Emitter error: " + e );
        }
    }

}
