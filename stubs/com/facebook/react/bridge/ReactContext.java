// Stand-in for React Native's ReactContext. It holds the current activity and the lifecycle and activity-result
// listeners, and it records what native code sends to "JS": every line is printed and kept in `sent`.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ReactContext extends ContextWrapper {
    /** Lines sent to JS, in order: "event <name> <json>", "callback <Module.method>#<arg> <json args>", ... */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
    }

    /** A JS module such as RCTDeviceEventEmitter: each emit(name, data) is sent as "event <name> <json>". */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    send("event " + args[0], args[1]);
                    return null;
                }));
    }

    /** Prints and records "<what> <payload as JSON>". */
    public void send(String what, Object payload) {
        Object json = JSONObject.wrap(payload);
        String line = what + " " + (json instanceof String ? JSONObject.quote((String) json) : json);
        System.out.println(line);
        sent.add(line);
    }
}
