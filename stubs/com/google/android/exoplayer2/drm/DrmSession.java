// Stand-in for ExoPlayer 2's DrmSession: one opened CDM session.
package com.google.android.exoplayer2.drm;

import java.io.IOException;

public interface DrmSession {
    /** A session failed; the cause says why (a MediaDrmCallbackException, a CDM error). */
    class DrmSessionException extends IOException {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }
}
