/*
 * Acts as the ExoPlayer license callback for a session-managed DRM flow, holding a session through
 * OTVSSMClient. Setting the nv-authorizations key request property starts an asynchronous session
 * setup. The first executeKeyRequest blocks until the client's listener releases the setup
 * semaphore or 60 seconds pass, then POSTs to the license server with the content token and
 * session token joined in one header. After one successful license, later key requests go to the
 * client as renewals. tearDown ends the session and, in synchronous mode, waits up to 3 seconds
 * for the client's answer.
 */
package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * OTV HTTP Media Drm callback, based on ssm license server
 * @hide
 */
public final class OTVSSMHttpMediaDrmCallback extends OTVCommonMediaDrmCallback {
    private static final String TAG = "OTVSSMDrmCallback";
    private static final String AUTHORIZATION_KEY = "nv-authorizations";
    private static final int SESSION_TEARDOWN_TIMEOUT_SECONDS = 3;
    private static final int SESSION_SETUP_TIMEOUT_SECONDS = 60;
    /**
     * Set by the setup callback on the client's handler thread and cleared by tearDown; while it
     * is empty, no license POST is made.
     */
    private volatile String mSessionToken = "";
    /**
     * Stays false until the first license succeeds; while it is true, executeKeyRequest routes to
     * renewLicense, and tearDown resets it.
     */
    private volatile boolean mIsRenew = false;
    /**
     * Both semaphores start with zero permits and each callback releases one. Draining before a
     * new request discards a permit left from an earlier result, so a stale result cannot satisfy
     * the next wait.
     */
    private Semaphore mSetupSemaphore;
    private Semaphore mTeardownSemaphore;
    private SSMErrorListener mOnErrorListener;
    private OTVSSMClient mSSMClient;
    /**
     * Written on the client's handler thread and read by executeKeyRequest when setup produced no
     * session token.
     */
    private Exception mSsmException;
    private boolean mTeardownSynchronousMode;

