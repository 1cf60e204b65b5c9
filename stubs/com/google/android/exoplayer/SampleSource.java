// Stand-in for ExoPlayer 1's SampleSource, written from its callers in this project: what a renderer reads media
// from. Nothing is decoded; a source only loads, buffers and reports times and formats.
package com.google.android.exoplayer;

import com.google.android.exoplayer.b.y1OK;

public interface SampleSource {

    /** A time that is not known, such as the duration of a live stream. */
    long UNKNOWN_TIME_US = -1;

    /** The buffered position of a source that has loaded all its media. */
    long END_OF_SOURCE_US = -3;

    /** Returns true once the source knows its tracks and duration; called again until it does. */
    boolean prepare(long positionUs);

    int getTrackCount();

    y1OK getFormat(int track);

    long getDurationUs();

    /** Lets the source load more media for playback at positionUs. */
    void continueBuffering(long positionUs);

    long getBufferedPositionUs();

    void seekToUs(long positionUs);

    void release();
}
