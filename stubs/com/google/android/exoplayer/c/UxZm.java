// Stand-in for ExoPlayer 1's DefaultDashTrackSelector (scrambled to c.UxZm), written from its callers in this
// project: it picks the adaptation sets of one type (video or audio) from a period.
package com.google.android.exoplayer.c;

import android.content.Context;

public final class UxZm {

    /** The adaptation set type selected: c.a.e8UM.TYPE_VIDEO or TYPE_AUDIO. */
    public final int adaptationSetType;

    private UxZm(int adaptationSetType) {
        this.adaptationSetType = adaptationSetType;
    }

    /** Selects the video adaptation sets. */
    public static UxZm e8UM(Context context, boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        return new UxZm(com.google.android.exoplayer.c.a.e8UM.TYPE_VIDEO);
    }

    /** Selects the audio adaptation sets. */
    public static UxZm e8UM() {
        return new UxZm(com.google.android.exoplayer.c.a.e8UM.TYPE_AUDIO);
    }
}
