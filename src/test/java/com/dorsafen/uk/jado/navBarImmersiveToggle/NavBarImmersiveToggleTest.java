/*
 * Calls AndroidImmersive's methods and reads the decor view's system UI flags after each call. In
 * portrait, auto mode and portrait immersive set only SYSTEM_UI_FLAG_IMMERSIVE and off clears
 * every flag; in landscape, auto mode also hides navigation and the status bar and sets low
 * profile.
 */
package com.dorsafen.uk.jado.navBarImmersiveToggle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavBarImmersiveToggleTest {

    private int callAndReadFlags(ReactInstanceManager host, String method) throws Exception {
        host.call("AndroidImmersive", method, "[]");
        // Runs the main looper so any flag change the module posted there is done before the flags
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getCurrentReactContext().getCurrentActivity().getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void autoModeFollowsTheDisplayShapeAndOffClearsIt() throws Exception {
        ReactInstanceManager host = TestHost.start();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE, callAndReadFlags(host, "AndroidImmersiveModeAuto"));
        assertEquals(0, callAndReadFlags(host, "AndroidImmersiveModeOff"));
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE, callAndReadFlags(host, "GoPortraitImmersive"));

        // The landscape qualifier applies only to activities built afterwards, so a new one is
        // built and handed to onHostResume, and it becomes the activity whose flags are read.
        RuntimeEnvironment.setQualifiers("land");
        host.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN, callAndReadFlags(host, "AndroidImmersiveModeAuto"));
    }
}
