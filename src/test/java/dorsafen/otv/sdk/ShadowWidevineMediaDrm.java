/*
 * Shadows MediaDrm so that DRM code runs without a device CDM: native_setup accepts only the
 * Widevine UUID, using the same check as the scheme query. Sessions get numbered ids, each key
 * request carries the content's init data unchanged as its payload, and provideKeyResponse throws
 * DeniedByServerException for an empty or null licence. OTVVideoViewTest and OTVDRMTest install it
 * through @Config.
 */
package dorsafen.otv.sdk;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

/**
 * A plain stand-in for a device's Widevine CDM, as a Robolectric shadow of MediaDrm (Robolectric's reports no
 * scheme): it supports Widevine alone, at security level L1, opens sessions, makes each key request of the content's
 * init data, and refuses an empty licence. It decrypts nothing.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {
    /**
     * The Widevine scheme UUID; every other scheme is rejected.
     */
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /**
     * Counts sessions per shadowed MediaDrm instance, so ids run session1, session2 and so on.
     */
    private int sessionCount;

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        // The 16 UUID bytes are read as two big-endian longs, most significant first, as UUID
        // expects; the MIME type and security level are not checked.
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        return WIDEVINE.equals(new UUID(bytes.getLong(), bytes.getLong()));
    }

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName)
            throws UnsupportedSchemeException {
        // Rejecting other schemes here makes constructing a MediaDrm for them fail, as OTVDRMTest
        // expects for the Connect UUID.
        if (!isCryptoSchemeSupportedNative(uuid, null, 0)) {
            throw new UnsupportedSchemeException("Only Widevine is on this device");
        }
    }

    @Implementation
    protected String getPropertyString(String propertyName) {
        // Only securityLevel is answered; any other property reads as an empty string.
        return propertyName.equals("securityLevel") ? "L1" : "";
    }

    @Implementation
    protected byte[] openSession() {
        // The counter is incremented before use, so the first id is "session1".
        return ("session" + ++sessionCount).getBytes();
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        // KeyRequest has no public constructor, so it is built and filled through reflection: the
        // payload is the init data, with an empty default URL and an initial request type.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        // Any non-empty response is accepted and yields a null key set id; only a null or empty
        // one is refused.
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("The licence is empty");
        }
        return null;
    }
}
