// Stand-in for ExoPlayer 2's ExoMediaDrm: a CDM, and the requests it makes of a server.
package com.google.android.exoplayer2.drm;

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

    void release();
}
