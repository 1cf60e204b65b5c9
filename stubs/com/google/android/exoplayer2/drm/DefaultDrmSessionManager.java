// Stand-in for ExoPlayer 2's DefaultDrmSessionManager, with the fork's addListener: opens CDM sessions for protected
// media, has the MediaDrmCallback carry their key (and provisioning) requests, and tells its listeners.
package com.google.android.exoplayer2.drm;

import android.os.Handler;
import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultDrmSessionManager implements DrmSessionManager {
    /** Keys come from the licence server, or from the offline key set given to setMode. */
    public static final int MODE_PLAYBACK = 0;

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
    private ExoMediaDrm exoMediaDrm;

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

    /** Uses the given offline key set for the next sessions (mode MODE_PLAYBACK restores it). */
    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        this.mode = mode;
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    @Override
    public void prepare() {
        if (prepareCount++ == 0) {
            exoMediaDrm = exoMediaDrmProvider.acquireExoMediaDrm(uuid);
        }
    }

    @Override
    public void release() {
        if (prepareCount > 0 && --prepareCount == 0) {
            exoMediaDrm.release();
            exoMediaDrm = null;
        }
    }
}
