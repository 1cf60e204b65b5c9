// Stand-in for ExoPlayer 1's player interface (com.google.android.exoplayer.ExoPlayer), written from its callers in
// this project: no registry serves that library. Nothing is decoded or drawn; ExoPlayerImplInternal moves through the
// states on a clock.
package com.google.android.exoplayer;

import android.os.Looper;

import com.google.android.exoplayer.b.y1OK;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Returned by the time getters while a time is not known. */
    long UNKNOWN_TIME = -1;

    /** Called on the thread that created the player. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    Looper getPlaybackLooper();

    /** Prepares the renderers; null entries are skipped. */
    void prepare(TrackRenderer... renderers);

    int getTrackCount(int rendererIndex);

    y1OK getTrackFormat(int rendererIndex, int trackIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** Delivers a message to a renderer on the playback thread. */
    void sendMessage(TrackRenderer target, int messageType, Object message);

    /** As sendMessage, returning once the renderer has handled it. */
    void blockingSendMessage(TrackRenderer target, int messageType, Object message);

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    int getBufferedPercentage();
}
