package dorsafen.otv.sdk.statistics;

import android.util.Pair;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Playback statistics: buffered duration, stream bitrate and resolution.
 */
public class OTVPlaybackStatistics {

    private static final String TAG = "OTVPlaybackStatistics";

    /**
     * Held weakly so these statistics do not keep the player alive.
     */
    private WeakReference<OTVMediaPlayer> mOtvMediaPlayerWeak;
    private OTVPlaybackStatisticsListener mPlaybackStatisticsListener;
    private int     mStreamBitrate;
    private int     mWidth;
    private int     mHeight;

    public OTVPlaybackStatistics() {
        OTVLog.i(TAG, "Enter");
        mOtvMediaPlayerWeak = new WeakReference<>(null);
        initPlaybackStatistics(null);
        OTVLog.i(TAG, "Leave");
    }

    public OTVPlaybackStatistics(OTVPlaybackStatisticsListener listener) {
        OTVLog.d(TAG, "Enter");
        mOtvMediaPlayerWeak = new WeakReference<>(null);
        initPlaybackStatistics(listener);
        OTVLog.d(TAG, "Leave");
    }

    private void initPlaybackStatistics(OTVPlaybackStatisticsListener listener) {
        OTVLog.d(TAG, "Enter");
        mStreamBitrate = 0;
        mWidth = 0;
        mHeight = 0;
        setPlaybackListener(listener);
        OTVLog.d(TAG, "Leave");
    }

    /**
     * get delta of buffering (how much player has buffered) and playback time.
     *
     * @return The buffered duration.
     */
    public long getBufferedDuration() {
        // Returns 0 when no player is set or the player has been collected.
        OTVMediaPlayer mediaPlayer = mOtvMediaPlayerWeak.get();
        if (mediaPlayer == null) {
            OTVLog.w(TAG, "Attempting to fetch playback statistics value with no player attached.");
            return 0;
        }
        return mediaPlayer.getBufferedDuration();
    }

    /**
     * get current bitrate of the playback.
     *
     * @return The bitrate.
     */
    public int getStreamBitrate() {
        return mStreamBitrate;
    }

    /**
     * get current resolution of the playback.
     *
     * @return The resolution width / height.
     */
    public Pair<Integer, Integer> getResolution() {
        // Returns (0, 0) until a resolution is reported, and again after the player changes.
        return Utils.createPair(mWidth, mHeight);
    }

    /**
     * set playback statistics listener.
     *
     * @param listener The listener.
     */
    public void setPlaybackListener(OTVPlaybackStatisticsListener listener) {
        mPlaybackStatisticsListener = listener;
    }

    /**
     * set media player for the playback statistics.
     *
     * @param otvMediaPlayer Set the media player.
     */
    public void setMediaPlayer(OTVMediaPlayer otvMediaPlayer) {
        // Bitrate and resolution are zeroed first, without notifying the listener. Passing null
        // detaches the player.
        reset();
        if (otvMediaPlayer != null) {
            mOtvMediaPlayerWeak = new WeakReference<>(otvMediaPlayer);
        } else {
            mOtvMediaPlayerWeak.clear();
        }
    }

    public void streamBitrateChanged(int bitrate) {
        // Notifies only when the bitrate actually changes.
        if (bitrate != mStreamBitrate) {
            mStreamBitrate = bitrate;
            if (mPlaybackStatisticsListener != null) {
                mPlaybackStatisticsListener.streamBitrateChanged(mStreamBitrate);
            }
        }
    }

    public void resolutionChanged(int width, int height) {
        // A change in either dimension notifies once, with both values.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            if (mPlaybackStatisticsListener != null) {
                mPlaybackStatisticsListener.resolutionChanged(width, height);
            }
        }
    }

    private void reset() {
        mStreamBitrate = 0;
        mWidth = 0;
        mHeight = 0;
    }
}
