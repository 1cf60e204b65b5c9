// Stand-in for ExoPlayer 2's DefaultDrmSessionManager, with the fork's addListener: opens CDM sessions for protected
// media, has the MediaDrmCallback carry their key (and provisioning) requests, and tells its listeners.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultDrmSessionManager implements DrmSessionManager {
    /** Keys come from the licence server, or from the offline key set given to setMode. */
    public static final int MODE_PLAYBACK = 0;
    /** The offline key set given to setMode is restored, to query its status. */
    public static final int MODE_QUERY = 1;
    /** Offline keys come from the licence server; their key set id is kept. */
    public static final int MODE_DOWNLOAD = 2;
    /** The licence server is asked to release the offline key set given to setMode. */
    public static final int MODE_RELEASE = 3;

    /** The media's DrmInitData has no data for this manager's scheme. */
    public static final class MissingSchemeDataException extends Exception {
        public MissingSchemeDataException(UUID uuid) {
            super("Media does not support uuid: " + uuid);
        }
    }

    public static final class Builder {
        private UUID uuid;
        private ExoMediaDrm.Provider exoMediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        private boolean multiSession;
        private Map<String, String> keyRequestParameters = Collections.emptyMap();

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            this.multiSession = multiSession;
            return this;
        }

        public Builder setKeyRequestParameters(Map<String, String> keyRequestParameters) {
            this.keyRequestParameters = keyRequestParameters;
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback mediaDrmCallback) {
            return new DefaultDrmSessionManager(this, mediaDrmCallback);
        }
    }

    private final UUID uuid;
    private final ExoMediaDrm.Provider exoMediaDrmProvider;
    private final boolean multiSession;
    private final Map<String, String> keyRequestParameters;
    private final MediaDrmCallback callback;
    private final List<Pair<Handler, DrmSessionEventListener>> listeners = new CopyOnWriteArrayList<>();
    private int mode = MODE_PLAYBACK;
    private byte[] offlineLicenseKeySetId;
    private int prepareCount;
    private volatile ExoMediaDrm exoMediaDrm;
    private final List<byte[]> sessionIds = new CopyOnWriteArrayList<>();

    private DefaultDrmSessionManager(Builder builder, MediaDrmCallback callback) {
        this.uuid = builder.uuid;
        this.exoMediaDrmProvider = builder.exoMediaDrmProvider;
        this.multiSession = builder.multiSession;
        this.keyRequestParameters = builder.keyRequestParameters;
        this.callback = callback;
    }

    public void addListener(Handler handler, DrmSessionEventListener listener) {
        listeners.add(Pair.create(handler, listener));
    }

    /** Uses the given offline key set for the next sessions, as the mode says. */
    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        this.mode = mode;
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    @Override
    public synchronized void prepare() {
        if (prepareCount++ == 0) {
            exoMediaDrm = exoMediaDrmProvider.acquireExoMediaDrm(uuid);
        }
    }

    /**
     * Opens a CDM session for the format's scheme data (provisioning the device first when the CDM asks) and has
     * the callback carry its key request, or restores the offline key set given to setMode. Listeners hear of each
     * step, and of a failure's cause (unless the manager was released meanwhile), which is then thrown inside a
     * DrmSessionException. Without multi-session, the first session serves every format.
     */
    @Override
    public void acquireSession(Format format) throws DrmSession.DrmSessionException {
        ExoMediaDrm exoMediaDrm = this.exoMediaDrm;
        if (!multiSession && !sessionIds.isEmpty()) {
            return;
        }
        try {
            DrmInitData.SchemeData schemeData = null;
            for (int i = 0; i < format.drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData candidate = format.drmInitData.get(i);
                if (candidate.matches(uuid) && (schemeData == null || candidate.uuid.equals(uuid))) {
                    schemeData = candidate;
                }
            }
            if (schemeData == null && offlineLicenseKeySetId == null) {
                throw new MissingSchemeDataException(uuid);
            }
            byte[] sessionId;
            try {
                sessionId = exoMediaDrm.openSession();
            } catch (NotProvisionedException e) {
                exoMediaDrm.provideProvisionResponse(
                        callback.executeProvisionRequest(uuid, exoMediaDrm.getProvisionRequest()));
                sessionId = exoMediaDrm.openSession();
            }
            sessionIds.add(sessionId);
            dispatch(l -> l.onDrmSessionAcquired(0, null));
            if ((mode == MODE_PLAYBACK || mode == MODE_QUERY) && offlineLicenseKeySetId != null) {
                exoMediaDrm.restoreKeys(sessionId, offlineLicenseKeySetId);
                dispatch(l -> l.onDrmKeysRestored(0, null));
            } else {
                boolean release = mode == MODE_RELEASE;
                byte[] scope = release ? offlineLicenseKeySetId : sessionId;
                ExoMediaDrm.KeyRequest request = exoMediaDrm.getKeyRequest(scope, release ? null : schemeData.data,
                        release ? null : schemeData.mimeType, release ? MediaDrm.KEY_TYPE_RELEASE
                                : mode == MODE_DOWNLOAD ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING,
                        new HashMap<>(keyRequestParameters));
                byte[] keySetId = exoMediaDrm.provideKeyResponse(scope, callback.executeKeyRequest(uuid, request));
                if (mode == MODE_DOWNLOAD) {
                    offlineLicenseKeySetId = keySetId;
                }
                dispatch(release ? l -> l.onDrmKeysRemoved(0, null) : l -> l.onDrmKeysLoaded(0, null));
            }
        } catch (Exception e) {
            if (exoMediaDrm == this.exoMediaDrm) {
                dispatch(l -> l.onDrmSessionManagerError(0, null, e));
            }
            throw new DrmSession.DrmSessionException(e);
        }
    }

    /** The offline key set in use: given to setMode, or got in MODE_DOWNLOAD. */
    byte[] getOfflineLicenseKeySetId() {
        return offlineLicenseKeySetId;
    }

    /** The key status of the first open session (for Widevine, its remaining durations among others). */
    Map<String, String> queryKeyStatus() {
        return exoMediaDrm.queryKeyStatus(sessionIds.get(0));
    }

    private void dispatch(java.util.function.Consumer<DrmSessionEventListener> event) {
        for (Pair<Handler, DrmSessionEventListener> p : listeners) {
            p.first.post(() -> event.accept(p.second));
        }
    }

    /** The last release closes the sessions and the CDM. */
    @Override
    public synchronized void release() {
        if (prepareCount > 0 && --prepareCount == 0) {
            for (byte[] sessionId : sessionIds) {
                exoMediaDrm.closeSession(sessionId);
                dispatch(l -> l.onDrmSessionReleased(0, null));
            }
            sessionIds.clear();
            exoMediaDrm.release();
            exoMediaDrm = null;
        }
    }
}
