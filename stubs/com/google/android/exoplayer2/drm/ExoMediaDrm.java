// Stand-in for ExoPlayer 2's ExoMediaDrm: a CDM, and the requests it makes of a server.
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;

import java.util.HashMap;
import java.util.Map;

public interface ExoMediaDrm {

    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(java.util.UUID uuid);
    }

    final class KeyRequest {
        private final byte[] data;
        private final String licenseServerUrl;

        public KeyRequest(byte[] data, String licenseServerUrl) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
        }

        public byte[] getData() {
            return data;
        }

        /** The URL the content names (may be empty); callbacks fall back to their own. */
        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }
    }

    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /** Throws NotProvisionedException when the device must be provisioned first. */
    byte[] openSession() throws MediaDrmException;

    void closeSession(byte[] sessionId);

    /** keyType is a MediaDrm.KEY_TYPE_* value. */
    KeyRequest getKeyRequest(byte[] scope, byte[] initData, String mimeType, int keyType,
                             HashMap<String, String> optionalParameters) throws NotProvisionedException;

    /** Returns the key set id of offline keys. */
    byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException;

    ProvisionRequest getProvisionRequest();

    void provideProvisionResponse(byte[] response) throws DeniedByServerException;

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    /** The session's key status, as name and value pairs the scheme defines. */
    Map<String, String> queryKeyStatus(byte[] sessionId);

    void release();
}
