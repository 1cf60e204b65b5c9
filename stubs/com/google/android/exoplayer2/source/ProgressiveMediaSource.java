// Stand-in for ExoPlayer 2's ProgressiveMediaSource: a single media file (MP4), probed over HTTP.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

public final class ProgressiveMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy);
        }
    }

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                                   DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
    }

    /** Next phase: probe the resource (its headers, and the MP4 boxes for duration and tracks). */
    @Override
    public Timeline load() throws IOException {
        throw new UnsupportedOperationException("progressive loading comes with the next phase");
    }
}
