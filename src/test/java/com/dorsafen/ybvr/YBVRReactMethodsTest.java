/*
 * Drives the module "YBVRViewManager" and the view "YBVRView" against YBVRHost's local server and
 * checks what JS receives, the YBVRPlayerInfo events, together with the paths the player fetches
 * and the SDK's shared managers. play starts a fresh host, creates the view with tag 5, sets the
 * content URL and waits for the first event, returning the player manager YBVRView holds
 * statically. The request log shows which formats the player chooses: the first path segment of
 * segment requests changes with the viewport looked at and the active camera. After each test,
 * stop is called so a playing stream does not run on into the next one.
 */
package com.dorsafen.ybvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.privaza.sdksupport.geometry.GeometryManager;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.sdksupport.videoplayer.YBVRVideoView;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRConfigManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the module "YBVRViewManager" and the view "YBVRView", called from "JS" as the app links them in. */
@RunWith(RobolectricTestRunner.class)
public class YBVRReactMethodsTest {
    private ReactInstanceManager host;
    private View view;

    /**
     * Every line the host's context has recorded as sent to JS, in order.
     */
    private List<String> sent() {
        return host.getCurrentReactContext().sent;
    }

    private YBVRSDKVideoPlayerManager play(String path) throws Exception {
        host = YBVRHost.start();
        view = host.createView("YBVRView", 5, "{}");
        host.call("YBVRViewManager", "setContentUrl", "[\"" + YBVRHost.url(path) + "\"]");
        // Returns only once at least one event has been sent, so the player manager exists.
        YBVRHost.waitFor(() -> !sent().isEmpty());
        return YBVRView.getPlayerManager();
    }

    @After
    public void stop() throws Exception {
        // A null host means the test played nothing, so there is nothing to stop.
        if (host != null) host.call("YBVRViewManager", "stop", "[]");
    }

    @Test
    public void setContentUrlLoadsConfigStreamAndCamerasThenSendsThePlayerInfoWhilePlaying() throws Exception {
        // The packaged config names http://localhost:9286, the SDK's own server of <storage>/YBVR.
        File folder = new File(Environment.getExternalStorageDirectory(), "YBVR");
        folder.mkdirs();
        // The config file under the SDK's folder sets maxInitialBitrate, which the later assertion
        // reads back through YBVRConfigManager.
        Files.writeString(new File(folder, "sdk-android.yml").toPath(), "maxInitialBitrate: 1500000\n");
        play("/stream.mpd");
        // The second event is awaited because it carries the camera list and a later position.
        YBVRHost.waitFor(() -> sent().size() > 1);
        assertEquals(1500000, YBVRConfigManager.getConfigInt("maxInitialBitrate", 0));
        // The manifest is fetched first, then the signalling JSON of the same name.
        assertEquals(List.of("/stream.mpd", "/stream.json"), YBVRHost.requests.subList(0, 2));
        // Position changes from run to run, so it is masked as P; duration 10000 and the two named
        // cameras come from the served stream and its signalling.
        assertEquals("event YBVRPlayerInfo {\"position\":P,\"duration\":10000,\"state\":\"READY\",\"paused\":false,"
                + "\"cameras\":[{\"id\":1,\"name\":\"Court\"},{\"id\":2,\"name\":\"Bench\"}],\"activeCamera\":1,"
                + "\"cameraChangeStatus\":\"Completed\"}", sent().get(1).replaceAll("\"position\":\\d+", "\"position\":P"));
        // The position grows from the first event to the second, so playback advances.
        assertTrue(position(1) > position(0));
        // The meshes of the cameras' geometries (ACM and Plane) are built for the renderer.
        GeometryManager meshes = GeometryManager.getInstance();
        // Only the geometries the two cameras use are built, ACM and Plane; Equirectangular is
        // not.
        assertNotNull(meshes.getGeometry(GeometryID.ACM));
        assertNotNull(meshes.getGeometry(GeometryID.Plane));
        assertEquals(null, meshes.getGeometry(GeometryID.Equirectangular));
    }

    /**
     * Pulls the number after "position": out of the event-th sent line.
     */
    private long position(int event) {
        return Long.parseLong(sent().get(event).replaceAll(".*\"position\":(\\d+).*", "$1"));
    }

