// Stand-in for ExoPlayer 2's Player: state and repeat constants, and the listener shapes SimpleExoPlayer calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * Unlike ExoPlayer's Player, this interface declares no playback methods, and REPEAT_MODE_ONE (1)
 * is missing; SimpleExoPlayer declares its playback calls itself.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ALL = 2;

    int DISCONTINUITY_REASON_PERIOD_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    interface EventListener {
        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        default void onIsLoadingChanged(boolean isLoading) {}

        default void onPlaybackStateChanged(int state) {}

        default void onPlayerError(ExoPlaybackException error) {}

        default void onPositionDiscontinuity(int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onIsPlayingChanged(boolean isPlaying) {}
    }

    interface VideoComponent {
        void addVideoListener(VideoListener listener);
    }
}
