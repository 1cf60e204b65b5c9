package dorsafen.otv.sdk.drm;

import android.media.MediaPlayer;

import dorsafen.otv.sdk.OTVMediaPlayer;

/**
 * Passes the errors of an SSM session (setup -1352, renewal -1353, teardown -1354) to the
 * player's error listener, with the player as their source.
 */
public class SSMErrorListener {
    private final OTVMediaPlayer mPlayer;
    private MediaPlayer.OnErrorListener mErrorListener;

    public SSMErrorListener(OTVMediaPlayer player) {
        mPlayer = player;
    }

    public void setErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * @param errorType the SSM operation that failed (-1352, -1353 or -1354)
     * @param errorCode the SSM server's error code, 0 when it gave none
     */
    public void onError(int errorType, int errorCode) {
        if (mErrorListener != null) {
            mErrorListener.onError(mPlayer, errorType, errorCode);
        }
    }
}
