// Stand-in for ExoPlayer 2's Timeline. Here one window: what a media source's load found (duration, live flag,
// manifest and track groups, and where playback starts).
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
    /** Where playback starts: 0, or for live streams the position their source chose. */
    public final long defaultPositionUs;

    public Timeline(long durationUs, boolean isLive, Object manifest, TrackGroupArray trackGroups) {
        this(durationUs, isLive, manifest, trackGroups, 0);
    }

    public Timeline(long durationUs, boolean isLive, Object manifest, TrackGroupArray trackGroups,
                    long defaultPositionUs) {
        this.durationUs = durationUs;
        this.isLive = isLive;
        this.manifest = manifest;
        this.trackGroups = trackGroups;
        this.defaultPositionUs = defaultPositionUs;
    }
}
