/*
 * Tests OTVDeviceConnectDetector by adding and removing displays through ShadowDisplayManager and
 * recording the listener's calls as "+device" and "-device" in `events`. Display changes arrive
 * through the main looper, so each change is followed by idle(). The tests cover reports while
 * detection runs, no reports after it stops, and repeated start and stop calls.
 */
package dorsafen.otv.sdk.oc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** Outputs come and go as presentation displays of the device's live video route (MediaRouter). */
@RunWith(RobolectricTestRunner.class)
public class OTVDeviceConnectDetectorTest {
    private final List<String> events = new ArrayList<>();
    private OTVDeviceConnectDetector detector;

    @Before
    public void setUp() {
        detector = new OTVDeviceConnectDetector(RuntimeEnvironment.getApplication());
        detector.addDeviceConnectListener(new OTVDeviceConnectDetector.OTVDeviceConnectListener() {
            public void onDeviceConnected(int device) { events.add("+" + device); }
            public void onDeviceDisconnected(int device) { events.add("-" + device); }
        });
    }

    @Test
    public void externalDisplayConnectsAndDisconnects() {
        // Detection starts before the display appears, so both its arrival and its removal are
        // reported.
        detector.startDetection();
        int display = addDisplay(Display.TYPE_EXTERNAL);
        ShadowDisplayManager.removeDisplay(display);
        shadowOf(getMainLooper()).idle();
        detector.stopDetection();
        // Added after stopDetection, this display produces no event, which leaves exactly two.
        addDisplay(Display.TYPE_EXTERNAL);
        // An app is not shown a display's type (Android 15), so the output's category is unknown.
        assertEquals("[+5, -5]", events.toString());
    }

    @Test
    public void categoryComesFromTheDisplayTypeWhenShown() {
        // Running as the system UID lets the display's type be read, so the category follows from
        // TYPE_WIFI.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        // The display exists before detection starts, so startDetection reports it at once.
        addDisplay(Display.TYPE_WIFI);
        detector.startDetection();
        detector.startDetection();
        detector.stopDetection();
        detector.startDetection();
        // The second start while already running adds nothing, stopping reports no disconnect, and
        // restarting reports the display again.
        assertEquals("[+3, +3]", events.toString());
    }

    private static int addDisplay(int type) {
        // The qualifier string sets a 640dp by 360dp display; idling lets the addition be
        // processed before the id is returned.
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", type);
        shadowOf(getMainLooper()).idle();
        return id;
    }
}
