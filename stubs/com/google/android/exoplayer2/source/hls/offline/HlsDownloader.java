// Stand-in for ExoPlayer 2's HlsDownloader: copies an HLS stream's playlists and segments into a cache.
package com.google.android.exoplayer2.source.hls.offline;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.SegmentDownloader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.util.concurrent.Executor;

public final class HlsDownloader extends SegmentDownloader {

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        super(mediaItem, cacheDataSourceFactory, executor);
    }

    /** The master playlist keeps the variants and renditions of the item's stream keys. */
    @Override
    protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory) {
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }
}
