/*
 * Manages a DRM engine singleton (PakCore): it sets the engine up, reports its readiness, fetches
 * and imports licenses through an app-supplied callback, and tells registered session listeners
 * when keys load or fail. Engine notifications arrive on listener lambdas that only post numbered
 * messages to mPrmMessageHandler, which runs on its own HandlerThread, and the package-private
 * handle* methods carry out the matching work; the handler gets this manager in its constructor.
 * preparePAK must succeed before initializePrmWithCallbacks, downloadLicense or removeLicense can
 * do anything, and releasePAK undoes it. Every engine access goes through getDrmAgent, which
 * yields null when Utils.isUTTest() is false or no instance exists.
 */
package dorsafen.otv.sdk.prm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.cpak.api.EPakReleaseAction;
import dorsafen.cpak.api.IPakCoreLicense;
import dorsafen.cpak.api.IPakCoreLogProvider;
import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreAndroidPlatformParameters;
import dorsafen.cpak.api.PakCoreDebugSettings;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Private class (not part of the SDK) intended to manage PAK
 */
public final class OTVPRMManager {

    private static final String TAG = "OTVPRMManager";

    /**
     * Shared log text for the early return taken by each public entry point when Utils.isUTTest()
     * returns false.
     */
    private static final String LEAVE_PAK_NOT_SUPPORTED = "Leave with PAK not supported";

    /**
     * Both callbacks are set by initializePrmWithCallbacks and read later by the handle* methods;
     * until then they stay null.
     */
    private OTVPRMNonSilentCallback mOTVPRMNonSilentCallback = null;
    private OTVPAKReadyListener mOTVPAKReadyListener = null;

    /**
     * A copy-on-write list lets the fire methods iterate a stable snapshot even if listeners are
     * added or removed during delivery.
     */
    private List<OTVPRMSessionEventListener> mPRMEventListenerList = new CopyOnWriteArrayList<>();
    private static final String WITH_PRM_FLAVOR = "withprm";
    /**
     * Keys looked up in each license map by generateLicensesList; a map lacking a key yields null
     * for that field.
     */
    private static final String LICENSE_DCM = "dcm";
    private static final String LICENSE_DMM = "dmm";
    private static final String LICENSE_SIGNALING = "signaling";

    /**
     * Target of every message posted below; it must be set before any engine listener fires, which
     * both constructors ensure.
     */
    private Handler mPrmMessageHandler;

    /**
     * Runs on the engine's notification thread, so it only posts message 6 and leaves the work to
     * the handler thread.
     */
    private IPakCoreNotifListener mLicenseImportationStateChangedListener = () -> {
        OTVLog.v(TAG, "Enter");

        OTVLog.i(TAG, "Send MESSAGE_IMPORT_LICENSES_CHANGED event");
        // 6: import licenses changed
        Message message = Message.obtain(mPrmMessageHandler, 6);
        mPrmMessageHandler.sendMessage(message);

        OTVLog.v(TAG, "Leave");
    };

    /**
     * Forwards engine log text into OTVLog at warning level; it is installed only by enablePakLog.
     */
    private IPakCoreLogProvider mPakCoreLogProvider = xMessage -> OTVLog.w(TAG, "PAK Log: " + xMessage);

    // Listener used to detect change of PAK state
    private IPakCoreNotifListener mPakStateChangedListener = () -> {
        OTVLog.d(TAG, "send message of PakStateChanged");
        // 2: PAK state changed
        Message message = Message.obtain(mPrmMessageHandler, 2);
        mPrmMessageHandler.sendMessage(message);
    };

    // Listener used to detect change of Session
    private IPakCoreNotifListener mPakSessionsChangedListener = () -> {
        OTVLog.d(TAG, "send message of SessionsChanged");
        // 3: sessions changed
        Message message = Message.obtain(mPrmMessageHandler, 3);
        mPrmMessageHandler.sendMessage(message);
    };

    //Listener used to detect change of Access
    private IPakCoreNotifListener mPakAccessChangedListener = () -> {
        OTVLog.d(TAG, "send message of AccessChanged");
        // 4: access changed
        Message message = Message.obtain(mPrmMessageHandler, 4);
        mPrmMessageHandler.sendMessage(message);
    };


