// Stand-in for ExoPlayer 2's TrackSelector: picks, for each renderer, the tracks it plays. The player selects again
// when the selector says its parameters changed.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
    private Runnable invalidationListener;

    /** Called by the player that uses this selector. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** Selects among the source's groups for renderers of the given track types. */
    public abstract TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups);
}
