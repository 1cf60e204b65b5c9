/*
 * Boots MainActivity through TestHost, optionally with a launch intent, and compares the full list
 * of lines the React context recorded. These lines are the start call with the app version,
 * activity state events, external-launch events and LaunchController callbacks. The tests cover
 * module registration, lifecycle mapping, a deep link handed to JS once, a reminder tap's event id
 * and a link whose query carries an encoded deep link path.
 */
package com.dorsafen.uk.jado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.ReactInstanceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The line sent each time the activity becomes active.
     */
    private static final String ACTIVE = "event ActivityStateChange {\"event\":\"active\"}";

    @Test
    public void startsEveryModuleWithTheVersionAndTellsJsTheActivityState() throws Exception {
        ActivityController<MainActivity> controller = TestHost.boot(null);
        ReactInstanceManager host = TestHost.host(controller.get());
        // containsAll still passes if more modules are registered than those listed.
        assertTrue(TestHost.parts(host).keySet().containsAll(List.of("AndroidImmersive", "BatchEpgViews",
                "BufferIndicator", "ConfigProvider", "DeviceInformation", "ExoPlayerController", "ExoPlayerEvents",
                "HapticFeedback", "JadoLogger", "LaunchController", "LocalAuthenticationController",
                "LocalNotificationController", "LocalStorage", "OpenSettings", "PlayerController", "ReminderEvents",
                "SplashScreen", "UiUtilities")));
        // pause sends inactive, stop sends background and resume sends active again. The first
        // active line comes from booting.
        controller.pause().stop().resume();
        assertEquals(List.of("run Jado {\"version\":\"1.9.5\"}", ACTIVE,
                "event ActivityStateChange {\"event\":\"inactive\"}",
                "event ActivityStateChange {\"event\":\"background\"}", ACTIVE), host.getCurrentReactContext().sent);
    }

    @Test
    public void aDeepLinkIsStoredAndSentThenHandedToJsOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinking://content/live/123"));
        ReactInstanceManager host = TestHost.host(TestHost.boot(link).get());
        // Called twice: the first call returns the stored link, and the second returns false with
        // "empty" fields, so a link is handed over only once.
        host.call("LaunchController", "wasLaunchedExternally", "[0]");
        host.call("LaunchController", "wasLaunchedExternally", "[0]");
        // The launch event is sent at start, before the first active state. The #0 after the
        // callback name matches the 0 passed as its argument.
        assertEquals(List.of("run Jado {\"version\":\"1.9.5\"}",
                "event launchedFromExternalEntity {\"contentId\":\"123\",\"contentType\":\"BTV_EVENT\",\"launchType\":\"DEEP_LINKING\",\"launchUri\":\"deeplinking:\\/\\/content\\/live\\/123\"}",
                ACTIVE,
                "callback LaunchController.wasLaunchedExternally#0 [true,\"123\",\"BTV_EVENT\",\"DEEP_LINKING\",\"deeplinking:\\/\\/content\\/live\\/123\"]",
                "callback LaunchController.wasLaunchedExternally#0 [false,\"empty\",\"empty\",\"empty\",\"empty\"]"),
                host.getCurrentReactContext().sent);
    }

    @Test
    public void aReminderTapLaunchesItsEvent() throws Exception {
        // An eventId extra on a plain main intent makes the launch type REMINDER with an empty
        // launchUri.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("eventId", "4072");
        ReactInstanceManager host = TestHost.host(TestHost.boot(tap).get());
        host.call("LaunchController", "wasLaunchedExternally", "[0]");
        assertEquals(List.of("run Jado {\"version\":\"1.9.5\"}",
                "event launchedFromExternalEntity {\"contentId\":\"4072\",\"contentType\":\"BTV_EVENT\",\"launchType\":\"REMINDER\",\"launchUri\":\"\"}",
                ACTIVE, "callback LaunchController.wasLaunchedExternally#0 [true,\"4072\",\"BTV_EVENT\",\"REMINDER\",\"\"]"),
                host.getCurrentReactContext().sent);
    }

    @Test
    public void aBranchLinksDeepLinkPathOpensItsContent() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://jado.app.link/promo?%24android_deeplink_path=deeplinking%3A%2F%2Fcontent%2Fvod%2F77"));
        ReactInstanceManager host = TestHost.host(TestHost.boot(link).get());
        // Index 1 is the line right after the start line.
        assertEquals("event launchedFromExternalEntity {\"contentId\":\"77\",\"contentType\":\"VOD\",\"launchType\":\"DEEP_LINKING\",\"launchUri\":\"deeplinking:\\/\\/content\\/vod\\/77\"}",
                host.getCurrentReactContext().sent.get(1));
    }
}
