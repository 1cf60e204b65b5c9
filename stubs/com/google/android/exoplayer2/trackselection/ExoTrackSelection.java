// Stand-in for ExoPlayer 2's ExoTrackSelection: a selection that may adapt while playing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface ExoTrackSelection extends TrackSelection {
    interface Factory {
    }

    /** The format playing now. */
    Format getSelectedFormat();
}
