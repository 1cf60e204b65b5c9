// Stand-in for ExoPlayer 2's CacheEvictor: decides what a cache drops when it grows.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
