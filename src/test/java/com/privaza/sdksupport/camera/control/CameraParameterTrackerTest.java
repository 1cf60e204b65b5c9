/*
 * Sets a CameraParameterTracker on the first camera of the two-camera setup, feeds it yaw and
 * pitch offsets and publishes each state with reportCameraState. A separate YBVRDevicePosition
 * then reads back the selected and gazed viewport. Last, it switches to the single-viewport second
 * camera and checks its viewport, camera number and offset.
 */
package com.privaza.sdksupport.camera.control;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.privaza.ybvrlib.InternalDASHCamera;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDashCameraSetupTest;
import com.privaza.ybvrlib.YBVRDevicePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraParameterTrackerTest {

    @Test
    public void theViewportLookedAtComesFromYawAndPitchPlusTheCamerasOffset() throws Exception {
        // The config manager's instance is dropped first, so values set by earlier tests do not
        // steer the viewport choice.
        TestHost.dropInstance(YBVRConfigManager.class);
        InternalDASHCamera court = YBVRDashCameraSetupTest.twoCameras().getCameras().get(0);
        InternalDASHCamera bench = YBVRDashCameraSetupTest.twoCameras().getCameras().get(1);
        CameraParameterTracker tracker = new CameraParameterTracker();
        YBVRDevicePosition position = new YBVRDevicePosition();
        tracker.setCamera(court);
        // The renderer's yaw and pitch offsets in degrees, and the viewport selected for them (16 x 16 grid).
        float[][] views = {{0, 0, 4}, {90, 0, 1}, {-90, 0, 0}, {180, 0, 5}, {-30, 0, 6}, {0, 45, 10}, {0, -45, 11},
                {0, 90, 2}, {0, -80, 3}, {-90, 30, 12}};
        for (float[] view : views) {
            tracker.onOrientationUpdate(view[0], view[1], 0);
            CameraParameterTracker.reportCameraState(tracker);
            // Selected and gazed viewport are equal for every row, so each row's third entry
            // checks both.
            assertEquals(view[0] + "/" + view[1], (int) view[2], position.getViewportSelected());
            assertEquals((int) view[2], position.getViewportGazed());
        }
        // The yaw and pitch changes above never change the camera, which stays number 1.
        assertEquals(1, position.getCamNumber());
        // A single-viewport camera has one viewport whichever way one looks: its offset.
        tracker.setCamera(bench);
        CameraParameterTracker.reportCameraState(tracker);
        // The bench camera is number 2, and its viewport and offset are both 18.
        assertEquals("18 2 18", position.getViewportSelected() + " " + position.getCamNumber() + " " + position.getCamOffset());
    }
}
