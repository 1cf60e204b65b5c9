// Stand-in for ExoPlayer 1's upstream Allocator, written from its callers in this project.
package com.google.android.exoplayer.upstream;

public interface Allocator {

    /** The total size, in bytes, of what is allocated. */
    int getTotalBytesAllocated();
}
