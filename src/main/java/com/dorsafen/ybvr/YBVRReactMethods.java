/*
 * Bridge methods that create and control the YBVR player shown in YBVRViewManager.videoView. On
 * the UI thread, setContentUrl builds the content and control-room settings and inflates a video
 * view. It then creates the player on that view, moves the view into the shared container and
 * stores manager and view through YBVRView setters that the other methods read. Change camera,
 * pause, play, recenter and seek return early while no manager is stored. Dock position and layout
 * size from JavaScript are kept in fields, and setContentUrl and the two selector methods read
 * them; those methods scale the container about a pivot that depends on the dock.
 */
package com.dorsafen.ybvr;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.privaza.sdksupport.config.VideoContent;
import com.privaza.sdksupport.config.YBVRSDKManager;
import com.privaza.sdksupport.videoplayer.ControlRoomConfig;
import com.privaza.sdksupport.videoplayer.DASHCamera;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.sdksupport.videoplayer.YBVRVideoView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

public class YBVRReactMethods extends YBVRModule implements YBVRSDKVideoPlayerManager.Listener, YBVRVideoView.Listener {
    public float cameraSelectorStreamTileSize = 0.2f;
    /**
     * Both flags are set by cameraSelectorStreamDockPosition and take effect on the next
     * setContentUrl or selector call.
     */
    boolean hideCameraSelectorTray = false;
    boolean dockVertical = false;
    /**
     * Layout size from hasVideoLayout in density-independent units, multiplied by density when
     * pivots are set.
     */
    int height = 0;
    int width = 0;

