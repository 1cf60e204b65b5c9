// Stand-in for the 360 SDK's modified ExoPlayer 1 FormatEvaluator (scrambled to b.omdw; the Evaluation's FHMb, Dt5m
// and pC0P fields are the modification), written from its callers in this project.
package com.google.android.exoplayer.b;

import java.util.List;

public interface omdw {

    /** What an evaluation decides; the chunk source reads it after evaluate returns. */
    final class e8UM {
        /** The queue size to keep; chunks from this index on are discarded. */
        public int e8UM;
        /** Why the format was chosen. */
        public int DTIs;
        /** The format for the next chunk. */
        public y1OK e8UM_3;
        /** The queue size up to which chunks stay; those after it are substituted (viewport change). */
        public int FHMb;
        /** The camera number the chunks are chosen for. */
        public int Dt5m;
        /** The viewport offset of that camera. */
        public int pC0P;
    }

    void enable();

    void disable();

    /**
     * Chooses the format of the next chunk and how much of the queue to keep. formats are sorted by decreasing
     * bitrate; evaluation holds the previous choice and the current queue size on entry.
     */
    void evaluate(List<? extends B58o> queue, long playbackPositionUs, y1OK[] formats, e8UM evaluation);
}
