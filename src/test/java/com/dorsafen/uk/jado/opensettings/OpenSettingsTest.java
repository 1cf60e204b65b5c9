/*
 * Calls OpenSettings.openSettings and checks the intent it started: the application-details
 * settings action with a package: URI naming the app's own package.
 */
package com.dorsafen.uk.jado.opensettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsTest {

    @Test
    public void opensThisAppsSettingsPage() throws Exception {
        ReactInstanceManager host = TestHost.start();
        host.call("OpenSettings", "openSettings", "[]");
        // Reads the next activity start recorded by the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.dorsafen.uk.jado", intent.getDataString());
    }
}
