// Stand-in for ExoPlayer 2's DrmSessionManager: gets the keys of protected media.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.Format;

public interface DrmSessionManager {
    void prepare();

    /** Has keys for the format's DrmInitData before it plays; blocks the (loading) thread that asks. */
    void acquireSession(Format format) throws DrmSession.DrmSessionException;

    void release();
}
