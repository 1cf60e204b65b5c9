/*
 * Runs queued provisioning and license requests on the looper it is given, calling back into
 * OTVConnectManager. The manager posts MESSAGE_REQUEST_PROVISIONING, or MESSAGE_REQUEST_LICENSE
 * with a RequestLicenseParams as obj, and handleMessage dispatches each to handleProvision or
 * handleRequestLicense on that looper's thread.
 */
package dorsafen.otv.sdk.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

class ConnectMessageHandler extends Handler {

    public static final int MESSAGE_REQUEST_PROVISIONING = 1;
    public static final int MESSAGE_REQUEST_LICENSE = 2;

    private static final String TAG = "ConnectMessageHandler";

    /**
     * Held weakly so queued messages do not keep the manager alive; once the manager has been
     * collected, messages are dropped.
     */
    private WeakReference<OTVConnectManager> mConnectManager = null;

    ConnectMessageHandler(Looper looper, OTVConnectManager connectManager) {
        super(looper);
        OTVLog.i(TAG, "Enter");
        mConnectManager = new WeakReference<>(connectManager);
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void handleMessage(Message msg) {
        OTVLog.i(TAG, "Enter with msg.what: " + msg.what);

        OTVConnectManager connectManager = mConnectManager.get();
        if (connectManager != null) {
            // Messages with any other what value are ignored.
            switch (msg.what) {
                case MESSAGE_REQUEST_PROVISIONING: {
                    connectManager.handleProvision();
                    break;
                }
                case MESSAGE_REQUEST_LICENSE: {
                    RequestLicenseParams params = (RequestLicenseParams)msg.obj;
                    connectManager.handleRequestLicense(params.getSessionID(), params.getSignalization());
                    break;
                }
            }
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Carries the session id and signalization arrays to the handler thread as given.
     */
    static class RequestLicenseParams {
        private byte[] mSessionID;
        private byte[] mSignalization;

        RequestLicenseParams(byte[] sessionID, byte[] signalization) {
            mSessionID = sessionID;
            mSignalization = signalization;
        }

        byte[] getSessionID() {
            return mSessionID;
        }

        byte[] getSignalization() {
            return mSignalization;
        }
    }
}
