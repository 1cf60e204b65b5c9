// Stand-in for ExoPlayer 2's DASH AdaptationSet; type is a C.TRACK_TYPE_* value, or 10001 for images (fork).
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public class AdaptationSet {
    public final int id;
    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int id, int type, List<Representation> representations) {
        this.id = id;
        this.type = type;
        this.representations = representations;
    }
}
