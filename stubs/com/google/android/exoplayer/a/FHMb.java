// Stand-in for ExoPlayer 1's AudioTrack (scrambled to a.FHMb), written from its callers in this project: only its two
// exception types are named.
package com.google.android.exoplayer.a;

public final class FHMb {

    /** Thrown when the audio track cannot be set up. */
    public static final class DTIs extends Exception {
        public DTIs(String message) {
            super(message);
        }
    }

    /** Thrown when writing to the audio track fails. */
    public static final class UxZm extends Exception {
        public UxZm(String message) {
            super(message);
        }
    }

    private FHMb() {
    }
}
