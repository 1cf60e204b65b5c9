/*
 * Checks that getDeviceInformation describes the device as Robolectric reports it, then gives the
 * activity window an 80 px top cutout and checks that getNotchInformation reports it. The device
 * answer is one JSON string inside the callback's argument list, so it is parsed twice to reach
 * the OS, hardware and screen entries.
 */
package com.dorsafen.uk.jado.deviceInformation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Build;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationProviderTest {

    @Test
    public void describesTheDeviceAndItsNotch() throws Exception {
        ReactInstanceManager host = TestHost.start();
        host.call("DeviceInformation", "getDeviceInformation", "[0]");
        // Removing the line leaves only the notch callback for the final assertion.
        String line = host.getCurrentReactContext().sent.remove(0);
        // The argument list starts at the first '['; its first element is itself a JSON string and
        // is parsed again.
        JSONObject device = new JSONObject(new JSONArray(line.substring(line.indexOf('['))).getString(0)).getJSONObject("device");
        assertEquals(Build.VERSION.RELEASE, device.getJSONObject("OS").getString("version"));
        assertEquals(Build.MODEL, device.getJSONObject("hardware").getString("model"));
        assertEquals(host.getCurrentReactContext().getResources().getDisplayMetrics().widthPixels, device.getJSONObject("screen").getInt("width"));

        // A screen with an 80 px notch: Robolectric's window reports no cutout of its own.
        View decor = host.getCurrentReactContext().getCurrentActivity().getWindow().getDecorView();
        InsetsController insets = decor.getViewRootImpl().getInsetsController();
        // Copies the window's current insets so that only the cutout changes.
        InsetsState state = new InsetsState(insets.getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        // Delivers the new state as a real inset change would, and the idle lets it reach the
        // views before the module reads them.
        insets.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        host.call("DeviceInformation", "getNotchInformation", "[0]");
        // The 80 px top inset comes back as the string "80", not a number.
        assertEquals(List.of("callback DeviceInformation.getNotchInformation#0 [\"80\"]"), host.getCurrentReactContext().sent);
    }
}
