/*
 * Tests OTVVideoView against a local HTTP server that serves classpath resources under /media,
 * with MediaDrm replaced by ShadowWidevineMediaDrm. setUp starts the server and a fresh view whose
 * prepared and error listeners write into the shared fields `prepared` and `errors`, which each
 * test then reads. Loading runs on real threads, so tests poll these fields through waitFor, which
 * pumps the main looper. Playback timing is checked by advancing Robolectric's main-looper clock
 * rather than waiting in real time. tearDown stops playback before stopping the server.
 */
package dorsafen.otv.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineMediaDrm.class)
public class OTVVideoViewTest {
    private HttpServer server;
    private String base;
    private OTVVideoView view;
    private MediaPlayer prepared;
    /**
     * Each entry is the {what, extra} pair passed to the error listener, in arrival order.
     */
    private final List<int[]> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which is read back to build `base`; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request for /master.m3u8 is answered from the resource /media/master.m3u8; a null
            // stream means the resource is absent.
            InputStream in = OTVVideoViewTest.class.getResourceAsStream("/media" + path);
            // HEAD requests and missing resources get an empty body, so a HEAD can learn a
            // Content-Type without reading any data.
            byte[] body = in == null || exchange.getRequestMethod().equals("HEAD") ? new byte[0] : in.readAllBytes();
            // Only /clip is labelled video/mp4, which lets
            // contentTypeComesFromTheUrlElseFromTheServer recognise a URL that has no extension.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/clip") ? "video/mp4" : "text/plain");
            // Length -1 tells HttpServer that no body follows; a missing resource answers 404,
            // which the player reports as a source error.
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        view = new OTVVideoView(RuntimeEnvironment.getApplication());
        // The listener keeps the MediaPlayer itself, and play later reads its ExoPlayer through
        // reflection.
        view.setOnPreparedListener(mp -> prepared = mp);
        view.setOnErrorListener((mp, what, extra) -> errors.add(new int[] {what, extra}));
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        server.stop(0);
    }

    @Test
    public void playsHls() throws Exception {
        // HLS exposes one more text track than DASH: an English closed-caption track with encode
        // type 1, inactive at first.
        play("master.m3u8", ", 3:en/1 false");
    }

    @Test
    public void playsDash() throws Exception {
        play("clear.mpd", "");
    }

    /**
     * A 12 s stream: 640x360 and 1280x720 video, English (default) and German audio, English WebVTT subtitles, and
     * the given closed captions.
     */
    private void play(String path, String captions) throws Exception {
        List<Integer> heights = new ArrayList<>();
        // One-element arrays let the listener lambdas set flags that the test reads afterwards.
        boolean[] seekCompleted = {false};
        boolean[] completed = {false};
        view.addOnVideoSizeChangedListener((mp, width, height) -> heights.add(height));
        view.setOnSeekCompleteListener(mp -> seekCompleted[0] = true);
        view.setOnCompletionListener(mp -> completed[0] = true);
        view.setVideoPath(base + path);
        waitFor(() -> prepared != null);
        assertEquals(12000, view.getDuration());
        OTVTrackInfo[] tracks = view.getOTVTrackInfo();
        // Tracks are described as type:language/encodeType active, in the order video, English
        // audio, German audio, subtitles, then any captions; the video track has an empty
        // language.
        assertEquals("1:/0 true, 2:en/0 true, 2:de/0 false, 3:en/4 false" + captions, describe(tracks));
        assertEquals(2, tracks[0].getVideoTrackInfos().size());
        // Indexes refer to the getOTVTrackInfo array, so 2 is German audio and 3 the subtitles;
        // selecting German deactivates English.
        view.selectTrack(2);
        view.selectTrack(3);
        assertEquals("1:/0 true, 2:en/0 false, 2:de/0 true, 3:en/4 true" + captions, describe(view.getOTVTrackInfo()));
        // Deselecting the subtitles leaves the German audio choice in place.
        view.deselectTrack(3);
        assertEquals("1:/0 true, 2:en/0 false, 2:de/0 true, 3:en/4 false" + captions, describe(view.getOTVTrackInfo()));
        view.setMaxResolution(640, 360);
        // 720 is reported at preparation, and capping at 640x360 moves playback to the 360-line
        // rendition.
        assertEquals("[720, 360]", heights.toString());

        view.start();
        // idleFor advances the fake clock, so the position is exactly 2000 ms after 2 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.isPlaying());
        assertEquals(2000, view.getCurrentPosition());
        view.pause();
        // While paused, another second on the clock must leave the position at 2000.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2000, view.getCurrentPosition());
        view.seekTo(6000);
        waitFor(() -> seekCompleted[0]);
        assertEquals(6000, view.getCurrentPosition());
        view.setVolume(0.4f, 1.0f);
        SimpleExoPlayer exoPlayer = ReflectionHelpers.getField(prepared, "mSimpleExoPlayer");
        // The player holds a single volume, the mean of the two channels: (0.4 + 1.0) / 2 = 0.7.
        assertEquals(0.7f, (float) ReflectionHelpers.getField(exoPlayer, "volume"), 0.001f);
        view.start();
        // From 6000 ms, 7 s more passes the 12000 ms end, so completion fires and the position
        // stops at the duration.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(completed[0]);
        assertEquals(12000, view.getCurrentPosition());
        view.stopPlayback();
        // After stopPlayback the duration reads -1.
        assertEquals(-1, view.getDuration());
        assertFalse(view.isPlaying());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void missingOrUnreachableStreamEndsInSourceError() throws Exception {
        view.setVideoPath(base + "missing.m3u8");
        waitFor(() -> errors.size() == 1);
        // Half of the server's port is another port, which this test expects nothing to be
        // listening on.
        view.setVideoPath("http://localhost:" + server.getAddress().getPort() / 2 + "/unreachable.mpd");
        waitFor(() -> errors.size() == 2);
        // Both a 404 and a refused connection reach the listener as (MEDIA_ERROR_UNKNOWN,
        // MEDIA_ERROR_IO).
        assertArrayEquals(new int[] {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO}, errors.get(0));
        assertArrayEquals(new int[] {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO}, errors.get(1));
    }

    @Test
    public void widevineStreamSendsKeyRequestThatTheLicenceServerRefuses() throws Exception {
        LicenceServer licenceServer = new LicenceServer(0);
        OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback("http://localhost:" + licenceServer.getPort()
                + "/tenant/wvls/contentlicenseservice/v1/licenses");
        // These properties travel as HTTP headers on the key request, as the asserts on the
        // recorded request check below.
        callback.setKeyRequestProperty("nv-tenant-id", "tenant");
        callback.setKeyRequestProperty("nv-authorizations", "content-token");
        view.setMediaDrmCallback(callback);
        view.setVideoPath(base + "widevine.mpd");
        // The shadow produces a key request from the stream's init data, the licence server
        // refuses it, and playback ends in an error.
        waitFor(() -> !errors.isEmpty());
        licenceServer.stop();
        // The licence server's error code reaches the listener as `extra`, with MEDIA_ERROR_SSP as
        // `what`.
        assertArrayEquals(new int[] {OTVMediaPlayer.MEDIA_ERROR_SSP, LicenceServer.ERROR_CODE}, errors.get(0));
        LicenceServer.Request request = licenceServer.getRequests().get(0);
        assertEquals("POST /tenant/wvls/contentlicenseservice/v1/licenses", request.method + " " + request.path);
        // Header values are lists, hence the bracketed form.
        assertEquals("[content-token]", request.headers.get("nv-authorizations").toString());
        assertEquals("[tenant]", request.headers.get("nv-tenant-id").toString());
    }

    @Test
    public void contentTypeComesFromTheUrlElseFromTheServer() throws Exception {
        // Matching ignores case and the query string, so .M3U8?t=1.5 still counts as HLS (0); .mpd
        // is 1 and .mp4 is 2.
        assertEquals(0, ContentTypeHelper.getContentType("http://h/a.M3U8?t=1.5"));
        assertEquals(1, ContentTypeHelper.getContentType("http://h/a.mpd"));
        assertEquals(2, ContentTypeHelper.getContentType("http://h/a.mp4"));
        // A dot in an earlier path segment is not an extension, so a.b/clip gives -1 and the view
        // must ask the server.
        assertEquals(-1, ContentTypeHelper.getContentType("http://h/a.b/clip"));
        view.setVideoPath(base + "clip");
        waitFor(() -> prepared != null);
        // The server's video/mp4 header lets the 5 s clip prepare as a progressive stream.
        assertEquals(5000, view.getDuration());
    }

    /**
     * For example, a video track then English audio give "1:/0 true, 2:en/0 true"; the separator
     * is skipped only before the first entry.
     */
    private static String describe(OTVTrackInfo[] tracks) {
        StringBuilder s = new StringBuilder();
        for (OTVTrackInfo track : tracks) {
            s.append(s.length() == 0 ? "" : ", ").append(track.getTrackType()).append(':')
                    .append(track.getLanguage()).append('/').append(track.getEncodeType()).append(' ')
                    .append(track.isActive());
        }
        return s.toString();
    }

    /** Runs the main looper until the condition holds; loads run on real threads meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s, before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs the callbacks that loader threads have posted to the main looper;
            // without it no listener would ever fire.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails the test instead of returning silently.
        assertTrue(condition.getAsBoolean());
    }
}
