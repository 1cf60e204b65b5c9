package dorsafen.otv.sdk.statistics;

import java.util.ArrayDeque;
import java.util.Arrays;

import dorsafen.otv.sdk.OTVLog;

/**
 * Network class watching over network usage.
 *
 * It also provides contents server and adaptive streaming
 * subclasses containing relevant information.
 */
public class OTVNetworkStatistics {

    private static final String TAG = "NetworkStatistics";

    private OTVNetworkStatisticsListener mNetworkListener;
    private int      mHttpErrorCode;
    private String   mHttpErrorMessage;
    private AdaptiveStreaming   mAdaptiveStreaming;
    private ContentServer mContentServer;
    private NetworkUsage mNetworkUsage;

    public OTVNetworkStatistics() {
        mHttpErrorCode = 0;
        mHttpErrorMessage = "";
        mAdaptiveStreaming = new AdaptiveStreaming();
        mContentServer = new ContentServer();
        mNetworkUsage = new NetworkUsage();
    }

    /**
     * Get Adaptive Streaming properties.
     *
     * @return AdaptiveStreaming class.
     */
    public AdaptiveStreaming getAdaptiveStreaming() {
        return mAdaptiveStreaming;
    }

    /**
     * Get Content Server properties.
     *
     * @return The ContentServer.
     */
    public ContentServer getContentServer() {
        return mContentServer;
    }

    /**
     * Get Network Usage information.
     *
     * @return The Network Usage class.
     */
    public NetworkUsage getUsage() {
        return mNetworkUsage;
    }

    /**
     * Go notify client about changes in the network statistics.
     *
     * @param listener The listener.
     */
    public void setNetworkStatisticsListener(OTVNetworkStatisticsListener listener) {
        mNetworkListener = listener;
    }

    /**
     * Get last error code on network download.
     *
     * @return The HTTP error code of the last network operation that failed.
     * This value will be zero until there was an error in processing.
     */
    public int getHttpError() {
        return mHttpErrorCode;
    }

    /**
     * Get last error message on network download.
     *
     * @return The HTTP error message of the last network operation that failed.
     * This value will be empty string until there was an error in processing.
     */
    public String getHttpErrorMessage() {
        return mHttpErrorMessage;
    }

    /**
     * Url changed.
     *
     * Set URL changed, this also resets http error code.
     *
     * @param url The URL.
     * @param finalUrl The final redirected URL.
     */
    public void urlChanged(String url, String finalUrl) {

        // The error is cleared before the URLs change, so getHttpError reads 0 for the new URL
        // until a new error arrives.
        resetHttpError();

        mContentServer.setUrl(url);
        mContentServer.setFinalUrl(finalUrl);

        if (mNetworkListener != null)
            mNetworkListener.urlChanged(url, finalUrl);
    }

    /**
     * Notification of HTTP error.
     *
     * @param errorCode The HTTP error code.
     * @param errorMessage The HTTP error message.
     */
    public void httpErrorChanged(int errorCode, String errorMessage) {
        // Stores and notifies on every call, even when the code and message are unchanged.
        OTVLog.i(TAG,"errorCode = " + errorCode + " errorMessage = " + errorMessage);
        mHttpErrorCode = errorCode;
        mHttpErrorMessage = errorMessage;

        if (mNetworkListener != null) {
            mNetworkListener.errorChanged(errorCode, errorMessage);
        }
    }

    /**
     * Notification of a finished HTTP request.
     *
     * @param httpProcessing The request's timing, URL, status and size.
     */
    public void httpProcessingEnded(HTTPProcessing httpProcessing) {
        if (mNetworkListener != null) {
            mNetworkListener.httpProcessingEnded(httpProcessing);
        }
    }

    /**
     * Get playback error information.
     *
     * @return The error.
     */
    public int getError() {
        // Always returns 0.
        return 0;
    }

    private void resetHttpError() {
        mHttpErrorCode = 0;
        mHttpErrorMessage = "";
    }

    /**
     * Reset statistics.
     */
    public void reset() {
        // Clears every value but keeps the listener, and does not notify it.
        mHttpErrorCode = 0;
        mHttpErrorMessage = "";
        mAdaptiveStreaming.reset();
        mContentServer.reset();
        mNetworkUsage.reset();
    }

    /**
     * Inner class so its setters can notify the outer listener.
     */
    public class AdaptiveStreaming {
        int mBitrateSwitches;
        int mBitrateDowngrades;
        long mTotalBitrates;
        int mSelectedBitrate;
        int[] mAvailableBitrates;

        public AdaptiveStreaming() {
            mBitrateSwitches = 0;
            mBitrateDowngrades = 0;
            mTotalBitrates = 0;
        }

        /**
         * Amount of bitrate switches happened during the playback.
         *
         * @return The bitrate switches.
         */
        public int getBitrateSwitches() {
            return mBitrateSwitches;
        }

        /**
         * Get Bitrate downgrades during the playback.
         *
         * @return The bitrate downgrades.
         */
        public int getBitrateDowngrades() {
            return mBitrateDowngrades;
        }

        /**
         * Get available bitrates.
         * @return The bitrates. Null when no available bitrates are set.
         */
        public int[] getAvailableBitrates() {
            return mAvailableBitrates;
        }

        /**
         * Get selected bitrate.
         *
         * @return The bitrate. Zero when there is no selected bitrate.
         */
        public int getSelectedBitrate() {
            return mSelectedBitrate;
        }

