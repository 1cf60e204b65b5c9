/*
 * Keeps one shared manager that builds a GVR ExoPlayer-based player, a rendering manager, touch
 * dispatch and camera rotation around a YBVRVideoView, then relays player states, events and
 * camera-switch progress to registered listeners. createPlayer wires every component and registers
 * this object as the callback for each of them. A DASH renderer builder later delivers the camera
 * setup to onCamerasInfoAvailable, which builds the public camera list and selects the first
 * camera. The video surface is attached only once ExoPlayer has reported READY and the GL scene is
 * ready, in either order. releasePlayer tears the components down and resets the flags so
 * createPlayer can run again; it also runs automatically when playback ends.
 */
package com.privaza.sdksupport.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.gvr.exoplayersupport.AsyncRendererBuilder;
import com.google.gvr.exoplayersupport.DefaultVideoPlayerFactory;
import com.google.gvr.exoplayersupport.VideoPlayer;
import com.google.gvr.exoplayersupport.sample.DASHAsyncRendererBuilder;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.privaza.sdksupport.camera.control.CameraParameterTracker;
import com.privaza.sdksupport.camera.control.ControlRoomTouchTracker;
import com.privaza.sdksupport.camera.control.RenderingManager;
import com.privaza.sdksupport.camera.control.RotationTouchTracker;
import com.privaza.sdksupport.camera.control.TouchDispatcher;
import com.privaza.sdksupport.camera.control.YBVRCameraRotationManager;
import com.privaza.sdksupport.config.VideoContent;
import com.privaza.ybvrlib.ControlRoom;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.InternalDASHCamera;
import com.privaza.ybvrlib.YBVRDashCameraSetup;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

/**
 * Implements every callback interface it registers with, so this one instance receives surface,
 * player, ExoPlayer, renderer-builder, camera-tracker and video-view callbacks alike.
 */
public class YBVRSDKVideoPlayerManager implements SurfaceHolder.Callback, VideoPlayer.Listener, ExoPlayer.Listener, DASHAsyncRendererBuilder.Listener, CameraParameterTracker.CameraStatusListener, YBVRVideoView.Listener {

    /**
     * Mirrors ExoPlayer's playback states as set in onPlayerStateChanged; NONE only holds before
     * the first state callback arrives.
     */
    public enum VideoPlayerState {

        NONE,
        IDLE,
        PREPARING,
        BUFFERING,
        READY,
        ENDED
    }

    /**
     * The VideoPlayer event codes that onVideoEvent forwards, plus ERROR, which only onPlayerError
     * sends.
     */
    public enum VideoPlayerEvent {

        READY,
        START_PLAYBACK,
        FORMAT_CHANGED,
        SURFACE_SET,
        SIZE_CHANGED,
        ERROR
    }

    /**
     * The ordinal is passed as the renderer index to the track queries (VIDEO is 0, AUDIO is 1),
     * so reordering these constants changes which renderer is queried.
     */
    public enum RendererType {

        VIDEO, AUDIO
    }

    /**
     * A switch moves Ordered to Executing to Completed; the very first selection after creation or
     * release goes from None straight to Completed.
     */
    public enum CameraChangeStatus {

        None, Ordered, Executing, Completed
    }

    /**
     * Created lazily by getInstance; releasePlayer resets its state but keeps the instance.
     */
    private static YBVRSDKVideoPlayerManager instance;

    // Video player
    private DefaultVideoPlayerFactory playerFactory;
    private AsyncRendererBuilder rendererBuilder;
    /**
     * videoPlayer, videoExoPlayer and exoPlayer refer to one player: videoExoPlayer is a cast of
     * videoPlayer and exoPlayer is its inner ExoPlayer.
     */
    private VideoPlayer videoPlayer;
    private VideoExoPlayer videoExoPlayer;
    private ExoPlayer exoPlayer;

