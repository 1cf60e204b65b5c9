package dorsafen.insight.agent;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.dorsafen.uk.jado.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.IAgentDispatchListener;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVVideoView;
import standin.AnalyticsCollector;

/**
 * The analytics agent's example (not a test: surefire's default includes leave it out), run like the start:
 *   mvn -q test -Dtest=InsightExample 2>/dev/null
 * It serves a 12 s HLS stream from this machine and starts the collector stand-in where res/raw/analytics points
 * (http://localhost:8702), then creates an OTVVideoView and an Agent as a caller does, starts a session with content
 * and user info, plays, pauses, seeks and stops. The collector prints each body the agent posts; the dispatch listener
 * prints each result. Last, with the collector down, a second session's events fail.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightExample {
    private volatile boolean failed;
    private final IAgentDispatchListener listener = new IAgentDispatchListener() {
        @Override
        public void onSubmissionSuccess(String type, int status, byte[] data, Map<String, List<String>> headers, byte[] response) {
            System.out.println("dispatch listener: " + type + " sent, status " + status);
        }

        @Override
        public void onSubmissionFailure(String type, int status, byte[] data, Map<String, List<String>> headers, byte[] response, Throwable error) {
            System.out.println("dispatch listener: " + type + " failed, status " + status + ", " + error);
            failed = true;
        }
    };

    /** Lets ms pass, in real time (the agent's timers) and on the main looper's clock (the player). */
    public static void pass(long ms, BooleanSupplier until) throws InterruptedException {
        for (; ms > 0 && !until.getAsBoolean(); ms -= 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void step(String what) {
        System.out.println("> " + what);
    }

    @Test
    public void example() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0c2a9b7e4368");
        HttpServer media = AgentTest.serveMedia();
        String stream = "http://localhost:" + media.getAddress().getPort() + "/master.m3u8";
        String collectorUrl = new JSONObject(new String(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.analytics).readAllBytes(), StandardCharsets.UTF_8)).getString("insightCollectorURL");
        AnalyticsCollector collector = new AnalyticsCollector(Uri.parse(collectorUrl).getPort());

        ContentInfoHolder content = new ContentInfoHolder();
        content.setContentId("vod-1042");
        content.setContentName("Cup final highlights");
        content.setChannelName("Jado Sport");
        content.setType("VOD");
        content.setUri(stream);
        UserInfoHolder user = new UserInfoHolder();
        user.setUserId("user-7");
        user.setAccountId("account-3");
        user.setCountry("GB");

        OTVVideoView view = new OTVVideoView(RuntimeEnvironment.getApplication());
        boolean[] prepared = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        Agent agent = new Agent(RuntimeEnvironment.getApplication());
        agent.addAgentDispatchListener(listener);
        step("setVideoPath " + stream + ", startSession");
        view.setVideoPath(stream);
        agent.startSession(view, content, user);
        pass(5000, () -> prepared[0]);
        step("start, 3 s");
        view.start();
        pass(3000, () -> false);
        step("pause, 1 s");
        view.pause();
        pass(1000, () -> false);
        step("seekTo 6000, start, until the first metrics are sent (10 s after the session's start)");
        view.seekTo(6000);
        view.start();
        pass(8000, () -> collector.getRequests().stream().anyMatch(r -> r.path.equals(AnalyticsCollector.METRICS)));
        step("stopPlayback, stopSession");
        view.stopPlayback();
        agent.stopSession();
        pass(3000, () -> collector.getRequests().get(collector.getRequests().size() - 1).body.contains("\"abort\""));

        step("the collector is down; a second session");
        collector.stop();
        prepared[0] = false;
        view.setVideoPath(stream);
        agent.startSession(view, content, user);
        pass(5000, () -> prepared[0]);
        view.start();
        pass(500, () -> false);
        view.stopPlayback();
        agent.stopSession();
        pass(10000, () -> failed);
        media.stop(0);
    }
}
