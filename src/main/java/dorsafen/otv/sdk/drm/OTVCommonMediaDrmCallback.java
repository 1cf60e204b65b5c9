/*
 * Base for license callbacks that reach a server over HTTP. It holds the default license URL, the
 * DRM type, the multi-session flag and three string maps: key request headers, key request options
 * and DRM property strings; the setters change each map only under that map's own lock.
 * Provisioning puts the request data into the URL and POSTs an empty body through executePost.
 * executePost builds a SimpleHttpRequest wired to a shared response handler, rethrows any
 * IOException the handler recorded, and hands non-2xx replies to handleError, which always throws.
 */
package dorsafen.otv.sdk.drm;

import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OTVCommonMediaDrmCallback implements OTVMediaDrmCallback {

    private static final String TAG = "OTVCommonMediaDrmCB";
    protected final String mDefaultLicenseUrl;
    /**
     * Guarded by synchronizing on the map itself, which subclasses that read or change it must
     * also do.
     */
    protected final Map<String, String> mKeyRequestProperties;
    protected final HashMap<String, String> mKeyRequestOptions;
    protected final HashMap<String, String> mDrmProperties;
    /**
     * Changed only by setDrmType, and only to Widevine or PlayReady.
     */
    protected String mDrmType = "Widevine";
    protected boolean mIsMultiSession = false;
    /**
     * Written by the response handler and checked by executePost once makeRequest returns. It is
     * cleared on success so an earlier failure is not rethrown, and every request made by this
     * object shares it.
     */
    protected IOException mHttpException;
    /**
     * Only IOException failures are recorded; any other error is logged and leaves the field as it
     * was.
     */
    private SimpleHttpRequest.ResponseHandler mResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] data) {
            OTVLog.i(TAG, "Http Request success");
            mHttpException = null;
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] responseData, Throwable error) {
            OTVLog.w(TAG, "Http Request fail");
            if (error instanceof IOException) {
                mHttpException = (IOException) error;
            }
        }
    };

    public OTVCommonMediaDrmCallback(String defaultLicenseUrl) {
        OTVLog.i(TAG, "Enter with defaultLicenseUrl = " + defaultLicenseUrl);
        mDefaultLicenseUrl = defaultLicenseUrl;
        mKeyRequestProperties = new HashMap<String, String>();
        mKeyRequestOptions = new HashMap<String, String>();
        mDrmProperties = new HashMap<String, String>();
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public String getDrmType() {
        return mDrmType;
    }

    @Override
    public boolean isMultiSession() {
        return mIsMultiSession;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter");
        // The request data is decoded as UTF-8 and appended unescaped after "&signedRequest=".
        String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
        byte[] response = null;
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent.buildEventExtraJson(url, null));
            // Sends an empty body and no extra headers, because all the data travels in the URL.
            response = executePost(url, Util.EMPTY_BYTE_ARRAY, null);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent.buildEventExtraJson(url, null));
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(url, e.getMessage()));
            OTVLog.e(TAG, e.getMessage());
            throw generateDrmCBException(new ProvisionException("Provision failure"));
        }
        OTVLog.i(TAG, "Leave");
        return response;
    }

    /**
     * Both arguments must be non-null, and a repeated name replaces its earlier value.
     */
    public void setKeyRequestProperty(String name, String value) {
        OTVLog.d(TAG, "Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.put(name, value);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearKeyRequestProperty(String name) {
        OTVLog.d(TAG, "Enter");
        Assertions.checkNotNull(name);
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.remove(name);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearAllKeyRequestProperties() {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.clear();
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Any other string, including one differing only in case such as widevine, is ignored with a
     * warning; a null argument throws NullPointerException.
     */
    public void setDrmType(String drmType) {
        if (drmType.equals("Widevine") || drmType.equals("PlayReady")) {
            mDrmType = drmType;
            OTVLog.i(TAG, "Set Drm to type = " + mDrmType);
        } else {
            OTVLog.w(TAG, "Set Drm to unknown type = " + drmType);
        }
    }

    public void setMultiSession(boolean multiplesession) {
        OTVLog.i(TAG, "Set Multiple session is " + multiplesession);
        mIsMultiSession = multiplesession;
    }

    /**
     * Returns the response body only for a status from 200 to 299. Otherwise it throws either the
     * IOException the handler recorded or whatever handleError raises. A null property map is
     * allowed and only skips the logging.
     */
    protected byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        OTVLog.i(TAG, "Enter with licenseServerUrl = " + url);
        OTVLog.i(TAG, "payload: " + Base64.encodeToString(data, Base64.NO_WRAP));

        if (requestProperties != null) {
            for (Map.Entry entry : requestProperties.entrySet()) {
                OTVLog.d(TAG, entry.getKey() + " = " + entry.getValue());
            }
        }
        byte[] response = new byte[0];
        SimpleHttpRequest httpRequest = createHttpRequestObj(url, requestProperties, data, mResponseHandler);
        httpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

        // Checked before the status code, so a transport failure is reported even when a code is
        // also available.
        if (mHttpException != null) {
            OTVLog.w(TAG, "Http request failed: " + mHttpException.getMessage());
            throw mHttpException;
        }

        if (checkResponseCode(httpRequest)) {
            response = httpRequest.getResponseData();
        } else {
            handleError(httpRequest);
        }
        OTVLog.i(TAG, "Leave");
        return response;
    }

    /**
     * Sets both the connect and the read timeout to 30000 and attaches the given handler.
     */
    static SimpleHttpRequest createHttpRequestObj(String url, Map<String, String> properties,
                                                  byte[] data, SimpleHttpRequest.ResponseHandler responseHandler) {
        SimpleHttpRequest request = new SimpleHttpRequest(url, properties, data, responseHandler);
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        return request;
    }

    private boolean checkResponseCode(SimpleHttpRequest request) {
        int code = request.getResponseCode();
        // Example: 204 passes, while 199 and 300 do not.
        return code >= 200 && code <= 299 ? true : false;
    }

    /**
     * Never returns normally. A nonzero errorCode or a non-empty message gives
     * SSPException(message, code), so {"errorCode":7,"message":"denied"} gives code 7 and message
     * denied. An empty body, or one with neither field, gives a plain IOException. A body that
     * does not parse gives an IOException with the parse error as its cause.
     */
    private void handleError(SimpleHttpRequest request) throws IOException {
        int code = 0;
        String message = "";

        byte[] responseData = request.getResponseData();
        String responseStr = "";
        int httpCode = request.getResponseCode();

        if (responseData != null) {
            responseStr = new String(responseData);
        }
        OTVLog.w(TAG, "Http code = " + httpCode + ",responseStr = " + responseStr);
        try {
            JSONObject respJson = createJSONObject(responseStr);
            // A non-integer errorCode makes getInt throw, which ends in the generic IOException.
            if (respJson.has("errorCode")) {
                code = respJson.getInt("errorCode");
            }
            if (respJson.has("message")) {
                message = respJson.getString("message");
            }
            if (code != 0 || !message.isEmpty()) {
                throw new SSPException(message, code);
            } else {
                throw new IOException("Generic IO Error");
            }
        } catch (JSONException e) {
            OTVLog.w(TAG, e.getMessage());
            throw new IOException("Generic IO Error", e);
        }
    }

    /**
     * An empty string gives an empty object, so an empty error body reaches the generic-error
     * branch instead of failing to parse.
     */
    static JSONObject createJSONObject(String jsonStr) throws JSONException {
        return jsonStr.isEmpty() ? new JSONObject() : new JSONObject(jsonStr);
    }

    /**
     * Both arguments must be non-null, and a repeated name replaces its earlier value.
     */
    public void setKeyRequestOption(String name, String value) {
        OTVLog.d(TAG, "Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.put(name, value);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearKeyRequestOption(String name) {
        OTVLog.d(TAG, "Enter");
        Assertions.checkNotNull(name);
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.remove(name);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearAllKeyRequestOptions() {
        OTVLog.d(TAG, "Enter");
        synchronized (mKeyRequestOptions) {
            mKeyRequestOptions.clear();
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Returns the live map rather than a copy, and does not take its lock. Callers therefore see
     * later changes, and any edit they make reaches this object.
     */
    @Override
    public HashMap<String, String> getKeyRequestOptions() {
        return mKeyRequestOptions;
    }

    public void setDrmPropertyString(String name, String value) {
        OTVLog.d(TAG, "Enter");
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mDrmProperties) {
            mDrmProperties.put(name, value);
        }
        OTVLog.d(TAG, "Leave");
    }

    public void clearAllDrmPropertyStrings() {
        OTVLog.d(TAG, "Enter");
        synchronized (mDrmProperties) {
            mDrmProperties.clear();
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Like getKeyRequestOptions, hands out the live map without locking.
     */
    @Override
    public HashMap<String, String> getDrmPropertyStrings() {
        return mDrmProperties;
    }

    /**
     * Wraps the cause with no DataSpec, no URI, no headers and zero bytes loaded.
     */
    protected MediaDrmCallbackException generateDrmCBException(IOException exception) {
        return new MediaDrmCallbackException(null, null, null, 0, exception);
    }
}
