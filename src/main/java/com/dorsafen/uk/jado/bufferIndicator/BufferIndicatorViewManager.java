/*
 * Makes BufferIndicator views for the JS component of that name and forwards each prop to the view
 * setter of the same meaning. React Native calls a setter whenever JS first sets or later changes
 * that prop.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * View "BufferIndicator": the ring's setters as props.
 */
public class BufferIndicatorViewManager extends SimpleViewManager<BufferIndicator> {

    /**
     * JS must use this exact name for the component; getName returns it.
     */
    private static final String REACT_CLASS = "BufferIndicator";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public BufferIndicator createViewInstance(ThemedReactContext context) {
        return new BufferIndicator(context);
    }

    @ReactProp(name = "percentage")
    public void setPercentage(BufferIndicator view, int percentage) {
        // No range check is done here: the number JS sends goes to the view as it is.
        view.setPercentage(percentage);
    }

    @ReactProp(name = "borderWidth")
    public void setBorderWidth(BufferIndicator view, float width) {
        view.setBorderWidth(width);
    }

    @ReactProp(name = "borderColor")
    public void setBorderColor(BufferIndicator view, String color) {
        // The string from JS is passed on as is; this manager does not parse it into a color.
        view.setBorderColor(color);
    }

    @ReactProp(name = "trackColor")
    public void setTrackColor(BufferIndicator view, String color) {
        view.setTrackColor(color);
    }
}
