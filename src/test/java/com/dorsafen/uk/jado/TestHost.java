package com.dorsafen.uk.jado;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerView;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots the app as Android would, for the start and the tests: MainApplication, then MainActivity from a launch
 * intent up to resumed, whose React Native host (the stand-in) builds every module from MainApplication's packages.
 */
public class TestHost {

    /** Classes whose static module instances and views an earlier boot in this class loader left behind. */
    private static final Set<Class<?>> built = new HashSet<>(List.of(ExoPlayerView.class));

    /** A null intent is the launcher's. */
    public static ActivityController<MainActivity> boot(Intent intent) throws Exception {
        for (Class<?> type : built) dropInstance(type);
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0c2a9b7e4368");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (Object part : parts(host(controller.get())).values()) built.add(part.getClass());
        return controller;
    }

    /** The native modules and view managers that the host built, by name. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parts(ReactInstanceManager host) throws Exception {
        Map<String, Object> parts = new TreeMap<>();
        for (String name : new String[] {"modules", "viewManagers"}) {
            Field field = ReactInstanceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            parts.putAll((Map<String, Object>) field.get(host));
        }
        return parts;
    }

    public static ReactInstanceManager host(Activity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** The started app's host, with what the start-up sent to JS cleared. */
    public static ReactInstanceManager start() throws Exception {
        ReactInstanceManager host = host(boot(null).get());
        host.getCurrentReactContext().sent.clear();
        return host;
    }

    /**
     * Robolectric keeps one class loader for the whole run, so a module's static instance (or view) would still
     * belong to an earlier test's context: this drops it.
     */
    public static void dropInstance(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && (field.getType() == type || View.class.isAssignableFrom(field.getType()))) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
