// Stand-in for ExoPlayer 2's DashUtil: reads what a DASH period's media says about its protection.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashUtil {
    private DashUtil() {}

    /**
     * Next phase: the format of the period's first video (else audio) representation, with the DrmInitData of the
     * manifest's ContentProtection or, failing that, of the PSSH boxes in its initialization segment; null when the
     * period has no such representation.
     */
    public static Format loadFormatWithDrmInitData(DataSource dataSource, Period period) throws IOException {
        throw new UnsupportedOperationException("DASH init data loading comes with the next phase");
    }
}
