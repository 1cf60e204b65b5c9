/*
 * Tests the offline download manager end to end under Robolectric, against a local HTTP server
 * that serves files from the /media test resources and answers 404 for any path without one. Each
 * test registers a URL and then drives the main looper until two things hold: the item has reached
 * a state, and the listener's latest event names that state. The listener records "added" and each
 * state name with its first six characters cut off, so a full run reads "[added, PREPARED,
 * RUNNING, COMPLETED]". setUp drops the manager and database singletons before building a new
 * manager. The gate latch can hold segment requests so that a download is caught while it runs.
 */
package dorsafen.otv.sdk.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dorsafen.uk.jado.TestHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.ShadowWidevineMediaDrm;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.offline.database.DownloadDatabase;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import standin.LicenceServer;

/**
 * Config installs ShadowWidevineMediaDrm for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineMediaDrm.class)
public class OTVDownloadManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's handler thread while the test thread reads it, hence the
     * copy-on-write list; it holds each request's path and query in arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OTVDownloadListener listener = new OTVDownloadListener() {
        @Override
        public void onDownloadAdded(OTVDownloadItem item) {
            events.add("added");
        }

        @Override
        public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {
            // Cutting six characters drops the "STATE_" prefix, so STATE_RUNNING is recorded as
            // "RUNNING"; waitFor(item, state) compares against the same cut.
            events.add(state.name().substring(6));
        }
    };
    /** While set, segment requests wait for it. */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private String base;
    private OTVDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        // Both singletons are discarded so the manager built below gets new instances instead of
        // those the previous test left behind.
        TestHost.dropInstance(DownloadManagerImpl.class);
        TestHost.dropInstance(DownloadDatabase.class);
        // 1000 available blocks at Robolectric's 4096-byte block size give 4,096,000 free bytes,
        // the limit the disk-space check in refusedCallsAndAMissingStream runs into.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            try {
                // Only .m4s segment requests wait on the gate, so manifests are still answered and
                // preparation can finish while the download is held.
                if (gate != null && path.endsWith(".m4s")) {
                    // No executor is set, so handlers run on the server's single dispatcher
                    // thread, and while this waits no other request is answered either.
                    gate.await();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the file is still served.
                Thread.currentThread().interrupt();
            }
            InputStream in = OTVDownloadManagerTest.class.getResourceAsStream("/media" + path);
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            // A missing resource gives 404 with no body; a length of -1 means no response body,
            // whereas 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        manager = new OTVDownloadManager(context);
        manager.registerDownloadStateListener(listener);
    }

    @After
    public void tearDown() {
        // Releases any request still held by the gate so its handler can return.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    @Test
    public void hlsDownloadCompletesAndPlaysFromTheCacheOffline() throws Exception {
        // The 1 Mbit/s cap picks one stream of group 0 (the 640x360 one) while groups 1 and 2 keep
        // all their streams, giving the four stream keys below.
        OTVDownloadItem item = downloaded(manager.registerDownload(base + "master.m3u8", null), 1_000_000);
        assertEquals("[added, PREPARED, RUNNING, COMPLETED]", events.toString());
        assertEquals(12, item.getAsset().getDuration());
        assertEquals(2, item.getAsset().getMediaInfo().length);
        assertEquals("0.0.0,0.1.0,0.1.1,0.2.0", item.getAsset().getStreamKeys());
        assertEquals("640x360", item.getAsset().getSelectedMediaInfo().getResolution());
        assertEquals(100, item.getDownloadProgress(), 0);
        // All the media the server sends for this download comes to seven bytes.
        assertEquals(7, item.getBytesDownloaded());

        // The server is stopped before playback, so the view can only get the content from the
        // download's own storage.
        server.stop(0);
        OTVVideoView view = new OTVVideoView(context);
        // One-element arrays let the listener lambdas change flags they could not reassign as
        // locals.
        boolean[] prepared = {false};
        boolean[] completed = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setOnCompletionListener(mp -> completed[0] = true);
        view.setVideoPathFromDownloadItem(item);
        waitFor(() -> prepared[0]);
        // The asset's 12 s duration appears in the player as 12000 ms.
        assertEquals(12000, view.getDuration());
        assertEquals(1, view.getOTVTrackInfo()[0].getVideoTrackInfos().size());
        view.start();
        // Advancing the main looper's clock by 13 s moves playback past the 12 s end, so the
        // completion listener fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(completed[0]);
        view.stopPlayback();
    }

    @Test
    public void prmKeyUriFollowedByAnotherParameterPreparesWithAnEmptyContentId() throws Exception {
        // HttpServer sends each request to the context with the longest matching prefix, so
        // "/prm/..." comes here instead of "/". Each playlist is served with an EXT-X-KEY line
        // inserted before its first #EXTINF.
        server.createContext("/prm/", exchange -> {
            // "/prm" is stripped so the same resource files are read; relative URIs in the master
            // playlist resolve under /prm/ and pass through here too.
            String path = exchange.getRequestURI().getPath().substring("/prm".length());
            String text = new String(OTVDownloadManagerTest.class.getResourceAsStream("/media" + path).readAllBytes());
            byte[] body = text.replaceFirst("#EXTINF",
                    "#EXT-X-KEY:METHOD=AES-128,URI=\"key?prm=eyJjb250ZW50SWQiOiJ2b2QtMSJ9&v=2\"\n#EXTINF").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        OTVDownloadItem item = manager.getDownloadByUUID(manager.registerDownload(base + "prm/master.m3u8", null));
        waitFor(item, OTVDownloadState.STATE_PREPARED);
        assertTrue(item.getAsset().isProtected());
        // The key URI has another parameter, v=2, after prm, and in that case the test expects an
        // empty content id.
        assertEquals("", item.getAsset().mPrmContentId);
    }

    @Test
    public void dashDownloadCopiesTheManifestAndTheChosenStreamsIntoTheStorage() throws Exception {
        String storage = context.getExternalFilesDir(null).getPath();
        // A path outside the app's storage is refused and the app's external files directory is
        // accepted.
        assertFalse(manager.setStorage("/elsewhere"));
        assertTrue(manager.setStorage(storage));
        assertEquals(storage, manager.getStorage());
        OTVDownloadItem item = downloaded(manager.registerDownload(base + "clear.mpd", null, 1_000_000), 1_000_000);
        assertEquals("0.0.0,0.1.0,0.2.0,0.3.0", item.getAsset().getStreamKeys());
        TreeSet<String> streams = new TreeSet<>();
        // The regex strips everything up to "r=" and everything from the first "&", so
        // "/seg.m4s?r=v360&n=1" becomes "v360"; the TreeSet removes repeats and sorts.
        requests.stream().filter(r -> r.contains("seg.m4s")).forEach(r -> streams.add(r.replaceAll(".*r=|&.*", "")));
        // Of the video representations only v360 is fetched, alongside both audio streams and the
        // text stream.
        assertEquals("[a-de, a-en, t-en, v360]", streams.toString());
        assertEquals(storage + "/offline/" + item.getUUID(), item.getLocalURI());
        // The download directory holds 13 .exo cache files.
        assertEquals(13, new File(item.getLocalURI()).list((dir, name) -> name.endsWith(".exo")).length);
    }

    @Test
    public void pausedDownloadResumes() throws Exception {
        // The gate is set before registration, so the first segment request hangs and the download
        // stays RUNNING until it is released.
        gate = new CountDownLatch(1);
        String uuid = manager.registerDownload(base + "clear.mpd", null);
        OTVDownloadItem item = manager.getDownloadByUUID(uuid);
        waitFor(item, OTVDownloadState.STATE_PREPARED);
        assertTrue(manager.startDownload(uuid, -1));
        // Once a segment request has reached the server, the download is known to be blocked
        // mid-run.
        waitFor(() -> requests.stream().anyMatch(r -> r.contains("seg.m4s")));
        // A second start on a running download is refused.
        assertFalse(manager.startDownload(uuid, -1));
        assertTrue(manager.pauseDownload(uuid));
        waitFor(item, OTVDownloadState.STATE_PAUSED);
        // The gate opens only after PAUSED is seen, so the pause lands while a request is still
        // held, and the resumed requests can then complete.
        gate.countDown();
        assertTrue(manager.resumeDownload(uuid));
        waitFor(item, OTVDownloadState.STATE_COMPLETED);
        assertEquals("[added, PREPARED, RUNNING, PAUSED, RUNNING, COMPLETED]", events.toString());
    }

    @Test
    public void removalDeletesTheFilesAndTheRows() throws Exception {
        // A cap of -1 applies no bitrate limit.
        OTVDownloadItem item = downloaded(manager.registerDownload(base + "clear.mpd", null), -1);
        assertTrue(new File(item.getLocalURI()).isDirectory());
        assertTrue(manager.removeDownload(item.getUUID()));
        waitFor(item, OTVDownloadState.STATE_REMOVED);
        assertFalse(new File(item.getLocalURI()).exists());
        assertEquals(0, manager.getDownloadItems().length);
        // A new repository reads the database itself, which shows the row is gone and not only
        // dropped from the manager's memory.
        assertTrue(new DownloadRepository(context).getDownloadItems().isEmpty());
    }

    @Test
    public void newManagerFindsStartedDownloadsAndPausesTheRunningOne() throws Exception {
        OTVDownloadItem item = downloaded(manager.registerDownload(base + "clear.mpd", null), 1_000_000);
        String preparedOnly = manager.registerDownload(base + "master.m3u8", null);
        waitFor(manager.getDownloadByUUID(preparedOnly), OTVDownloadState.STATE_PREPARED);
        manager.setPrivateMetadata(item.getUUID(), "episode 1");
        // as if the process ended while the download ran
        item.mState = OTVDownloadState.STATE_RUNNING;
        new DownloadRepository(context).updateDownloadItem(item);
        // SimpleCache allows only one instance per cache folder, so the old manager's cache for
        // this item is released before a new manager opens it.
        DownloadManagerImpl.gGetInstance(context).releaseSimpleCache(item);
        // The download had already completed, so the resume below finishes without the server.
        server.stop(0);

        // Only the manager singleton is dropped; the database stays, and the restarted manager
        // reads the rows written above.
        TestHost.dropInstance(DownloadManagerImpl.class);
        OTVDownloadManager restarted = new OTVDownloadManager(context);
        restarted.registerDownloadStateListener(listener);
        // Only the download that had been started is listed; the one that was only prepared is
        // not.
        assertEquals(1, restarted.getDownloadItems().length);
        OTVDownloadItem recovered = restarted.getDownloadByUUID(item.getUUID());
        // A row stored as RUNNING comes back as PAUSED.
        waitFor(() -> recovered.getState() == OTVDownloadState.STATE_PAUSED);
        assertEquals("episode 1", restarted.getPrivateMetadata(item.getUUID()));
        assertEquals(item.getAsset().getStreamKeys(), recovered.getAsset().getStreamKeys());
        // The selected media info's bitrate is rebuilt from the stored data.
        assertEquals(800000, recovered.getAsset().getSelectedMediaInfo().getBitrate());
        assertTrue(restarted.resumeDownload(item.getUUID()));
        waitFor(recovered, OTVDownloadState.STATE_COMPLETED);
    }

    @Test
    public void protectedDashEndsInTheLicenceServersRefusal() throws Exception {
        LicenceServer licenceServer = new LicenceServer(0);
        OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback("http://localhost:" + licenceServer.getPort()
                + "/tenant/wvls/contentlicenseservice/v1/licenses");
        // This header travels with the licence request and is checked on the server side below.
        callback.setKeyRequestProperty("nv-authorizations", "content-token");
        String uuid = manager.registerDownload(base + "widevine.mpd", callback);
        OTVDownloadItem item = manager.getDownloadByUUID(uuid);
        // The licence server refuses the request, which ends the download in FAILED with a licence
        // error.
        waitFor(item, OTVDownloadState.STATE_FAILED);
        assertEquals(OTVDownloadError.ERROR_LICENSE, item.getError().what());
        assertEquals(OTVDownloadError.ERROR_FETCH_LICENSE_FAILURE, item.getError().extra());
        assertTrue(item.getAsset().isProtected());
        LicenceServer.Request request = licenceServer.getRequests().get(0);
        assertEquals("POST /tenant/wvls/contentlicenseservice/v1/licenses", request.method + " " + request.path);
        assertEquals("[content-token]", request.headers.get("nv-authorizations").toString());

        boolean[] renewed = {true};
        // Renewal runs on its own thread and is joined before the result is read; the second
        // recorded licence request shows it reached the server and was refused.
        Thread renewal = new Thread(() -> renewed[0] = manager.renewLicense(uuid, callback));
        renewal.start();
        renewal.join();
        assertFalse(renewed[0]);
        assertEquals(2, licenceServer.getRequests().size());
        licenceServer.stop();
    }

    @Test
    public void refusedCallsAndAMissingStream() throws Exception {
        // Text that is not a URL gets no UUID; calls with an unknown UUID all return false.
        assertNull(manager.registerDownload("no url", null));
        assertFalse(manager.startDownload("unknown", -1));
        assertFalse(manager.pauseDownload("unknown"));
        assertFalse(manager.removeDownload("unknown"));
        String uuid = manager.registerDownload(base + "missing.m3u8", null);
        OTVDownloadItem item = manager.getDownloadByUUID(uuid);
        waitFor(item, OTVDownloadState.STATE_FAILED);
        assertEquals(OTVDownloadError.ERROR_NETWORK_HTTP_404, item.getError().extra());
        // 12 s at 8 Mbit/s is more than the device's 4 MB free
        item.mAsset.mDuration = 12;
        // 12 s at 8,000,000 bit/s is 96,000,000 bits, or 12,000,000 bytes, far above the 4,096,000
        // bytes set up in setUp, so the start is refused.
        assertFalse(manager.startDownload(uuid, 8_000_000));
        assertEquals(OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE, item.getError().extra());
        manager.unregisterDownloadStateListener(listener);
        // With no listener registered, a new registration returns null.
        assertNull(manager.registerDownload(base + "master.m3u8", null));
    }

    /**
     * Waits for PREPARED, starts the download with the given cap, and returns the item once it has
     * COMPLETED.
     */
    private OTVDownloadItem downloaded(String uuid, int maxBitrate) throws InterruptedException {
        OTVDownloadItem item = manager.getDownloadByUUID(uuid);
        waitFor(item, OTVDownloadState.STATE_PREPARED);
        assertTrue(manager.startDownload(uuid, maxBitrate));
        waitFor(item, OTVDownloadState.STATE_COMPLETED);
        return item;
    }

    /** Until the item is in the state and the listener was told so last. */
    private void waitFor(OTVDownloadItem item, OTVDownloadState state) throws InterruptedException {
        // Requiring the last event to match as well makes the wait cover the listener's call, not
        // only the item's state field.
        waitFor(() -> item.getState() == state && events.get(events.size() - 1).equals(state.name().substring(6)));
    }

    /** Runs the main looper until the condition holds; downloads run on their own threads meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, roughly 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper, such as listener calls and player work,
            // which do not run by themselves under Robolectric's paused looper.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
