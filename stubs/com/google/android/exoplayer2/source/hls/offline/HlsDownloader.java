// Stand-in for ExoPlayer 2's HlsDownloader: copies an HLS stream's playlists and segments into a cache.
package com.google.android.exoplayer2.source.hls.offline;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.IOException;
import java.util.concurrent.Executor;

public final class HlsDownloader implements Downloader {
    private final MediaItem mediaItem;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private final Executor executor;
    private volatile boolean cancelled;

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        this.mediaItem = mediaItem;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
        this.executor = executor;
    }

    /**
     * Next phase: read the master and the media playlists of the item's stream keys, then copy every playlist and
     * segment through the cache data source (on the executor), reporting progress; cancel() ends it with an
     * InterruptedException.
     */
    @Override
    public void download(ProgressListener progressListener) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("HLS downloading comes with the next phase");
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
