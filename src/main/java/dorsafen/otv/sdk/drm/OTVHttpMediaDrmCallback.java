/*
 * Turns an ExoPlayer key request into an HTTP POST to a licence server and returns the response
 * bytes. The URL comes from the request, or from the default given at construction when the
 * request's URL is empty. For PlayReady a non-empty default takes precedence over the request's
 * URL, and SOAP headers are added. Headers start as a copy of the inherited key request
 * properties, taken while holding that map's lock. Each attempt is recorded on the event timeline
 * as a start, then a success or a failure, and an IOException is rethrown as a
 * MediaDrmCallbackException.
 */
package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * A DRM callback that sends key requests to a licence server over HTTP.
 */
public final class OTVHttpMediaDrmCallback extends OTVCommonMediaDrmCallback {

    private static final String TAG = "OTVHttpMediaDrmCallback";
    /**
     * Creates the callback with the default licence server URL, used when a key
     * request carries none.
     */
    public OTVHttpMediaDrmCallback(String defaultLicenseUrl) {
        super(defaultLicenseUrl);

        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave");
    }

    /* ExoMediaDrm.KeyRequest data is then POSTed to the provided or default
     * licence server URL */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {

        OTVLog.i(TAG, "Enter");

        String licenseServerUrl;
        // An empty URL in the request selects the default; a non-empty one is used as given.
        if (request.getLicenseServerUrl().isEmpty()) {
            licenseServerUrl = mDefaultLicenseUrl;
        } else {
            licenseServerUrl = request.getLicenseServerUrl();
        }
        OTVLog.i(TAG, "licenseServerUrl = " + licenseServerUrl);

        Map<String, String> headers = new HashMap<>();
        // The copy is taken while holding the map's monitor, so later changes to the properties do
        // not alter this request's headers.
        synchronized (mKeyRequestProperties) {
            headers.putAll(mKeyRequestProperties);
        }

        // Add additional settings for PlayReady
        if (uuid.equals(C.PLAYREADY_UUID)) {
            // For PlayReady the default URL wins even when the request names one; if the default
            // is null or empty, the URL chosen above stands.
            if (mDefaultLicenseUrl != null && !mDefaultLicenseUrl.isEmpty()) {
                licenseServerUrl = mDefaultLicenseUrl;
            }
            headers.put("Content-Type", "text/xml");
            headers.put("SOAPAction",
                    "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }

        byte[] respData;
        try {
            OTVEventTimeline.addToTimeline(
                    "LICENCE_REQUEST",
                    "key_request_start",
                    OTVEvent.buildEventExtraJson(licenseServerUrl, null) );

            respData = executePost(licenseServerUrl, request.getData(), headers);

            OTVEventTimeline.addToTimeline(
                    "LICENCE_REQUEST",
                    "key_request_success",
                    OTVEvent.buildEventExtraJson(licenseServerUrl, null) );
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline(
                    "LICENCE_REQUEST",
                    "key_request_failure",
                    OTVEvent.buildEventExtraJson(licenseServerUrl, e.getMessage()) );

            // The failure is put on the timeline with its message before rethrowing, so each start
            // entry is followed by either a success or a failure entry.
            throw generateDrmCBException(e);
        }
        OTVLog.i(TAG, "Leave");
        return respData;
    }
}
