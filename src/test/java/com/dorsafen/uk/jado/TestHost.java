package com.dorsafen.uk.jado;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * Starts the React Native stand-in host as the app does: one context with the packages' modules, then a
 * resumed activity (the host's getCurrentReactContext().getCurrentActivity()).
 */
public class TestHost {

    public static ReactInstanceManager start(ReactPackage... packages) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactInstanceManager host = new ReactInstanceManager(activity.getApplication(), Arrays.asList(packages));
        host.createReactContext();
        host.onHostResume(activity);
        return host;
    }

    /**
     * Robolectric keeps one class loader for the whole run, so a module's static instance would still
     * belong to an earlier test's context: this drops it.
     */
    public static void dropInstance(Class<?> moduleClass) throws IllegalAccessException {
        for (Field field : moduleClass.getDeclaredFields()) {
            if (field.getType() == moduleClass && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
