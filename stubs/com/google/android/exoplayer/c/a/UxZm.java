// Stand-in for ExoPlayer 1's DASH Period (scrambled to c.a.UxZm), written from its callers in this project.
package com.google.android.exoplayer.c.a;

import java.util.List;

public class UxZm {

    /** The adaptation sets. */
    public final List<e8UM> e8UM_3;

    public final String id;
    public final long startMs;

    public UxZm(String id, long startMs, List<e8UM> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.e8UM_3 = adaptationSets;
    }
}
