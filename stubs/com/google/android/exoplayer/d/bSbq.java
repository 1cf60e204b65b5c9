// Stand-in for ExoPlayer 1's StreamingDrmSessionManager (scrambled to d.bSbq), written from its callers in this
// project. It opens the device's Widevine MediaDrm; the renderers decode nothing, so no session is opened and the
// callback is not asked for licences.
package com.google.android.exoplayer.d;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class bSbq<T> {

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Performs the provisioning and licence requests of the DRM. */
    public interface MediaDrmCallback {
        byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

        byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
    }

    public interface EventListener {
        void onDrmSessionManagerError(Exception e);
    }

    private final MediaDrm mediaDrm;
    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;

    private bSbq(MediaDrm mediaDrm, MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters) {
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }

    /** A session manager for Widevine; throws when the device has no Widevine. */
    public static bSbq<DTIs> e8UM(Looper playbackLooper, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener)
            throws aKYo {
        try {
            return new bSbq<>(new MediaDrm(WIDEVINE_UUID), callback, optionalKeyRequestParameters);
        } catch (UnsupportedSchemeException e) {
            throw new aKYo(aKYo.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new aKYo(aKYo.REASON_INSTANTIATION_ERROR, e);
        }
    }

    /** A property of the DRM, such as "securityLevel". */
    public final String e8UM_5(String key) {
        return mediaDrm.getPropertyString(key);
    }
}
