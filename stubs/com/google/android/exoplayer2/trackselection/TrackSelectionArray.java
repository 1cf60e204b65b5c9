// Stand-in for ExoPlayer 2's TrackSelectionArray: one selection (or null) per renderer.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    /** Null for a renderer with no selection, or past the renderers. */
    public TrackSelection get(int index) {
        return index < length ? trackSelections[index] : null;
    }
}
