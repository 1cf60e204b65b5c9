// Stand-in for the 360 SDK's modified ExoPlayer 1 DefaultBandwidthMeter (scrambled to i.BG19; the 25th and 75th
// percentile getters are the modification), written from its callers in this project. The meter itself is the SDK's
// YBVRBandwidthMeter; this class gives it the names the code uses.
package com.google.android.exoplayer.i;

import android.os.Handler;

import com.privaza.ybvr360video.YBVRBandwidthMeter;

public class BG19 extends YBVRBandwidthMeter {

    public BG19(Handler eventHandler, pC0P.EventListener eventListener) {
        super(eventHandler, eventListener);
    }

    /** The 25th percentile of the recent bitrate samples, or NO_ESTIMATE. */
    public long e8UM() {
        return getBitratePercentile(0.25f);
    }

    /** The 75th percentile of the recent bitrate samples, or NO_ESTIMATE. */
    public long FHMb() {
        return getBitratePercentile(0.75f);
    }
}
