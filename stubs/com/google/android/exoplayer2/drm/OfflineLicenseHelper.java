// Stand-in for ExoPlayer 2's OfflineLicenseHelper: gets, queries and releases offline (persistent) licences through a
// DefaultDrmSessionManager.
package com.google.android.exoplayer2.drm;

import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class OfflineLicenseHelper {
    private final DefaultDrmSessionManager drmSessionManager;
    private final DrmSessionEventListener.EventDispatcher eventDispatcher;

    public OfflineLicenseHelper(DefaultDrmSessionManager drmSessionManager,
                                DrmSessionEventListener.EventDispatcher eventDispatcher) {
        this.drmSessionManager = drmSessionManager;
        this.eventDispatcher = eventDispatcher;
        drmSessionManager.prepare();
    }

    /** Next phase: a Widevine helper whose key requests go to defaultLicenseUrl over httpDataSourceFactory. */
    public static OfflineLicenseHelper newWidevineInstance(String defaultLicenseUrl,
                                                           HttpDataSource.Factory httpDataSourceFactory,
                                                           DrmSessionEventListener.EventDispatcher eventDispatcher) {
        throw new UnsupportedOperationException("offline licences come with the next phase");
    }

    /** Next phase: an offline key request for the format's DrmInitData; returns the key set id. */
    public synchronized byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
        throw new UnsupportedOperationException("offline licences come with the next phase");
    }

    /** Next phase: the licence's and the playback's remaining seconds, from the CDM's key status. */
    public synchronized Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId)
            throws DrmSession.DrmSessionException {
        throw new UnsupportedOperationException("offline licences come with the next phase");
    }

    /** Next phase: a release request for the key set. */
    public synchronized void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        throw new UnsupportedOperationException("offline licences come with the next phase");
    }

    public void release() {
        drmSessionManager.release();
    }
}
