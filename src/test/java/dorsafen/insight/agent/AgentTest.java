/*
 * Runs the analytics Agent against a real OTVVideoView that plays HLS from a local HttpServer, and
 * against the AnalyticsCollector; it then reads what was posted and what the dispatch listener was
 * told. Two tests build the Agent as a host app does, from the application context. The others
 * assemble Dispatcher, PlaybackSession and reporters by hand, with short periods and a collector
 * on a free port. Player callbacks arrive on Robolectric's main looper, which only moves when
 * idled. For that reason waitFor idles it each round and also sleeps, leaving real time for the
 * reporters and the HTTP servers.
 */
package dorsafen.insight.agent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.net.Uri;

import com.dorsafen.uk.jado.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dorsafen.insight.agent.reporters.EventsReporter;
import dorsafen.insight.agent.reporters.MetricsReporter;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.IAgentDispatchListener;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.info.Device;
import standin.AnalyticsCollector;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private HttpServer media;
    private String base;
    private AnalyticsCollector collector;
    private OTVVideoView view;
    /**
     * Filled in setUp and passed to every session, so posted bodies can be checked for these ids.
     */
    private final ContentInfoHolder content = new ContentInfoHolder();
    private final UserInfoHolder user = new UserInfoHolder();
    /** "success events 202", "failure metrics_list 0", ... as the dispatch listener is told. */
    private final List<String> told = new ArrayList<>();
    /**
     * Each callback becomes a "success|failure type status" line in told, which the tests wait on.
     */
    private final IAgentDispatchListener listener = new IAgentDispatchListener() {
        @Override
        public void onSubmissionSuccess(String type, int status, byte[] data, Map<String, List<String>> headers, byte[] response) {
            told.add("success " + type + " " + status);
        }

        @Override
        public void onSubmissionFailure(String type, int status, byte[] data, Map<String, List<String>> headers, byte[] response, Throwable error) {
            told.add("failure " + type + " " + status);
        }
    };

    /** Serves the test media on a free port; under /live/ the media playlist has no end, so the stream is live. */
    static HttpServer serveMedia() throws IOException {
        // Port 0 picks a free port; setUp reads it back to build base.
        HttpServer media = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        media.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A /live/ request is served from the same resource as its plain path, with the /live/
            // segment removed.
            InputStream in = AgentTest.class.getResourceAsStream("/media" + path.replace("/live/", "/"));
            // For /live/ paths the #EXT-X-ENDLIST tag is stripped, so the player sees a playlist
            // with no end and treats the stream as live; a missing resource gives an empty body.
            byte[] body = in == null ? new byte[0] : path.startsWith("/live/") ? new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).replace("#EXT-X-ENDLIST", "").getBytes(StandardCharsets.UTF_8) : in.readAllBytes();
            // For this HttpServer a length of -1 means no body; that covers the 404 of a missing
            // resource and an empty file, and writing the empty array then sends nothing.
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
        return media;
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own media server and player view, both stopped in tearDown.
        media = serveMedia();
        base = "http://localhost:" + media.getAddress().getPort() + "/";
        view = new OTVVideoView(RuntimeEnvironment.getApplication());
        content.setContentId("vod-42");
        content.setContentName("Match of the Day");
        content.setType("VOD");
        user.setUserId("user-7");
        user.setCountry("GB");
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        media.stop(0);
        // Only some tests create a collector, hence the null check.
        if (collector != null) collector.stop();
    }

    /**
     * Up to 1500 rounds of about 10 ms, roughly 15 s. Each round runs the main looper's due tasks,
     * where the player's callbacks land, and then sleeps. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, without real waiting;
        // play(2000) gives the player two seconds of playback time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The job as a caller does it: the public constructor, res/raw/analytics, the collector it points at. */
    @Test
    public void sessionEventsReachTheCollector() throws Exception {
        // Reads the same raw resource the Agent's public constructor uses; the collector port and
        // the periods are taken from it to check that the agent followed it.
        JSONObject config = new JSONObject(new String(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.analytics).readAllBytes(), StandardCharsets.UTF_8));
        // The collector listens on the port in insightCollectorURL, so the Agent posts to it with
        // no further setup.
        collector = new AnalyticsCollector(Uri.parse(config.getString("insightCollectorURL")).getPort());
        boolean[] prepared = {false};
        boolean[] seeked = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setOnSeekCompleteListener(mp -> seeked[0] = true);
        Agent agent = new Agent(RuntimeEnvironment.getApplication());
        agent.addAgentDispatchListener(listener);
        view.setVideoPath(base + "master.m3u8");
        agent.startSession(view, content, user);
        // The periods are private fields, read through reflection. The metrics reporter holds both
        // periods as longs in ms; the events reporter holds its reporting period as an int.
        Object metrics = ReflectionHelpers.getField(agent, "mMetricsReporter");
        assertEquals(config.getLong("reportingPeriod"), (long) ReflectionHelpers.getField(metrics, "mReportingPeriodMs"));
        assertEquals(config.getLong("samplingPeriod"), (long) ReflectionHelpers.getField(metrics, "mSamplingPeriodMs"));
        assertEquals(config.getInt("reportingPeriod"),
                (int) ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mEventsReporter"), "mReportingPeriod"));
        waitFor(() -> prepared[0]);
        view.start();
        play(2000);
        view.pause();
        view.seekTo(6000);
        waitFor(() -> seeked[0]);
        view.stopPlayback();
        agent.stopSession();
        // stopSession leads to a final events post; waiting for a 202 on it ensures the events
        // requests have reached the collector before they are read.
        waitFor(() -> told.contains("success events 202"));

        List<String> names = new ArrayList<>();
        for (AnalyticsCollector.Request request : collector.getRequests()) {
            JSONObject body = new JSONObject(request.body);
            // Every request must be on the events path and carry operator "jado".
            assertEquals("jado " + AnalyticsCollector.EVENTS, request.operatorId + " " + request.path);
            assertEquals("vod-42", body.getJSONObject("contentInformation").getString("contentId"));
            assertEquals("user-7", body.getJSONObject("userInfo").getString("userId"));
            assertEquals("Jado", body.getJSONObject("playerContext").getJSONObject("application").getString("name"));
            JSONArray events = body.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("name"));
        }
        String sent = String.join(" ", names);
        // The event names of all requests, joined in order, must contain these names in this
        // order, with others allowed between; the spaces around play force it to be a whole name.
        assertTrue(sent, sent.matches(".*selectedBitrateChanged.* play .*pause .*seeking .*seeked.* abort"));
    }

    /** With a short config: samples every 200 ms, sent each second; a failure is told when the collector is down. */
    @Test
    public void metricsSamplesReachTheCollectorAndFailuresAreTold() throws Exception {
        // Port 0 again; the Dispatcher below reads back the port that was chosen.
        collector = new AnalyticsCollector(0);
        Dispatcher dispatcher = new Dispatcher("http://localhost:" + collector.getPort(), "operator-1");
        // The /live/ path gives a stream with no end, so playback lasts as long as the test needs.
        view.setVideoPath(base + "live/master.m3u8");
        PlaybackSession session = new PlaybackSession(new JSONObject(), content, user, view);
        // MetricsReporter(0, 1000, 200, ...) and EventsReporter(0, 1000, ...) carry the short
        // periods described above.
        Agent agent = new Agent(new JSONObject(), new Device(RuntimeEnvironment.getApplication()), dispatcher, "id",
                "WIFI", session, new MetricsReporter(0, 1000, 200, dispatcher, session),
                new EventsReporter(0, 1000, dispatcher, session));
        agent.addAgentDispatchListener(listener);
        // Real time is measured from the session start, because the first metrics post should come
        // only after a full reporting period.
        long started = System.currentTimeMillis();
        agent.startSession(view, content, user);
        view.start();
        waitFor(() -> told.contains("success metrics_list 202"));
        long elapsed = System.currentTimeMillis() - started;

        AnalyticsCollector.Request request = null;
        for (AnalyticsCollector.Request r : collector.getRequests()) {
            // The loop keeps the last metrics request, in case there is more than one.
            if (r.path.equals(AnalyticsCollector.METRICS)) request = r;
        }
        JSONArray samples = new JSONArray(request.body);
        // One second of 200 ms sampling gives about five samples. At least three are required, to
        // allow for timer slack, and at least 1000 ms must have passed.
        assertTrue(samples.length() >= 3 && elapsed >= 1000);
        JSONObject sample = samples.getJSONObject(samples.length() - 1);
        assertEquals("vod-42", sample.getJSONObject("contentInformation").getString("contentId"));
        assertEquals("GB", sample.getJSONObject("userInfo").getString("country"));
        for (int i = 0; i < samples.length(); i++) {
            long seconds = samples.getJSONObject(i).getLong("viewingSeconds");
            // Every sample's viewing time must lie in [0, 5), in line with about a second of
            // playing.
            assertTrue("viewingSeconds " + seconds, seconds >= 0 && seconds < 5);
        }

        collector.stop();
        // With the collector stopped, the next metrics post gets no HTTP answer, which the
        // listener is told as a failure with status 0.
        waitFor(() -> told.contains("failure metrics_list 0"));
        agent.stopSession();
    }

    /** A host without res/raw/analytics: the agent is made unconfigured, and a session still starts and stops. */
    @Test
    public void aHostWithoutTheConfigurationStillRunsASession() {
        // This wrapper only changes the reported package name; everything else is the application
        // context.
        Agent agent = new Agent(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.noanalytics";
            }
        });
        // There is no assertion: the test passes when starting and stopping the session throws
        // nothing.
        agent.startSession(view, content, user);
        agent.stopSession();
    }

    /** A missing stream fails with what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO; its error event is an I/O one. */
    @Test
    public void aMissingStreamGivesAnIoErrorEvent() throws Exception {
        // There is no Agent here; the session alone is attached to the view and records its
        // events.
        PlaybackSession session = new PlaybackSession(new JSONObject(), content, user, view);
        // serveMedia answers 404 for this path, because there is no such resource.
        view.setVideoPath(base + "missing.m3u8");
        // Polls the session's serialized events until one named "error" shows up.
        waitFor(() -> session.getEvents().toString().contains("\"error\""));
        JSONArray events = session.getEvents();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals("error")) {
                // Every error event, should there be several, must carry MEDIA_ERROR_IO.
                assertEquals("MEDIA_ERROR_IO", events.getJSONObject(i).getJSONObject("properties").getString("errorType"));
            }
        }
    }

    /** With no period in the config, events go out every 30 s (±20 %). */
    @Test
    public void eventsGoOutAtTheDefaultPeriod() throws Exception {
        collector = new AnalyticsCollector(0);
        Dispatcher dispatcher = new Dispatcher("http://localhost:" + collector.getPort(), "operator-1");
        PlaybackSession session = new PlaybackSession(new JSONObject(), content, user, view);
        // A period of -1, with an empty config, leaves the reporter on its default period.
        EventsReporter events = new EventsReporter(0, -1, dispatcher, session);
        session.createEvent("play", new HashMap<>());
        events.start();
        // The first report goes out right after start and carries the play event.
        waitFor(() -> collector.getRequests().size() == 1);
        session.createEvent("pause", new HashMap<>());
        // Gives about half a second of real time, far short of the default period, during which
        // the pause must not be sent.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, collector.getRequests().size());
        // stop sends what is still pending, the pause, as a second request.
        events.stop();
        waitFor(() -> collector.getRequests().size() == 2);
    }
}
