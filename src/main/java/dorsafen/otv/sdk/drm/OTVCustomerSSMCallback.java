/*
 * Lets an app supply licenses itself. Key requests go to the subclass's getLicense, marked as a
 * first license-request or a later license-renewal. Provisioning is POSTed through ExoPlayer's
 * DefaultHttpDataSource. mIsNewSession carries the request-or-renewal choice from one call to the
 * next: it starts true and turns false after the first non-null license. Both paths log their
 * start and outcome to the event timeline.
 */
package dorsafen.otv.sdk.drm;

import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

public abstract class OTVCustomerSSMCallback implements OTVMediaDrmCallback {

    private static final String TAG = "OTVCustomerSSMCallback";

    private boolean mIsNewSession = true;

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
        OTVLog.i(TAG, "Enter");
        // The URL is used only for the timeline entries; getLicense never receives it.
        String url = request.getLicenseServerUrl().isEmpty() ? "" : request.getLicenseServerUrl();
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start", OTVEvent.buildEventExtraJson(url, null));
        // The scheme UUID, as a string, is what is passed as sessionId.
        OTVSSMLicenseResponse licResponse = getLicense(uuid.toString(), request.getData(), mIsNewSession ? "license-request" : "license-renewal");
        // Logged as success as soon as getLicense returns, whether or not a license came back.
        // getLicense must return a non-null response, because its result is dereferenced below.
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success", OTVEvent.buildEventExtraJson(url, null));
        // A null license leaves the flag set, so the next call is again sent as a license-request.
        if (mIsNewSession && licResponse.getLicense() != null) {
            mIsNewSession = false;
        }
        OTVLog.i(TAG, "Leave");
        return licResponse.getLicense();
    }

    /**
     * The returned object's license bytes are handed back unchanged as the key response.
     */
    public abstract OTVSSMLicenseResponse getLicense(String sessionId, byte[] data, String licenseType);

    @Override
    public final byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter");
        String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
        byte[] response = null;
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent.buildEventExtraJson(url, null));
            response = executePost(url, Util.EMPTY_BYTE_ARRAY, null);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent.buildEventExtraJson(url, null));
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(url, e.getMessage()));
            OTVLog.e(TAG, e.getMessage());
            throw new MediaDrmCallbackException(null, null, null, 0, new ProvisionException("Provision failure"));
        }
        OTVLog.i(TAG, "Leave");
        return response;
    }

    /**
     * Mark that the next key request starts a new session, so it is sent as a
     * license request rather than a renewal.
     */
    public final void reset() {
        mIsNewSession = true;
    }

    /**
     * Headers are set both on the data source and in the DataSpec; a null map sends none. The body
     * goes out as a POST with gzip allowed and the user agent OTVSDK.
     */
    protected byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {

        OTVLog.i(TAG, "Enter with licenseServerUrl = " + url);
        OTVLog.i(TAG, "payload: " + Base64.encodeToString(data, Base64.NO_WRAP));
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent("OTVSDK");
        HttpDataSource dataSource = factory.createDataSource();
        if (requestProperties != null) {
            for (Map.Entry entry : requestProperties.entrySet()) {
                OTVLog.d(TAG, entry.getKey() + " = " + entry.getValue());
                dataSource.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }

        DataSpec spec = new DataSpec.Builder().setUri(url).setHttpRequestHeaders(requestProperties == null ? Collections.emptyMap() : requestProperties).setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(data).setFlags(DataSpec.FLAG_ALLOW_GZIP).build();
        // DataSourceInputStream opens the source on its first read. Connection errors and non-2xx
        // statuses, which DefaultHttpDataSource reports as IOException, therefore surface inside
        // toByteArray below.
        DataSourceInputStream dataInputStream = new DataSourceInputStream(dataSource, spec);

        byte[] response;
        try {
            response = Util.toByteArray(dataInputStream);
        } catch (IOException e) {
            OTVLog.e(TAG, "throw exception " + e.getMessage());
            throw e;
        } finally {
            // A failure to close is only logged, so it neither discards a body already read nor
            // replaces an exception already being thrown.
            try {
                dataInputStream.close();
            } catch (IOException e) {
                OTVLog.e(TAG, "get exception " + e.getMessage());
            }
        }
        OTVLog.i(TAG, "Leave");
        return response;
    }

}
