// Stand-in for ExoPlayer 1's BandwidthMeter (scrambled to i.pC0P), written from its callers in this project. The data
// sources report their transfers to it.
package com.google.android.exoplayer.i;

public interface pC0P {

    /** What getBitrateEstimate returns before any transfer has been measured. */
    long NO_ESTIMATE = -1;

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** The estimated bandwidth in bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();

    void onTransferStart();

    void onBytesTransferred(int bytes);

    void onTransferEnd();
}
