// Stand-in for ExoPlayer 1's HLS Variant (scrambled to f.B58o), written from its callers in this project.
package com.google.android.exoplayer.f;

import com.google.android.exoplayer.b.y1OK;

public class B58o {

    /** The variant's format. */
    public final y1OK e8UM_3;

    public B58o(y1OK format) {
        this.e8UM_3 = format;
    }
}
