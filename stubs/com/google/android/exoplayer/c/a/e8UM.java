// Stand-in for ExoPlayer 1's DASH AdaptationSet (scrambled to c.a.e8UM), written from its callers in this project.
package com.google.android.exoplayer.c.a;

import java.util.List;

public class e8UM {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    /** The type: TYPE_VIDEO, TYPE_AUDIO, TYPE_TEXT or TYPE_UNKNOWN. */
    public final int e8UM;
    /** The schemeIdUri of each ContentProtection element; empty when the content is clear. */
    public final List<String> FHMb;
    /** The representations. */
    public final List<oK3K> e8UM_3;

    public e8UM(int type, List<String> contentProtections, List<oK3K> representations) {
        this.e8UM = type;
        this.FHMb = contentProtections;
        this.e8UM_3 = representations;
    }
}