    public YBVRReactMethods(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Rebuilt from the dock flags on each setContentUrl.
     */
    ControlRoomConfig controlRoomConfig = null;

    @ReactMethod
    public void setContentUrl(final String content) {
        // Without an activity there is nothing to post the setup to, so the call is dropped.
        if (this.getCurrentActivity() == null) {
            return;
        }
        // Stops the base class's polling timer before a new player is set up.
        clearTimer();
        // The React context, captured for inflating the layout and creating the player.
        Context ctx = this.context;
        this.getCurrentActivity().runOnUiThread(() -> {
            VideoContent videoContent = new VideoContent(content,
                    "Laver Cup - Second Day Highlights",
                    "1",
                    false,
                    true,
                    VideoContent.SignalingVersion.v2,
                    "YBVR");

            // With the tray shown, both size arguments are 0.2, and with dock NONE both are 0.
            // Orientation is Vertical only for LEFT or RIGHT.
            this.controlRoomConfig = new ControlRoomConfig(
                    this.dockVertical ? ControlRoomConfig.ControlRoomOrientation.Vertical : ControlRoomConfig.ControlRoomOrientation.Horizontal,
                    this.hideCameraSelectorTray ? 0.f : 0.2f, !this.hideCameraSelectorTray? 0.2f : 0.f);
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the FrameLayout stays the video view's parent until the
            // view is moved below.
            FrameLayout fl = (FrameLayout) li.inflate(R.layout.ybvr_video_player_activity, null);
            final YBVRVideoView videoView = (YBVRVideoView) fl.findViewById(R.id.ybvr_video_view);
            YBVRSDKVideoPlayerManager playerManager = YBVRSDKManager.getVideoPlayerManager();
            // stop later clears every listener, this one included, and adds back only the base
            // videoListener.
            playerManager.addListener(this);
            // A failed createPlayer is logged, and nothing is attached or stored.
            try {
                playerManager.createPlayer(ctx, videoContent, videoView, this.controlRoomConfig);
                // Touch rotation is added only once createPlayer has returned without throwing.
                playerManager.addTouchCameraRotator(25,30,30,false);
            } catch (RuntimeException e) {
                System.out.println("RN-YBVR "+e.getLocalizedMessage());
                return;
            }
            // The view must leave its inflated FrameLayout first, because Android refuses to add a
            // view that already has a parent.
            if ((videoView != null) && (videoView.getParent() != null)) {
                ((FrameLayout) videoView.getParent()).removeView(videoView);
                // Emptying the container first leaves only the new player's view in it.
                YBVRViewManager.videoView.removeAllViews();
                YBVRViewManager.videoView.addView(videoView);
            }
            // Stored statically so later bridge calls and stop reach this player.
            YBVRView.setPlayerManager(playerManager);
            YBVRView.setVideoView(videoView);
            videoView.requestLayout();
            // Ends with the container at the 1.25 scale that hideCameraSelector applies.
            hideCameraSelector();
        });
    }

    @Override
    public void onVideoPlayerStateChanged(YBVRSDKVideoPlayerManager.VideoPlayerState videoPlayerState) {
    }

    @Override
    public void onCamerasInfoAvailable(ArrayList<DASHCamera> arrayList) {
    }

    @Override
    public void miniScreensScrollUI(float[] ui, float[] cam) {
    }

    @Override
    public void onNewCameraChangeStatus(YBVRSDKVideoPlayerManager.CameraChangeStatus status) {
    }

    @Override
    public void onVideoPlayerEvent(YBVRSDKVideoPlayerManager.VideoPlayerEvent event) {
    }

    @Override
    public void onScreenClick() {
    }

    @Override
    public void setPlaybackControlsViewOrientation(int angle) {
    }

    @Override
    public void onGLSceneReady() {
    }

    /**
     * Runs the action at once on the UI thread, as Activity.runOnUiThread does, and posts it there
     * from any other thread.
     */
    private static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            UiThreadUtil.runOnUiThread(action);
        }
    }

    @ReactMethod
    public void changeCamera(final int cameraId) {
        if (YBVRView.getPlayerManager() == null) {
            return;
        }
        // Only the first camera with a matching id is used; an unknown id changes nothing.
        Optional<DASHCamera> matchedCamera = YBVRView.ybvrPlayer.getCameras().stream().filter(item -> Objects.equals(item.getId(), cameraId)).findFirst();
        if (matchedCamera.isPresent()) {
            YBVRView.getPlayerManager().changeToCamera(matchedCamera.get());
        }
    }

    @ReactMethod
    public void stop() {
        clearTimer();
        // The manager is captured before posting; its listeners are cleared before the player is
        // released, then the module's own listener is put back for the next stream.
        final YBVRSDKVideoPlayerManager videoPlayerManager = YBVRView.getPlayerManager();
        runOnUiThread(() -> {
            if (videoPlayerManager != null) {
                videoPlayerManager.clearListeners();
                YBVRView.getPlayerManager().releasePlayer();
                videoPlayerManager.addListener(videoListener);
            }
        });
    }

    @ReactMethod
    public void pause() {
        if (YBVRView.getPlayerManager() == null) {
            return;
        }
        YBVRView.getPlayerManager().pause();
    }

    @ReactMethod
    public void play() {
        if (YBVRView.getPlayerManager() == null) {
            return;
        }
        YBVRView.getPlayerManager().play();
    }

    @ReactMethod
    public void recenterCameraPosition() {
        if (YBVRView.getPlayerManager() == null) {
            return;
        }
        YBVRView.getPlayerManager().recenterView();
    }

    @ReactMethod
    public void seekToTime(int secs) {
        if (YBVRView.getPlayerManager() == null) {
            return;
        }
        // Widened to long before multiplying so large second counts cannot overflow int; 90
        // seconds becomes 90000 ms.
        long sec = secs;

        YBVRView.getPlayerManager().setCurrentPosition(sec * 1000L);
    }

    @ReactMethod
    public void cameraSelectorStreamDockPosition(String position) {
        // Compared with enum names, so only exact uppercase strings such as LEFT match. Any
        // unrecognised string gives a horizontal dock with the tray shown, and null throws.
        this.dockVertical = position.equals(CameraSelectorDockPosition.LEFT.toString()) || position.equals(CameraSelectorDockPosition.RIGHT.toString()) ? true : false;
        this.hideCameraSelectorTray = position.equals(CameraSelectorDockPosition.NONE.toString()) ? true : false;
    }

    @ReactMethod
    public void hasVideoLayout(int height, int width) {
        this.width = width;
        this.height = height;
        // Reapplies the selector scale so the pivot uses the new size at once.
        hideCameraSelector();
    }

    @ReactMethod
    public void cameraSelectorStreamTileSize(int tileSize) {
        // JavaScript can only set whole numbers here; 1 becomes 1.0f.
        this.cameraSelectorStreamTileSize = (float) tileSize;
    }

    @ReactMethod
    public void showCameraSelector(String cameraName) {
        // Pivot sits on the dock edge at the midpoint of the other axis. For example, height 400
        // with density 2 gives pivot y 400 px. Scale 1 shows the full view.
        runOnUiThread(() -> {
            // Nothing happens while there is no container or dock NONE has hidden the tray.
            if ((YBVRViewManager.videoView != null) && !this.hideCameraSelectorTray) {
                final float scale = YBVRViewManager.videoView.getResources().getDisplayMetrics().density;
                if (this.dockVertical) {
                    YBVRViewManager.videoView.setPivotX(0);
                    YBVRViewManager.videoView.setPivotY((float) (.5 * this.height * scale));
                } else {
                    YBVRViewManager.videoView.setPivotY(0);
                    YBVRViewManager.videoView.setPivotX((float) (.5 * this.width * scale));
                }
                YBVRViewManager.videoView.setScaleX(1f);
                YBVRViewManager.videoView.setScaleY(1f);
            }
        });
    }

    @ReactMethod
    public void hideCameraSelector() {
        runOnUiThread(() -> {
            if ((YBVRViewManager.videoView != null) && !this.hideCameraSelectorTray) {
                final float scale = YBVRViewManager.videoView.getResources().getDisplayMetrics().density;
                if (this.dockVertical) {
                    YBVRViewManager.videoView.setPivotX(0);
                    YBVRViewManager.videoView.setPivotY((float) (.5 * this.height * scale));
                } else {
                    YBVRViewManager.videoView.setPivotY(0);
                    YBVRViewManager.videoView.setPivotX((float) (.5 * this.width * scale));
                }
                // Example: with a horizontal dock the pivot is top-centre, so at 1.25 a 400 dp
                // tall container reaches 500 dp below its top edge and widens by an eighth on each
                // side.
                YBVRViewManager.videoView.setScaleX(1.25f);
                YBVRViewManager.videoView.setScaleY(1.25f);
            }
        });
    }
}
