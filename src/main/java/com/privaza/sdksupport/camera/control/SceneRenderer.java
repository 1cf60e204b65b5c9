package com.privaza.sdksupport.camera.control;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.view.Surface;

import com.privaza.sdksupport.geometry.GeometryManager;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

/**
 * The GL scene the video is drawn in. It owns the external (OES) texture the player draws to, through the display
 * surface, and draws the geometries over it. init and draw run on the GL thread; createDisplay, setGeometries and
 * release may run on the main thread, so the GL work they cause is left to the next draw.
 */
public class SceneRenderer {

    private static final String TAG = "SceneRenderer";

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private GeometryManager mesh;
    private volatile boolean frameAvailable;
    private volatile boolean programPending;
    private boolean programReady;

    /** Creates the external texture the video is drawn to. */
    public void init() {
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLUtils2.checkGlError();
    }

    /** Receives each new video frame. */
    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        frameListener = listener;
    }

    /**
     * Makes the surface the player draws to, backed by the scene's texture at width x height, and remembers the
     * geometries to draw it on.
     */
    public Surface createDisplay(int width, int height, GeometryManager mesh) {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(texture -> {
            frameAvailable = true;
            if (frameListener != null) {
                frameListener.onFrameAvailable(texture);
            }
        });
        this.mesh = mesh;
        YBVRLog.log(TAG, "display created: " + width + "x" + height);
        return new Surface(surfaceTexture);
    }

    /** Builds the meshes of the given geometries; the shader program is set up for them at the next draw. */
    public void setGeometries(ArrayList<GeometryID> geometries) {
        GeometryManager manager = GeometryManager.getInstance();
        manager.buildGeometries(geometries);
        mesh = manager;
        programPending = true;
    }

    /** Draws the latest video frame on the geometries with the view-projection and control-room scroll matrices. */
    public synchronized void draw(float[] mvpMatrix, float[] crScrollMatrix) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        if (mesh == null || surfaceTexture == null) {
            return;
        }
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
        }
        if (programPending) {
            programPending = false;
            mesh.setupProgram(textureId);
            programReady = true;
        }
        if (programReady) {
            mesh.draw(mvpMatrix, crScrollMatrix);
        }
    }

    /** Releases the video texture's surface and the geometries. */
    public synchronized void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (mesh != null) {
            mesh.release();
            mesh = null;
            programReady = false;
        }
    }
}
