/*
 * Extends ExoPlayer's media DRM callback with optional queries an implementer may override: extra
 * DRM property strings, key request options, the DRM type name and whether multiple sessions are
 * used. Unless overridden, these return null, null, Widevine and false.
 */
package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.util.HashMap;
import java.util.UUID;

/**
 * A {@link MediaDrmCallback} that also exposes DRM type, property strings,
 * key request options and multi-session settings.
 * @hide
 */
public interface OTVMediaDrmCallback extends MediaDrmCallback {

    /**
     * These are the type names getDrmType can return; the default returns the Widevine one.
     */
    String OTV_DRMTYPE_WIDEVINE  = "Widevine";
    String OTV_DRMTYPE_PLAYREADY = "PlayReady";
    String OTV_DRMTYPE_CONNECT   = "Connect";
    default HashMap<String, String> getDrmPropertyStrings() {
        return null;
    }
    default HashMap<String, String> getKeyRequestOptions ()
    {
        return null;
    }
    default String getDrmType() {
        return OTV_DRMTYPE_WIDEVINE;
    }
    default boolean isMultiSession() {
        return false;
    }

    @Override
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException;

    @Override
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException;
}
