/*
 * Gives JavaScript two window helpers on the current activity: one paints the decor view
 * background black, and the other animates a native view's vertical position. Both read
 * applicationContext again from getCurrentActivity on each call and do their view work through
 * runOnUiThread. translateY takes positions in density-independent units and converts them to
 * pixels. It reports through animationEnd when the move finishes, or through notFoundCallback when
 * there is no activity or no view with that id.
 */
package com.dorsafen.uk.jado.uiUtilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.logging.Logger;

public class UiUtilities extends ReactContextBaseJavaModule {

    private static final Logger LOGGER =
            Logger.getLogger(UiUtilities.class.getName());
    /**
     * Most recent current activity, read again at the start of each bridge method.
     */
    private Activity applicationContext = null;

    private UiUtilities(ReactApplicationContext reactContext) {
        super(reactContext);
        // React Native builds modules before any activity resumes, so each call below takes the
        // current activity again.
        this.applicationContext = this.getCurrentActivity();
    }

    public static UiUtilities create(ReactApplicationContext reactContext) {
        return new UiUtilities(reactContext);
    }

    @Override
    public String getName() {
        return "UiUtilities";
    }

    @ReactMethod
    public void HideSpashScreen() {
        this.applicationContext = this.getCurrentActivity();
        // Captured as final so the runnable uses the activity read for this call.
        final Activity activity = this.applicationContext;
        //Close up the window by setting its background to opaque black
        if (this.applicationContext != null) {
        this.applicationContext.runOnUiThread(new Runnable() {
            public void run() {
                if ((activity.getWindow() != null)
                    && (activity.getWindow().getDecorView() != null)) {
                    activity.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                    
                 }
                   
                }
            });
        }   
    }

    @ReactMethod
    public void translateY(int viewRef, final float from, final float to, final int duration, final Callback animationEnd, final Callback notFoundCallback) {
        this.applicationContext = this.getCurrentActivity();
        if (this.applicationContext == null) {
            notFoundCallback.invoke();
            return;
        }
        final DisplayMetrics dm = this.applicationContext.getResources().getDisplayMetrics();
        // viewRef is looked up as an Android view id in the activity; a view of another type makes
        // this cast throw ClassCastException, which the catch below does not handle.
        final ReactViewGroup rvg = (ReactViewGroup)this.applicationContext.findViewById(viewRef);
        if (rvg != null) {
            try {
                this.applicationContext.runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: from 10 and to 50 on a density 2 screen moves the view from y
                        // 20 to y 100 pixels over duration milliseconds.
                        rvg.setY(from * dm.density);
                        // A view's property animator is shared, so a later translateY on the same
                        // view replaces this listener.
                        rvg.animate().y(to * dm.density).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                // Android calls onAnimationEnd after a cancel too, so a cancelled
                                // move still snaps to the target and invokes animationEnd.
                                rvg.setY(to * dm.density);
                                animationEnd.invoke();
                            }

                            public void onAnimationCancel(Animator animation) {
                            }

                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                });
            } catch (NullPointerException e) {
                // Only a NullPointerException while posting is caught; errors inside the runnable
                // happen later on the UI thread.
                LOGGER.warning("Exception occurred");
            }
            
        } else {
            notFoundCallback.invoke();
        }
    }
}
