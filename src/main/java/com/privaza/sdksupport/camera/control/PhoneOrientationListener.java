/*
 * Turns game rotation vector sensor events into a view matrix and a roll angle for its registered
 * listeners. The constructor registers with the sensor at the fastest rate, so events can arrive
 * before any listener is added, and stop() unregisters it. Each event builds a rotation matrix,
 * remaps its axes to match the current display rotation, reads roll from it, and rotates it 90
 * degrees about X before passing it on.
 */
package com.privaza.sdksupport.camera.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.WindowManager;

import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class PhoneOrientationListener implements SensorEventListener {
    /**
     * Both are 4x4 matrices of 16 floats, reused on every event. remappedMatrix is the array
     * handed to listeners.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] remappedMatrix = new float[16];
    private final WindowManager windowManager;
    private Context context;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * getOrientation fills azimuth, pitch and roll in radians. Only roll, index 2, is used.
     */
    private final float[] orientationAngles = new float[3];
    private ArrayList<OrientationListener> listeners = new ArrayList<>();


    PhoneOrientationListener(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The game rotation vector does not use the magnetometer, so its heading is not tied to
        // magnetic north.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        YBVRLog.log("PhoneOrientationListener-", "PhoneOrientationListener created!");
    }

    void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    public interface OrientationListener {
        void onOrientationChanged(float[] matrix, float roll);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        int screenRotation = context.getResources().getConfiguration().orientation;

        SensorManager.getRotationMatrixFromVector(rotationMatrix , event.values);

        int xAxis = SensorManager.AXIS_X;
        int yAxis = SensorManager.AXIS_Y;

        // When the screen is turned, the device axes no longer match the screen axes. For example,
        // ROTATION_90 uses device Y as the new X axis and device minus X as the new Y axis.
        // ROTATION_0 keeps the default X and Y axes.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                xAxis = SensorManager.AXIS_Y;
                yAxis = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_270:
                xAxis = SensorManager.AXIS_MINUS_Y;
                yAxis = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_180:
                xAxis = SensorManager.AXIS_MINUS_X;
                yAxis = SensorManager.AXIS_MINUS_Y;
                break;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, xAxis, yAxis, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationAngles);

        // Extract orientation angles
        float roll = orientationAngles[2];

        // Rotate the matrix 90 degrees about the X axis
        Matrix.rotateM(remappedMatrix, 0, 90, 1f, 0f, 0f);

        for (OrientationListener ol : listeners) {
            // Every listener gets the same array, which the next sensor event overwrites.
            // YBVRRenderer copies it.
            ol.onOrientationChanged(remappedMatrix, roll);
        }
    }

    /**
     * Only detaches the sensor. The registered listeners stay in the list.
     */
    void stop() {sensorManager.unregisterListener(this); }
}
