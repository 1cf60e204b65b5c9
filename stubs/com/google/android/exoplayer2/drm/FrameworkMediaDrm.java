// Stand-in for ExoPlayer 2's FrameworkMediaDrm: the device's CDM (android.media.MediaDrm) for one scheme.
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm {

    /** The device's CDM, or a DummyExoMediaDrm when the device has none for the scheme. */
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = uuid -> {
        try {
            return newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    };

    private final MediaDrm mediaDrm;

    private FrameworkMediaDrm(MediaDrm mediaDrm) {
        this.mediaDrm = mediaDrm;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        try {
            // Passes the UUID straight to MediaDrm, unlike ExoPlayer, which rejects the common
            // PSSH UUID and maps ClearKey to it before API 27.
            return new FrameworkMediaDrm(new MediaDrm(uuid));
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
    }

    public void setPropertyString(String propertyName, String value) {
        mediaDrm.setPropertyString(propertyName, value);
    }

    @Override
    public byte[] openSession() throws MediaDrmException {
        return mediaDrm.openSession();
    }

    @Override
    public void closeSession(byte[] sessionId) {
        mediaDrm.closeSession(sessionId);
    }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, byte[] initData, String mimeType, int keyType,
                                    HashMap<String, String> optionalParameters) throws NotProvisionedException {
        MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(scope, initData, mimeType, keyType, optionalParameters);
        return new KeyRequest(request.getData(), request.getDefaultUrl());
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response)
            throws NotProvisionedException, DeniedByServerException {
        return mediaDrm.provideKeyResponse(scope, response);
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        return new ProvisionRequest(request.getData(), request.getDefaultUrl());
    }

    @Override
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        mediaDrm.provideProvisionResponse(response);
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        mediaDrm.restoreKeys(sessionId, keySetId);
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return mediaDrm.queryKeyStatus(sessionId);
    }

    @Override
    public void release() {
        // Closes the CDM at once, unlike ExoPlayer, which counts references and closes only on the
        // last release.
        mediaDrm.close();
    }
}
