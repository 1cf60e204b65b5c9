// Stand-in for ExoPlayer 2's DrmSessionManager: gets the keys of protected media.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager {
    void prepare();

    void release();
}
