package com.privaza.sdksupport.camera.control;

import com.google.ar.sceneform.math.Vector3;
import com.privaza.ybvrlib.CameraParametersConstants;
import com.privaza.ybvrlib.InternalDASHCamera;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

/**
 * Pushes head orientation to the device position on a background thread every frameIntervalMS,
 * with a viewport for the current orientation and one predicted from recent angular velocity.
 * Fields are shared between that thread and the caller of onOrientationUpdate.
 */
public class CameraParameterTracker implements YBVRRenderer.OrientationUpdateListener {
    private boolean reporting;
    private Thread reportingThread;
    private InternalDASHCamera camera;
    private float yaw;
    private float roll;
    private float pitch;
    private int[][] viewportMap;
    private long lastReportTime = 0;
    private boolean firstFrame = true;
    private float predictionTime = 0f;
    private int velocitySamples = 1;
    private float velocityAttenuation = 1f;
    private Vector3 angularVelocity;
    private boolean cameraStatus = false;

    // Interval between two reports, in milliseconds
    private final long frameIntervalMS = 17;

    private ArrayList<Vector3> angularVelocityHistory = new ArrayList<>();
    private YBVRDevicePosition devicePosition;

    private com.google.ar.sceneform.math.Quaternion currentRotation;
    private com.google.ar.sceneform.math.Quaternion previousRotation;

    private ArrayList<CameraStatusListener> statusListeners;

    public void stopReporting() {
        if (reporting) {
            firstFrame = true;
            YBVRLog.log("CameraParameters-", "stopReporting()");
            // Only clears the flag. The thread exits after its current sleep without reporting again.
            // firstFrame is reset, so the next start predicts with zero velocity on its first
            // report.
            reporting = false;
        }
    }

