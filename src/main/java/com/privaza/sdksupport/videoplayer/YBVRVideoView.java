/*
 * A GLSurfaceView that draws through a YBVRRenderer built once the layout is inflated, and counts
 * frames the renderer reports so a background thread can log a frames-per-second figure each
 * second. Listeners added with addListener are told when the renderer reports that its GL scene is
 * ready. The renderer exists only after onFinishInflate, so getRenderer, release and
 * setRenderTarget depend on inflation having happened first. The counting thread starts in the
 * constructor and ends once release or stopFPSCounter clears the running flag.
 */
package com.privaza.sdksupport.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.privaza.sdksupport.camera.control.ControlRoomTouchTracker;
import com.privaza.sdksupport.camera.control.SceneRenderer;
import com.privaza.sdksupport.camera.control.YBVRRenderer;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class YBVRVideoView extends GLSurfaceView implements YBVRRenderer.FrameListener {

    // FPS counting related values
    Thread fpsThread;
    /**
     * Incremented by the frame callback, then read and reset to zero each second by the counting
     * thread.
     */
    private int frameCount = 0;
    /**
     * Volatile so the counting thread sees a stop request made from another thread.
     */
    private volatile boolean fpsRunning = false;

    private ArrayList<Listener> listeners;
    private YBVRRenderer renderer;

    public YBVRVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Keeps the GL context across pause where the device allows it, so GL resources need not
        // be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        listeners = new ArrayList<>();
        startFPSCounter();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public YBVRRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        renderer = new YBVRRenderer();
        renderer.addFrameListener(this);
        YBVRLog.log("YBVRVideoView", "crTouchTracker has been added!");

        // GLSurfaceView requires the client version to be set before setRenderer, so this order
        // must stay.
        setEGLContextClientVersion(3);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        YBVRLog.log("YBVRVideoView", "Video View has been initialized!");
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        frameCount++;
    }

    @Override
    public void onGLSceneReady(SceneRenderer sceneRenderer) {
        YBVRLog.log("YBVRVideoView", "onGLSceneReady!");
        for (final Listener l : listeners) {
            l.onGLSceneReady();
        }
    }

    public void release() {
        YBVRLog.log("YBVRVideoView", "releasing the video view...");
        // Detaching first stops further frame callbacks from reaching this view.
        renderer.removeFrameListener(this);
        postInvalidate();
        stopFPSCounter();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void startFPSCounter() {
        fpsRunning = true;
        frameCount = 0;
        fpsThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (fpsRunning) {
                        long time = System.currentTimeMillis();
                        // The real elapsed time is measured rather than assumed: 30 frames over a
                        // measured 1004 ms logs 30 / 1.004, about 29.9 FPS.
                        Thread.sleep(1000);
                        time = System.currentTimeMillis() - time;
                        float elapsedSeconds = ((float)time / 1000);
                        YBVRLog.log("YBVRVideoView", "exoplayer video FPS: " + (float)frameCount/elapsedSeconds);
                        frameCount=0;

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        fpsThread.start();
    }

    public void stopFPSCounter() {
        // The thread exits only after its current one-second sleep, so one more FPS line may be
        // logged.
        fpsRunning = false;
    }

    void setRenderTarget(ControlRoomTouchTracker touchTracker) {
        // Needs the renderer created in onFinishInflate; before inflation the field is still null.
        renderer.cameraSource = touchTracker;
    }

    public interface Listener {
        void onGLSceneReady();
    }
}
