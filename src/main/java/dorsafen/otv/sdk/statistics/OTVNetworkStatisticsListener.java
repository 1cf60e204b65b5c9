/*
 * Callbacks that OTVNetworkStatistics fires when the URL, HTTP error or bitrates change, or a
 * request ends.
 */
package dorsafen.otv.sdk.statistics;

public interface OTVNetworkStatisticsListener {
    void urlChanged(String url, String finalUrl);
    void errorChanged(int errorCode, String errorMessage);
    void selectedBitrateChanged(int bitrate);
    void availableBitratesChanged(int[] bitrates);
    void httpProcessingEnded(HTTPProcessing httpProcessing);
}
