package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.Utils;

/**
 * <p>
 * {@link OTVEventListener} is responsible for handling Events.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
final class OTVEventListener implements Player.EventListener {

    /**
     * Adapts ExoPlayer player events to MediaPlayer-style callbacks. The three flags stop
     * prepared, seek-complete and completion from firing more often than once per relevant
     * transition.
     */
    private static final String TAG = "OTVEventListener";
    private OTVMediaPlayer mMediaPlayer;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private OTVVideoView.MetadataListener mMetadataListener;
    private OTVVideoView.OnPlaybackListener mPlaybackListener;
    private boolean mPreparedEventFired = false;
    private boolean mSeekProcessedFired = false;
    private boolean mCompletionEventFired = false;

    private String mMetadata = "";      // Holds the current DASH manifest

    /**
     * Create a new instance of {@code OTVEventListener}.
     * @param mediaPlayer
     */
    OTVEventListener(OTVMediaPlayer mediaPlayer) {
        OTVLog.i(TAG, OTVLog.ENTER);
        mMediaPlayer = mediaPlayer;
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * Register a callback to be invoked when the media source is ready for playback.
     * @param listener
     */
    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when end of a media source has been reached during playback.
     * @param listener
     */
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when seek operation has been completed.
     * @param listener
     */
    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked to communicate some info.
     * @param listener
     */
    void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }


    /**
     * Register a callback to be invoked when the metadata information is received from the stream
     * @param listener
     */
    void setMetadataListener(OTVVideoView.MetadataListener listener) {
        mMetadataListener = listener;
    }

    /**
     * Register a callback to be invoked when playback starting.
     * @param listener
     */
    void setPlaybackListener(OTVVideoView.OnPlaybackListener listener) {
        mPlaybackListener = listener;
    }

    /**
     * {@code onTimelineChanged} is invoked when a change in the timeline is detected.
     * @param timeline Contains the current Timeline.
     * @param reason The reason for the timeline change.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        OTVLog.i(TAG, OTVLog.ENTER);
        Object manifest = mMediaPlayer.getManifest();
        if (manifest instanceof DashManifest) {
            String metadata = ((DashManifest) manifest).getRawManifest();
            // The listener is told only when the raw manifest changes, compared
            // case-insensitively. The first manifest always differs from the initial "" unless it
            // is empty. mMetadata is updated only when a listener is set, so a listener registered
            // later still receives the current manifest on the next timeline change.
            if ((mMetadataListener != null) && !metadata.equalsIgnoreCase(mMetadata)) {
                mMetadataListener.onMetadataChanged(metadata);
                mMetadata = metadata;
            }
        }
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * {@code onTracksChanged} is invoked when list of available audio and vide tracks changed.
     * @param trackGroups A listing of the available tracks.
     * @param trackSelections The track selector result.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        OTVLog.i(TAG, OTVLog.ENTER);
        // Tracks are updated before the info event, so a listener querying tracks from onInfo sees
        // the new selection.
        mMediaPlayer.updateTracks(trackSelections);
        if (mOnInfoListener != null) {
            // This fires on every track change, with extra MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED,
            // whether or not the selection actually changed.
            mOnInfoListener.onInfo(mMediaPlayer, OTVMediaPlayer.MEDIA_INFO_METADATA_UPDATE,
                    OTVMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED);
        }
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * {@code onIsLoadingChanged} is invoked when source is loading somthing.
     * @param isLoading Whether the source is currently loading.
     */
    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // unused
    }

    /**
     * {@code onPlaybackStateChanged} is invoked when the corresponding state changed.
     * @param playbackState The new state. One of STATE_IDLE, STATE_BUFFERING, STATE_READY,
     * or STATE_ENDED.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        OTVLog.i(TAG, OTVLog.ENTER + " with playbackState = " + Utils.playbackStateString(playbackState));
        switch (playbackState) {
            case Player.STATE_READY:
                // onPrepared fires at most once per instance, because nothing here resets
                // mPreparedEventFired. If no listener is set at the first READY, the flag stays
                // false, and a listener added later gets the event on the next READY.
                if (mOnPreparedListener != null && !mPreparedEventFired) {
                    OTVLog.i(TAG, "fire event onPrepared.");
                    mOnPreparedListener.onPrepared(mMediaPlayer);
                    mPreparedEventFired = true;
                    OTVEventTimeline.addToTimeline("PLAYBACK", "prepared", null);
                }
                // Reaching READY again re-arms completion. After a seek back from the end, a later
                // ENDED fires onCompletion again.
                mCompletionEventFired = false;
                // Seek completion is reported on the first READY after a seek discontinuity, not
                // at the discontinuity itself, because the player may still have to buffer at the
                // new position.
                if (mOnSeekCompleteListener != null && mSeekProcessedFired) {
                    OTVLog.i(TAG, "fire event onSeekComplete.");
                    mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    mSeekProcessedFired = false;
                }
                // BUFFERING_END is sent on every READY, so a listener can receive it without a
                // preceding BUFFERING_START.
                if (mOnInfoListener != null) {
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_END.");
                    mOnInfoListener.onInfo(mMediaPlayer, OTVMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                break;
            case Player.STATE_ENDED:
                // ENDED can be reported again without passing through READY. The flag keeps it to
                // one onCompletion until the next READY.
                if (mOnCompletionListener != null && !mCompletionEventFired) {
                    // fire only once time
                    OTVLog.i(TAG, "fire event onCompletion.");
                    mOnCompletionListener.onCompletion(mMediaPlayer);
                    mCompletionEventFired = true;
                }
                break;
            case Player.STATE_BUFFERING:
                if (mOnInfoListener != null) {
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_START.");
                    mOnInfoListener.onInfo(mMediaPlayer, OTVMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                }
                break;
            default:
                break;
        }
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * {@code onPlayerError} is invoked when an error occurs.
     * @param error The error.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        OTVLog.w(TAG, OTVLog.ENTER + " with error = " + error.getMessage());
        // All error interpretation is left to the media player. This listener adds only the log
        // line.
        mMediaPlayer.handlePlaybackError(error);
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * {@code onPositionDiscontinuity} is invoked when the media period currently being played is changed.
     * See {@link Player.DiscontinuityReason} for the list of discontinuity reasons.
     * @param reason The reason for the position discontinuity.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        OTVLog.i(TAG, OTVLog.ENTER);
        // Only seek discontinuities arm seek completion. Period transitions and other reasons are
        // ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            mSeekProcessedFired = true;
        }
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // unused
    }

    /**
     * Invoked when the result of {@code Player#isPlaying()} changes
     * @param isPlaying indicates if the player is playing or not.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        OTVLog.i(TAG, OTVLog.ENTER);
        if (mPlaybackListener != null) {
            if (isPlaying) {
                // true maps to PLAYBACK_EVENT_PLAY and false to PLAYBACK_EVENT_PAUSE. The extra is always 0.
                mPlaybackListener.onPlayback(OTVVideoView.PLAYBACK_EVENT_PLAY, 0);
            } else {
                mPlaybackListener.onPlayback(OTVVideoView.PLAYBACK_EVENT_PAUSE, 0);
            }
        }
        OTVLog.i(TAG, OTVLog.LEAVE);
    }
}
