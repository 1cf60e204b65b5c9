/*
 * Gives React Native two native modules for notifications, each made by its own create factory
 * with the given context, and no view managers.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers LocalNotificationController and LaunchContentEmitter. ReminderEventEmitter is left out: it
 * shares the name "ReminderEvents" with LaunchContentEmitter, which MainActivity uses.
 */
public class LocalNotificationControllerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // JS finds each module by the name its getName returns, not by its position in this list,
        // so the order here carries no meaning.
        return Arrays.<NativeModule>asList(
            LocalNotificationController.create(reactContext),
            LaunchContentEmitter.create(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
