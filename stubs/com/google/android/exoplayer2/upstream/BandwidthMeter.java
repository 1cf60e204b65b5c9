// Stand-in for ExoPlayer 2's BandwidthMeter: estimates the network's bitrate from transfers.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
    }
}
