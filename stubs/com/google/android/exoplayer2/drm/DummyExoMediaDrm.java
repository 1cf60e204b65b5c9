// Stand-in for ExoPlayer 2's DummyExoMediaDrm: the CDM of a device that has none for the scheme; every session
// request fails.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrmException;

import java.util.HashMap;
import java.util.Map;

public final class DummyExoMediaDrm implements ExoMediaDrm {
    @Override
    public byte[] openSession() throws MediaDrmException {
        throw new MediaDrmException("This device has no CDM for the scheme");
    }

    @Override
    public void closeSession(byte[] sessionId) {
    }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, byte[] initData, String mimeType, int keyType,
                                    HashMap<String, String> optionalParameters) {
        throw new IllegalStateException("No session can be open");
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response) {
        throw new IllegalStateException("No session can be open");
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        throw new IllegalStateException("Nothing to provision");
    }

    @Override
    public void provideProvisionResponse(byte[] response) {
        throw new IllegalStateException("Nothing to provision");
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalStateException("No session can be open");
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        throw new IllegalStateException("No session can be open");
    }

    @Override
    public void release() {
    }
}
