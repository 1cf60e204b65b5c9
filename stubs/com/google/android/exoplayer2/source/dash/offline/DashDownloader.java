// Stand-in for ExoPlayer 2's DashDownloader: copies a DASH stream's MPD and segments into a cache.
package com.google.android.exoplayer2.source.dash.offline;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.IOException;
import java.util.concurrent.Executor;

public final class DashDownloader implements Downloader {
    private final MediaItem mediaItem;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private final Executor executor;
    private volatile boolean cancelled;

    public DashDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        this.mediaItem = mediaItem;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
        this.executor = executor;
    }

    /**
     * Next phase: read the MPD, keep the representations of the item's stream keys, then copy the MPD and every
     * initialization and media segment through the cache data source (on the executor), reporting progress;
     * cancel() ends it with an InterruptedException.
     */
    @Override
    public void download(ProgressListener progressListener) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("DASH downloading comes with the next phase");
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
