package dorsafen.otv.sdk;

/**
 * Player controls that {@link OTVVideoView} offers beside {@link android.widget.MediaController.MediaPlayerControl}.
 */
public interface OTVPlayerInterface {
    int getSourceTimeout();

    void setSourceTimeout(int timeout);

    /**
     * @param bandwidth the max bandwidth the stream may use, in bps; 0 or less means no limit
     */
    void setMaxBandwidth(int bandwidth);
}
