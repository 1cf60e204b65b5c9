// Stand-in for ExoPlayer 2's MediaItem: what to play (URI, MIME type hint, stream keys of a download), and side-loaded subtitles.
package com.google.android.exoplayer2;

import android.net.Uri;

import com.google.android.exoplayer2.offline.StreamKey;

import java.util.Collections;
import java.util.List;

/**
 * ExoPlayer keeps the URI, MIME type and stream keys in playbackProperties, which is null without
 * a URI; here they are fields of the item itself, and uri may be null.
 */
public final class MediaItem {
    public final Uri uri;
    public final String mimeType;
    public final List<StreamKey> streamKeys;

    private MediaItem(Uri uri, String mimeType, List<StreamKey> streamKeys) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.streamKeys = streamKeys;
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private List<StreamKey> streamKeys = Collections.emptyList();

        public Builder setUri(String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStreamKeys(List<StreamKey> streamKeys) {
            this.streamKeys = streamKeys == null ? Collections.emptyList() : streamKeys;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mimeType, streamKeys);
        }
    }

    /** A subtitle file played beside the main media. */
    public static final class Subtitle {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;

        public Subtitle(Uri uri, String mimeType, String language, int selectionFlags) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.language = language;
            this.selectionFlags = selectionFlags;
        }
    }
}
