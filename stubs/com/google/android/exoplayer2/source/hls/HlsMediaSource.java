// Stand-in for ExoPlayer 2's HlsMediaSource, with the fork's start segment index for live streams. Its load()
// fetches the master playlist and the media playlists it names.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

public final class HlsMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        private int startSegmentIndex;

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        /** Live playback starts this many segments into the media playlist. */
        public Factory setStartSegmentIndex(int startSegmentIndex) {
            this.startSegmentIndex = startSegmentIndex;
            return this;
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy, startSegmentIndex);
        }
    }

    private final int startSegmentIndex;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                           DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy, int startSegmentIndex) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
        this.startSegmentIndex = startSegmentIndex;
    }

    /**
     * Next phase: load the master playlist (or a lone media playlist) with HlsPlaylistParser, then the first
     * variant's media playlist, keep only the renditions of the item's stream keys, report the load events and
     * onCCTracksChanged with the CLOSED-CAPTIONS mask, and return an HlsManifest timeline.
     */
    @Override
    public Timeline load() throws IOException {
        throw new UnsupportedOperationException("HLS loading comes with the next phase");
    }
}
