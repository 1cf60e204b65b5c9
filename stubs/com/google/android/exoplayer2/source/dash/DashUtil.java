// Stand-in for ExoPlayer 2's DashUtil: reads what a DASH period's media says about its protection.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashUtil {
    private DashUtil() {}

    /**
     * The format of the period's first video (else audio) representation, with the DrmInitData of the manifest's
     * ContentProtection; null when the period has no such representation. Nothing is decoded here, so no
     * initialization segment is read and the data source stays unused.
     */
    public static Format loadFormatWithDrmInitData(DataSource dataSource, Period period) throws IOException {
        for (int type : new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO}) {
            for (AdaptationSet set : period.adaptationSets) {
                if (set.type == type && !set.representations.isEmpty()) {
                    return set.representations.get(0).format;
                }
            }
        }
        return null;
    }
}
