// Stand-in for ExoPlayer 2's HlsMasterPlaylist: variants (EXT-X-STREAM-INF) and renditions (EXT-X-MEDIA). Stream keys
// name them as (0, 0, variant), (0, 1, audio rendition) and (0, 2, subtitle rendition).
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.ArrayList;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public static final class Variant {
        public final Uri url;
        public final Format format;

        public Variant(Uri url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    public static final class Rendition {
        /** Null for renditions carried in the variants' own media (closed captions). */
        public final Uri url;
        public final Format format;
        public final String groupId;
        public final String name;

        public Rendition(Uri url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }

    public final List<Variant> variants;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final List<Rendition> closedCaptions;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Rendition> audios,
                             List<Rendition> subtitles, List<Rendition> closedCaptions) {
        super(baseUri);
        this.variants = variants;
        this.audios = audios;
        this.subtitles = subtitles;
        this.closedCaptions = closedCaptions;
    }

    /** Keeps the variants, audio and subtitle renditions the keys name; closed captions stay. */
    public HlsMasterPlaylist copy(List<StreamKey> streamKeys) {
        return new HlsMasterPlaylist(baseUri, keep(variants, 0, streamKeys), keep(audios, 1, streamKeys),
                keep(subtitles, 2, streamKeys), closedCaptions);
    }

    private static <T> List<T> keep(List<T> items, int groupIndex, List<StreamKey> streamKeys) {
        List<T> kept = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (streamKeys.contains(new StreamKey(0, groupIndex, i))) {
                kept.add(items.get(i));
            }
        }
        return kept;
    }
}
