// Stand-in for ExoPlayer 2: what every media source factory of this engine holds (its data source factory, DRM
// session manager provider and load error policy).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

public abstract class BaseMediaSourceFactory implements MediaSourceFactory {
    protected final DataSource.Factory dataSourceFactory;
    protected LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private DrmSessionManagerProvider drmSessionManagerProvider;

    protected BaseMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    @Override
    public MediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        this.drmSessionManagerProvider = drmSessionManagerProvider;
        return this;
    }

    protected DrmSessionManager getDrmSessionManager(MediaItem mediaItem) {
        // Without a provider this gives null, which the sources here take as clear content,
        // whereas ExoPlayer's factories fall back to a default DRM session manager provider.
        return drmSessionManagerProvider == null ? null : drmSessionManagerProvider.get(mediaItem);
    }
}
