// Stand-in for ExoPlayer 2's StreamKey: names one stream of a manifest (period, group, track).
package com.google.android.exoplayer2.offline;

/**
 * Unlike ExoPlayer's StreamKey, this stub is neither Comparable nor Parcelable.
 */
public final class StreamKey {
    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public StreamKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreamKey)) {
            return false;
        }
        StreamKey other = (StreamKey) o;
        return periodIndex == other.periodIndex && groupIndex == other.groupIndex && trackIndex == other.trackIndex;
    }

    @Override
    public int hashCode() {
        return (periodIndex * 31 + groupIndex) * 31 + trackIndex;
    }

    @Override
    public String toString() {
        return periodIndex + "." + groupIndex + "." + trackIndex;
    }
}