        /**
         * Sum up all encountered bitrates during the playback timespan including first selected bitrate.
         *
         * Divide the result by amount of bitrate switches to get the current content
         * average bitrate.
         *
         * @return The average content bitrate during the playback.
         * Zero if no bitrate was selected.
         */
        public long getAverageBitrate() {
            // Each switch adds the new bitrate to the total, and both are reset together, so zero
            // switches means a total of zero and there is no division. Example: 0 to 1000 to 2000
            // gives 2 switches and a total of 3000, for an average of 1500.
            return mBitrateSwitches == 0 ? mTotalBitrates : mTotalBitrates / mBitrateSwitches;
        }

        /**
         * Set selected bitrate.
         *
         * If the given value differs from the current value, the switch and
         * downgrade counters are updated and the listener is notified.
         *
         * @param newBitrate The updated value.
         */
        public void setSelectedBitrate(int newBitrate) {
            int oldBitrate = mSelectedBitrate;

            // Repeating the current bitrate changes nothing and does not notify. The first
            // selection after reset counts as a switch from zero.
            if(newBitrate != oldBitrate) {
                mBitrateSwitches++;
                mTotalBitrates += newBitrate;

                // Dropping back to 0 counts as a switch and a downgrade, and it adds 0 to the
                // total.
                if(newBitrate < oldBitrate) {
                    mBitrateDowngrades++;
                }
                mSelectedBitrate = newBitrate;

                if (mNetworkListener != null) {
                    mNetworkListener.selectedBitrateChanged(mSelectedBitrate);
                }
            }
        }

        public void setAvailableBitrates(int[] bitrates) {
            // Compares contents, so an equal new array does not notify; the given array itself is
            // stored. Two nulls count as equal.
            if(!Arrays.equals(bitrates, mAvailableBitrates)) {
                mAvailableBitrates = bitrates;
                if (mNetworkListener != null) {
                    mNetworkListener.availableBitratesChanged(mAvailableBitrates);
                }
            }
        }

        void reset() {
            mSelectedBitrate = 0;
            mAvailableBitrates = null;
            mBitrateSwitches = 0;
            mBitrateDowngrades = 0;
            mTotalBitrates = 0;
        }
    }

    public class ContentServer {

        private String mUrl;
        private String mFinalUrl;

        public ContentServer() {
            mUrl = "";
            mFinalUrl  = "";
        }

        /**
         * Provide set URL.
         *
         * @return The URL.
         */
        public String getUrl() { return mUrl; }

        /**
         * Return the actual content URL after possible redirections.
         *
         * Can be same as mUrl.
         *
         * @return The final url.
         */
        public String getFinalUrl() {
            return mFinalUrl;
        }

        /**
         * Provide final URL IP address.
         *
         * @return The IP address. Always an empty string.
         */
        public String getFinalIPAddress() {
            // Always empty; no address is resolved.
            return "";
        }

        void setUrl(String url) {
            mUrl = url;
        }

        void setFinalUrl(String url) {
            mFinalUrl = url;
        }

        void reset() {
            mUrl = "";
            mFinalUrl  = "";
        }
    }

    /**
     * Inner class tracking bytes downloaded and a rolling average of the download bitrate.
     */
    public class NetworkUsage {
        private static final int MAX_CHECK_SAMPLES_LENGTH = 5;

        private int mBytesDownloaded;
        private int mDownloadBitrate;
        private int mBitrateAverage;
        private ArrayDeque<Integer> mDownloadBitrateHistory;


        public NetworkUsage() {
            mBytesDownloaded = 0;
            mDownloadBitrate = 0;
            mBitrateAverage = 0;
            mDownloadBitrateHistory = new ArrayDeque<>();
        }

        public int getBytesDownloaded() { return mBytesDownloaded; }

        public int getDownloadBitrate() { return mDownloadBitrate; }

        public int getDownloadBitrateAverage() { return mBitrateAverage; }

        /**
         * Adds to the running total rather than replacing it; only reset() sets it back to zero.
         */
        public void setBytesDownloaded(int bytesDownloaded) {
            mBytesDownloaded += bytesDownloaded;
        }

        public void setDownloadBitrate(int downloadBitrate) {
            mDownloadBitrate = downloadBitrate;
            // Keeps at most MAX_CHECK_SAMPLES_LENGTH (5) samples, and the oldest is dropped when a
            // sixth arrives.
            mDownloadBitrateHistory.add(downloadBitrate);

            // Average over the most recent samples only.
            if (mDownloadBitrateHistory.size() > MAX_CHECK_SAMPLES_LENGTH) {
                mDownloadBitrateHistory.remove();
            }

            // Summed as a long so that large int samples cannot overflow. One sample was just
            // added, so the divisor is never zero. Example: 100,200,300,400,500 average 300;
            // adding 600 drops 100 and gives 400. Integer division truncates.
            long sum = 0;
            for ( int entry : mDownloadBitrateHistory.toArray(new Integer[0])) {
                sum += entry;
            }

            mBitrateAverage = (int) (sum / mDownloadBitrateHistory.size());
            OTVLog.i(TAG,"Average bitrate: " + mBitrateAverage);
        }

        void reset() {
            mBytesDownloaded = 0;
            mDownloadBitrate = 0;
            mBitrateAverage = 0;
            // A fresh deque drops all samples, so the next average starts from a single sample.
            mDownloadBitrateHistory = new ArrayDeque<>();
        }
    }
}
