// Stand-in for ExoPlayer 1's AudioCapabilities (scrambled to a.e8UM in the library this project used), written from
// its callers in this project. Nothing is played, so no capability is read.
package com.google.android.exoplayer.a;

import android.content.Context;

public final class e8UM {

    /** The audio capabilities of the device. */
    public static e8UM e8UM(Context context) {
        return new e8UM();
    }

    private e8UM() {
    }
}
