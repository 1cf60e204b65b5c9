/*
 * Calls HapticFeedback.vibrate through the test host and reads the pattern the shadow vibrator
 * recorded, a 0 ms wait followed by the duration. "medium" vibrates for 40 ms, and "strong", which
 * is not mapped, falls back to 20 ms.
 */
package com.dorsafen.uk.jado.HapticFeedback;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HapticFeedbackTest {

    @Test
    public void vibratesForTheImpactTypeAndTwentyMillisecondsOtherwise() throws Exception {
        ReactInstanceManager host = TestHost.start();
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        host.call("HapticFeedback", "vibrate", "[\"medium\"]");
        assertArrayEquals(new long[] {0, 40}, shadowOf(vibrator).getPattern());
        host.call("HapticFeedback", "vibrate", "[\"strong\"]");
        // Each call replaces the recorded pattern, so this checks only the second call.
        assertArrayEquals(new long[] {0, 20}, shadowOf(vibrator).getPattern());
    }
}
