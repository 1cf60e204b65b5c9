// Stand-in for ExoPlayer 2's DashManifest, as the fork has it: the parsed MPD and, from the fork, its raw text.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

public class DashManifest implements FilterableManifest<DashManifest> {
    public final boolean dynamic;
    /** C.TIME_UNSET when unknown. */
    public final long durationMs;
    private final List<Period> periods;
    private final String rawManifest;

    public DashManifest(boolean dynamic, long durationMs, List<Period> periods, String rawManifest) {
        this.dynamic = dynamic;
        this.durationMs = durationMs;
        this.periods = periods;
        this.rawManifest = rawManifest;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    public String getRawManifest() {
        return rawManifest;
    }

    /** Next phase: keep only the representations the keys name (period, adaptation set, representation). */
    @Override
    public DashManifest copy(List<StreamKey> streamKeys) {
        throw new UnsupportedOperationException("manifest filtering comes with the next phase");
    }

    @Override
    public String toString() {
        return "DashManifest(dynamic=" + dynamic + ", durationMs=" + durationMs + ", periods=" + periods.size() + ")";
    }
}
