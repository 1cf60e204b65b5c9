// Stand-in for ExoPlayer 2's CacheDataSink: writes data into a cache.
package com.google.android.exoplayer2.upstream.cache;

import java.io.IOException;

public final class CacheDataSink {
    private CacheDataSink() {}

    /** Writing to the cache failed (the cause says why, e.g. a full disk). */
    public static final class CacheDataSinkException extends IOException {
        public CacheDataSinkException(IOException cause) {
            super(cause);
        }
    }
}
