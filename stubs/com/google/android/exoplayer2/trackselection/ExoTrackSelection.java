// Stand-in for ExoPlayer 2's ExoTrackSelection: a selection that may adapt while playing.
package com.google.android.exoplayer2.trackselection;

public interface ExoTrackSelection extends TrackSelection {
    interface Factory {
    }
}