    // Camera
    private ArrayList<InternalDASHCamera> internalCameras;
    /**
     * Built in the same order as internalCameras, one entry per internal camera; the two lists are
     * matched by camera id.
     */
    private ArrayList<DASHCamera> dashCameras;
    /**
     * Null means no camera is selected, which lets changeToCamera accept any id.
     */
    private InternalDASHCamera activeInternalCamera;
    private DASHCamera activeCamera;
    /**
     * Its status callbacks drive cameraChangeStatus through onCameraChangeStatusChange, and it is
     * also handed to the view's renderer.
     */
    private CameraParameterTracker playbackReporter;

    // Rendering
    private RenderingManager surfaceManager;
    private YBVRVideoView videoView;

    // Touch
    public ControlRoomTouchTracker crTouchTracker;
    private TouchDispatcher touchController;
    private YBVRCameraRotationManager cameraRotator;

    // UI
    private ArrayList<Listener> listeners;

    private Context context;
    private DASHAsyncRendererBuilder dashRendererBuilder;
    /**
     * Keeps attachSurface to a single run per player; releasePlayer clears it.
     */
    private boolean surfaceAttached;
    private Uri videoUri;
    private VideoPlayerState playerState;
    /**
     * Set only in attachSurface, so isPlaying stays false until the surface exists.
     */
    private boolean playerInitialized;
    private boolean playerCreated;
    private VideoContent content;
    /**
     * Records whether the video was already paused when the app went to the background.
     */
    private boolean pausedOnBackground;
    private CameraChangeStatus cameraChangeStatus;

    //Videoview init
    private boolean playerReady;
    private boolean glSceneReady;

    /**
     * The first registered listener is also wired to the control-room and rotation touch trackers,
     * so it gets their touch callbacks as well.
     */
    public interface Listener {

        void onCamerasInfoAvailable(ArrayList<DASHCamera> result);
        void onNewCameraChangeStatus(CameraChangeStatus status);
        void onScreenClick();
        void onVideoPlayerStateChanged(VideoPlayerState state);
        void onVideoPlayerEvent(VideoPlayerEvent event);
        void setPlaybackControlsViewOrientation(int orientation);
        void miniScreensScrollUI(float[] offsets, float positions[]);
    }

    /**
     * Private so instances only come from getInstance; the manager starts with no state, no camera
     * change and all flags false.
     */
    private YBVRSDKVideoPlayerManager() {

        this.playerState = VideoPlayerState.NONE;
        this.pausedOnBackground = false;
        this.playerInitialized = playerCreated = this.surfaceAttached = false;
        this.cameraChangeStatus = CameraChangeStatus.None;
        this.listeners = new ArrayList<Listener>();

        //Videoview init
        this.glSceneReady = this.playerReady = false;

    }

    /**
     * Sizes the display from the current video width and height, hands its surface to the player
     * and marks the player initialized. videoExoPlayer must exist, which holds because both
     * callers run only after createPlayer.
     */
    private void attachSurface() {

        if(!surfaceAttached && videoView != null) {

            int w = videoExoPlayer.getWidth();
            int h = videoExoPlayer.getHeight();
            YBVRLog.log("YBVRSDKVideoPlayerManager-", "Attempting to set the Surface View... " +
                    "w: " + w +
                    " h: " + h);

            Surface surface = surfaceManager.createDisplay(w, h);
            this.videoExoPlayer.setSurface(surface, false);
            this.surfaceAttached = true;
            this.playerInitialized = true;
        }
    }

    /**
     * Sends the current status, not a passed value, so each listener sees whatever
     * cameraChangeStatus holds at the moment of the call.
     */
    private void notifyCameraChangeStatus() {

        for (Listener l : listeners) {

            l.onNewCameraChangeStatus(this.cameraChangeStatus);
        }
    }

    /**
     * Not guarded by a lock, so first use is expected from a single thread.
     */
    public static YBVRSDKVideoPlayerManager getInstance() {

        if(instance == null) {

            instance = new YBVRSDKVideoPlayerManager();
        }

        return instance;
    }



