/*
 * Draws the scene on the GL thread with a view that combines the phone's sensor matrix with yaw
 * and pitch offsets from touch input. The offsets change through addYawOffset and addPitchOffset,
 * and a fling keeps changing them until its velocity decays. When an offset changes, the next
 * frame clamps it to the set limits and passes yaw, pitch and roll to each orientation update
 * listener, such as CameraParameterTracker. The renderer's monitor guards the state that sensor
 * and touch threads share with the draw loop. Frame-available and scene-ready events are forwarded
 * to the frame listeners.
 */
package com.privaza.sdksupport.camera.control;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.privaza.sdksupport.geometry.GeometryPresets;
import com.privaza.sdksupport.videoplayer.DASHCamera;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YBVRRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private SceneRenderer scene;
    private ArrayList<FrameListener> frameListeners;
    private ArrayList<OrientationUpdateListener> updateListeners;

    /**
     * Starts as true, so the first drawn frame notifies the listeners with the initial zero
     * offsets.
     */
    private boolean needsUpdate = true;

    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] pitchMatrix;
    private final float[] yawMatrix;
    private final float[] sensorMatrix;
    private final float[] viewMatrix;
    private final float[] tempMatrix;

    private float roll;

    /**
     * Accumulated yaw (x) and pitch (y) offsets, in degrees, from touch and fling.
     */
    private PointF angleOffset;
    private PointF flingVelocity;
    /**
     * A limit of 0 or less means that axis is not clamped.
     */
    private float maxYaw;
    private float maxPitch;

    /**
     * A value of -1 means no fling is active. Otherwise it holds the time the fling started, in
     * milliseconds.
     */
    private long lastFlingTime = -1;
    public ControlRoomTouchTracker cameraSource;

    public YBVRRenderer() {
        this.pitchMatrix = new float[16];
        this.yawMatrix = new float[16];
        this.sensorMatrix = new float[16];
        this.viewMatrix = new float[16];
        this.tempMatrix = new float[16];
        scene = new SceneRenderer();
        frameListeners = new ArrayList<>();
        updateListeners = new ArrayList<>();
        angleOffset = new PointF();
        // Initialize matrices to identity matrix
        Matrix.setIdentityM(sensorMatrix, 0);
        Matrix.setIdentityM(pitchMatrix, 0);
        Matrix.setIdentityM(yawMatrix, 0);
        YBVRLog.log("YBVRRenderer", "YBVRRenderer()");
    }

    private void updatePitchMatrix() {

        // The pitch axis lies in the X-Y plane and turns with the roll, which is in radians here as
        // Math.cos and Math.sin expect.
        Matrix.setRotateM(pitchMatrix, 0, -angleOffset.y, (float) Math.cos(roll), (float) Math.sin(roll), 0);
    }

    public void setAngleLimits(float maxHorizontalAngle, float maxVerticalAngle) {
        maxYaw = maxHorizontalAngle;
        maxPitch = maxVerticalAngle;
    }

    SceneRenderer getScene() {
        return scene;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        synchronized (this) {
        // While a fling is active, the frame sets needsUpdate on every pass, even after the
        // decayed velocity reaches 0, until stopFling resets lastFlingTime.
        if (lastFlingTime > 0) {
            final float maxImmediateDeceleration = 10; // velocity lost per second since the fling
            float yawVelocity = decayedVelocity(flingVelocity.x, maxImmediateDeceleration, lastFlingTime);
            float pitchVelocity = decayedVelocity(flingVelocity.y, maxImmediateDeceleration, lastFlingTime);
            angleOffset.x += yawVelocity;
            angleOffset.y += pitchVelocity;
            needsUpdate = true;
        } else {
            stopFling();
        }
        }
        if (needsUpdate) {
            // A flat camera does not keep any offset: a nonzero offset resets the orientation and
            // ends the fling. Yaw is clamped only for Immersive180 cameras, while pitch is clamped
            // for any camera type that is not flat.
            if (angleOffset.x != 0 || angleOffset.y != 0) {
                DASHCamera.CameraType cameraType = YBVRSDKVideoPlayerManager.getInstance().getActiveCamera().getType();
                if (cameraType == DASHCamera.CameraType.Flat) {
                    resetOrientation();
                    stopFling();
                } else {
                    if (maxPitch > 0) {
                        angleOffset.y = Math.max(-maxPitch, Math.min(maxPitch, angleOffset.y));
                    }
                    if (maxYaw > 0) {
                        if(cameraType == DASHCamera.CameraType.Immersive180) {
                            angleOffset.x = Math.max(-maxYaw, Math.min(maxYaw, angleOffset.x));
                        }
                    }
                }
            }
            // Listeners are called on the GL thread with offsets in degrees and roll in radians,
            // already negated by updateSensorMatrix.
            for (OrientationUpdateListener listener : updateListeners) {
                listener.onOrientationUpdate(angleOffset.x, angleOffset.y, roll);
            }

            needsUpdate = false;
        }
        // The view matrix is pitch times sensor times yaw. Applied to a vector, yaw about the Y
        // axis comes first, then the sensor rotation, then pitch about the axis turned by the
        // roll.
        updatePitchMatrix();
        Matrix.setRotateM(yawMatrix, 0, -angleOffset.x, 0.0f, 1.0f, 0.0f);
        synchronized (this) {
            // updateSensorMatrix writes sensorMatrix from the sensor thread under the same
            // monitor, so the multiply never reads a half-copied matrix.
            Matrix.multiplyMM(tempMatrix, 0, sensorMatrix, 0, yawMatrix, 0);
            Matrix.multiplyMM(viewMatrix, 0, pitchMatrix, 0, tempMatrix, 0);
        }
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // cameraSource is used without a null check, so it must be assigned before the first frame
        // is drawn.
        scene.draw(mvpMatrix, cameraSource.getTransformMatrix());
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        for (FrameListener fl : frameListeners) {
            fl.onFrameAvailable(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES30.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        // Vertical field of view in degrees, with near and far planes at 0.3 and 10000.
        final float fieldOfView = 60f;

        Matrix.perspectiveM(projectionMatrix, 0, fieldOfView, ratio, 0.3f, 10000f);

        // Publishes the surface size as a width and height pair for the geometry code.
        GeometryPresets.screenAspect = new float[]{width, height};


        YBVRLog.log("YBVRRenderer", "onSurfaceChanged: width: " + width + " height: " + height);
    }


    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        scene.init();
        // Scene-ready listeners are notified only after the scene has been initialised on the GL
        // thread.
        scene.setFrameListener(this);

        YBVRLog.log("YBVRRenderer", "onSurfaceCreated()");

        YBVRLog.log("YBVRRenderer", "notifyGLSceneIsReady()");
        for (FrameListener fl : frameListeners) {
            fl.onGLSceneReady(scene);
        }
    }

    public void addFrameListener(YBVRRenderer.FrameListener listener) {
        frameListeners.add(listener);
    }

    public void removeFrameListener(YBVRRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    public void addUpdateListener(YBVRRenderer.OrientationUpdateListener listener) {
        updateListeners.add(listener);
    }

    /**
     * The tracker receives orientation updates from onDrawFrame only on frames where needsUpdate
     * is set.
     */
    public void setCameraParameterTracker(CameraParameterTracker tracker) {
        addUpdateListener(tracker);
    }

    /**
     * Linear decay that keeps the sign of the starting velocity. For example, with a velocity of
     * 5, a rate of 10 and 0.3 s since the fling, the decay is 3, so 2 is added to the offset on
     * that frame. After 0.5 s the result is clamped to 0. The result is added once per drawn frame
     * and is not scaled by the frame time.
     */
    private float decayedVelocity(float initialVelocity, float decayRate, long timeSince) {
        float velocity = 0;
        if (initialVelocity != 0 && timeSince > 0) {
            float direction = initialVelocity / Math.abs(initialVelocity);
            float decay = decayRate * ((System.currentTimeMillis() - timeSince) / 1000.0f);
            float magnitude = Math.max(Math.abs(initialVelocity) - decay, 0);

            velocity = direction * magnitude;
        }
        return velocity;
    }

    /**
     * sensorMatrix stays at identity until the next sensor event overwrites it.
     */
    public void resetOrientation() {
        // Initialize matrices to identity matrix
        angleOffset = new PointF(0.0f, 0.0f);
        Matrix.setIdentityM(sensorMatrix, 0);
        Matrix.setIdentityM(pitchMatrix, 0);
        Matrix.setIdentityM(yawMatrix, 0);
        needsUpdate = true;
    }

    /**
     * Copies the values because the sensor listener reuses and overwrites its array on each event.
     */
    synchronized void updateSensorMatrix(float[] values, float roll) {
        System.arraycopy(values, 0, sensorMatrix, 0, sensorMatrix.length);
        this.roll = -roll;
        updatePitchMatrix();
    }

    synchronized void addYawOffset(float delta) {
        angleOffset.x += delta;
        needsUpdate = true;
    }

    /**
     * Sets lastFlingTime to now, which restarts the decay from the new velocity.
     */
    public synchronized void setFlingVelocity(float xVelocity, float yVelocity) {
        flingVelocity.x = xVelocity;
        flingVelocity.y = yVelocity;
        lastFlingTime = System.currentTimeMillis();
    }

    public synchronized void stopFling() {
        flingVelocity = new PointF(0.0f, 0.0f);
        lastFlingTime = -1;
    }

    synchronized void addPitchOffset(float delta) {
        angleOffset.y += delta;
        needsUpdate = true;
    }

    public interface FrameListener {
        void onFrameAvailable(SurfaceTexture surfaceTexture);

        void onGLSceneReady(SceneRenderer scene);
    }

    public interface OrientationUpdateListener {
        void onOrientationUpdate(float yaw, float pitch, float roll);
    }
}
