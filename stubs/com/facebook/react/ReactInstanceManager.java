// Stand-in for React Native's ReactInstanceManager, and the host's part that React Native's JS engine and
// bridge play in the app (they are native libraries that cannot load here). It builds one
// ReactApplicationContext with every native module and view manager of the packages, passes the host
// lifecycle and activity results on, and carries "JS" calls:
//   call("Module", "method", "[json args]")       invokes a @ReactMethod, public or private;
//   createView("Component", tag, "{json props}")  makes a view with id tag, applies its @ReactProp setters
//                                                 and adds it to the current activity's content.
// Callback and Promise arguments, events and the started application are printed and recorded in
// getCurrentReactContext().sent, as "callback Module.method#<argument index> <json args>",
// "promise Module.method resolve <json>", "event <name> <json>" and "run <component> <json props>".
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Two modules under one name fail, as in React Native. */
    public ReactApplicationContext createReactContext() {
        reactContext = new ReactApplicationContext(application);
        ViewManager core = new ReactViewManager();
        viewManagers.put(core.getName(), core);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (modules.put(module.getName(), module) != null) {
                    throw new IllegalStateException("Native module " + module.getName() + " is registered twice");
                }
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
        for (NativeModule module : modules.values()) module.initialize();
        return reactContext;
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    /**
     * Throws while no context has been built; React Native's manager instead keeps the activity
     * and resumes the context once it exists.
     */
    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    /**
     * Likewise throws before the context exists, where React Native's manager leaves a missing
     * context alone.
     */
    public void onHostPause() {
        reactContext.onHostPause();
    }

    public void onHostDestroy() {
        reactContext.onHostDestroy();
    }

    /**
     * Throws with no built context, while React Native's manager skips the result when there is no
     * current context.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        String name = moduleName + "." + methodName;
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            JSONArray json = new JSONArray(jsonArgs);
            Class<?>[] types = method.getParameterTypes();
            if (json.length() != types.length) {
                throw new IllegalArgumentException(name + " takes " + types.length + " arguments, not " + json.length());
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) args[i] = argument(types[i], json.get(i), name, i);
            method.setAccessible(true);
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return;
        }
        throw new IllegalArgumentException("No @ReactMethod " + name);
    }

    @SuppressWarnings("unchecked")
    public View createView(String componentName, int tag, String jsonProps) throws Exception {
        ViewManager manager = viewManagers.get(componentName);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager " + componentName);
        }
        Activity activity = reactContext.getCurrentActivity();
        View view = manager.createView(new ThemedReactContext(reactContext, activity != null ? activity : reactContext));
        view.setId(tag);
        JSONObject props = new JSONObject(jsonProps);
        for (Method setter : manager.getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop != null && props.has(prop.name())) {
                setter.invoke(manager, view, argument(setter.getParameterTypes()[1], props.get(prop.name()), componentName, 1));
            }
        }
        if (activity != null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        }
        return view;
    }

    private Object argument(Class<?> type, Object json, String name, int index) throws JSONException {
        if (type == Callback.class) {
            return (Callback) args -> reactContext.send("callback " + name + "#" + index, args);
        }
        if (type == Promise.class) {
            return (Promise) value -> reactContext.send("promise " + name + " resolve", value);
        }
        if (json == JSONObject.NULL) return null;
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        if (type == float.class || type == Float.class) return ((Number) json).floatValue();
        if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
        return fromJson(json);
    }

    /** JSON objects become WritableNativeMaps (ReadableMap), arrays WritableNativeArrays (ReadableArray). */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            WritableNativeArray list = new WritableNativeArray();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
