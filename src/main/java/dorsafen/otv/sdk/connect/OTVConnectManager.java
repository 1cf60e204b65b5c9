/*
 * Owns the process-wide MediaDrm for the Connect scheme and the background thread that provisions
 * the device and fetches licenses for it. createInstance builds the singleton, which sets the
 * plugin log configuration and the OpVault property. ConnectDecryptor borrows the MediaDrm and
 * calls requestLicense, which posts a message that ConnectMessageHandler runs on the handler
 * thread through handleRequestLicense. provision takes the same path through handleProvision and
 * reports to its listener. releaseInstance releases the decryptor factory, closes MediaDrm and
 * stops the thread.
 */
package dorsafen.otv.sdk.connect;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.util.Util;

import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.hls.PRMDecryptorFactory;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class OTVConnectManager {

    private static final String TAG = "OTVConnectManager";

    /* DRM scheme UUID of the Connect plugin */
    private static final UUID DORSAFEN_CONNECT_DRM_UUID =
            UUID.fromString("adb41c24-2dbf-4a6d-958b-4457c0d27b95");

    /**
     * Property names written on the MediaDrm: one takes the JSON log configuration, the other the
     * OpVault bytes.
     */
    private static final String LOG_LEVEL_PROPERTY = "dorsafenLogLevel";
    private static final String OPVAULT_PROPERTY = "dorsafenOpVault";

    /**
     * Log levels chosen by getConnectLogConfig from OTVLog.logLevel().
     */
    private static final int CCL_LOG_LEVEL_ERRORS = 0;
    private static final int CCL_LOG_LEVEL_ALL    = 2;

    private static final int PLUGIN_LOG_LEVEL_DEBUG   = 4;
    private static final int PLUGIN_LOG_LEVEL_WARNING = 8;

    /**
     * Performs the provisioning and key-request exchanges that handleProvision and
     * handleRequestLicense send out.
     */
    private OTVMediaDrmCallback mOTVConnectDrmCallback;
    private Handler mConnectMessageHandler;
    private HandlerThread mHandlerThread;
    private MediaDrm mConnectMediaDrm;
    private byte[] mOpVault;

    /**
     * Set by provision; handleProvision dereferences it, so provisioning must go through
     * provision.
     */
    private OTVConnectProvisionListener mOTVConnectProvisionListener = null;

    private static final String MIME_TYPE = "video/mp4";
    /**
     * Set by createInstance and cleared by releaseInstance; null before creation and after
     * release.
     */
    private static OTVConnectManager gConnectManagerInstance = null;

    /**
     * If the scheme is unsupported, the thread that was already started is stopped before the
     * exception is rethrown.
     */
    private OTVConnectManager(byte[] opv, OTVMediaDrmCallback otvMediaDrmCallback) throws UnsupportedSchemeException {
        OTVLog.i(TAG, "Enter");

        mOTVConnectDrmCallback = otvMediaDrmCallback;
        mOpVault = opv;

        mHandlerThread = new HandlerThread("ConnectHandlerThread");
        mHandlerThread.start();

        mConnectMessageHandler = new ConnectMessageHandler(mHandlerThread.getLooper(), this);
        try {
            mConnectMediaDrm    = new MediaDrm(DORSAFEN_CONNECT_DRM_UUID);
        } catch (UnsupportedSchemeException e) {
            mHandlerThread.quitSafely();
            throw e;
        }

        OTVLog.always(TAG,"Connect Plugin Version: "+mConnectMediaDrm.getPropertyString("version"));

        mConnectMediaDrm.setPropertyString(LOG_LEVEL_PROPERTY, getConnectLogConfig());
        mConnectMediaDrm.setPropertyByteArray(OPVAULT_PROPERTY, mOpVault);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Takes its MediaDrm, handler and thread from the caller and starts that thread. It sets the
     * log configuration but not the OpVault property.
     */
    OTVConnectManager(byte[] opv,
                             OTVMediaDrmCallback otvMediaDrmCallback,
                             MediaDrm mediaDrm,
                             Handler messageHandler,
                             HandlerThread handlerThread) {
        OTVLog.i(TAG, "Enter");

        mOTVConnectDrmCallback = otvMediaDrmCallback;

        mOpVault = opv;

        mHandlerThread = handlerThread;
        mHandlerThread.start();

        mConnectMessageHandler = messageHandler;
        mConnectMediaDrm    = mediaDrm;
        mConnectMediaDrm.setPropertyString(LOG_LEVEL_PROPERTY, getConnectLogConfig());

        OTVLog.i(TAG, "Leave");
    }

    /**
     * This method create a Singleton of OTVConnectManager instance
     * Later calls have no effect while an instance exists
     * @param opv         Dorsafen OpVault
     *
     * @throws UnsupportedSchemeException if Secure DRM cannot be supported.
     */
    public static void createInstance(byte[] opv, OTVMediaDrmCallback otvMediaDrmCallback) throws UnsupportedSchemeException  {
        OTVLog.i(TAG, "Enter");
        if (gConnectManagerInstance == null) {
            gConnectManagerInstance = new OTVConnectManager(opv, otvMediaDrmCallback);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * This method returns a single global instance of the OTVConnectManager
     * @return OTVConnectManager instance
     */
    public static OTVConnectManager getInstance() {
        return gConnectManagerInstance;
    }

    /**
     * This method release a instance of OTVConnectManager
     */
    public static void releaseInstance() {
        OTVLog.i(TAG, "Enter");

        // Decryptors from the factory are released before the shared MediaDrm they borrow is
        // closed.
        PRMDecryptorFactory.release();

        if (gConnectManagerInstance != null) {
            gConnectManagerInstance.release();
            gConnectManagerInstance = null;
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     *
     * This method check if Connect is provisioned
     * @return True if Connect is provisioned, otherwise false
     */
    public boolean isProvisioned() {
        // Opening and closing a session probes provisioning; a busy resource also yields false, so
        // false does not always mean unprovisioned.
        OTVLog.i(TAG,"Enter");

        boolean provisioned = true;
        //Do open & close session in order to check if Connect is provisioned.
        try {
            byte[] sessionId = mConnectMediaDrm.openSession();
            mConnectMediaDrm.closeSession(sessionId);
        } catch (NotProvisionedException e) {
            provisioned = false;
            OTVLog.i(TAG,"Connect DRM is not provisioned yet.");
        } catch(ResourceBusyException e) {
            provisioned = false;
            OTVLog.i(TAG,"Got Resource busy exception.");
        }

        OTVLog.i(TAG,"Leave with provisioned "+provisioned);
        return provisioned;
    }

    /**
     * This method would trigger provisioning scenario.
     * @param onProvisionListener - would called when provisioning completes or error occurs
     *
     */
    public void provision(OTVConnectProvisionListener onProvisionListener) {
        OTVLog.i(TAG, "Enter");

        mOTVConnectProvisionListener = onProvisionListener;
        // Handled asynchronously on the handler thread; the listener is called from there.
        Message msg = Message.obtain(mConnectMessageHandler, ConnectMessageHandler.MESSAGE_REQUEST_PROVISIONING);
        mConnectMessageHandler.sendMessage(msg);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * This method would release the resources owned by this instance
     */
    public void release(){
        OTVLog.i(TAG, "Enter");
        closeMediaDrm();
        // quitSafely lets messages already due run, then ends the looper.
        mHandlerThread.quitSafely();
        OTVLog.i(TAG, "Leave");
    }

    /**
     *
     * @return reference of a MediaDrm instance
     */
    MediaDrm getMediaDrm() { return mConnectMediaDrm; }

    /**
     * This method will start a request license process.
     * @param sessionID the session ID related with this request.
     * @param signalization the signalization related with this request ( in Connect, prm syntax).
     */
    void requestLicense(byte[] sessionID, byte[] signalization) {
        OTVLog.i(TAG, "Enter");

        // The arrays are handed to the handler thread by reference.
        Message msg = Message.obtain(mConnectMessageHandler,
                ConnectMessageHandler.MESSAGE_REQUEST_LICENSE,
                new ConnectMessageHandler.RequestLicenseParams(sessionID, signalization));
        mConnectMessageHandler.sendMessage(msg);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * This method handles a provision immediately
     */
    void handleProvision() {
        OTVLog.i(TAG, "Enter");
        try
        {
            MediaDrm.ProvisionRequest req = mConnectMediaDrm.getProvisionRequest();

            byte [] response = mOTVConnectDrmCallback.executeProvisionRequest(DORSAFEN_CONNECT_DRM_UUID, new ExoMediaDrm.ProvisionRequest(req.getData(), req.getDefaultUrl()));
            mConnectMediaDrm.provideProvisionResponse(response);
            // Every failure, including the catch-all case, is reported through onProvisionError.
            mOTVConnectProvisionListener.onProvisionCompleted();
        } catch (DeniedByServerException e) {
            OTVLog.w(TAG, "The provision request is denied by Server :" + e.getMessage());
            mOTVConnectProvisionListener.onProvisionError(e);
        } catch (Exception e) {
            OTVLog.w(TAG,"Request provision failed : " + e.getMessage());
            mOTVConnectProvisionListener.onProvisionError(e);
        }
        OTVLog.i(TAG, "Leave");
    }

    private void closeMediaDrm()
    {
        // Close mediaDrm
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mConnectMediaDrm.close();
        }
        else {
            mConnectMediaDrm.release();
        }
    }

    /**
     * This method handles a request license immediately
     * @param sessionID the session ID related with this request.
     * @param signalization the signalization related with this request ( in Connect, prm syntax).
     */
    void handleRequestLicense(byte[] sessionID, byte[] signalization) {
        // Failures are only logged. The waiting decryptor sees no key status change and times out
        // after 30 s with -3002.
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG,"Session ID = "+Util.fromUtf8Bytes(sessionID)+" signalization = "+Util.fromUtf8Bytes(signalization));
        try {

            // Requests streaming keys for video/mp4, with options supplied by the callback.
            MediaDrm.KeyRequest keyRequest = mConnectMediaDrm.getKeyRequest(sessionID, signalization, MIME_TYPE,
                MediaDrm.KEY_TYPE_STREAMING, mOTVConnectDrmCallback.getKeyRequestOptions());

            ExoMediaDrm.KeyRequest keyRequestExo = new ExoMediaDrm.KeyRequest(keyRequest.getData(), keyRequest.getDefaultUrl());
            OTVLog.longMessage(TAG,Util.fromUtf8Bytes(keyRequest.getData()));
            byte[] keyResponse = mOTVConnectDrmCallback.executeKeyRequest(DORSAFEN_CONNECT_DRM_UUID, keyRequestExo);

            // Once the keys are installed, the resulting key status change reaches
            // ConnectDecryptor's listener, which wakes any waiting decryptData.
            mConnectMediaDrm.provideKeyResponse(sessionID, keyResponse);
            OTVLog.i(TAG, "Request license successfully.");
        } catch (NotProvisionedException e) {
            OTVLog.e(TAG, "The device is not provisioned. "+e.getMessage());
        } catch (DeniedByServerException e) {
            OTVLog.e(TAG, "The server rejected the license request: " + e.getMessage());
        } catch (Exception e) {
            OTVLog.e(TAG, "Got general exception: " + e.getMessage());
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Log level 2 or higher gives {"ccl":2,"plugin":4}; anything lower gives {"ccl":0,"plugin":8}.
     */
    private static String getConnectLogConfig() {
        JSONObject object = new JSONObject();
        int cclLogLevel, pluginLogLevel;
        if (OTVLog.logLevel() >= 2) {
            cclLogLevel    = CCL_LOG_LEVEL_ALL;
            pluginLogLevel = PLUGIN_LOG_LEVEL_DEBUG;
        } else {
            cclLogLevel    = CCL_LOG_LEVEL_ERRORS;
            pluginLogLevel = PLUGIN_LOG_LEVEL_WARNING;
        }

        try {
            object.put("ccl",    cclLogLevel);
            object.put("plugin", pluginLogLevel);
        }
        catch (JSONException e)  { OTVLog.w(TAG, e.getMessage()); }

        return object.toString();
    }
}
