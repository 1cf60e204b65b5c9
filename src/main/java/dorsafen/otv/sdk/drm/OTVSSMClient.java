/*
 * Talks to a session-management HTTP server for the DRM callback: session setup and teardown run
 * on a dedicated handler thread, while license renewal runs synchronously on the caller's thread.
 * setup() and tearDown() only post a message; the handler thread then POSTs to the matching
 * endpoint and reports the outcome through the single registered SsmRequestListener. The content
 * token from setContentToken authorizes setup, and the session token returned by setup authorizes
 * teardown and renewal. Renewal replaces that session token with the one in its response. Each
 * step is also recorded on the event timeline under the SESSION_MANAGEMENT category.
 */
package dorsafen.otv.sdk.drm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTV SSM client
 */
/* package */ class OTVSSMClient {
    private static final String TAG = "OTVSSMClient";

    /**
     * JSON field names read from server responses; SSM_CHALLENGE instead names the field written
     * into the renewal request body, and SSM_MESSAGE is only a fallback for the error text.
     */
    private static final String SSM_SESSION_TOKEN = "sessionToken";
    private static final String SSM_MESSAGE = "message";
    private static final String SSM_LICENSE = "license";
    private static final String SSM_CHALLENGE = "challenge";
    private static final String SSM_ERROR_CODE = "errorCode";
    private static final String SSM_ERROR_MESSAGE = "errorMessage";

    /**
     * Message codes understood by MessageHandler.handleMessage; any other code is ignored.
     */
    private static final int PROCESS_SETUP_MESSAGE = 0;
    private static final int PROCESS_TEARDOWN_MESSAGE = 1;

    /**
     * Fixed at construction by appending a path to the base url, which is used exactly as given.
     */
    private final String mSSMSetupUrl;
    private final String mSSMTearDownUrl;
    private final String mSSMRenewUrl;

    /**
     * Written by setContentToken on the caller's thread and read on the handler thread; until it
     * is set, setup sends an empty authorization value.
     */
    private String mContentToken = "";
    /**
     * Written on the handler thread by setup and teardown and on the caller's thread by renew,
     * hence volatile; empty means no session, which makes doTearDown skip the server call.
     */
    private volatile String mSessionToken = "";

    /**
     * Bound to this client's own HandlerThread, so setup and teardown messages are processed one
     * at a time in the order they were posted.
     */
    protected MessageHandler mMessageHandler;

    public interface SsmRequestListener {
        void onSetupSuccess(String token);
        void onSetupFailure(int errorType, int errorCode, String message, Exception exception);
        void onTeardownSuccess();
        void onTeardownFailure(int errorType, int errorCode, String message, Exception exception);
    }

    /**
     * Holds one listener only; addListener replaces any earlier one, and setup and teardown
     * callbacks arrive on the handler thread.
     */
    private SsmRequestListener mListener;

    /**
     * Set by mRenewResponseHandler.onFailure during a renewal request and rethrown by renew once
     * makeRequest returns.
     */
    private volatile IOException mHttpException = null;

    /**
     * Creates an instance
     * @param ssmBaseUrl base url of the SSM server
     */
    public OTVSSMClient(final String ssmBaseUrl) {
        OTVLog.i(TAG, "Enter with ssm server base url = " + ssmBaseUrl);
        mSSMSetupUrl    = ssmBaseUrl + "/v1/sessions/setup";
        mSSMTearDownUrl = ssmBaseUrl + "/v1/sessions/teardown";
        mSSMRenewUrl    = ssmBaseUrl + "/v1/renewal-license-wv";

        // The thread is started before getLooper is called, because its looper exists only once
        // the thread is running.
        HandlerThread thread = new HandlerThread("SSMHandlerThread");
        thread.start();
        mMessageHandler = new MessageHandler(thread.getLooper());

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets up session
     */
    /* package */ void setup() {
        // Returns at once; the POST happens later on the handler thread, so the result arrives
        // only through the listener.
        mMessageHandler.sendEmptyMessage(PROCESS_SETUP_MESSAGE);
    }

    /**
     * Tears session down
     */
    /* package */ void tearDown() {
        // Queued behind any pending setup on the same looper, so a teardown posted right after
        // setup runs only after that setup has finished.
        mMessageHandler.sendEmptyMessage(PROCESS_TEARDOWN_MESSAGE);
    }

    /**
     * Adds feedback listener
     * @param listener listener feedback call to be added
     */
    /* package */ void addListener(SsmRequestListener listener) {
        mListener = listener;
    }

    /**
     * Removes feedback listener
     */
    /* package */ void removeListener() {
        mListener = null;
    }

    private boolean checkResponseCode(final SimpleHttpRequest request) {
        // Any 2xx status counts as success: 204 passes, while 301 and 404 do not.
        int responseCode = request.getResponseCode();
        return 200 <= responseCode && responseCode <= 299;
    }

    /**
     * Parses the error body as JSON and reports it as a setup or teardown failure chosen by
     * errorType; the renewal type is only logged. The error code defaults to 0. An empty body
     * becomes an empty object through createJSONObject, so both defaults apply. A body that is not
     * JSON throws JSONException before the listener is called, so the caller's catch block reports
     * the failure instead.
     */
    private void handleSSMError(final SimpleHttpRequest request, int errorType) throws JSONException {
        byte[] responseData = request.getResponseData();
        int responseCode = request.getResponseCode();

        String responseStr = new String(responseData);
        OTVLog.w(TAG, "responseStr = " + responseStr);

        JSONObject ssmErrorJSObj = createJSONObject(responseStr);

        int ssmErrorCode = 0;
        if(ssmErrorJSObj.has(SSM_ERROR_CODE)) {
            ssmErrorCode = ssmErrorJSObj.getInt(SSM_ERROR_CODE);
        }

        // The message falls back from errorMessage to message to empty; for example,
        // {"message":"expired"} with no errorMessage reports "expired".
        String ssmErrorMessage = (ssmErrorJSObj.has(SSM_ERROR_MESSAGE) ? ssmErrorJSObj.getString(SSM_ERROR_MESSAGE) : "");
        if(ssmErrorMessage.isEmpty()) {
            ssmErrorMessage = (ssmErrorJSObj.has(SSM_MESSAGE) ? ssmErrorJSObj.getString(SSM_MESSAGE) : "");
        }

        if(mListener != null) {
            if (errorType == -1354) { // teardown
                mListener.onTeardownFailure(errorType, ssmErrorCode, ssmErrorMessage, new IOException("SSM TEARDOWN FAILURE"));
            } else if (errorType == -1352) { // setup
                mListener.onSetupFailure(errorType, ssmErrorCode, ssmErrorMessage, new IOException("SSM SETUP FAILURE"));
            } else { //renew
                // A renewal failure reaches the caller as renew's empty result rather than through
                // the listener.
                OTVLog.e(TAG, "Renewing SSM license failed.");
            }
        }

        OTVLog.e(TAG, "HTTP error code = " + responseCode + ", SSM error code = " + ssmErrorCode + ", message = " + ssmErrorMessage);
    }

    /**
     * Returns null when the response has no body bytes, which callers treat as an invalid
     * response. An empty body string gives an empty object instead, whose missing keys make a
     * later getString throw.
     */
    private JSONObject generateJSObjWithResponse(final SimpleHttpRequest request) throws JSONException {
        byte[] ssmSetupReponseBytes = request.getResponseData();
        JSONObject ssmSetupResponseJSObj = null;

        if(ssmSetupReponseBytes != null) {
            String responseStr = new String(ssmSetupReponseBytes);
            OTVLog.d(TAG, "setup response length = " + responseStr.length());

            ssmSetupResponseJSObj = createJSONObject(responseStr);
        }

        return ssmSetupResponseJSObj;
    }

    /**
     * Setup, teardown and renewal all send their token in the nv-authorizations header, the same
     * header name the callback uses for license requests.
     */
    private Map<String, String> generateRequestProperties(final String token) {
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "application/json");
        requestProperties.put("nv-authorizations", token);

        return requestProperties;
    }

    /**
     * Runs on the client's HandlerThread, so doSetup and doTearDown never overlap, and the
     * listener callbacks they make run on that thread.
     */
    protected class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OTVLog.d(TAG, "Enter with msg.what: " + msg.what);

            switch(msg.what) {
                case PROCESS_SETUP_MESSAGE: {
                    doSetup();
                    break;
                }

                case PROCESS_TEARDOWN_MESSAGE: {
                    doTearDown();
                    break;
                }
            }
        }

        /**
         * POSTs an empty body to the setup URL with the content token, then stores and reports the
         * sessionToken field of a 2xx response. A non-2xx status goes to handleSSMError. Any
         * exception becomes onSetupFailure with error code 0. A 2xx response with no body ends
         * without any listener call.
         */
        private void doSetup() {
            OTVLog.i(TAG, "Enter, has content token: " + !mContentToken.isEmpty());
            long startTime  = 0;
            long setupDelta = 0;

            addToOTVEventTimeline("ssm_setup_start", mContentToken, null, null);

            try {
                startTime = System.currentTimeMillis();
                SimpleHttpRequest request = createHttpPostObject(mSSMSetupUrl, mContentToken, new byte[]{}, null);
                request.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                // The measured duration is only logged.
                setupDelta = System.currentTimeMillis() - startTime;
                OTVLog.d(TAG, "SSM client setup time: " + setupDelta + "ms");

                if (checkResponseCode(request)) {
                    JSONObject ssmSetupResponseJsObj = generateJSObjWithResponse(request);
                    if (ssmSetupResponseJsObj != null) {
                        // getString throws when sessionToken is absent, which lands in the catch
                        // block as a setup failure and leaves the previous token in place.
                        mSessionToken = ssmSetupResponseJsObj.getString(SSM_SESSION_TOKEN);
                        if(mListener != null) {
                            mListener.onSetupSuccess(mSessionToken);
                        }

                        addToOTVEventTimeline("ssm_setup_success", mContentToken, mSessionToken, null);
                        OTVLog.i(TAG, "SSM Setup is successful.");
                    }
                } else {
                    addToOTVEventTimeline("ssm_setup_failure", mContentToken, null, request.getResponseCode());
                    handleSSMError(request, -1352);
                }
            } catch(Exception ex) {
                OTVLog.e(TAG, "Setup Exception = " + ex.getMessage());
                addToOTVEventTimeline("ssm_setup_failure", mContentToken, null, ex.getMessage());
                if(mListener != null) {
                    mListener.onSetupFailure(-1352, 0, ex.getMessage(), ex);
                }
            }

            OTVLog.i(TAG, "Leave");
        }

        /**
         * Contacts the server only when a session token exists, and authorizes with that session
         * token rather than the content token. The token is cleared only after a 2xx response, so
         * after a failure a later teardown retries with the same token.
         */
        private void doTearDown() {
            OTVLog.i(TAG, "Enter, has content token: " + !mContentToken.isEmpty());
            if(!mSessionToken.isEmpty()) {
                long tearDownStartTime  = 0;
                long tearDownDelta      = 0;

                addToOTVEventTimeline("ssm_teardown_start", mContentToken, mSessionToken, null);

                try {
                    tearDownStartTime = System.currentTimeMillis();

                    SimpleHttpRequest request = createHttpPostObject(mSSMTearDownUrl, mSessionToken, new byte[]{}, null);
                    request.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

                    tearDownDelta = System.currentTimeMillis()-tearDownStartTime;
                    OTVLog.d(TAG, "SSM client teardown time: " + tearDownDelta + "ms");

                    if(checkResponseCode(request)) {
                        addToOTVEventTimeline("ssm_teardown_success", mContentToken, mSessionToken, null);
                        // Cleared after the success entry is logged, so the timeline still records
                        // which session ended.
                        mSessionToken = "";
                        if(mListener != null) {
                            mListener.onTeardownSuccess();
                        }
                        OTVLog.d(TAG, "SSM teardown is successful.");
                    } else {
                        addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken, request.getResponseCode());
                        handleSSMError(request, -1354);
                    }
                } catch(Exception ex) {
                    OTVLog.e(TAG, "Teardown Exception = " + ex.getMessage());
                    addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken, ex.getMessage());
                    if(mListener != null) {
                        mListener.onTeardownFailure(-1354, 0, ex.getMessage(), ex);
                    }
                }
            } else {
                // No listener callback is made on this path.
                OTVLog.w(TAG, "Leave with no need to teardown as no setup before ....");
            }

            OTVLog.i(TAG, "Leave");
        }
    }

    /**
     * Blocks the caller's thread for a POST with 30-second connect and read timeouts. The key
     * request data is sent base64-encoded as the challenge field of a JSON body, authorized by the
     * current session token. On a 2xx response it returns the base64-decoded license field and
     * adopts the response's session token. It returns an empty array for a non-2xx status, a
     * bodiless response or any JSONException; only a transport failure captured by the response
     * handler is thrown.
     */
    public byte[] renew(ExoMediaDrm.KeyRequest request) throws IOException {
        OTVLog.i(TAG, "Enter");
        byte[] res = new byte[] {};

        try {
            addToOTVEventTimeline("ssm_renewal_start", mContentToken, mSessionToken, null);

            // NO_WRAP keeps the encoding on one line, with no newline characters inside the JSON
            // string.
            String base64KeyRequest = (Base64.encodeToString(request.getData(), Base64.NO_WRAP));

            base64KeyRequest = (base64KeyRequest == null) ? "" : base64KeyRequest;
            // The empty string yields a fresh empty object instead of being parsed.
            JSONObject licenseRenewalBodyContent = createJSONObject("");
            licenseRenewalBodyContent.put(SSM_CHALLENGE, base64KeyRequest);

            SimpleHttpRequest requestRenew = createHttpPostObject(mSSMRenewUrl, mSessionToken, licenseRenewalBodyContent.toString().getBytes(), mRenewResponseHandler);
            requestRenew.setConnectTimeout(SSM_RENEW_CONNECT_TIMEOUT_MS);
            requestRenew.setReadTimeout(SSM_RENEW_READ_TIMEOUT_MS);

            requestRenew.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
            // A failure recorded by mRenewResponseHandler during the request is rethrown here
            // instead of reading the status.
            if (mHttpException != null) {
                OTVLog.w(TAG, "Renewing license failed: " + mHttpException.getMessage());
                throw mHttpException;
            }

            if(checkResponseCode(requestRenew)) {
                JSONObject ssmLicenseRenewResponseJsObj = generateJSObjWithResponse(requestRenew);
                if(ssmLicenseRenewResponseJsObj != null) {
                    String license = ssmLicenseRenewResponseJsObj.getString(SSM_LICENSE);
                    // Later renewals and teardown use this newly issued token. If either field is
                    // missing, getString throws before res is assigned, so the method returns an
                    // empty array and the old token stays.
                    mSessionToken = ssmLicenseRenewResponseJsObj.getString(SSM_SESSION_TOKEN);

                    res = Base64.decode(license.getBytes(), Base64.NO_WRAP);
                    OTVLog.i(TAG, "Renewal successful");
                    addToOTVEventTimeline("ssm_renewal_success", mContentToken, mSessionToken, null);
                } else {
                    addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, "Response was not valid.");
                }
            } else {
                addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, requestRenew.getResponseCode());
                // This error type selects handleSSMError's renewal branch, which only logs.
                handleSSMError(requestRenew, -1353);
            }

        } catch (JSONException ex) {
            // Swallowed after logging, so a malformed response leaves res as the empty array.
            OTVLog.i(TAG, ex.getMessage());
        }

        OTVLog.i(TAG, "Leave");

        return res;
    }

    /* package */ void setContentToken(final String token) {
        // Takes effect at the next doSetup; a setup already queued reads whatever value is current
        // when it runs on the handler thread.
        mContentToken = token;
    }

    /**
     * Only a request with a response handler (renewal) clears mHttpException; setup and teardown
     * requests leave it untouched.
     */
    protected SimpleHttpRequest createHttpPostObject(final String url, final String sessionToken, final byte[] postContent, final SimpleHttpRequest.ResponseHandler handler) {
        if (handler != null) {
            mHttpException = null;
        }
        return new SimpleHttpRequest(url, generateRequestProperties(sessionToken), postContent, handler);
    }

    /**
     * Maps the empty string to a new empty object, since the JSONObject string constructor rejects
     * empty input.
     */
    protected JSONObject createJSONObject(final String jsonString) throws JSONException {
        return (jsonString.isEmpty() ? new JSONObject() : new JSONObject(jsonString));
    }

    /**
     * Only onFailure changes state, storing the throwable for renew to rethrow; onSuccess just
     * logs.
     */
    private SimpleHttpRequest.ResponseHandler mRenewResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int responseCode, Map<String, List<String>> headers, byte[] response) {
            OTVLog.i(TAG, "Http Request success");
        }

        @Override
        public void onFailure(int responseCode, Map<String, List<String>> headers, byte[] response, Throwable throwable) {
            OTVLog.w(TAG, "Http Request fail");
            mHttpException = (IOException) throwable;
        }
    };

    /**
     * Builds the extras JSON with the content token and adds the session token and error text only
     * when they are non-null. If the object ends up empty, null is passed to the timeline.
     */
    private void addToOTVEventTimeline(String action, String contentToken, String sessionToken, String message) {
        JSONObject extras = new JSONObject();

        try {
            extras.put("contentToken", contentToken);

            if (sessionToken != null) {
                extras.put("sessionToken", sessionToken);
            }

            if (message != null) {
                extras.put("error", message);
            }
        } catch (JSONException ex) {
            OTVLog.e(TAG, "Failed to build \"extras\" for the OTVEvent: " + ex.getMessage());
        }

        OTVEventTimeline.addToTimeline("SESSION_MANAGEMENT", action,
                extras.length() != 0 ? extras.toString() : null);
    }

    /**
     * Turns an HTTP status into error text, so 403 becomes "Response Code 403"; Java chooses this
     * overload whenever the last argument is an int.
     */
    private void addToOTVEventTimeline(String action, String contentToken, String sessionToken, int responseCode) {
        addToOTVEventTimeline(action, contentToken, sessionToken, "Response Code " + responseCode);
    }

    /**
     * Only the renewal request sets these timeouts; setup and teardown requests do not.
     */
    private static final int SSM_RENEW_READ_TIMEOUT_MS = 30000;
    private static final int SSM_RENEW_CONNECT_TIMEOUT_MS = 30000;
}
