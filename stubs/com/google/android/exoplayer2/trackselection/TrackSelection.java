// Stand-in for ExoPlayer 2's TrackSelection: the tracks of one group that a renderer may play.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    TrackGroup getTrackGroup();

    /** The position of the group's track in this selection, or C.INDEX_UNSET. */
    int indexOf(int indexInTrackGroup);
}
