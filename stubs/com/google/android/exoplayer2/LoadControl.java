// Stand-in for ExoPlayer 2's LoadControl: how much media the player keeps buffered.
package com.google.android.exoplayer2;

public interface LoadControl {
    /** Whether to load more, with this much media buffered ahead of the position. */
    boolean shouldContinueLoading(long bufferedDurationUs);

    /** Whether playback may start with this much media buffered ahead of the position. */
    boolean shouldStartPlayback(long bufferedDurationUs);
}
