// Stand-in for ExoPlayer 1's FrameworkMediaCrypto (scrambled to d.DTIs), written from its callers in this project,
// where it is only a type argument.
package com.google.android.exoplayer.d;

public final class DTIs {

    private DTIs() {
    }
}
