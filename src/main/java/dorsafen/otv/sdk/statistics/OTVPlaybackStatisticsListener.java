/*
 * Callbacks for changes to the stream bitrate and video resolution.
 */
package dorsafen.otv.sdk.statistics;

public interface OTVPlaybackStatisticsListener {
    void streamBitrateChanged(int bitrate);
    void resolutionChanged(int width, int height);
}
