/*
 * Exercises LocalAuthenticationController's isSupported and authenticate while the keyguard is not
 * secure and then while it is, and checks how activity results are matched to its request. Answers
 * are numbers given to the callback; the tests pin them: 2 and 6 with no secure lock, 1 for
 * supported and for a confirmed credential, 9 for a cancelled one. Results arrive through
 * host.onActivityResult, and the module reacts only to the request code it used, 0.
 */
package com.dorsafen.uk.jado.localAuthentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthenticationControllerTest {

    @Test
    public void confirmsTheDeviceCredentialOnASecureDeviceOnly() throws Exception {
        ReactInstanceManager host = TestHost.start();
        Activity activity = host.getCurrentReactContext().getCurrentActivity();
        host.call("LocalAuthenticationController", "isSupported", "[0]");
        // With no secure lock no screen is started and authenticate answers at once with 6.
        host.call("LocalAuthenticationController", "authenticate", "[\"Confirm purchase\", 0]");

        // From here the shadow KeyguardManager reports a secure device.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        host.call("LocalAuthenticationController", "isSupported", "[0]");
        host.call("LocalAuthenticationController", "authenticate", "[\"Confirm purchase\", 0]");
        // On a secure device authenticate starts the system's confirm-credential screen for a
        // result.
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Request code 0 with RESULT_OK is the result the module waits for, and it answers 1.
        host.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        host.call("LocalAuthenticationController", "authenticate", "[\"Confirm purchase\", 0]");
        // A cancelled result for the next request answers 9.
        host.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(
                "callback LocalAuthenticationController.isSupported#0 [2]",
                "callback LocalAuthenticationController.authenticate#1 [6]",
                "callback LocalAuthenticationController.isSupported#0 [1]",
                "callback LocalAuthenticationController.authenticate#1 [1]",
                "callback LocalAuthenticationController.authenticate#1 [9]"), host.getCurrentReactContext().sent);
    }

    @Test
    public void anotherRequestsResultIsNotTakenAsTheAuthentication() throws Exception {
        ReactInstanceManager host = TestHost.start();
        Activity activity = host.getCurrentReactContext().getCurrentActivity();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        host.call("LocalAuthenticationController", "authenticate", "[\"Confirm purchase\", 0]");
        // A result for request code 1 draws no callback; only the later one for code 0 does, so
        // exactly one answer, 9, is sent.
        host.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        host.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("callback LocalAuthenticationController.authenticate#1 [9]"), host.getCurrentReactContext().sent);
    }
}
