// Stand-in for ExoPlayer 1's MediaPresentationDescription (scrambled to c.a.pC0P), written from its callers in this
// project; the scrambled members keep the names the code spells. The field e8UM_3 and the method e8UM_3() are distinct.
package com.google.android.exoplayer.c.a;

import java.util.List;

public class pC0P {

    /** Whether the presentation is dynamic (live). */
    public final boolean e8UM_3;
    /** The UTCTiming element, or null. */
    public final aKYo e8UM_4;

    /** Duration in milliseconds, -1 when not known. */
    public final long durationMs;
    /** availabilityStartTime in milliseconds since the epoch, -1 when absent. */
    public final long availabilityStartTimeMs;
    public final List<UxZm> periods;

    public pC0P(boolean dynamic, aKYo utcTiming, long durationMs, long availabilityStartTimeMs, List<UxZm> periods) {
        this.e8UM_3 = dynamic;
        this.e8UM_4 = utcTiming;
        this.durationMs = durationMs;
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.periods = periods;
    }

    /** The period at index. */
    public UxZm e8UM(int index) {
        return periods.get(index);
    }

    /** The number of periods. */
    public int e8UM_3() {
        return periods.size();
    }
}
