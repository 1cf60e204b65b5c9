// Stand-in for ExoPlayer 2's NoOpCacheEvictor: drops nothing (downloads stay until removed).
package com.google.android.exoplayer2.upstream.cache;

public final class NoOpCacheEvictor implements CacheEvictor {
}
