// Stand-in for ExoPlayer 2's SingleSampleMediaSource: one side-loaded file (a subtitle file) as one text track.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class SingleSampleMediaSource extends MediaSource {

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(MediaItem.Subtitle subtitle, long durationUs) {
            return new SingleSampleMediaSource(subtitle, durationUs, dataSourceFactory);
        }
    }

    private final MediaItem.Subtitle subtitle;
    private final long durationUs;
    private final Format format;

    private SingleSampleMediaSource(MediaItem.Subtitle subtitle, long durationUs, DataSource.Factory dataSourceFactory) {
        // Null goes in for the DRM session manager and the load error handling policy, and this
        // Factory has no setter for the policy; ExoPlayer's Factory offers
        // setLoadErrorHandlingPolicy.
        super(MediaItem.fromUri(subtitle.uri), dataSourceFactory, null, null);
        this.subtitle = subtitle;
        this.durationUs = durationUs;
        format = new Format.Builder().setId(subtitle.uri.toString()).setSampleMimeType(subtitle.mimeType)
                .setLanguage(subtitle.language).setSelectionFlags(subtitle.selectionFlags).build();
    }

    /** Loads the file, then offers it as one text track group of the subtitle's format. */
    @Override
    public Timeline load() throws IOException {
        loadChunk(new Chunk(subtitle.uri, 0, durationUs), format);
        return new Timeline(durationUs, false, null, new TrackGroupArray(new TrackGroup(format)));
    }
}