    public void startReporting() {
        if (!reporting) {
            YBVRLog.log("CameraParameters-", "startReporting()");
            reporting = true;
            // Kept from an earlier run if already set, so a restart does not reset the time base.
            if (lastReportTime == 0) {
                lastReportTime = System.currentTimeMillis();
            }
            reportingThread = new Thread() {
                public void run() {
                    try {
                        while (reporting && reportingThread == this) {
                            sleep(frameIntervalMS);
                            if (!reporting || reportingThread != this) {
                                break;
                            }
                            reportCameraState(CameraParameterTracker.this);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            reportingThread.start();
        }
    }

    public interface CameraStatusListener {
        void onCameraChangeStatusChange(boolean forced);
    }

    /**
     * Creates an instance of the CameraParameterTracker, reading the viewport prediction settings from the
     * configuration and applying the initial camera parameters.
     */
    public CameraParameterTracker() {
        // Configured in milliseconds and stored in seconds, e.g. 200 becomes 0.2.
        predictionTime = YBVRConfigManager.getConfigFloat("viewportPredictionTime", 0.0f) / 1000.0f;
        // With 0, each new sample is pruned right after it is added, so the history stays empty
        // and the predicted viewport equals the current one.
        velocitySamples = YBVRConfigManager.getConfigInt("angularVelocityDatapoints", 0);
        velocityAttenuation = YBVRConfigManager.getConfigFloat("angularVelocityAttenuationFactor", 0.0f);


        devicePosition = new YBVRDevicePosition();

        this.currentRotation = new com.google.ar.sceneform.math.Quaternion();
        this.previousRotation = new com.google.ar.sceneform.math.Quaternion();
        statusListeners = new ArrayList<>();
        // Sets the starting cameraStatus, so listeners only hear about later changes.
        applyCameraParameters();
    }

    /**
     * Sets the camera that is currently being used and selects the viewport map matching its
     * viewport count.
     *
     * @param camera the active camera
     */
    public void setCamera(InternalDASHCamera camera) {
        this.camera = camera;
        YBVRLog.log("CameraParameters-", "Selecting viewportmap for cam: " + camera.getName() + " ViewportsCount: " + camera.getViewportsCount());

        // Any count other than 1 uses the 16-viewport map.
        if (camera.getViewportsCount() == 1) {
            viewportMap = CameraParametersConstants.viewportMap_1;
        } else {
            viewportMap = CameraParametersConstants.viewportMap_16;
        }
    }

    /**
     * Updates the CameraParameterTracker with an update on the camera orientation.
     *
     * @param yaw   the yaw angle
     * @param pitch the pitch angle
     * @param roll  the roll value
     */
    @Override
    public void onOrientationUpdate(float yaw, float pitch, float roll) {
        // Yaw and pitch are negated and normalized to [0, 360)
        this.yaw = yaw != 0 ? -yaw : yaw;
        // The ternary keeps a zero input as +0 instead of -0. A yaw of 30 becomes -30 and then
        // 330.
        this.yaw = normalizeAngle(this.yaw);

        this.pitch = pitch != 0 ? -pitch : pitch;
        this.pitch = normalizeAngle(this.pitch);
        this.roll = roll;
    }

    public void applyCameraParameters() {
        cameraStatus = devicePosition.setCameraParameters(this.yaw, this.pitch, this.roll, 0, 0, 0, 0);
    }

    public void addStatusListener(CameraParameterTracker.CameraStatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.add(listener);
        }
    }

    /**
     * Normalize an angle to range [0, 360).
     *
     * @param a the angle to normalize
     * @return the normalized angle
     */
    private float normalizeAngle(float a) {
        float normalized = a;
        // Steps by whole turns toward the range, e.g. -30 gives 330 and 725 gives 5. NaN fails
        // both loop tests and is returned unchanged.
        while (normalized < 0f || normalized >= 360f) {
            normalized += normalized < 0f ? 360f : -360f;
        }
        return normalized;
    }

    /**
     * Computes the static and predicted viewports and sends the camera parameters to the device position.
     *
     * @param position the tracker to report for
     */
    static void reportCameraState(CameraParameterTracker position) {
        InternalDASHCamera camera = position.camera;
        if (camera == null) {
            return;
        }
        // Every time we report a frame, calculate what the new predicted viewport would be
        // based on angular velocity and delta time between reported frames.
        float staticPitch = (position.pitch + 90) % 360;
        // Splits 360 degrees into 16 columns, e.g. yaw 100 gives (int)4.44 = column 4.
        int xIndex = (int) (position.yaw * 16.0f / 360);
        // Pitch is shifted by 90 before binning, e.g. pitch 10 gives 100 and row 4.
        int yIndex = (int) (staticPitch * 16.0f / 360);
        int staticViewport = camera.getViewportOffset() + position.viewportMap[yIndex][xIndex];
        int dynamicViewport;
        if (!position.camera.getIsFlat()) {
            // Time between reported camera frames, used to calculate the angular
            // velocity of head movement, seconds
            float delta_s = (System.currentTimeMillis() - position.lastReportTime) / 1000.0f;

            // Track heading for angular velocity
            position.previousRotation = position.currentRotation;

            Vector3 vec = new Vector3(position.yaw, position.pitch, position.roll);
            position.currentRotation = com.google.ar.sceneform.math.Quaternion.eulerAngles(vec);
            // calculate current angular velocity (heading change per second) between previous and current frame:
            com.google.ar.sceneform.math.Quaternion distance = com.google.ar.sceneform.math.Quaternion.multiply(position.currentRotation,
                    position.previousRotation.inverted());
            Vector3 angularDistance = new Vector3();

            angularDistance.x = (float) Math.toDegrees(Math.atan2(Math.toRadians(2.0f * (distance.w * distance.x + distance.y * distance.z)), Math.toRadians(1.0f - 2 * (distance.x * distance.x + distance.y * distance.y))));
            double sinp = 2.0f * (distance.w * distance.y - distance.z * distance.x);

            // asin is only defined on [-1, 1], so values beyond it are pinned to plus or minus 90
            // degrees.
            if (Math.abs(sinp) >= 1) {
                angularDistance.y = (float) Math.toDegrees(Math.copySign(Math.PI / 2.0f, sinp));
            } else {
                angularDistance.y = (float) Math.toDegrees(Math.asin(sinp));
            }
            angularDistance.z = (float) Math.toDegrees(Math.atan2(Math.toRadians(2.0f * (distance.w * distance.z + distance.x * distance.y)), Math.toRadians(1.0f - 2 * (distance.y * distance.y + distance.z * distance.z))));

            // angularDistance folds each component into [0, 180], so these velocities are never
            // negative.
            Vector3 currentAngularVelocity = new Vector3(position.angularDistance(0f, angularDistance.x),
                    position.angularDistance(0f, angularDistance.y),
                    position.angularDistance(0f, angularDistance.z))
                    .scaled(1 / delta_s);

            // add current angular velocity to angular velocity history and prune to
            // current velocity history set size
            if (position.firstFrame) {
                position.angularVelocityHistory.clear();
            } else {
                position.angularVelocityHistory.add(0, currentAngularVelocity);
            }
            if (position.angularVelocityHistory.size() > position.velocitySamples) {
                // Removes at most one entry per report, which is enough because only one is added.
                position.angularVelocityHistory.remove(position.velocitySamples);
            }

            // calculate weighted mean of angular velocity history
            Vector3 meanAngularVelocity;
            // No previous rotation exists yet on the first report, so no velocity is used.
            if (position.firstFrame) {
                meanAngularVelocity = new Vector3(0, 0, 0);
            } else {
                meanAngularVelocity = new Vector3(0, 0, 0);
                float factor = 1.0f;
                float totalWeight = 0.0f;
                if (position.angularVelocityHistory.size() > 0) {
                    // Weights fall geometrically, newest first. With attenuation 0.5 and three
                    // samples they are 1, 0.5 and 0.25, totalling 1.75.
                    for (Vector3 av : position.angularVelocityHistory) {
                        totalWeight += factor;
                        meanAngularVelocity.x += av.x * factor;
                        meanAngularVelocity.y += av.y * factor;
                        meanAngularVelocity.z += av.z * factor;
                        factor *= position.velocityAttenuation;
                    }
                    meanAngularVelocity.x = meanAngularVelocity.x / totalWeight;
                    meanAngularVelocity.y = meanAngularVelocity.y / totalWeight;
                    meanAngularVelocity.z = meanAngularVelocity.z / totalWeight;
                }
            }

            // given weighted mean angular velocity, calculate future heading and corresponding viewport
            position.angularVelocity = meanAngularVelocity;
            Vector3 delta = new Vector3(meanAngularVelocity.x * position.predictionTime,
                    meanAngularVelocity.y * position.predictionTime,
                    0f); // roll is not predicted
            Vector3 viewport = new Vector3((position.yaw + delta.x + 360) % 360,
                    (position.pitch + delta.y + 360) % 360,
                    0f);

            float left = position.normalizeAngle(viewport.x);
            // The row is capped at 7, unlike the static row.
            int i = Math.min(7, (int) ((position.normalizeAngle(viewport.y) + 90) % 360 * 16.0f / 360));
            int j = (int) (left * 16.0f / 360);

            position.firstFrame = false;
            dynamicViewport = position.camera.getViewportOffset() + position.viewportMap[i][j];
        } else {
            dynamicViewport = staticViewport;
        }

        boolean cameraStatus = position.devicePosition.setCameraParameters(position.yaw, position.pitch, position.roll, dynamicViewport, staticViewport, position.camera.getId(), position.camera.getViewportOffset());
        // Listeners are notified only when the status flips, not on every report.
        if (cameraStatus != position.cameraStatus) {
            position.cameraStatus = cameraStatus;
            ArrayList<CameraParameterTracker.CameraStatusListener> listeners;
            synchronized (position.statusListeners) {
                listeners = new ArrayList<>(position.statusListeners);
            }
            for (CameraParameterTracker.CameraStatusListener listener : listeners) {
                listener.onCameraChangeStatusChange(position.cameraStatus);
            }
        }

        // Set after the report so the next report measures the time since this one.
        position.lastReportTime = System.currentTimeMillis();
    }


    private float angularDistance(float a0, float a1) {
        // Shortest separation on the circle, e.g. 10 and 350 give 10 rather than 340.
        float delta = Math.abs(a1 - a0) % 360f;
        return delta > 180f ? 360f - delta : delta;
    }

}
