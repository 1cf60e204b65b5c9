/*
 * Holds the rendering side of a video view: it takes the view's renderer and scene renderer,
 * creates the geometry manager from the control-room config, and builds the output Surface through
 * the scene renderer. createDisplay replaces any earlier surface, updateGeometries gives the scene
 * renderer the geometries of all cameras, and release tears down the surface, view and scene
 * renderer.
 */
package com.privaza.sdksupport.camera.control;

import android.view.Surface;

import com.privaza.sdksupport.geometry.GeometryManager;
import com.privaza.sdksupport.videoplayer.ControlRoomConfig;
import com.privaza.sdksupport.videoplayer.YBVRVideoView;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.InternalDASHCamera;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class RenderingManager
{
    private YBVRRenderer renderer;
    private SceneRenderer sceneRenderer;
    private GeometryManager mesh;

    private YBVRVideoView videoView;

    private Surface surface;

    public RenderingManager(YBVRVideoView sceneView, ControlRoomConfig controlRoomConfig)
    {
        // A null view or renderer logs a fatal error code and returns early, leaving the later
        // fields null; createDisplay then returns null.
        if (sceneView == null)
        {
            YBVRLog.logFatalError("YBVRRenderingManager-", "video view is null! Make sure you've created a YBVR Video View", 3101);
            return;
        }

        this.videoView = sceneView;
        this.renderer = videoView.getRenderer();

        if (renderer == null)
        {
            YBVRLog.logFatalError("YBVRRenderingManager-", "renderer is null! Make sure you've created a YBVR Video View", 3102);
            return;
        }

        this.sceneRenderer = renderer.getScene();
        this.mesh = GeometryManager.create(controlRoomConfig);
    }

    public Surface createDisplay(int tw, int th)
    {
        YBVRLog.log("YBVRRenderingManager-", "Attempting to create the display...");

        // The old surface is released before the null checks, so even a failed call leaves it
        // released while the field still holds it.
        if (surface != null)
        {
            YBVRLog.log("YBVRRenderingManager-", "Releasing the previous display");
            surface.release();
        }

        if (sceneRenderer == null || mesh == null)
        {
            YBVRLog.logFatalError("YBVRRenderingManager-", "can't create the surface display, the scene renderer or the mesh are null...", 3100);
            return null;
        }

        // The new surface has size tw by th and draws with the geometry manager built in the
        // constructor.
        surface = sceneRenderer.createDisplay(tw, th, mesh);

        return surface;
    }

    public void release()
    {
        if (surface != null)
        {
            surface.release();
        }
        if (videoView != null)
        {
            videoView.release();
        }
        // The renderer itself only gets a log line here.
        if (renderer != null)
        {
            YBVRLog.log("YBVRRenderer", "releasing the renderer...");
        }
        if (sceneRenderer != null)
        {
            sceneRenderer.release();
        }
    }

    public void updateGeometries(ArrayList<InternalDASHCamera> cams)
    {
        // Collect the geometries used by all cameras.
        ArrayList<GeometryID> list = new ArrayList<>();
        for (InternalDASHCamera c : cams)
        {
            // addAll keeps duplicates when cameras share a geometry.
            list.addAll(c.getGeometries());
        }

        sceneRenderer.setGeometries(list);

    }

    public void setRenderingEnabled(boolean b)
    {
        // Goes straight to the renderer's camera source, so the constructor must have found a
        // renderer.
        renderer.cameraSource.setEnabled(b);
    }
}
