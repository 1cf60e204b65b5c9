/*
 * Base bridge module that starts the YBVR SDK with the React context and watches its video player
 * on behalf of YBVRViewManager.videoView. In any player state other than ENDED, IDLE or NONE, a
 * timer posts that view's getInfo() back to it every 500 ms. On those three states it posts once
 * and stops the timer. Host resume registers the config and video listeners again, and host
 * destroy removes them and stops the timer. YBVRReactMethods extends this class and reuses
 * clearTimer and videoListener.
 */
package com.dorsafen.ybvr;

import android.content.Context;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.privaza.sdksupport.config.LogType;
import com.privaza.sdksupport.config.YBVRSDKConfigManager;
import com.privaza.sdksupport.config.YBVRSDKManager;
import com.privaza.sdksupport.videoplayer.DASHCamera;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class YBVRModule  extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String REACT_CLASS = "YBVRViewManager";
    private final YBVRSDKConfigManager configManager;
    private YBVRSDKConfigManager.Listener configListener = null;
    /**
     * Package-visible so the subclass can add it back after clearing the player manager's
     * listeners.
     */
    YBVRSDKVideoPlayerManager.Listener videoListener = null;
    /**
     * Holds at most one timer, because startTimer cancels any earlier one first.
     */
    private Timer eventTimer = null;
    public Context context = null;
    public YBVRModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        reactContext.addLifecycleEventListener(this);
        // Initialised first, since both managers are fetched from YBVRSDKManager right after.
        YBVRSDKManager.initialize(context,"sdk-android", LogType.info);
        configManager = YBVRSDKManager.getConfigManager();

        configListener = configLoaded -> {
            if (configLoaded) {
                System.out.println("YBVRSDK Config downloaded");
            }
        };
        configManager.addListener(configListener);
        videoListener = new YBVRSDKVideoPlayerManager.Listener() {
            @Override
            public void onVideoPlayerStateChanged(YBVRSDKVideoPlayerManager.VideoPlayerState videoPlayerState) {
                // The three non-playing states post the info once and stop polling; every other
                // state restarts the timer.
                if (videoPlayerState == YBVRSDKVideoPlayerManager.VideoPlayerState.ENDED || videoPlayerState == YBVRSDKVideoPlayerManager.VideoPlayerState.IDLE || videoPlayerState == YBVRSDKVideoPlayerManager.VideoPlayerState.NONE) {
                    YBVRViewManager.videoView.post(YBVRViewManager.videoView.getInfo());
                    clearTimer();
                } else {
                    // Each such state change restarts the timer, so its 500 ms delay begins again.
                    YBVRModule.this.startTimer();
                }
            }

            public void onCamerasInfoAvailable(ArrayList<DASHCamera> arrayList) {
            }

            public void miniScreensScrollUI(float[] ui, float[] cam) {
            }

            public void onNewCameraChangeStatus(YBVRSDKVideoPlayerManager.CameraChangeStatus status) {
            }

            public void onVideoPlayerEvent(YBVRSDKVideoPlayerManager.VideoPlayerEvent event) {
            }

            public void onScreenClick() {
            }

            public void setPlaybackControlsViewOrientation(int angle) {
            }
        };
        YBVRSDKManager.getVideoPlayerManager().addListener(videoListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }
    /**
     * Does nothing when no timer exists; cancel stops all future runs of its task.
     */
    public void clearTimer() {
        if (eventTimer != null) {
            eventTimer.cancel();
            eventTimer = null;
        }
    }
    private void startTimer() {
        clearTimer();
        if (eventTimer == null) {
            eventTimer = new Timer();
            TimerTask tt = new TimerTask() {
                public void run() {
                    // getInfo() runs on the Timer's own background thread before its result is
                    // handed to post.
                    YBVRViewManager.videoView.post(YBVRViewManager.videoView.getInfo());
                }
            };
            // First run after 500 ms, then every 500 ms.
            eventTimer.schedule(tt, 500,500);
        }
    }

    @Override
    public void onHostResume() {
        // Removing before adding leaves each listener registered once, however often the host
        // resumes.
        configManager.removeListener(configListener);
        configManager.addListener(configListener);
        YBVRSDKManager.getVideoPlayerManager().removeListener(videoListener);
        YBVRSDKManager.getVideoPlayerManager().addListener(videoListener);
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Listeners and timer are released so no more posts happen after the host is gone.
        configManager.removeListener(configListener);
        YBVRSDKManager.getVideoPlayerManager().removeListener(videoListener);
        clearTimer();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