    /**
     * No-op until createPlayer has built cameraRotator; the rotator returned by
     * getOrientationRotator is not kept here.
     */
    public void addDeviceOrientationCameraRotator() {

        if(cameraRotator != null) {
            YBVRLog.log("YBVRSDKVideoPlayerManager-", "adding device orientation camera rotator...");
            cameraRotator.getOrientationRotator();
        }
    }

    public void addListener(Listener l) {

        this.listeners.add(l);
    }

    /**
     * No-op before createPlayer. The first listener receives the rotation tracker's callbacks, so
     * at least one listener must already be added or get(0) throws IndexOutOfBoundsException.
     */
    public void addTouchCameraRotator(float sensX, float sensY, float dumping, boolean inertia) {

        if(cameraRotator != null) {
            YBVRLog.log("YBVRSDKVideoPlayerManager-", "adding touch camera rotator...");
            RotationTouchTracker rotationTouchTracker = this.cameraRotator.getTouchRotator(sensX, sensY, dumping, inertia);
            rotationTouchTracker.setListener(this.listeners.get(0));
            touchController.addHandler(rotationTouchTracker);
        }
    }

    /**
     * Selects the camera with the same id as the one given and reports true, or returns false when
     * a switch is executing, the id is already active, or no internal camera has that id.
     */
    public boolean changeToCamera(DASHCamera camera) {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "changeToCamera() -> Attempting to change to camera " + camera.getName());

        // Refuses while a switch is Executing, but allows a new request while one is only Ordered,
        // which replaces the pending target.
        if (this.cameraChangeStatus != CameraChangeStatus.Executing && (this.activeInternalCamera == null || camera.getId() != activeInternalCamera.getId())) {

            this.activeCamera = camera;
            this.activeInternalCamera = null;

            // Linear search by id; the first match wins if ids repeat.
            for (InternalDASHCamera c : this.internalCameras) {

                if(c.getId() == camera.getId()) {

                    this.activeInternalCamera = c;
                    break;
                }
            }

            if(this.activeInternalCamera != null) {

                this.playbackReporter.setCamera(this.activeInternalCamera);
                // Example: the automatic first pick from onCamerasInfoAvailable finds None and
                // goes to Completed at once; a later user switch finds Completed and goes to
                // Ordered until the tracker reports progress.
                this.cameraChangeStatus = (this.cameraChangeStatus == CameraChangeStatus.None) ? CameraChangeStatus.Completed : CameraChangeStatus.Ordered;
                notifyCameraChangeStatus();
                this.cameraRotator.onCameraChange(activeInternalCamera.getIsFlat(), activeInternalCamera.getIs180());
                // Rendering through the manager is enabled only for cameras whose geometries
                // include the control room.
                this.surfaceManager.setRenderingEnabled(activeInternalCamera.getGeometries().contains(GeometryID.ControlRoom));
                YBVRLog.log("YBVRSDKVideoPlayerManager-", "changeToCamera() -> Camera change to " + camera.getName() + " ordered!");
                return true;
            }
        }
        else {

            YBVRLog.log("YBVRSDKVideoPlayerManager-", "changeToCamera() -> Cannot Change to camera " + camera.getName());
        }

