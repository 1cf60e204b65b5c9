package dorsafen.otv.sdk.statistics;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;

/**
 * Rendering statistics of the current playback, read from the player when asked.
 */
public class OTVRenderingStatistics {

    private static final String TAG = "OTVRenderingStatistics";

    /**
     * Held weakly so these statistics do not keep the player alive.
     */
    private WeakReference<OTVMediaPlayer> mOtvMediaPlayerWeak = new WeakReference<>(null);

    /**
     * set media player for the rendering statistics; null detaches the player.
     *
     * @param otvMediaPlayer Set the media player.
     */
    public void setMediaPlayer(OTVMediaPlayer otvMediaPlayer) {
        mOtvMediaPlayerWeak = new WeakReference<>(otvMediaPlayer);
    }

    /**
     * get the number of video frames dropped since the player started.
     *
     * @return The frame drops, 0 with no player attached.
     */
    public int getFrameDrops() {
        OTVMediaPlayer mediaPlayer = mOtvMediaPlayerWeak.get();
        if (mediaPlayer == null) {
            OTVLog.w(TAG, "Attempting to fetch rendering statistics value with no player attached.");
            return 0;
        }
        return mediaPlayer.getFrameDropCount();
    }
}
