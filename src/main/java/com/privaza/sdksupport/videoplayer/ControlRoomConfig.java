/*
 * Holds the control room's orientation and mini-screen size, and counts how many cameras of the
 * shared video player manager carry the ControlRoom geometry.
 */
package com.privaza.sdksupport.videoplayer;

import com.privaza.ybvrlib.GeometryID;

import java.util.ArrayList;

public class ControlRoomConfig {
    public enum ControlRoomOrientation {
        Auto,
        Vertical,
        Horizontal
    };

    private ControlRoomOrientation orientation;
    private float[] miniScreensSize;

    public ControlRoomConfig(ControlRoomOrientation orientation, float width, float height) {
        this.orientation = orientation;
        miniScreensSize = new float[] { width, height };
    }

    /**
     * Returns the stored array itself as {width, height}, so writes to it change this config.
     */
    public float[] getControlRoomMiniScreensSize() {
        return miniScreensSize;
    }

    /**
     * Auto gives 0, Vertical 1, Horizontal 2.
     */
    public int getControlRoomOrientation() {
        return orientation.ordinal();
    }

    /**
     * Counted afresh on each call from the singleton's current camera list.
     */
    public int getNumMiniScreens() {
        ArrayList<DASHCamera> cameras = YBVRSDKVideoPlayerManager.getInstance().getCameras();
        ArrayList<DASHCamera> miniScreens = new ArrayList<DASHCamera>();

        for (DASHCamera camera : cameras) {
            if (camera.getGeometries().contains(GeometryID.ControlRoom)) {
                miniScreens.add(camera);
            }
        }

        return miniScreens.size();
    }
}
