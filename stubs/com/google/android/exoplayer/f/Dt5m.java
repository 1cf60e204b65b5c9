// Stand-in for ExoPlayer 1's HlsChunkSource (scrambled to f.Dt5m), written from its callers in this project: only
// the constructor and the choice of the first variant, which GVRHlsChunkSource overrides, are used.
package com.google.android.exoplayer.f;

import com.google.android.exoplayer.i.UxZm;
import com.google.android.exoplayer.i.pC0P;

public class Dt5m {

    public Dt5m(boolean isMaster, UxZm dataSource, oK3K playlist, omdw trackSelector, pC0P bandwidthMeter,
            EBZZ timestampAdjusterProvider) {
    }

    /**
     * The variant to start with: the one of highest bitrate within the bandwidth estimate, or the lowest bitrate when
     * none fits or there is no estimate yet; 0 when there are no variants.
     */
    protected int computeDefaultVariantIndex(DTIs masterPlaylist, B58o[] enabledVariants, pC0P bandwidthMeter) {
        long estimate = bandwidthMeter.getBitrateEstimate();
        int best = -1;
        int lowest = 0;
        for (int i = 0; i < enabledVariants.length; i++) {
            int bitrate = enabledVariants[i].e8UM_3.e8UM_4;
            if (bitrate < enabledVariants[lowest].e8UM_3.e8UM_4) {
                lowest = i;
            }
            if (estimate != pC0P.NO_ESTIMATE && bitrate <= estimate
                    && (best == -1 || bitrate > enabledVariants[best].e8UM_3.e8UM_4)) {
                best = i;
            }
        }
        return best != -1 ? best : lowest;
    }
}
