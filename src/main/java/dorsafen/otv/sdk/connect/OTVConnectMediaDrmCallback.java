/*
 * Talks to a license server that answers in JSON. Provisioning and key requests are both POSTed
 * with JSON Content-Type and Accept headers. A reply fails on any status other than 200, on a null
 * body, or on a nonzero errorCode field. Each request logs its start, then its success or failure,
 * to the event timeline under LICENCE_REQUEST, and failures reach ExoPlayer as a
 * MediaDrmCallbackException built by the base class. A body that cannot be read as JSON with an
 * integer errorCode is handed back unchanged.
 */
package dorsafen.otv.sdk.connect;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVCommonMediaDrmCallback;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports its type as Connect whatever setDrmType was given, and builds its HTTP requests itself
 * instead of going through the base executePost.
 */
public class OTVConnectMediaDrmCallback extends OTVCommonMediaDrmCallback {
    private static final String TAG = "ConnectMediaDrmCallback";
    /**
     * Only this exact status passes; unlike the base class's 200 to 299 check, a 204 counts as a
     * failure here.
     */
    private static final int RESPONSE_OK = 200;

    /**
     * The default URL is used by key requests whose own license server URL is empty.
     */
    public OTVConnectMediaDrmCallback(String defaultUrl) {
        super(defaultUrl);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter");
        // Every double quote is removed wherever it appears, so a value given as "abc" becomes
        // abc; a null default URL throws NullPointerException.
        String provisioningUrl = stripQuotes(request.getDefaultUrl());
        OTVLog.v(TAG, "provisioningUrl = " + provisioningUrl);
        byte[] requestData = request.getData();
        // Sends only the fixed JSON headers, so key request properties set on this object are not
        // used for provisioning. The request is built through createHttpPostObject, so it gets
        // neither the base response handler nor the 30000 timeouts of createHttpRequestObj.
        SimpleHttpRequest httpRequest = createHttpPostObject(provisioningUrl,
                generateHeader(), requestData);
        OTVLog.v(TAG, "requestData = " + new String(requestData));

        byte[] response = null;
        // Breaking out of this labelled block skips the remaining checks but still reaches the
        // success steps below; every failure leaves it by throwing instead.
        exception:
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent.buildEventExtraJson(provisioningUrl, null));
            httpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
            int responseCode = httpRequest.getResponseCode();
            response = httpRequest.getResponseData();
            if (responseCode != RESPONSE_OK) {
                String errorMsg = "Server response code: " + responseCode;
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, errorMsg));
                OTVLog.e(TAG, errorMsg);
                throw generateDrmCBException(new IOException(errorMsg));
            }

            try {
                JSONObject responseJSON = generateJSObjWithResponse(response);
                // Null here means the response data itself was null; an empty body instead parses
                // to an empty object.
                if (responseJSON == null) {
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, "Empty provisioning response"));
                    OTVLog.e(TAG, "Empty provisioning response");
                    throw generateDrmCBException(new IOException("Empty provisioning response"));
                }

                if (hasErrorCode(responseJSON)) {
                    String errorMsg = "Provisioning response error: " + responseJSON.toString();
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(provisioningUrl, errorMsg));
                    OTVLog.e(TAG, errorMsg);
                    throw generateDrmCBException(new IOException(errorMsg));
                }
            } catch (JSONException e) {
                // A JSONException from parsing, or from a missing or unreadable errorCode, lands
                // here. An empty or non-JSON body is therefore logged as a warning and returned as
                // the provisioning response.
                OTVLog.w(TAG, "Could not parse response: " + e.getMessage());
                break exception;
            }
        }
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent.buildEventExtraJson(provisioningUrl, null));
        OTVLog.i(TAG, "Leave");
        return response;
    }

    private String stripQuotes(String input) {
        return input.replace("\"", "");
    }
    /**
     * Overridable so a subclass can supply its own request object; the default is built without a
     * response handler.
     */
    protected SimpleHttpRequest createHttpPostObject(String url, Map<String, String> headers, byte[] data) {
        return new SimpleHttpRequest(url, headers, data);
    }

    /**
     * Builds a fresh map on each call, so callers may add to it or copy it without affecting later
     * requests.
     */
    private Map<String, String> generateHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        return header;
    }

    /**
     * Returns null only for null data; the bytes are decoded with the platform default charset
     * before parsing.
     */
    private JSONObject generateJSObjWithResponse(byte[] response) throws JSONException {
        JSONObject responseJS = null;
        if (response != null) {
            String responseStr = new String(response);
            OTVLog.d(TAG, "response = " + responseStr);
            responseJS = createJSONObjectFromString(responseStr);
        }
        return responseJS;
    }

    /**
     * An empty string yields an empty JSONObject instead of the JSONException the JSONObject
     * constructor raises for it.
     */
    protected JSONObject createJSONObjectFromString(String jsonStr) throws JSONException {
        return jsonStr.isEmpty() ? new JSONObject() : new JSONObject(jsonStr);
    }

    /**
     * Reads errorCode with getInt, which throws JSONException when the key is absent or cannot be
     * read as a number. A body without errorCode therefore reaches the caller's catch rather than
     * returning false. Example: {"errorCode":5} gives true, {"errorCode":0} gives false.
     */
    private boolean hasErrorCode(JSONObject responseJS) throws JSONException {
        OTVLog.i(TAG, responseJS.toString());
        long errorCode = responseJS.getInt("errorCode");
        return (errorCode != 0) ? true : false;
    }


    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter - UUID: " + uuid + ", Request Data: " + Util.fromUtf8Bytes(request.getData()));

        // A key request with an empty license URL falls back to the default given at construction.
        String url = request.getLicenseServerUrl().isEmpty() ? mDefaultLicenseUrl : request.getLicenseServerUrl();
        Map<String, String> requestProperties;
        // The JSON headers are written into the shared map itself, replacing any Content-Type or
        // Accept set through setKeyRequestProperty. The map is then copied under the same lock, so
        // this request uses a snapshot that later setter calls cannot change.
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.putAll(generateHeader());
            requestProperties = new HashMap<String, String>(mKeyRequestProperties);
        }
        SimpleHttpRequest httpRequest = createHttpPostObject(url,
                requestProperties, request.getData());

        byte[] response = null;

        exception:
        {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start", OTVEvent.buildEventExtraJson(url, null));
            httpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
            int responseCode = httpRequest.getResponseCode();
            response = httpRequest.getResponseData();
            if (responseCode != RESPONSE_OK) {
                // The body is put into the message, so the server's error text reaches both the
                // log and the timeline.
                String errorMsg = "Server response code: " + responseCode + ", Response Data: " + Util.fromUtf8Bytes(response);
                OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(url, errorMsg));
                OTVLog.e(TAG, errorMsg);
                throw generateDrmCBException(new IOException(errorMsg));
            }

            // A 200 response may still carry an error code in its JSON body
            try {
                JSONObject responseJS = generateJSObjWithResponse(response);
                if (responseJS == null) {
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(url, "Empty key response"));
                    OTVLog.e(TAG, "Empty key response");
                    throw generateDrmCBException(new IOException("Empty key response"));
                }

                if (hasErrorCode(responseJS)) {
                    String errorMsg = "Key error: " + responseJS.toString();
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(url, errorMsg));
                    OTVLog.e(TAG, errorMsg);
                    throw generateDrmCBException(new IOException(errorMsg));
                }
            } catch (JSONException e) {
                // As in provisioning, a body that does not parse or has no readable errorCode is
                // returned as the license.
                OTVLog.w(TAG, "Could not parse response: " + e.getMessage());
                break exception;
            }
        }
        OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success", OTVEvent.buildEventExtraJson(url, null));
        OTVLog.i(TAG, "Leave - Response Data: " + Util.fromUtf8Bytes(response));
        return response;
    }

    @Override
    public String getDrmType() {
        return "Connect";
    }
}