    /**
     * Starts a dedicated thread and binds the handler to its looper, so every posted message is
     * processed in order on that one thread rather than on the engine's callback threads.
     */
    public OTVPRMManager() {
        OTVLog.i(TAG, "Enter");
        final HandlerThread handlerThread = new HandlerThread("PRMMsgHandlerThread");
        handlerThread.start();

        mPrmMessageHandler = new PRMMessageHandler(handlerThread.getLooper(), this);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Package-private entry that takes the handler directly and starts no thread.
     */
    OTVPRMManager(final PRMMessageHandler xMessageHandlerMock) {
        mPrmMessageHandler = xMessageHandlerMock;
    }

    /**
     * @brief This function is to prepare the PAK
     */

    public boolean preparePAK(Context context, byte[] opVault) {
        OTVLog.i(TAG, "Enter");

        // Any method that uses the engine first checks Utils.isUTTest(); when it is false the
        // engine is never created here.
        if (!Utils.isUTTest()) {
            OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
            return false;
        } else if (PakCore.getInstance() != null && isPrmInitialized()) {
            OTVLog.i(TAG, "Leave with "+"PakCore has been initialized ");
            return true;
        }
        PakCore.createInstance();
        final PakCore pakCore = PakCore.getInstance();
        if (pakCore == null) {
            OTVLog.e(TAG, "Leave with "+" PakCore createInstance failed!");
            return false;
        }

        OTVLog.always(TAG, "CPAK version: " + pakCore.getVersion());

        // The platform parameters must carry the context, operator vault and user store path
        // before start is called; each failed step returns false at once.
        final PakCoreAndroidPlatformParameters pakCoreAndroidPlatformParameters =
                (PakCoreAndroidPlatformParameters) pakCore.getPlatformParameters();
        if (pakCoreAndroidPlatformParameters == null 	) {
            OTVLog.e(TAG,"PakCore getPlatformParameters failed");
            return false;
        }
        pakCoreAndroidPlatformParameters.setContext(context);

        if (!pakCoreAndroidPlatformParameters.setOperatorVaultBuffer(opVault)) {
            OTVLog.e(TAG, "Leave failure with invalid opVault");
            return false;
        }

        // The user store is kept in the app's private files directory
        if (!pakCoreAndroidPlatformParameters.setUserStoreFilePath(context.getFilesDir().toString()) 	) {
            OTVLog.e(TAG, "Leave failure setUserStoreFilePath with "
                     + context.getFilesDir().toString());
            return false;
        }

        enablePakLog();

        // Listeners are attached before start so notifications raised from start onwards reach the
        // handler.
        registerListeners();

        OTVLog.always(TAG,"to call start");

        if (!pakCore.start()) {
            OTVLog.e(TAG, "Leave with "+"pakCore start failed");
            return false;
        }

        OTVLog.i(TAG, "Leave with success");
        return true;
    }
    private void enablePakLog() {
        // Engine logging is enabled only when OTVLog.logLevel() is at least 2, and then only at
        // WARNING level.
        if (Utils.isUTTest() && OTVLog.logLevel() >= 2 ) {
            final PakCoreDebugSettings debugSettings = PakCore.getInstance().getDebugSettings();
            debugSettings.setLogProvider(mPakCoreLogProvider);
            debugSettings.setLevel(PakCoreDebugSettings.EPakCoreDebugLevel.WARNING);
        }
    }
    /**
     * @param xOTVPRMNonSilentCallback one of the prm callback
     * @param xOTVPAKReadyListener client can register callback to get notified when PAK is ready
     * @brief Stores the callbacks and requests initialization when the PAK needs a server connection.
     */
    public void initializePrmWithCallbacks(final OTVPRMNonSilentCallback xOTVPRMNonSilentCallback,
                                           final OTVPAKReadyListener xOTVPAKReadyListener) {
        OTVLog.i(TAG, "Enter");

        // The callbacks are stored before the support checks, so they are kept even when the
        // method returns early.
        mOTVPRMNonSilentCallback = xOTVPRMNonSilentCallback;
        mOTVPAKReadyListener = xOTVPAKReadyListener;

        if (!Utils.isUTTest()) {
            OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
            return;
        } else if (PakCore.getInstance() == null) {
            OTVLog.e(TAG, "Leave with Pak instance is not valid!");
            return;
        }

        // Only ERROR_CONNECTION_REQUIRED triggers the server round trip; in any other state
        // nothing is posted. getPakState throws a NullPointerException if the agent is null.
        if (getPakState() == PakCoreDrmAgent.EPakState.ERROR_CONNECTION_REQUIRED) {
            // 1: request initialization
            Message message = Message.obtain(mPrmMessageHandler, 1);
            mPrmMessageHandler.sendMessage(message);
            OTVLog.i(TAG,"send message MESSAGE_REQUEST_INITIALIZATION");
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Returns true only when the agent exists and its state is READY; an unavailable engine gives
     * false.
     */
    public boolean isPrmInitialized()
    {
        final PakCoreDrmAgent drmAgent = getDrmAgent();

        if (drmAgent == null) {
            OTVLog.e(TAG, "Leave with "+"Instance of drmAgent is null");
            return false;
        }

        return (drmAgent.getState() == PakCoreDrmAgent.EPakState.READY);
    }

    /**
     * releasePAK
     * @param xErasePakDatabase : Flag to indiciate if user storage file must be deleted.
     *
     */
    public void releasePAK(boolean xErasePakDatabase) {
        OTVLog.i(TAG, "Enter with xErasePakDatabase : "+xErasePakDatabase);

        if (!Utils.isUTTest()) {
            OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
            return;
        } else if (PakCore.getInstance() == null) {
            OTVLog.e(TAG, "Leave with Pak instance is not valid!");
            return;
        }

        // Listeners are detached first because getDrmAgent needs the instance that releaseInstance
        // destroys.
        unregisterListeners();

        final EPakReleaseAction pakAction;

        // true selects PAK_RELEASE_ERASE_DB, false PAK_RELEASE_DEFAULT.
        if (xErasePakDatabase) {
            pakAction = EPakReleaseAction.PAK_RELEASE_ERASE_DB;
        } else {
            pakAction = EPakReleaseAction.PAK_RELEASE_DEFAULT;
        }

        PakCore.releaseInstance(pakAction);

        OTVLog.i(TAG, "Leave");
    }
    /**
     * add an PRM session event listener
     *
     * @param xListener the prm sessoin event listener to add
     */
    public void addPRMSessionEventListener(final OTVPRMSessionEventListener xListener) {
        OTVLog.i(TAG, "Enter");
        // The contains check keeps one entry per listener, so each fire method notifies a listener
        // once per event.
        if (!mPRMEventListenerList.contains(xListener)) {
            mPRMEventListenerList.add(xListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * remove an PRM session event listener
     *
     * @param xListener the prm sessoin event listener to remove
     */
    public final void removePRMSessionEventListener(final OTVPRMSessionEventListener xListener) {
        OTVLog.i(TAG, "Enter");
        if (mPRMEventListenerList.contains(xListener)) {
            mPRMEventListenerList.remove(xListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Download license
     *
     * @param xPrmSyntax
     * @param xContentID the content id of the license to download
     * @param xPersistLicense Flag to keep license on storage, or not
     */
    public void downloadLicense(String xPrmSyntax, String xContentID, boolean xPersistLicense) {
        OTVLog.i(TAG, "Enter");
        // The content ID is checked before the support check here, so an empty ID returns before
        // anything else is logged.
        if ((xContentID == null) || xContentID.isEmpty()) {
            OTVLog.e(TAG, "Leave with "+"contentId is invalid!");
            return;
        }

        if(!Utils.isUTTest()){
            OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
            return;
        }else if(PakCore.getInstance() == null) {
            OTVLog.e(TAG, "Leave with "+ "Pak instance is invalid!");
            return;
        }

        // xPrmSyntax is only logged; it is not passed on.
        OTVLog.i(TAG, "PRM syntax is: " + xPrmSyntax + " Content id is: " + xContentID
              + "Persist license is:" + xPersistLicense);
        // 5: download license
        final Message message = Message.obtain(mPrmMessageHandler, 5, xPersistLicense ? 1 : 0, 0, xContentID);

        mPrmMessageHandler.sendMessage(message);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Remove license
     *
     * @param xPrmSyntax
     * @param xContentID the content id of the license to remove
     */
    public void removeLicense(String xPrmSyntax, String xContentID) {
        OTVLog.i(TAG, "Enter");

        if (!Utils.isUTTest()) {
            OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
            return;
        } else if ((xContentID == null) || xContentID.isEmpty()) {
            OTVLog.e(TAG, "Leave with "+"contentId is invalid!");
            return;
        }

        OTVLog.i(TAG, "PRM syntax is: " + xPrmSyntax +" Content id is: " + xContentID);

        // No separate instance check is needed: getDrmAgent returns null when there is no engine
        // instance.
        final PakCoreDrmAgent drmAgent = getDrmAgent();
        if (drmAgent == null) {
            OTVLog.e(TAG, "Leave with "+"null agent");
            return ;
        }

        OTVLog.i(TAG, "Delete the download license with contentId = " + xContentID);

        // All stored entitlements for the content ID are erased in one call; an empty list is only
        // logged as a warning.
        final List<PakCoreDrmEntitlement> availableDrmEntitlements =
            drmAgent.generateListOfStoredDrmEntitlements(null, xContentID);
        if (availableDrmEntitlements.isEmpty()) {
            OTVLog.w(TAG,"Can not remove license with "+" contentId = " + xContentID);
        } else {
            drmAgent.eraseStoredEntitlements(availableDrmEntitlements);
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * @brief handle PRM session loaded, fire OTVPRMSessionLoadedEvent to all event listeners found in
     * {@link #mPRMEventListenerList}
     */
    private void firePrmSessionLoadedEvent() {
        OTVLog.i(TAG,"The license is loaded.");
        // Each listener gets onPrmKeysLoadedSuccess with no indication of which session was
        // granted.
        for (final OTVPRMSessionEventListener listener : mPRMEventListenerList) {
            listener.onPrmKeysLoadedSuccess();
        }
    }

    /**
     * @brief when error occurred during PRM session, fire OTVPRMSessionErrorEvent all event listeners found in
     * {@link #mPRMEventListenerList}
     */
    private void firePrmSessionErrorEvent(int xErrorCode) {
        // Each listener receives its own new exception carrying the same code; only expired and
        // invalid-entitlement codes are also logged.
        for (final OTVPRMSessionEventListener listener : mPRMEventListenerList) {
            listener.onPrmKeysLoadedFail(new OTVPRMException(xErrorCode));
        }

        switch (xErrorCode) {
            case OTVPRMException.ERROR_LICENSE_EXPIRED:
                OTVLog.w(TAG, "The license is expired.");
                break;
            case OTVPRMException.ERROR_INVALID_ENTITLEMENT:
                OTVLog.w(TAG, "The entitlement is invalid.");
                break;
        }
    }

    /**
     * Runs the server initialization round trip: the agent builds a payload with the callback's
     * private data, the callback exchanges it, and the reply payload initializes the agent.
     */
    void handleInitializationRequest()
    {
        OTVLog.i(TAG, "Enter");

        final PakCoreDrmAgent drmAgent = getDrmAgent();

        if (drmAgent == null) {
            OTVLog.e(TAG, "Leave with "+"null agent");
            return;
        }

        String deviceId = drmAgent.getDeviceId();
        String deviceUniqueId = drmAgent.getDeviceUniqueId();
        OTVLog.i(TAG, "deviceId = "+deviceId+", deviceUniqueId = "+deviceUniqueId);

        // The payload is built outside the try block, so an exception here propagates to the
        // caller instead of reaching onError.
        final String initializationPayloadForServer = drmAgent.getInitializationPayloadForServer(mOTVPRMNonSilentCallback.getInitializationClientProtectedPrivateData());
        try {
            final Pair<String, List<Map<String, String>>> result = mOTVPRMNonSilentCallback.executeInitializeRequest(deviceId, initializationPayloadForServer);

            // An empty reply payload reports onError but does not skip the next step: licenses in
            // result.second are still imported.
            if (result.first.isEmpty()) {
                OTVLog.e(TAG, "InitializeRequest returned empty payload");
                mOTVPAKReadyListener.onError();
            } else {
                drmAgent.initialize(result.first);
            }
            // Licenses delivered with initialization are always imported persisted (true).
            importPakLicenses(drmAgent, result.second, true);
        } catch (Exception e) {
            OTVLog.e(TAG, "InitializeRequest exception ");
            mOTVPAKReadyListener.onError();
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * For each session waiting for an entitlement whose entitlement is MISSING, starts watching
     * access changes and requests a license; every other combination is ignored.
     */
    void handleSessionChanged()
    {
        OTVLog.v(TAG, "Enter");

        final List<PakCoreDrmSession> sessionList = getDrmSessions();
        if (sessionList == null ) {
            return;
        } else {
            OTVLog.d(TAG,"The session list size is: " + sessionList.size());
            for (final PakCoreDrmSession session : sessionList) {
                printStates(session);

                final PakCoreDrmSession.EDRMSessionStatus sessionStatus = session.getStatus();
                final PakCoreDrmEntitlement entitlement = session.getRelatedDrmEntitlement();
                final PakCoreDrmEntitlement.EEntitlementState entitlementState =
                        (PakCoreDrmEntitlement.EEntitlementState) entitlement.getState();

                switch (sessionStatus) {
                    case WAITING_FOR_ENTITLEMENT:
                        switch (entitlementState) {
                            case MISSING:
                                session.addAccessChangedListener(mPakAccessChangedListener);
                                // Without a callback the access listener is still attached, but no
                                // license is requested.
                                if (mOTVPRMNonSilentCallback != null) {
                                    handleRequestLicense(entitlement);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

            }

        }
        OTVLog.v(TAG, "Leave");
    }

    void handleStateChanged()
    {
        OTVLog.v(TAG,"Enter");
        // READY calls onReady, the four fatal states call onError, and any other state only gets
        // logged.
        final PakCoreDrmAgent.EPakState pakState = getPakState();
        if (mOTVPAKReadyListener != null) {
            if (pakState == PakCoreDrmAgent.EPakState.READY) {
                mOTVPAKReadyListener.onReady();
            } else if (pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR
                    || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_OPERATOR
                    || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_PHONE_STATE_PERMISSION
                    || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_STORAGE_PERMISSION) {
                mOTVPAKReadyListener.onError();
            }
        }
        // The state is read a second time for the log, so it may differ from the one acted on
        // above.
        OTVLog.i(TAG, "PAK new state is : " + getPakState());
        OTVLog.v(TAG, "Leave");
    }

    /**
     * Walks every session, not only the one whose access changed, so a single change can fire
     * events for several sessions, including repeat loaded events for sessions already GRANTED.
     */
    void handleSessionAccessChanged()
    {
        OTVLog.v(TAG, "Enter");

        final List<PakCoreDrmSession> sessionList = getDrmSessions();
        if (sessionList == null ) {
            return;
        } else {
            for (final PakCoreDrmSession session : sessionList) {

                printStates(session);

                final PakCoreDrmSession.EDRMAccess access = session.getAccess();
                switch (access) {
                    case DENIED_EXPIRED:
                        firePrmSessionErrorEvent(OTVPRMException.ERROR_LICENSE_EXPIRED);
                        break;
                    case DENIED_INVALID_ENTITLEMENT:
                        firePrmSessionErrorEvent(OTVPRMException.ERROR_INVALID_ENTITLEMENT);
                        break;
                    case GRANTED:
                        firePrmSessionLoadedEvent();
                        break;
                    default:
                        break;
                }

            }
        }
        OTVLog.v(TAG, "Leave");
    }

    /**
     * xContentId arrives as Object and is cast to String; xPersistLicense is treated as true when
     * non-zero.
     */
    void handlePredeliveryLicencesRequest(final Object xContentId, int xPersistLicense)
    {
        OTVLog.v(TAG, "Enter");
        final PakCoreDrmAgent drmAgent = getDrmAgent();
        if(drmAgent == null) {
            OTVLog.e(TAG, "Leave with "+"NULL agent");
            return;
        }
        OTVLog.i(TAG,
                      " handle preDelivery request for stream with contentID: " + xContentId);

        // Built outside the try block, so an exception here escapes without an onError call.
        final String prefetchLicensePayload = drmAgent.getPrefetchLicensesPayloadForServer(mOTVPRMNonSilentCallback.getLicenseRequestClientProtectedPrivateData());

        try {
            final String deviceId = drmAgent.getDeviceId();

            final List<Map<String, String>> xLicenseList = mOTVPRMNonSilentCallback
                    .executePredeliveryKeyRequest(deviceId, (String) xContentId, prefetchLicensePayload);
            // If the callback keeps the interface default that returns null, the isEmpty call in
            // importPakLicenses throws and the catch below reports onError.
            importPakLicenses(drmAgent, xLicenseList, xPersistLicense != 0);
        } catch (Exception e) {
            OTVLog.e(TAG, "handlePredeliveryLicencesRequest exception: ", e);
            mOTVPAKReadyListener.onError();
        }

        OTVLog.v(TAG, "Leave");
    }

    /**
     * Debug logging only; it reads the entitlement, status, entitlement state and access of one
     * session.
     */
    private void printStates(final PakCoreDrmSession xSession) {
        final PakCoreDrmEntitlement entitlement =
                xSession.getRelatedDrmEntitlement();
        OTVLog.d(TAG,"entitlement info contentName: " + entitlement.getContentName()
                      +", contentID = " + entitlement.getContentId());
        final PakCoreDrmSession.EDRMSessionStatus sessionStatus = xSession.getStatus();
        final PakCoreDrmEntitlement.EEntitlementState entitlementState =
                (PakCoreDrmEntitlement.EEntitlementState) entitlement.getState();
        OTVLog.d(TAG,"EDRMSessionStatus :" + sessionStatus);
        OTVLog.d(TAG,"entitlementState :" + entitlementState);
        OTVLog.d(TAG,"access :" + xSession.getAccess());
    }

    /**
     * Fetches a license for one entitlement and hands the returned dcm/dmm pair back to it; a null
     * pair or any exception is reported to session listeners as ERROR_FETCH_LICENSE.
     */
    private void handleRequestLicense(final PakCoreDrmEntitlement xEntitlement) {
        // The payload call sits outside the try block, so its exceptions propagate into
        // handleSessionChanged.
        final String entitlementPayload = xEntitlement.getEntitlementPayloadForServer(
                mOTVPRMNonSilentCallback.getLicenseRequestClientProtectedPrivateData());

        try {
            final PakCoreDrmAgent drmAgent = getDrmAgent();

            if(drmAgent == null) {
                OTVLog.e(TAG, "Leave with "+"Instance of drmAgent is null");
                return;
            }
            final String deviceId = drmAgent.getDeviceId();

            final Pair<String, String> dcmDmm = mOTVPRMNonSilentCallback.executeKeyRequest(deviceId,
                             xEntitlement.getContentId(), entitlementPayload);
            if (dcmDmm != null) {
                xEntitlement.setEntitlement(dcmDmm.first, dcmDmm.second);
            } else {
                firePrmSessionErrorEvent(OTVPRMException.ERROR_FETCH_LICENSE);
            }
        } catch (Exception e) {
            OTVLog.w(TAG, "executeKeyRequest return exception: " + e.getMessage());
            firePrmSessionErrorEvent(OTVPRMException.ERROR_FETCH_LICENSE);
        }
    }

    /**
     * Attaches the three agent-level listeners; the per-session access listener is attached later
     * in handleSessionChanged.
     */
    private void registerListeners() {
        final PakCoreDrmAgent drmAgent = getDrmAgent();

        if (drmAgent == null) {
            OTVLog.e(TAG, "drmAgent is null, should never happen ...");
            return;
        }

        drmAgent.addPakStateChangedListener(mPakStateChangedListener);

        drmAgent.addSessionsChangedListener(mPakSessionsChangedListener);

        drmAgent.addLicenseImportationStateChangedListener(mLicenseImportationStateChangedListener);
    }

    /**
     * Detaches the same three listeners registerListeners added, using the same lambda instances.
     */
    private void unregisterListeners() {
        final PakCoreDrmAgent drmAgent = getDrmAgent();

        if (drmAgent == null) {
            OTVLog.w(TAG, "drmAgent is null. Nothing to unregister");
            return;
        }

        drmAgent.removePakStateChangedListener(mPakStateChangedListener);

        drmAgent.removeSessionsChangedListener(mPakSessionsChangedListener);

        drmAgent.removeLicenseImportationStateChangedListener(mLicenseImportationStateChangedListener);
    }

    /**
     * Single gate for engine access: null when Utils.isUTTest() is false or no PakCore instance
     * exists, otherwise whatever the instance returns.
     */
    private PakCoreDrmAgent getDrmAgent() {
        if (!Utils.isUTTest()) {
            OTVLog.w(TAG,"PAK not supported");
            return null;
        }
        final PakCore pakCore = PakCore.getInstance();

        if (pakCore == null) {
            OTVLog.w(TAG, "Instance of PakCore is null!");
            OTVLog.w(TAG,"No valid DRM agent");
            return null;
        } else {
            return pakCore.getDrmAgent();
        }
    }

    /**
     * Returns null when the agent is unavailable; callers treat null as nothing to do.
     */
    private List<PakCoreDrmSession> getDrmSessions() {
        final List<PakCoreDrmSession> list;
        final PakCoreDrmAgent drmAgent = getDrmAgent();
        if(drmAgent == null) {
            OTVLog.e(TAG, "The Prm Agent is invalid");
            list = null;
        } else {
            list = drmAgent.getDrmSessions();
        }

        return list;
    }

    private PakCoreDrmAgent.EPakState getPakState() {
        final PakCoreDrmAgent drmAgent = getDrmAgent();
        if (drmAgent == null) {
            OTVLog.e(TAG, "The Prm Agent is invalid");
            // throw null raises a NullPointerException, so callers get an exception instead of a
            // null state.
            throw null;
        } else {
            return (PakCoreDrmAgent.EPakState) drmAgent.getState();
        }
    }

    /**
     * Builds one license per map, in list order, from its dcm, dmm and signaling entries; an empty
     * input gives an empty list.
     */
    private List<IPakCoreLicense> generateLicensesList(final List<Map<String, String>> xLicenseMap) {

        final List<IPakCoreLicense> licenses = new ArrayList<>();
        for (final Map<String, String> element : xLicenseMap) {
            licenses.add(new PAKCoreLicense(element.get(LICENSE_DCM), element.get(LICENSE_DMM), element.get(LICENSE_SIGNALING)));
        }
        return licenses;
    }

    private void importPakLicenses(
            final PakCoreDrmAgent xDrmAgent, final List<Map<String, String>> xLicenseMap, boolean xPersistLicense) {

        // An empty map list skips the import; a failed import is only logged and not reported to
        // any listener.
        if (!xLicenseMap.isEmpty()) {
            final List<IPakCoreLicense> iPakCoreLicenses = generateLicensesList(xLicenseMap);
            if (!iPakCoreLicenses.isEmpty()) {
                if (!xDrmAgent.importLicenses(iPakCoreLicenses, xPersistLicense)) {
                    OTVLog.e(TAG, "Import Pak licenses failed");
                } else {
                    OTVLog.i(TAG, "Import Pak licenses successfully");
                }
            }
        }
    }

    /**
     * Only logs: once importation reaches DONE it lists the content ID and syntax of each stored
     * entitlement; other states are just logged.
     */
    void handleImportationStateChanged()
    {
        OTVLog.v(TAG,"Enter");

        final PakCoreDrmAgent drmAgent = getDrmAgent();

        if(drmAgent != null) {
            String tag = "ELicenseImportationState: ";
            OTVLog.i(TAG, tag + drmAgent.getLicenseImportationState());

            if (drmAgent.getLicenseImportationState() == PakCoreDrmAgent.ELicenseImportationState.DONE) {
                List<PakCoreDrmEntitlement> entitlements = drmAgent.generateListOfStoredDrmEntitlements(false);
                for (PakCoreDrmEntitlement entitlement : entitlements)
                {
                    OTVLog.i(TAG,"Content Id: "+entitlement.getContentId()+ " , Syntax: "+entitlement.generatePrmSyntax());
                }
            }
        }

        OTVLog.v(TAG,"Leave");
    }
}
