// Stand-in for ExoPlayer 1's DefaultAllocator (scrambled to i.bSbq), written from its callers in this project. Chunks
// are counted, not kept, so nothing is allocated.
package com.google.android.exoplayer.i;

import com.google.android.exoplayer.upstream.Allocator;

public class bSbq implements Allocator {

    public bSbq(int individualAllocationSize, int initialAllocationCount) {
    }

    @Override
    public int getTotalBytesAllocated() {
        return 0;
    }
}