    @Test
    public void aStreamWithoutSignallingPlaysOnADefaultCameraWithEveryGeometry() throws Exception {
        // YBVRHost answers 404 for plain.json, so the player falls back to one camera, defaultCam
        // with id 1.
        play("/plain.mpd");
        assertTrue(sent().get(0), sent().get(0).contains("\"cameras\":[{\"id\":1,\"name\":\"defaultCam\"}],\"activeCamera\":1"));
        // With no signalling every geometry but Unknown is built.
        for (GeometryID id : GeometryID.values()) {
            assertEquals(id.name(), id != GeometryID.Unknown, GeometryManager.getInstance().getGeometry(id) != null);
        }
    }

    @Test
    public void pausePlayAndSeekToTimeMoveThePosition() throws Exception {
        YBVRSDKVideoPlayerManager player = play("/stream.mpd");
        host.call("YBVRViewManager", "pause", "[]");
        // Waits for an event whose last state says paused.
        YBVRHost.waitFor(() -> sent().get(sent().size() - 1).contains("\"paused\":true"));
        long paused = player.getCurrentPosition();
        int events = sent().size();
        // Two more events pass while paused, and the position must not have moved across them.
        YBVRHost.waitFor(() -> sent().size() > events + 1);
        assertEquals(paused, player.getCurrentPosition());
        host.call("YBVRViewManager", "play", "[]");
        // play resumes, so the position passes the paused one.
        YBVRHost.waitFor(() -> player.getCurrentPosition() > paused);
        int loaded = YBVRHost.requests.size();
        // seekToTime takes seconds: 7 gives a position of at least 7000 ms, and the first request
        // after the seek is for 8.m4s.
        host.call("YBVRViewManager", "seekToTime", "[7]");
        YBVRHost.waitFor(() -> player.getCurrentPosition() >= 7000 && YBVRHost.requests.size() > loaded);
        assertTrue(YBVRHost.requests.get(loaded), YBVRHost.requests.get(loaded).endsWith("/8.m4s"));
    }

    @Test
    public void stopReleasesThePlayerAndTheNextStreamSendsItsInfoAgain() throws Exception {
        YBVRSDKVideoPlayerManager player = play("/stream.mpd");
        // stop pauses the player, and then 1200 ms pass on the clock with no new event and no new
        // request.
        host.call("YBVRViewManager", "stop", "[]");
        int events = sent().size();
        int loaded = YBVRHost.requests.size();
        assertTrue(player.isPaused());
        long later = SystemClock.uptimeMillis() + 1200;
        // waitFor advances the looper clock, which is what moves uptimeMillis here.
        YBVRHost.waitFor(() -> SystemClock.uptimeMillis() > later);
        assertEquals(events, sent().size());
        assertEquals(loaded, YBVRHost.requests.size());
        // A new URL after stop plays again and sends events, and the view still holds one child,
        // so no second video view is added.
        host.call("YBVRViewManager", "setContentUrl", "[\"" + YBVRHost.url("/stream.mpd") + "\"]");
        YBVRHost.waitFor(() -> sent().size() > events);
        assertEquals(1, ((ViewGroup) view).getChildCount());
    }

    @Test
    public void stopWithTheActivityGoneStillReleasesThePlayer() throws Exception {
        YBVRSDKVideoPlayerManager player = play("/stream.mpd");
        // onHostDestroy drops the activity first; stop must still pause the player.
        host.onHostDestroy();
        host.call("YBVRViewManager", "stop", "[]");
        assertTrue(player.isPaused());
    }

