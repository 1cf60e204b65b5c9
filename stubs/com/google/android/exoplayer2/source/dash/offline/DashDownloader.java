// Stand-in for ExoPlayer 2's DashDownloader: copies a DASH stream's MPD and segments into a cache.
package com.google.android.exoplayer2.source.dash.offline;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.SegmentDownloader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.util.concurrent.Executor;

public final class DashDownloader extends SegmentDownloader {

    public DashDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        super(mediaItem, cacheDataSourceFactory, executor);
    }

    /** The MPD keeps the representations of the item's stream keys. */
    @Override
    protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory) {
        return new DashMediaSource.Factory(dataSourceFactory)
                .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), mediaItem.streamKeys))
                .createMediaSource(mediaItem);
    }
}