        return false;
    }

    public void clearListeners() {

        this.listeners.clear();
    }

    /**
     * Same as the four-argument overload with no control room configuration.
     */
    public void createPlayer(Context context, VideoContent content, YBVRVideoView videoView) {

        createPlayer(context, content, videoView, null);
    }

    /**
     * Passes the flag to the rotator's setTouchEnabled; no-op before createPlayer.
     */
    public void enableCameraRotationInertia(boolean enabled) {

        if(cameraRotator != null) {
            this.cameraRotator.setTouchEnabled(enabled);
        }
    }

    public DASHCamera getActiveCamera() {

        return this.activeCamera;
    }

    /**
     * This and the other RendererType-indexed getters dereference videoExoPlayer without a null
     * check, so they must only be called after createPlayer.
     */
    public int getBitRate(RendererType type, int group) {

        return videoExoPlayer.getBitRate(type.ordinal(), group);
    }

    /**
     * The null-checked getters return 0 before createPlayer.
     */
    public int getBufferedPercentage() {

        return videoExoPlayer != null ? videoExoPlayer.getBufferedPercentage() : 0;
    }

    public long getBufferedPosition() {

        return videoExoPlayer != null ? videoExoPlayer.getBufferedPosition() : 0;
    }

    public CameraChangeStatus getCameraChangeStatus() {

        return this.cameraChangeStatus;
    }

    public ArrayList<DASHCamera> getCameras() {

        return this.dashCameras;
    }

    public int getChannelCount(RendererType type, int group) {

        return videoExoPlayer.getChannelCount(type.ordinal(), group);
    }

    public long getCurrentPosition() {

        return videoExoPlayer != null ? videoExoPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentVolume() {

        return videoExoPlayer != null ? videoExoPlayer.getCurrentVolume() : 0;
    }

    public String getDisplayName(RendererType type, int group) {

        return videoExoPlayer.getDisplayName(type.ordinal(), group);
    }

    public long getDuration() {

        return videoExoPlayer != null ? videoExoPlayer.getDuration() : 0;
    }

    public float getFrameRate(RendererType type, int group) {

        return videoExoPlayer.getFrameRate(type.ordinal(), group);
    }

    /**
     * Returns 1, not 0, when there is no player; getWidth does the same.
     */
    public int getHeight() {

        return videoExoPlayer != null ? videoExoPlayer.getHeight() : 1;
    }

    public String getLanguage(RendererType type, int group) {

        return videoExoPlayer.getLanguage(type.ordinal(), group);
    }

    public int getMaxVolume() {

        return videoExoPlayer != null ? videoExoPlayer.getMaxVolume() : 0;
    }

    public String getMimeType(RendererType type, int group) {

        return videoExoPlayer.getMimeType(type.ordinal(), group);
    }

    /**
     * Returns the raw ExoPlayer state integer, or 0 before createPlayer.
     */
    public int getPlaybackState() {

        return videoExoPlayer != null ? videoExoPlayer.getPlaybackState(): 0;
    }

    public int getSampleRate(RendererType type, int group) {

        return videoExoPlayer.getSampleRate(type.ordinal(), group);
    }

    public int getTrackCount(RendererType type) {

        return videoExoPlayer.getTrackCount(type.ordinal());
    }

    public int getTrackHeight(RendererType type, int group) {

        return videoExoPlayer.getTrackHeight(type.ordinal(), group);
    }

    public int getTrackWidth(RendererType type, int group) {

        return videoExoPlayer.getTrackWidth(type.ordinal(), group);
    }

    public VideoPlayerState getVideoPlayerState() {

        return this.playerState;
    }

    public int getWidth() {

        return videoExoPlayer != null ? videoExoPlayer.getWidth() : 1;
    }

    public boolean isPaused() { return videoExoPlayer != null && videoExoPlayer.isPaused(); }

    public boolean isPlayerInitialized() {

        return playerInitialized;
    }

    /**
     * Checks videoPlayer, the same object as videoExoPlayer, but only after the initialized flag,
     * so it is false until the surface is attached.
     */
    public boolean isPlaying() {

        return isPlayerInitialized() && !videoPlayer.isPaused();
    }

    public boolean isVideoReady() {

        return videoExoPlayer != null && videoExoPlayer.isVideoReady();
    }

    /* Lifecycle callbacks */

    public void onApplicationPause() {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "onApplicationPause() -> Pausing video and camera parameters");
        // Example: if the user had paused, pausedOnBackground becomes true and onApplicationResume
        // leaves the video paused; otherwise resume restarts it.
        pausedOnBackground = this.isPaused();
        pause();
    }

    public void onApplicationResume(YBVRVideoView vv) {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "onApplicationResume() -> Resuming video and camera parameters");
        // The passed view is not used; play only happens when the video was playing before
        // backgrounding.
        if (!pausedOnBackground) play();
    }

    /* Listener implementation(s) */

    @Override
    public void onCameraChangeStatusChange(boolean result) {

        // A true result moves Ordered to Executing and a false result moves Executing to
        // Completed; any other combination is ignored, so listeners are notified only on these two
        // transitions.
        if(result && this.cameraChangeStatus == CameraChangeStatus.Ordered) {

            this.cameraChangeStatus = CameraChangeStatus.Executing;
            notifyCameraChangeStatus();

        } else if (!result && this.cameraChangeStatus == CameraChangeStatus.Executing) {

            this.cameraChangeStatus = CameraChangeStatus.Completed;
            notifyCameraChangeStatus();
        }
    }

    @Override
    public void onCamerasInfoAvailable(YBVRDashCameraSetup response) {

        ArrayList<InternalDASHCamera> cams = response.getCameras();
        ArrayList<ControlRoom> ctrlRms = response.getControlRooms();

        if(ctrlRms != null && ctrlRms.size() > 0) {
        }

        // A null or empty response falls back to one default camera with id 1, so the list is
        // never empty and get(0) below always has an entry.
        if(cams != null && cams.size() > 0) {

            this.internalCameras = cams;

        } else {

            // Default Camera
            this.internalCameras = new ArrayList<InternalDASHCamera>();
            InternalDASHCamera cam = InternalDASHCamera.getDefaultCamera("defaultCam", 1);
            this.internalCameras.add(cam);
        }

        this.dashCameras = new ArrayList<DASHCamera>();

        for(InternalDASHCamera cam : this.internalCameras) {

            // Copies only name, id, geometries and map viewpoint into the public camera type;
            // internal details stay in internalCameras.
            this.dashCameras.add(new DASHCamera(cam.getName(), cam.getId(), cam.getGeometries(), cam.getMapViewpoint()));
        }

        this.surfaceManager.updateGeometries(this.internalCameras);

        changeToCamera(dashCameras.get(0));

        for (Listener l : listeners) {

            l.onCamerasInfoAvailable(dashCameras);
        }
    }

    @Override
    public void onError(VideoPlayer player, Exception e) {

        // Only logged with code 3401; listeners get no event here, unlike ExoPlayer errors in
        // onPlayerError.
        YBVRLog.logException("YBVRSDKVideoPlayerManager-", "VideoPlayer exception " + e.getMessage(), 3401);
    }

    @Override
    public void onGLSceneReady() {
        YBVRLog.log("YBVRSDKVideoPlayerManager-", "VideoView is ready!");
        this.glSceneReady = true;
        if(this.playerReady && !this.surfaceAttached) {

            attachSurface();
        }
    }

    /* ExoPlayer implementation(s) */

    @Override
    public void onPlayWhenReadyCommitted() {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "playWhenReadyCommitted");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {

        // Logged with code 3400 and forwarded to every listener as an ERROR event.
        YBVRLog.logException("YBVRSDKVideoPlayerManager-", "ExoPlayer exception " + e.getMessage(), 3400);

        VideoPlayerEvent vpe = VideoPlayerEvent.ERROR;

        for (Listener l : listeners) {

            l.onVideoPlayerEvent(vpe);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        String str;

        switch (playbackState) {

            case ExoPlayer.STATE_IDLE:

                this.playerState = VideoPlayerState.IDLE;
                str = "IDLE";
                break;

            case ExoPlayer.STATE_PREPARING:

                this.playerState = VideoPlayerState.PREPARING;
                str = "PREPARING";
                break;

            case ExoPlayer.STATE_BUFFERING:

                this.playerState = VideoPlayerState.BUFFERING;
                str = "BUFFERING";
                break;

            case ExoPlayer.STATE_READY:

                this.playerState = VideoPlayerState.READY;
                // playerReady stays true through later BUFFERING states until releasePlayer clears
                // it.
                playerReady = true;
                str = "READY";

                if (this.glSceneReady && !surfaceAttached){

                    attachSurface();
                }

                // Runs on every READY, for example again after each BUFFERING to READY cycle, not
                // just the first.
                if(playbackReporter != null) playbackReporter.startReporting();
                break;

            case ExoPlayer.STATE_ENDED:

                this.playerState = VideoPlayerState.ENDED;
                // Teardown happens before listeners are notified, so they receive ENDED after the
                // player is already destroyed.
                releasePlayer();
                str = "ENDED";
                break;

            default:

                str = "Unknown";
                break;
        }

        // The state is read once so every listener gets the same value for this callback.
        VideoPlayerState temp = this.playerState;

        for (Listener l : listeners) {

            l.onVideoPlayerStateChanged(temp);
        }

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "ExoPlayer state changed to " + str + " (" + playbackState + ")");
    }

    @Override
    public void onVideoEvent(VideoPlayer player, int event) {

        // Stays null for codes that no case maps, which then skip the listener loop.
        VideoPlayerEvent vpe = null;

        // Any other code is dropped and not forwarded.
        switch (event) {

            case VideoPlayer.EVENT_READY:

                vpe = VideoPlayerEvent.READY;
                break;

            case VideoPlayer.EVENT_START_PLAYBACK:

                vpe = VideoPlayerEvent.START_PLAYBACK;
                break;

            case VideoPlayer.EVENT_FORMAT_CHANGED:

                vpe = VideoPlayerEvent.FORMAT_CHANGED;
                break;

            case VideoPlayer.EVENT_SURFACE_SET:

                vpe = VideoPlayerEvent.SURFACE_SET;
                break;

            case VideoPlayer.EVENT_SIZE_CHANGED:

                vpe = VideoPlayerEvent.SIZE_CHANGED;
                break;
        }

        if (vpe != null) {

            for (Listener l : listeners) {

                l.onVideoPlayerEvent(vpe);
            }
        }
    }

    public boolean pause() {

        // True only when a player exists and pauseVideo returns 0; play follows the same rule with
        // playVideo.
        return videoExoPlayer != null && videoExoPlayer.pauseVideo() == 0;
    }

    public boolean play() {

        return videoExoPlayer != null && videoExoPlayer.playVideo() == 0;
    }

    public void recenterView() {

        // Requires createPlayer to have run, since cameraRotator is dereferenced without a check.
        this.cameraRotator.reset();
    }

    public void releasePlayer() {

        if(playerCreated) {

            if (playbackReporter != null) {

                YBVRLog.log("YBVRSDKVideoPlayerManager-", "stopReporting()");
                playbackReporter.stopReporting();
            }

            videoView.removeListener(this);
            surfaceManager.release();
            cameraRotator.detachRotators();
            // Back to None so the first camera selection after the next createPlayer goes straight
            // to Completed.
            this.cameraChangeStatus = CameraChangeStatus.None;
            activeInternalCamera = null;

            if (this.videoPlayer != null && this.videoExoPlayer != null && this.exoPlayer != null) {

                this.videoPlayer.removeListener(this);
                this.videoExoPlayer.removeListener(this);
                this.exoPlayer.removeListener(this);

                if (this.dashRendererBuilder != null) {

                    this.dashRendererBuilder.removeListener(this);
                }

                // The player is paused before the factory destroys it.
                this.videoPlayer.pauseVideo();
                this.playerFactory.destroyPlayer(videoPlayer);
            }

            // Clearing both readiness flags makes the next player wait for READY and the GL scene
            // again before attaching a surface.
            this.playerInitialized = this.surfaceAttached = this.playerCreated = this.playerReady = this.glSceneReady = false;
        }
    }

    public void removeListener(Listener l) {

        this.listeners.remove(l);
    }

    public void rotate(float dx, float dy) {

        if(this.cameraRotator != null) {

            this.cameraRotator.rotateBy(dx, dy);
        }
    }

    public void setAudioVolume(float volume) {

        // Takes a float, while setCurrentVolume takes an int; both are ignored before
        // createPlayer.
        if(videoExoPlayer != null) {

            videoExoPlayer.setAudioVolume(volume);
        }
    }

    public void setCurrentPosition(long millis) {

        if(videoExoPlayer != null) {

            videoExoPlayer.setCurrentPosition(millis);
        }
    }

    public void setCurrentVolume(int volume) {

        if(videoExoPlayer != null) {

            videoExoPlayer.setCurrentVolume(volume);
        }
    }

    /* Surface callbacks */

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "surfaceChanged callback!");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        // Only logs; the video surface comes from surfaceManager in attachSurface, not from this
        // holder.
        if(videoPlayer != null) {

            YBVRLog.log("YBVRSDKVideoPlayerManager-", "surfaceCreated callback!");

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "surfaceDestroyed callback!");
    }

    /* Miscellaneous */

    public void togglePause() {

        if(videoExoPlayer != null) {

            videoExoPlayer.togglePause();
        }
    }

    /* --------------------------- */
    /* ----- Configuration(s) ---- */
    /* --------------------------- */

    public void createPlayer(Context cx, VideoContent mediaContent, YBVRVideoView vv, ControlRoomConfig controlRoomConfig) {

        // Wiring order matters: the touch dispatcher exists before the view gets it, the renderer
        // must exist before the rotator and tracker use it, and playerCreated is set last.
        this.context = cx;
        this.content = mediaContent;

        // videoUri is only read by the log message at the end.
        this.videoUri = Uri.parse(content.getVideoUrl());

        this.touchController = new TouchDispatcher();

        this.videoView = vv;
        this.videoView.getHolder().addCallback(this);
        this.videoView.addListener(this);
        this.videoView.setOnTouchListener(touchController);

        this.crTouchTracker = new ControlRoomTouchTracker();
        // The first listener receives control-room touch callbacks; at least one listener must be
        // added before createPlayer or get(0) throws IndexOutOfBoundsException.
        this.crTouchTracker.addListener(listeners.get(0));

        // The control-room tracker is both the view's render target and a touch handler, so
        // touches reach it through the dispatcher.
        this.videoView.setRenderTarget(crTouchTracker);
        this.touchController.addHandler(crTouchTracker);

        // controlRoomConfig is null when called through the three-argument overload.
        this.surfaceManager = new RenderingManager(this.videoView, controlRoomConfig);


        this.playerFactory = new DefaultVideoPlayerFactory();
        this.videoPlayer = playerFactory.createPlayer(context);
        this.videoPlayer.addListener(this);

        // The cast throws ClassCastException if the factory returns another VideoPlayer type.
        this.videoExoPlayer = (VideoExoPlayer) this.videoPlayer;
        this.videoExoPlayer.addListener(this);

        this.exoPlayer = videoExoPlayer.getPlayer();
        this.exoPlayer.addListener(this);


        this.rendererBuilder = playerFactory.createRendererBuilder(context, content.getStreamingType(), content.getVideoUrl(), content.getVideoID(), content.getProvider(), false);
        this.rendererBuilder.init(videoPlayer, 4096);

        // Only a DASH builder gets this object registered for camera-setup callbacks, which lead
        // to onCamerasInfoAvailable.
        if(rendererBuilder instanceof DASHAsyncRendererBuilder) {

            dashRendererBuilder = (DASHAsyncRendererBuilder) this.rendererBuilder;
            dashRendererBuilder.addListener(this);
        }

        // Until this runs, the camera-rotation methods that null-check the rotator do nothing.
        this.cameraRotator = new YBVRCameraRotationManager(this.videoView.getRenderer(), context);

        this.playbackReporter = new CameraParameterTracker();
        this.playbackReporter.addStatusListener(this);

        // The renderer and this manager share one tracker, which reports camera-switch progress
        // back through onCameraChangeStatusChange.
        this.videoView.getRenderer().setCameraParameterTracker(playbackReporter);

        // Marks the components as built, so releasePlayer will tear them down.
        this.playerCreated = true;

        YBVRLog.log("YBVRSDKVideoPlayerManager-", "Player created! Playing video -> " +
                "Name: " + content.getName() +
                " Uri: " + videoUri +
                " Provider: " + content.getProvider());
    }
}
