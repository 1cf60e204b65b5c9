// Stand-in for ExoPlayer 2's DashManifest, as the fork has it: the parsed MPD and, from the fork, its raw text.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.offline.StreamKey;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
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

    /** Until the next period starts, or the presentation ends; C.TIME_UNSET when neither is known. */
    public final long getPeriodDurationUs(int index) {
        long endMs = index + 1 < periods.size() ? periods.get(index + 1).startMs : durationMs;
        return endMs == C.TIME_UNSET ? C.TIME_UNSET : (endMs - periods.get(index).startMs) * 1000;
    }

    public final long getPeriodDurationMs(int index) {
        long us = getPeriodDurationUs(index);
        return us == C.TIME_UNSET ? C.TIME_UNSET : us / 1000;
    }

    public String getRawManifest() {
        return rawManifest;
    }

    /** Keeps only the representations the keys name (period, adaptation set, representation), and what holds them. */
    @Override
    public DashManifest copy(List<StreamKey> streamKeys) {
        List<Period> keptPeriods = new ArrayList<>();
        for (int p = 0; p < periods.size(); p++) {
            List<AdaptationSet> keptSets = new ArrayList<>();
            List<AdaptationSet> sets = periods.get(p).adaptationSets;
            for (int a = 0; a < sets.size(); a++) {
                List<Representation> kept = new ArrayList<>();
                for (int r = 0; r < sets.get(a).representations.size(); r++) {
                    if (streamKeys.contains(new StreamKey(p, a, r))) {
                        kept.add(sets.get(a).representations.get(r));
                    }
                }
                if (!kept.isEmpty()) {
                    keptSets.add(new AdaptationSet(sets.get(a).id, sets.get(a).type, kept));
                }
            }
            if (!keptSets.isEmpty()) {
                // A kept period keeps its start, and durationMs stays as it was; ExoPlayer's copy
                // moves later periods earlier and shortens the duration by each dropped period's
                // length.
                keptPeriods.add(new Period(periods.get(p).id, periods.get(p).startMs, keptSets));
            }
        }
        return new DashManifest(dynamic, durationMs, keptPeriods, rawManifest);
    }

    @Override
    public String toString() {
        return "DashManifest(dynamic=" + dynamic + ", durationMs=" + durationMs + ", periods=" + periods.size() + ")";
    }
}
