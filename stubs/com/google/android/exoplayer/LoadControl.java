// Stand-in for ExoPlayer 1's LoadControl, written from its callers in this project: the sample sources ask it whether
// to load the next chunk.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public interface LoadControl {

    void register(Object loader, int bufferSizeContribution);

    void unregister(Object loader);

    Allocator getAllocator();

    void trimAllocator();

    /** Returns whether the loader should load now. */
    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
