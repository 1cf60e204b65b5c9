// Stand-in for ExoPlayer 2's OfflineLicenseHelper: gets, queries and releases offline (persistent) licences through a
// DefaultDrmSessionManager, each in a session of its own.
package com.google.android.exoplayer2.drm;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public final class OfflineLicenseHelper {
    /** A format for requests about a stored key set, which need no init data. */
    private static final Format KEY_SET_FORMAT =
            new Format.Builder().setDrmInitData(new DrmInitData(Collections.emptyList())).build();

    private final DefaultDrmSessionManager drmSessionManager;
    private final DrmSessionEventListener.EventDispatcher eventDispatcher;

    public OfflineLicenseHelper(DefaultDrmSessionManager drmSessionManager,
                                DrmSessionEventListener.EventDispatcher eventDispatcher) {
        this.drmSessionManager = drmSessionManager;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * A Widevine helper whose key requests are posted to their own URL, else to defaultLicenseUrl, over
     * httpDataSourceFactory.
     */
    public static OfflineLicenseHelper newWidevineInstance(String defaultLicenseUrl,
                                                           HttpDataSource.Factory httpDataSourceFactory,
                                                           DrmSessionEventListener.EventDispatcher eventDispatcher) {
        MediaDrmCallback callback = new MediaDrmCallback() {
            @Override
            public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
                    throws MediaDrmCallbackException {
                return post(request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData()),
                        Util.EMPTY_BYTE_ARRAY);
            }

            @Override
            public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
                    throws MediaDrmCallbackException {
                String url = request.getLicenseServerUrl();
                return post(url == null || url.isEmpty() ? defaultLicenseUrl : url, request.getData());
            }

            private byte[] post(String url, byte[] body) throws MediaDrmCallbackException {
                DataSpec dataSpec = new DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_POST)
                        .setHttpBody(body).build();
                try (InputStream in = new DataSourceInputStream(httpDataSourceFactory.createDataSource(), dataSpec)) {
                    return Util.toByteArray(in);
                } catch (IOException e) {
                    throw new MediaDrmCallbackException(dataSpec, Uri.parse(url), Collections.emptyMap(), 0, e);
                }
            }
        };
        return new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback), eventDispatcher);
    }

    /** An offline key request for the format's DrmInitData; returns the key set id. */
    public synchronized byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
        return inSession(DefaultDrmSessionManager.MODE_DOWNLOAD, null, format,
                drmSessionManager::getOfflineLicenseKeySetId);
    }

    /**
     * The licence's and the playback's remaining seconds, from the CDM's key status of the restored key set;
     * C.TIME_UNSET for what the CDM does not tell.
     */
    public synchronized Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId)
            throws DrmSession.DrmSessionException {
        Map<String, String> status = inSession(DefaultDrmSessionManager.MODE_QUERY, offlineLicenseKeySetId,
                KEY_SET_FORMAT, drmSessionManager::queryKeyStatus);
        return Pair.create(seconds(status, "LicenseDurationRemaining"), seconds(status, "PlaybackDurationRemaining"));
    }

    /** A release request for the key set. */
    public synchronized void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        inSession(DefaultDrmSessionManager.MODE_RELEASE, offlineLicenseKeySetId, KEY_SET_FORMAT, () -> null);
    }

    public void release() {
        drmSessionManager.release();
    }

    /** Opens a session of the mode for the format, gets whileOpen's result, and closes the session. */
    private <T> T inSession(int mode, byte[] keySetId, Format format, Supplier<T> whileOpen)
            throws DrmSession.DrmSessionException {
        drmSessionManager.setMode(mode, keySetId);
        drmSessionManager.prepare();
        try {
            drmSessionManager.acquireSession(format);
            return whileOpen.get();
        } finally {
            drmSessionManager.release();
        }
    }

    private static long seconds(Map<String, String> status, String name) {
        String value = status == null ? null : status.get(name);
        return value == null ? C.TIME_UNSET : Long.parseLong(value);
    }
}
