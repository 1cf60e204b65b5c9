// Stand-in for ExoPlayer 2's DummyExoMediaDrm: a CDM for devices without one; it opens no session.
package com.google.android.exoplayer2.drm;

public final class DummyExoMediaDrm implements ExoMediaDrm {
    @Override
    public void release() {
    }
}
