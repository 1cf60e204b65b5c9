// Stand-in for ExoPlayer 2's Cache: stored media, keyed by the URL it came from.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
    void release();
}
