// Stand-in for ExoPlayer 2's Timeline. Here one window: what a media source's load found (duration, live flag,
// manifest and track groups).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(C.TIME_UNSET, false, null, TrackGroupArray.EMPTY);

    /** C.TIME_UNSET when unknown. */
    public final long durationUs;
    public final boolean isLive;
    /** The parsed manifest (DashManifest, HlsManifest) or null for progressive media. */
    public final Object manifest;
    public final TrackGroupArray trackGroups;

    public Timeline(long durationUs, boolean isLive, Object manifest, TrackGroupArray trackGroups) {
        this.durationUs = durationUs;
        this.isLive = isLive;
        this.manifest = manifest;
        this.trackGroups = trackGroups;
    }
}
