// Stand-in for React Native's ReactRootView: the activity's content. Starting the JS application builds the
// React context and sends "run <component> <initial props>", the part the app's JavaScript would take over.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        ReactContext context = reactInstanceManager.getCurrentReactContext();
        if (context == null) {
            context = reactInstanceManager.createReactContext();
        }
        Map<String, Object> props = new LinkedHashMap<>();
        if (initialProperties != null) {
            for (String key : initialProperties.keySet()) props.put(key, initialProperties.get(key));
        }
        context.send("run " + moduleName, props);
    }
}
