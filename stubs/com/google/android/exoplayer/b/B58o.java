// Stand-in for the 360 SDK's modified ExoPlayer 1 MediaChunk (scrambled to b.B58o; DTIs, the camera offset of the
// chunk, is the modification), written from its callers in this project.
package com.google.android.exoplayer.b;

public class B58o {

    /** Start time in microseconds. */
    public final long e8UM;
    /** End time in microseconds. */
    public final long FHMb_3;
    /** The chunk's format. */
    public final y1OK e8UM_5;
    /** The viewport offset of the camera the chunk was chosen for. */
    public int DTIs;

    /** Where the chunk is loaded from. */
    public final String uri;
    /** The segment number in its representation. */
    public final long chunkIndex;
    /** The reason the format was chosen. */
    public final int trigger;
    /** Bytes loaded so far; the chunk is complete once loaded is set. */
    public volatile long bytesLoaded;
    public volatile boolean loaded;

    public B58o(String uri, y1OK format, int trigger, long startTimeUs, long endTimeUs, long chunkIndex,
            int cameraOffset) {
        this.uri = uri;
        this.e8UM_5 = format;
        this.trigger = trigger;
        this.e8UM = startTimeUs;
        this.FHMb_3 = endTimeUs;
        this.chunkIndex = chunkIndex;
        this.DTIs = cameraOffset;
    }
}
