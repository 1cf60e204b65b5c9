/*
 * Starts the React host, creates a YBVRView, registers a shadow game-rotation sensor and loads the
 * test stream. Once the player manager's camera change is Completed, it adds the
 * device-orientation rotator. It then sends one rotation event and a horizontal drag, draws a
 * frame, and checks the viewport, pitch, yaw and roll read back from YBVRDevicePosition. The After
 * hook stops the view manager, so no player keeps running after the test.
 */
package com.privaza.sdksupport.camera.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorsafen.ybvr.YBVRHost;
import com.dorsafen.ybvr.YBVRView;
import com.facebook.react.ReactInstanceManager;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.sdksupport.videoplayer.YBVRVideoView;
import com.privaza.ybvrlib.YBVRDevicePosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PhoneOrientationListenerTest {
    /**
     * Assigned in the test body and used again by the After hook to stop the view manager.
     */
    private ReactInstanceManager host;

    @After
    public void stop() throws Exception {
        host.call("YBVRViewManager", "stop", "[]");
    }

    @Test
    public void aDeviceRolledOnItsSideTurnsTheViewsRollAndMakesASidewaysDragLookUp() throws Exception {
        host = YBVRHost.start();
        ViewGroup view = (ViewGroup) host.createView("YBVRView", 5, "{}");
        SensorManager sensors = (SensorManager) host.getCurrentReactContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // From here on the shadow sensor manager lists this sensor, so the rotator added later has
        // one of this type to listen to.
        shadowOf(sensors).addSensor(rotation);
        host.call("YBVRViewManager", "setContentUrl", "[\"" + YBVRHost.url("/stream.mpd") + "\"]");
        YBVRHost.waitFor(() -> YBVRView.getPlayerManager() != null
                && YBVRView.getPlayerManager().getCameraChangeStatus() == YBVRSDKVideoPlayerManager.CameraChangeStatus.Completed);
        // The rotator is added only after the camera change completes. The event sent next carries
        // sin 45° = √0.5 ≈ 0.707 on y, which is the half-angle term of a 90-degree turn.
        YBVRView.getPlayerManager().addDeviceOrientationCameraRotator();
        // The game rotation vector of a device turned 90 degrees about its long (y) axis: x, y, z of its quaternion.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[] {0, (float) Math.sqrt(0.5), 0}).build());
        // A drag of 90 degrees along the screen's x axis, which now points up or down: the view looks up, to the
        // renderer's limit of 30 degrees, at the upper viewport 10 instead of the side viewport 1.
        YBVRVideoView videoView = (YBVRVideoView) view.getChildAt(0);
        // All three events share down time t, 100 ms apart. The move and up land at x = 2250 with
        // y unchanged, so the whole drag runs along the screen's x axis.
        long t = SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 2250, 0, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 2250, 0, 0));
        // One frame is drawn by hand. The position is then polled until viewport 10 is selected,
        // because the report can come after the draw.
        videoView.getRenderer().onDrawFrame(null);
        YBVRDevicePosition position = new YBVRDevicePosition();
        YBVRHost.waitFor(() -> position.getViewportSelected() == 10);
        // A look up to the 30-degree limit shows as pitch 330, that is 360 − 30. Yaw stays 0
        // because the drag went into pitch.
        assertEquals("330.0 0.0", position.getPitch() + " " + position.getYaw());
        // A roll of −π/2 radians is the device's 90-degree turn, accepted within 1e-5.
        assertEquals(-Math.PI / 2, position.getRoll(), 1e-5);
    }
}
