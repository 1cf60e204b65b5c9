// Stand-in for ExoPlayer 1's Util (scrambled to j.B58o), written from its callers in this project.
package com.google.android.exoplayer.j;

import android.os.Build;

public final class B58o {

    /** The device's API level. */
    public static final int e8UM = Build.VERSION.SDK_INT;

    private B58o() {
    }
}
