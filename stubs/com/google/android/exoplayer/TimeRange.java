// Stand-in for ExoPlayer 1's TimeRange (the seekable range a chunk source reports), written from its callers in this
// project.
package com.google.android.exoplayer;

public class TimeRange {

    private final long startUs;
    private final long endUs;

    public TimeRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /** Writes the start and end of the range, in microseconds, into out (a new array when out is null). */
    public long[] getCurrentBoundsUs(long[] out) {
        if (out == null || out.length < 2) {
            out = new long[2];
        }
        out[0] = startUs;
        out[1] = endUs;
        return out;
    }
}