    /**
     * Each callback stores its token or exception and fires any error event before releasing its
     * semaphore, so the waiting thread sees the result once it wakes.
     */
    private OTVSSMClient.SsmRequestListener mSSMRequestListener = new OTVSSMClient.SsmRequestListener() {
        @Override
        public void onSetupSuccess(final String token) {
            OTVLog.i(TAG, "Enter");
            mSessionToken = token;
            mSetupSemaphore.release();
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void onSetupFailure(int errorType, int errorCode, final String message, final Exception exception) {
            OTVLog.w(TAG, "Enter with errorType = " + errorType + ",errorCode = " + errorCode + " errorMessage =" + message);

            mSsmException = exception;
            fireErrorEvent(errorType, errorCode);
            mSetupSemaphore.release();
            OTVLog.w(TAG, "Leave");
        }

        @Override
        public void onTeardownSuccess() {
            OTVLog.i(TAG, "Enter");
            mTeardownSemaphore.release();
            OTVLog.i(TAG, "Leave");
        }

        @Override
        public void onTeardownFailure(int errorType, int errorCode, final String message, final Exception exception) {
            OTVLog.w(TAG, "Enter with errorType = " + errorType + ",errorCode = " + errorCode + " errorMessage =" + message);
            mSsmException = exception;
            fireErrorEvent(errorType, errorCode);
            mTeardownSemaphore.release();
            OTVLog.w(TAG, "Leave");
        }
    };

    /* package */ OTVSSMHttpMediaDrmCallback(final String defaultDefaultLicenseUrl, OTVSSMClient ssmClient, boolean synchronousTeardown) {
        super(defaultDefaultLicenseUrl);
        OTVLog.d(TAG, "Enter");

        mTeardownSynchronousMode = synchronousTeardown;
        mSetupSemaphore = new Semaphore(0);
        mTeardownSemaphore = new Semaphore(0);

        mSSMClient = ssmClient;
        // The supplied client receives this object's listener, replacing any listener it had.
        mSSMClient.addListener(mSSMRequestListener);
        OTVLog.d(TAG, "Leave");
    }

    public OTVSSMHttpMediaDrmCallback(final String defaultLicenseServerUrl, final String ssmBaseUrl) {
        this(defaultLicenseServerUrl, ssmBaseUrl, true); // by default, teardown is synchronous
    }

    public OTVSSMHttpMediaDrmCallback(final String defaultLicenseServerUrl, final String ssmBaseUrl, boolean synchronousTeardown) {
        super(defaultLicenseServerUrl);
        OTVLog.i(TAG, "Enter with defaultLicenseUrl = " + defaultLicenseServerUrl+ ",ssmLicenseUrl = " + ssmBaseUrl + ",teardownSyncMode = " + synchronousTeardown);
        mTeardownSynchronousMode = synchronousTeardown;
        mSetupSemaphore = new Semaphore(0);
        mTeardownSemaphore = new Semaphore(0);

        // Creates a private client, which starts its own handler thread.
        mSSMClient = new OTVSSMClient(ssmBaseUrl);
        mSSMClient.addListener(mSSMRequestListener);
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void setKeyRequestProperty(final String name, final String value) {
        OTVLog.d(TAG, "Enter");

        super.setKeyRequestProperty(name, value);

        // The name is matched case-insensitively; for example, setting "NV-Authorizations" to
        // "a,b" sends "a" as the content token.
        if (name.equalsIgnoreCase(AUTHORIZATION_KEY)) {
            OTVLog.i(TAG, "Start to setup SSM");

            // Clear any stale setup result before starting a new setup
            mSetupSemaphore.drainPermits();

            mSSMClient.setContentToken(tokenWorkaroundForSSMServer(value));
            // Setup runs asynchronously, and executeKeyRequest waits for its result.
            mSSMClient.setup();
        }

        OTVLog.d(TAG, "Leave");
    }

    /**
     * On the first request it waits for setup and POSTs to the request's license URL, or to the
     * default URL when that is empty. If setup timed out or left no token, it returns an empty
     * array unless the stored client exception is an IOException, which is rethrown as a callback
     * exception.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        OTVLog.i(TAG, "Enter");
        byte[] res = new byte[] {};
        if(!mIsRenew) {
            boolean waitForSetupResult = waitSSMSetupFinish(SESSION_SETUP_TIMEOUT_SECONDS);

            if(waitForSetupResult && !mSessionToken.isEmpty()) {
                String licenseServerUrl = (request.getLicenseServerUrl().isEmpty() ? mDefaultLicenseUrl : request.getLicenseServerUrl());
                try {
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start",
                            OTVEvent.buildEventExtraJson(licenseServerUrl, null));
                    res = executePost(licenseServerUrl, request.getData(), generateRequestProperties());
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success",
                            OTVEvent.buildEventExtraJson(licenseServerUrl, null));
                } catch (IOException ex) {
                    OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                            OTVEvent.buildEventExtraJson(licenseServerUrl, ex.getMessage()));
                    throw generateDrmCBException(ex);
                }

                // Set only after a successful POST, so a failed first request is retried as a
                // first request rather than as a renewal.
                mIsRenew = true;
            } else {
                OTVLog.w(TAG, "executeKeyRequest leave with setupResult: " + waitForSetupResult + ", has session token: " + !mSessionToken.isEmpty());
                if (mSsmException instanceof IOException) {
                    throw generateDrmCBException((IOException) mSsmException);
                }
            }
        } else {
            res = renewLicense(request);
        }

        OTVLog.i(TAG, "Leave");

        return res;
    }

    /**
     * Blocks in the client's renew. An IOException fires the error listener with the renewal error
     * type and code 0 before being rethrown.
     */
    private byte[] renewLicense(ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {

        byte[] res = new byte[0];

        try {
            res = mSSMClient.renew(request);
        } catch (IOException ex) {
            OTVLog.w(TAG, "got IOException: " + ex.getMessage());
            fireErrorEvent(-1353, 0);
            throw generateDrmCBException(ex);
        }

        return res;
    }


    /**
     * Clears the local token and renewal flag before the server answers, so the next key request
     * waits for a fresh setup. Returns true when there is no session or in asynchronous mode. In
     * synchronous mode it returns whether the client answered within 3 seconds, and a failure
     * callback also counts as an answer.
     */
    public boolean tearDown() {
        OTVLog.i(TAG, "Enter, has session token: " + !mSessionToken.isEmpty());

        boolean result = true;
        if (!mSessionToken.isEmpty()) {

            // Drained before posting, so a permit from an earlier teardown is not mistaken for
            // this one.
            mTeardownSemaphore.drainPermits();
            mSSMClient.tearDown();
            mSessionToken = "";
            mIsRenew = false;

            if (mTeardownSynchronousMode) {
                result = false;
                try {
                    result = waitSSMTeardownFinish(SESSION_TEARDOWN_TIMEOUT_SECONDS);
                } catch (InterruptedException e) {
                    OTVLog.w(TAG, "SSM teardown thread interrupted: " + e.getMessage());
                    // Restores the interrupt flag; result stays false.
                    Thread.currentThread().interrupt();
                }

                OTVLog.i(TAG, "Leave with " + result);
            }
        }

        return result;
    }

    public void setOnErrorListener(final SSMErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Copies the properties under their lock, then appends the session token to the authorization
     * value, so "abc" with session "s1" becomes "abc,s1".
     */
    private Map<String, String> generateRequestProperties() {
        Map<String, String> currentProperties;
        synchronized (mKeyRequestProperties) {
            currentProperties = new HashMap<>(this.mKeyRequestProperties);
        }
        String auth = currentProperties.get(AUTHORIZATION_KEY);
        currentProperties.put(AUTHORIZATION_KEY, auth + "," + mSessionToken);

        return currentProperties;
    }

    /**
     * For example, "a,b,c" gives "a", and a value without commas is returned whole.
     */
    private String tokenWorkaroundForSSMServer(final String value) {
        // Only the first token of a comma-separated list is sent to the SSM server
        String []tokens = value.split(",");

        return tokens[0];
    }

    /**
     * Runs on whichever thread reports the error: the client's handler thread for setup and
     * teardown, or the caller's thread for renewal.
     */
    private void fireErrorEvent(int errorType, int errorCode) {
        if (mOnErrorListener != null) {
            OTVLog.w(TAG, "Fire error event...");
            mOnErrorListener.onError(errorType, errorCode);
        }
    }

    /**
     * Returns true at once while a session token is held, so only the first request after setup or
     * teardown waits. Both success and failure callbacks release the permit, so true means setup
     * finished, not that it succeeded.
     */
    private boolean waitSSMSetupFinish(int seconds) {
        if (!mSessionToken.isEmpty()) {
            return true;
        }

        boolean result = false;
        try {
            result = mSetupSemaphore.tryAcquire(seconds, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            OTVLog.w(TAG, e.getMessage());
            // Restores the interrupt flag, and the result stays false.
            Thread.currentThread().interrupt();
        }
        if(!result) {
            OTVLog.w(TAG, "SSM client setup has timed out beyond " + seconds + " seconds");
        }

        return result;
    }

    /**
     * Unlike the setup wait, this lets InterruptedException propagate to tearDown.
     */
    private boolean waitSSMTeardownFinish(int seconds) throws InterruptedException {
        boolean result =  mTeardownSemaphore.tryAcquire(seconds, TimeUnit.SECONDS);
        if(!result) {
            OTVLog.w(TAG, "SSM client teardown has timed out beyond " + seconds + " seconds");
        }
        return result;
    }
}
