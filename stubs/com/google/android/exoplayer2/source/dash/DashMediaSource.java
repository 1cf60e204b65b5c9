// Stand-in for ExoPlayer 2's DashMediaSource: a DASH stream. Its load() fetches the MPD with the manifest data
// source and parses it with the manifest parser.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

public final class DashMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        private final DashChunkSource.Factory chunkSourceFactory;
        private ParsingLoadable.Parser<? extends DashManifest> manifestParser = new DashManifestParser();
        private long livePresentationDelayMs = 30_000;
        private boolean livePresentationDelayOverridesManifest;

        /** Segments are loaded through the manifest data source too. */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
        }

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            super(manifestDataSourceFactory);
            this.chunkSourceFactory = chunkSourceFactory;
        }

        public Factory setLivePresentationDelayMs(long livePresentationDelayMs, boolean overridesManifest) {
            this.livePresentationDelayMs = livePresentationDelayMs;
            this.livePresentationDelayOverridesManifest = overridesManifest;
            return this;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        @Override
        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy, this);
        }
    }

    private final Factory factory;

    private DashMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                            DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy, Factory factory) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
        this.factory = factory;
    }

    /**
     * Next phase: load the MPD (HTTP errors as InvalidResponseCodeException), parse it with the factory's parser,
     * report the load events, and ask the DRM session manager for keys when a format carries DrmInitData.
     */
    @Override
    public Timeline load() throws IOException {
        throw new UnsupportedOperationException("DASH loading comes with the next phase");
    }
}
