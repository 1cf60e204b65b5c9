package com.google.gvr.exoplayersupport;

/**
 * A video player as the SDK's player manager drives it.
 */
public interface VideoPlayer {

    /** The player has become ready to play. */
    int EVENT_READY = 1;
    /** Playback has started. */
    int EVENT_START_PLAYBACK = 2;
    /** The video format playing has changed. */
    int EVENT_FORMAT_CHANGED = 3;
    /** A surface has been set to draw to. */
    int EVENT_SURFACE_SET = 4;
    /** The video size has changed. */
    int EVENT_SIZE_CHANGED = 5;

    /**
     * Receives the player's events (one of the EVENT_ codes) and errors on the main thread.
     */
    interface Listener {
        void onError(VideoPlayer player, Exception e);

        void onVideoEvent(VideoPlayer player, int event);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Pauses playback; returns 0 on success. */
    int pauseVideo();

    boolean isPaused();
}
