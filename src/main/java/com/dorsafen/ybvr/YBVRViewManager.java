package com.dorsafen.ybvr;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Makes the JS component "YBVRView", the host view that setContentUrl puts the 360 video view in. The last view made
 * is the shared one the module scales and posts player info from.
 */
public class YBVRViewManager extends SimpleViewManager<YBVRView> {
    public static final String REACT_CLASS = "YBVRView";
    public static YBVRView videoView = null;
    private final ReactApplicationContext reactContext;

    public YBVRViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected YBVRView createViewInstance(ThemedReactContext themedContext) {
        videoView = new YBVRView(themedContext, reactContext);
        return videoView;
    }
}
