/*
 * Plays DASH content from a local HttpServer in a real OTVVideoView and checks what the SDK builds
 * around it. That covers thumbnails cut from a generated sprite sheet, manifest text handed to
 * metadata listeners, playback and network statistics with the event timeline, a watermark view
 * following play and pause, and a customer SSM callback asked for a Widevine licence. setUp makes
 * a fresh server and view for each test and records prepared and errors; tearDown stops them and
 * switches the shared event timeline off again. Player work runs on Robolectric's main looper,
 * which the tests drive explicitly, either through waitFor or by advancing its clock.
 */
package dorsafen.otv.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.dorsafen.nxg.quickmarkview.QuickMarkView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorsafen.otv.sdk.drm.OTVCustomerSSMCallback;
import dorsafen.otv.sdk.drm.OTVSSMLicenseResponse;
import dorsafen.otv.sdk.statistics.HTTPProcessing;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVNetworkStatisticsListener;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVTimelineAnalyzer;
import dorsafen.otv.sdk.thumbnail.IOTVThumbnailListener;
import dorsafen.otv.sdk.thumbnail.OTVThumbnailView;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;
import dorsafen.otv.sdk.watermark.Watermark;
import standin.LicenceServer;

/** The SDK's jobs around a playing OTVVideoView: thumbnails, manifest text, statistics, watermark, customer SSM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineMediaDrm.class)
public class OTVVideoViewJobsTest {
    private HttpServer server;
    private String base;
    private OTVVideoView view;
    /**
     * Set by the prepared listener and polled through waitFor.
     */
    private boolean prepared;
    /**
     * Each player error as "what extra", in arrival order.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = serve();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        view = new OTVVideoView(RuntimeEnvironment.getApplication());
        view.setOnPreparedListener(mp -> prepared = true);
        view.setOnErrorListener((mp, what, extra) -> errors.add(what + " " + extra));
    }

    /** Serves src/test/resources/media on a free port; a segment of clear.mpd's image set ("r=thumbs") is the sprite sheet. */
    public static HttpServer serve() throws Exception {
        // One sprite sheet made up front answers every thumbnail request.
        byte[] sprite = spriteSheet(4, 3, 640, 360);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Any request whose query starts with r=thumbs gets the sprite, whatever its path; all
            // other requests are served from /media or get a 404.
            String query = exchange.getRequestURI().getQuery();
            InputStream in = OTVVideoViewJobsTest.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath());
            byte[] body = query != null && query.startsWith("r=thumbs") ? sprite : in != null ? in.readAllBytes() : null;
            // -1 means no body, used for the 404 and for an empty resource.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop(0);
        // The timeline is a shared instance that statisticsAndTimelineOfASession enables;
        // switching it off and clearing the injected instance keeps it out of later tests.
        OTVEventTimeline.instance().enable(false);
        OTVEventTimeline.injectOTVEventTimelineInstance(null);
    }

    @Test
    public void dashThumbnailsAndManifestText() throws Exception {
        List<String> manifests = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        OTVThumbnailView[] result = {null};
        IOTVThumbnailListener listener = new IOTVThumbnailListener() {
            public void preparing() { calls.add("preparing"); }
            public void error(int error) { calls.add("error " + error); }
            public void prepared(OTVThumbnailView thumbnailView) { result[0] = thumbnailView; }
            public void noThumbnails() { calls.add("none"); }
        };
        view.addOTVMetadataListener(manifests::add);
        view.setThumbnailListener(listener, 10000);
        view.setVideoPath(base + "clear.mpd");
        waitFor(() -> result[0] != null);
        // Before prepared, only preparing was called, with no error and no noThumbnails.
        assertEquals("[preparing]", calls.toString());
        InputStream mpd = getClass().getResourceAsStream("/media/clear.mpd");
        // The metadata listener received exactly one text: the manifest file, byte for byte.
        assertEquals(Arrays.asList(new String(mpd.readAllBytes(), StandardCharsets.UTF_8)), manifests);
        // Three 4 s sheets of 4x3 tiles.
        assertEquals(36, result[0].getThumbnails().size());
        // Each 4 s sheet holds 12 tiles of 4000 / 12 ms; thumbnail 13 is tile 1 of the second
        // sheet, so it starts at 4000 + 333 = 4333 ms.
        assertEquals(4333, result[0].getThumbnails().get(13).getStartTime());
        // 5000 ms lies 1000 ms into the second sheet, and 1000 / 333.3 gives tile 3, so tile 3's
        // colour should be shown.
        result[0].seekTime(5000);
        Bitmap shown = ((BitmapDrawable) result[0].getDrawable()).getBitmap();
        // A 640x360 sheet of 4x3 tiles gives tiles of 160x120; (80, 60) is the centre, away from
        // the edges where JPEG blends neighbouring tiles.
        assertEquals("160x120", shown.getWidth() + "x" + shown.getHeight());
        assertColour(tileColour(3), shown.getPixel(80, 60));
    }

    @Test
    public void statisticsAndTimelineOfASession() throws Exception {
        // The timeline is switched on before the URL is set, so seturl and the manifest download
        // are recorded.
        OTVEventTimeline.instance().enable(true);
        List<String> network = new ArrayList<>();
        view.getNetworkStatistics().setNetworkStatisticsListener(new OTVNetworkStatisticsListener() {
            public void urlChanged(String url, String finalUrl) { }
            public void errorChanged(int errorCode, String errorMessage) { network.add("error " + errorCode); }
            public void selectedBitrateChanged(int bitrate) { network.add("selected " + bitrate); }
            public void availableBitratesChanged(int[] bitrates) { network.add("available " + bitrates.length); }
            public void httpProcessingEnded(HTTPProcessing http) {
                // URLs are recorded relative to base, for example "200 clear.mpd".
                network.add(http.getStatus() + " " + http.getUrl().substring(base.length()));
            }
        });
        String url = base + "clear.mpd";
        view.setVideoPath(url);
        waitFor(() -> prepared);
        view.start();
        // Advances the looper's clock by two seconds of playback, without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        OTVPlaybackStatistics playback = view.getPlaybackStatistics();
        assertEquals(2000000, playback.getStreamBitrate());
        assertEquals("1280x720", playback.getResolution().first + "x" + playback.getResolution().second);
        assertTrue(playback.getBufferedDuration() > 0);
        OTVNetworkStatistics statistics = view.getNetworkStatistics();
        assertArrayEquals(new int[] {800000, 2000000}, statistics.getAdaptiveStreaming().getAvailableBitrates());
        assertEquals(2000000, statistics.getAdaptiveStreaming().getSelectedBitrate());
        assertTrue(statistics.getUsage().getBytesDownloaded() > 0);
        // Only the first four notifications are fixed, in this order: manifest fetch, bitrate
        // list, first 720p segment, selected bitrate.
        assertEquals("[200 clear.mpd, available 2, 200 seg.m4s?r=v720&n=1, selected 2000000]",
                network.subList(0, 4).toString());
        assertEquals(0, view.getRenderingStatistics().getFrameDrops());

        Handler timelineHandler = OTVEventTimeline.instance().getMessageHandler();
        // Timeline events are handled on the timeline's own handler; idling its looper lets queued
        // events be recorded before they are read.
        shadowOf(timelineHandler.getLooper()).idle();
        List<String> events = new ArrayList<>();
        for (OTVEvent event : OTVTimelineAnalyzer.getStreamEventDetails(url)) {
            events.add(event.getType() + " " + event.getCommand());
        }
        assertEquals("[PLAYBACK seturl, MANIFEST_DL network_start, MANIFEST_DL network_complete]",
                events.subList(0, 3).toString());
        assertTrue(events.containsAll(Arrays.asList("PLAYBACK prepared", "PLAYBACK firstframe", "PLAYBACK start")));
        // A single setVideoPath gives one startup duration for the URL.
        assertEquals(1, OTVTimelineAnalyzer.getStartupTimeDurations(url).size());
    }

    @Test
    public void watermarkFollowsPlayback() throws Exception {
        Watermark watermark = Watermark.createInPullMode(RuntimeEnvironment.getApplication(),
                "http://localhost/quickmark", "session-token", "api-key", "secret");
        view.setVideoPath(base + "clear.mpd");
        waitFor(() -> prepared);
        view.start();
        shadowOf(getMainLooper()).idle();
        // Bound while playing; after that, the mark is the view's last child.
        watermark.bind(view);
        QuickMarkView mark = (QuickMarkView) view.getChildAt(view.getChildCount() - 1);
        assertEquals("started, running", state(mark));
        view.pause();
        shadowOf(getMainLooper()).idle();
        assertEquals("started, paused", state(mark));
        view.start();
        shadowOf(getMainLooper()).idle();
        assertEquals("started, running", state(mark));
        view.stopPlayback();
        // stopPlayback closes the mark and leaves it paused, with no looper idle needed.
        assertEquals("closed, paused", state(mark));
    }

    @Test
    public void customerSsmCallbackIsAskedForTheLicence() throws Exception {
        // Port 0 picks a free port; the callback reads it back through getPort().
        LicenceServer licenceServer = new LicenceServer(0);
        List<String> asked = new ArrayList<>();
        view.setMediaDrmCallback(new OTVCustomerSSMCallback() {
            @Override
            public OTVSSMLicenseResponse getLicense(String sessionId, byte[] data, String licenseType) {
                asked.add(sessionId + " " + licenseType);
                SimpleHttpRequest request = new SimpleHttpRequest(
                        "http://localhost:" + licenceServer.getPort() + "/ssm/licence", null, data);
                request.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                // A non-200 answer hands back null licence data.
                return new OTVSSMLicenseResponse(request.getResponseCode() == 200 ? request.getResponseData() : null, 0);
            }
        });
        view.setVideoPath(base + "widevine.mpd");
        // The wait is for the first error, because this playback ends in a licence failure rather
        // than in prepared.
        waitFor(() -> !errors.isEmpty());
        licenceServer.stop();
        // The callback was asked exactly once, with the license-request type.
        assertEquals("[edef8ba9-79d6-4ace-a3c8-27dcd51d21ed license-request]", asked.toString());
        assertEquals("POST /ssm/licence", licenceServer.getRequests().get(0).method + " "
                + licenceServer.getRequests().get(0).path);
        // The first error reported is MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE with extra 0.
        assertEquals(OTVMediaPlayer.MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE + " 0", errors.get(0));
    }

    private static String state(QuickMarkView mark) {
        // Joins the mark's two private flags, read through reflection, into "started|closed,
        // paused|running".
        return ((boolean) ReflectionHelpers.getField(mark, "started") ? "started, " : "closed, ")
                + ((boolean) ReflectionHelpers.getField(mark, "timelinePaused") ? "paused" : "running");
    }

    public static int tileColour(int tile) {
        // Red grows by 20 per tile, green falls by 20, and blue is 255 on odd tiles and 0 on even
        // ones; tile 3 is rgb(60, 195, 255). Across 12 tiles, red stays within 0 to 220, so each
        // tile has its own colour.
        return Color.rgb(tile * 20, 255 - tile * 20, tile % 2 * 255);
    }

    /** A JPEG sprite sheet of columns x rows tiles, tile i (row-major) of tileColour(i). */
    public static byte[] spriteSheet(int columns, int rows, int width, int height) {
        int[] pixels = new int[width * height];
        for (int p = 0; p < pixels.length; p++) {
            // The pixel's row, scaled to a tile row and multiplied by columns, plus its tile
            // column. At 640x360 with 4x3 tiles, pixel (200, 150) has tile row 150*3/360 = 1 and
            // column 200*4/640 = 1, so it belongs to tile 5.
            pixels[p] = tileColour(p / width * rows / height * columns + p % width * columns / width);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Saved as a quality-90 JPEG, so colours only come back approximately; assertColour allows
        // for that.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** The same colour, give or take JPEG's losses. */
    public static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // The blue, green and red bytes must each lie within 8 of the expected value; the
            // alpha byte is not compared.
            assertEquals(expected >> shift & 255, actual >> shift & 255, 8);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, roughly 10 s. Each round runs the main looper's due
        // tasks, and the final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
