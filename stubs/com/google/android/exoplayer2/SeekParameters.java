// Stand-in for ExoPlayer 2's SeekParameters. The stand-in has no sync frames, so every mode lands where asked.
package com.google.android.exoplayer2;

public final class SeekParameters {
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();
}
