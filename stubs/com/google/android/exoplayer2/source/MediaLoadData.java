// Stand-in for ExoPlayer 2's MediaLoadData: what a load was for (C.DATA_TYPE_*, C.TRACK_TYPE_* and the format).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class MediaLoadData {
    public final int dataType;
    public final int trackType;
    public final Format trackFormat;

    public MediaLoadData(int dataType, int trackType, Format trackFormat) {
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackFormat = trackFormat;
    }
}
