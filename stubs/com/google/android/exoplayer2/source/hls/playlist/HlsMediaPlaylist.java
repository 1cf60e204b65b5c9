// Stand-in for ExoPlayer 2's HlsMediaPlaylist: the segments of one rendition.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final class Segment {
        public final String url;
        /** When the segment starts, from the start of the playlist. */
        public final long relativeStartTimeUs;
        public final long durationUs;
        /** The EXT-X-KEY URI in force for this segment, or null when it is clear. */
        public final String fullSegmentEncryptionKeyUri;

        public Segment(String url, long relativeStartTimeUs, long durationUs, String fullSegmentEncryptionKeyUri) {
            this.url = url;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.durationUs = durationUs;
            this.fullSegmentEncryptionKeyUri = fullSegmentEncryptionKeyUri;
        }
    }

    public final long durationUs;
    /** True when the playlist has EXT-X-ENDLIST: it is complete (not live). */
    public final boolean hasEndTag;
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, long durationUs, boolean hasEndTag, List<Segment> segments) {
        super(baseUri);
        this.durationUs = durationUs;
        this.hasEndTag = hasEndTag;
        this.segments = segments;
    }
}