    @Test
    public void dragPicksTheFormatsOfTheViewportLookedAtAndRecenterReturnsToTheFront() throws Exception {
        play("/stream.mpd");
        // Waits until segments under /v4/ are fetched, the formats chosen for the front view at
        // start.
        YBVRHost.waitFor(() -> YBVRHost.requests.get(YBVRHost.requests.size() - 1).startsWith("/v4/"));
        // 25 px turn the view by 1 degree: a drag of 2250 px looks 90 degrees to the side, viewport 1.
        YBVRVideoView videoView = (YBVRVideoView) ((ViewGroup) view).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down, a move 2250 px to the side and an up, 100 ms apart, form one drag.
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 2250, 0, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 2250, 0, 0));
        // A frame of the GL thread, which does not run here, hands the orientation to the camera tracker.
        videoView.getRenderer().onDrawFrame(null);
        // After the drag the player switches to the formats under /v1/.
        YBVRHost.waitFor(() -> YBVRHost.requests.get(YBVRHost.requests.size() - 1).startsWith("/v1/"));
        // recenterCameraPosition and another frame bring the requests back under /v4/.
        host.call("YBVRViewManager", "recenterCameraPosition", "[]");
        videoView.getRenderer().onDrawFrame(null);
        YBVRHost.waitFor(() -> YBVRHost.requests.get(YBVRHost.requests.size() - 1).startsWith("/v4/"));
    }

    @Test
    public void changeCameraGoesOrderedExecutingCompletedAndLoadsTheNewCamerasFormats() throws Exception {
        YBVRSDKVideoPlayerManager player = play("/stream.mpd");
        List<Object> statuses = new CopyOnWriteArrayList<>();
        // A dynamic proxy stands in as the listener: it records the argument of each
        // onNewCameraChangeStatus call and returns null for every call.
        player.addListener((YBVRSDKVideoPlayerManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {YBVRSDKVideoPlayerManager.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onNewCameraChangeStatus")) statuses.add(args[0]);
                    return null;
                }));
        // Camera 2 is Bench from the signalling.
        host.call("YBVRViewManager", "changeCamera", "[2]");
        YBVRHost.waitFor(() -> statuses.contains(YBVRSDKVideoPlayerManager.CameraChangeStatus.Completed));
        // The statuses arrive in order Ordered, Executing, Completed.
        assertEquals("[Ordered, Executing, Completed]", statuses.toString());
        // The last request, under /v18/, is for the new camera's formats.
        assertTrue(YBVRHost.requests.get(YBVRHost.requests.size() - 1).startsWith("/v18/"));
        // A later event reports camera 2 as active with the change completed.
        YBVRHost.waitFor(() -> sent().get(sent().size() - 1).contains("\"activeCamera\":2,\"cameraChangeStatus\":\"Completed\""));
    }

    @Test
    public void theCameraSelectorTrayIsShownAndHiddenByScalingTheHostViewOnItsDockSide() throws Exception {
        // Nothing is played here; only the tray layout of the host view is exercised.
        host = YBVRHost.start();
        view = host.createView("YBVRView", 5, "{}");
        float density = view.getResources().getDisplayMetrics().density;
        host.call("YBVRViewManager", "cameraSelectorStreamDockPosition", "[\"LEFT\"]");
        // Traced with 400 and 800 on a LEFT dock: pivot at x 0 and y 200 dp, half of 400, with the
        // X scale at 1.25.
        host.call("YBVRViewManager", "hasVideoLayout", "[400, 800]");
        assertEquals("0.0 " + 200 * density + " 1.25", view.getPivotX() + " " + view.getPivotY() + " " + view.getScaleX());
        host.call("YBVRViewManager", "showCameraSelector", "[\"Court\"]");
        // Showing the tray on the LEFT dock leaves the Y scale at 1.
        assertEquals(1f, view.getScaleY(), 0);
        host.call("YBVRViewManager", "cameraSelectorStreamDockPosition", "[\"BOTTOM\"]");
        host.call("YBVRViewManager", "hideCameraSelector", "[]");
        // Traced on a BOTTOM dock after hiding: pivot at x 400 dp, half of 800, and y 0, with the
        // Y scale at 1.25.
        assertEquals(400 * density + " 0.0 1.25", view.getPivotX() + " " + view.getPivotY() + " " + view.getScaleY());
        host.call("YBVRViewManager", "cameraSelectorStreamDockPosition", "[\"NONE\"]");
        host.call("YBVRViewManager", "showCameraSelector", "[\"Court\"]");
        // On the NONE dock, showing the tray leaves the X scale at 1.25.
        assertEquals(1.25f, view.getScaleX(), 0);
        // Clearing host keeps the @After stop from calling a player this test never started.
        host = null;
    }
}
