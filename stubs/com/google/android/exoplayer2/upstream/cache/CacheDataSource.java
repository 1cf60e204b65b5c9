// Stand-in for ExoPlayer 2's CacheDataSource: reads from a cache, and on a miss from upstream, writing what it reads
// into the cache.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSource {
    private CacheDataSource() {}

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamDataSourceFactory;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamDataSourceFactory) {
            this.upstreamDataSourceFactory = upstreamDataSourceFactory;
            return this;
        }

        /** Next phase: a data source over the cache's files, with the upstream source for misses. */
        @Override
        public DataSource createDataSource() {
            throw new UnsupportedOperationException("cached reading comes with the next phase");
        }
    }
}
