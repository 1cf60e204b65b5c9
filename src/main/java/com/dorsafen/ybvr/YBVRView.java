package com.dorsafen.ybvr;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.privaza.sdksupport.videoplayer.DASHCamera;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.sdksupport.videoplayer.YBVRVideoView;

/**
 * The host view of the 360 video view, and the player the JS methods drive (one at a time, so both are static).
 * getInfo() gives the task that sends the player's info to JS as the event "YBVRPlayerInfo".
 */
public class YBVRView extends FrameLayout {
    public static final String EVENT_PLAYER_INFO = "YBVRPlayerInfo";
    static YBVRSDKVideoPlayerManager ybvrPlayer = null;
    static YBVRVideoView ybvrVideoView = null;
    private final ReactContext reactContext;

    public YBVRView(Context context, ReactContext reactContext) {
        super(context);
        this.reactContext = reactContext;
    }

    public static void setPlayerManager(YBVRSDKVideoPlayerManager playerManager) {
        ybvrPlayer = playerManager;
    }

    public static YBVRSDKVideoPlayerManager getPlayerManager() {
        return ybvrPlayer;
    }

    public static void setVideoView(YBVRVideoView videoView) {
        ybvrVideoView = videoView;
    }

    /**
     * Sends, when run: position and duration in ms, state, paused, the cameras (id and name), the active camera's id
     * (-1 before one is chosen) and the camera change status.
     */
    public Runnable getInfo() {
        return () -> {
            YBVRSDKVideoPlayerManager player = ybvrPlayer;
            if (player == null) {
                return;
            }
            WritableMap info = Arguments.createMap();
            info.putDouble("position", player.getCurrentPosition());
            info.putDouble("duration", player.getDuration());
            info.putString("state", player.getVideoPlayerState().name());
            info.putBoolean("paused", player.isPaused());
            WritableNativeArray cameras = new WritableNativeArray();
            if (player.getCameras() != null) {
                for (DASHCamera camera : player.getCameras()) {
                    WritableMap item = Arguments.createMap();
                    item.putInt("id", camera.getId());
                    item.putString("name", camera.getName());
                    cameras.pushMap(item);
                }
            }
            info.putArray("cameras", cameras);
            info.putInt("activeCamera", player.getActiveCamera() == null ? -1 : player.getActiveCamera().getId());
            info.putString("cameraChangeStatus", player.getCameraChangeStatus().name());
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_PLAYER_INFO, info);
        };
    }
}
