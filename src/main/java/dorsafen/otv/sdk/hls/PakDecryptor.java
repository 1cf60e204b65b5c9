/*
 * Decrypts HLS data through PAK core descrambling sessions, one per signalization string, kept in
 * a map for reuse. openDescramblingSession must run for a signalization before decryptData can use
 * it, and closeDescramblingSession ends it. All three are synchronized on this instance. Before
 * each decrypt the session's DRM access is checked. If access is not yet granted, the call blocks
 * up to 30 seconds on a semaphore that the shared access-changed listener releases. Failures come
 * back either as an empty result or as a PRMRuntimeException carrying code -2001, -2002 or -2003.
 */
package dorsafen.otv.sdk.hls;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.otv.sdk.OTVLog;

public class PakDecryptor implements PRMDecryptor {

    private static final String TAG = "PakDecryptor";

    private Map<String, PakCoreDescramblingSession> mPakCoreDescramblingSessions = new LinkedHashMap<>();
    /**
     * Starts with no permits, so a wait blocks until a notification arrives. One semaphore is
     * shared by every session, so a notification from any session can end another session's wait.
     * Permits released while nobody waits build up and let later waits return at once.
     */
    private Semaphore mWaitAccessSemaphore = new Semaphore(0);
    /**
     * The same listener object is added to each DRM session and removed on close. Its only job is
     * to wake a thread waiting in checkAndWaitAccess.
     */
    private IPakCoreNotifListener mAccessChangedListener = () -> {
        OTVLog.i(TAG, "AccessChanged onNotification callback");
        mWaitAccessSemaphore.release();
    };

    PakDecryptor() {
        OTVLog.i(TAG, "Enter & Leave");
    }

    @Override
    public synchronized boolean openDescramblingSession(String signalization) {
        OTVLog.d(TAG, "Enter with signalization = " + signalization);

        // A repeated open for an already tracked signalization returns true without calling
        // PakCore, so no second session or listener is created.
        if (mPakCoreDescramblingSessions.containsKey(signalization)) {
            OTVLog.d(TAG, "Leave - session already exists for this signalization");
            return true;
        }

        PakCore pakCore = PakCore.getInstance();
        if (pakCore == null) {
            OTVLog.i(TAG, "Leave - failure as pakCore is null");
            return false;
        }

        // Throws -2001 when the DRM agent exists but is not READY. If no agent is returned, the
        // check is skipped and opening goes ahead.
        checkPakState();

        // The signalization is passed as both identifiers, and as its bytes in the platform
        // default charset.
        PakCoreDescramblingSession session = pakCore.openDescramblingSession(signalization, signalization, signalization.getBytes());

        if (session == null) {
            OTVLog.e(TAG, "Leave - openDescramblingSession failed...");
            // throwPAKException always throws, so a null session never reaches the listener
            // registration below.
            throwPAKException(-2001, "Open PAK descrambling session failed");
        }
        // The session is stored only after its listener is attached. If getDrmSession or the
        // registration throws, the session is terminated and false is returned, so the map holds
        // only sessions that can signal access changes.
        try {
            session.getDrmSession().addAccessChangedListener(mAccessChangedListener);
            mPakCoreDescramblingSessions.put(signalization, session);
            OTVLog.d(TAG, "Leave - Descrambling session created successfully");
            return true;
        } catch (Exception exception) {
            OTVLog.e(TAG, "Leave - getDrmSession exception = " + exception.getMessage());
            session.terminateDescramblingSession();
            return false;
        }
    }

    private void checkPakState() {
        PakCoreDrmAgent pakCoreDrmAgent = getDrmAgent();
        if (pakCoreDrmAgent != null) {

            if (pakCoreDrmAgent.getState() != PakCoreDrmAgent.EPakState.READY) {
                OTVLog.e(TAG, "PAK state is invalid : " + pakCoreDrmAgent.getState());
                throwPAKException(-2001, "Pak state is invalid");
            } else {
                OTVLog.i(TAG, "PAK state is ready");
            }
        }
    }

    @Override
    public synchronized void closeDescramblingSession(String signalization) {
        OTVLog.d(TAG, "Enter with signalization = " + signalization);

        // Closing an unknown or already closed signalization only logs a warning.
        if (!mPakCoreDescramblingSessions.containsKey(signalization)) {
            OTVLog.w(TAG, "Leave - session does not exist for this signalization");
            return;
        }

        PakCoreDescramblingSession session = mPakCoreDescramblingSessions.remove(signalization);

        if (session != null) {
            // A failure to remove the listener is only logged, so the session is still terminated
            // below.
            try {
                session.getDrmSession().removeAccessChangedListener(mAccessChangedListener);
            } catch (Exception e) {
                OTVLog.w(TAG, e.getMessage());
            }
            session.terminateDescramblingSession();
            OTVLog.i(TAG, "Terminate the descrambling session with signalization: " + signalization);
        }

        OTVLog.d(TAG, "Leave");
    }

    /**
     * Returns the clear bytes, or an empty array when access is not granted, the session is
     * missing, enqueueing fails or throws, or no clear buffer comes back. A PRMRuntimeException
     * from the access check passes through to the caller. Because the method is synchronized and
     * may wait up to 30 seconds, opens and closes on this instance are held up for that time.
     */
    @Override
    public synchronized byte[] decryptData(byte[] inputEncryptedData, String signalization, byte[] cryptoBox) {
        OTVLog.i(TAG, "Enter with inputEncryptedData.len = " + inputEncryptedData.length);

        byte[] outputDecryptedData = new byte[0];

        if (!checkAndWaitAccess(signalization)) {
            OTVLog.i(TAG, "Leave with empty as no access to decrypt the data ...");
            return outputDecryptedData;
        }

        PakCoreDescramblingSession descramblingSession = mPakCoreDescramblingSessions.get(signalization);
        if (descramblingSession != null) {
            try {
                // Each call enqueues one scrambled buffer with its crypto box and then dequeues
                // one clear buffer.
                if (descramblingSession.enqueueScrambledBuffer(inputEncryptedData, cryptoBox)) {
                    byte[] clearBuffer = descramblingSession.dequeueClearBuffer();
                    if (clearBuffer != null) {
                        outputDecryptedData = clearBuffer;
                    }
                } else {
                    OTVLog.e(TAG, "enqueueScrambledBuffer returned false ...");
                }
            } catch (Exception exception) {
                OTVLog.e(TAG, "enqueueScrambledBuffer exception: " + exception.getMessage());
            }
        }

        OTVLog.i(TAG, "Leave - Clear data length = " + outputDecryptedData.length);
        return outputDecryptedData;
    }

    /**
     * Returns null when no PakCore instance exists; otherwise it returns whatever agent the core
     * reports.
     */
    private PakCoreDrmAgent getDrmAgent() {
        PakCore pakCore = PakCore.getInstance();
        if (pakCore == null) {
            OTVLog.e(TAG, "Leave - Instance of PakCore is null!");
            return null;
        }

        OTVLog.i(TAG, "Leave");
        return pakCore.getDrmAgent();
    }

    /**
     * Returns true only when access ends up GRANTED. If access is not granted, the method waits
     * once for one permit, for at most 30 seconds, and a timeout throws -2002. DENIED or
     * DENIED_INVALID_ENTITLEMENT then throws -2003, unless the status is WAITING_FOR_ENTITLEMENT.
     * In that case, and for any other state that is not granted, it returns false and the caller
     * yields empty data.
     */
    private boolean checkAndWaitAccess(String signalization) {
        OTVLog.i(TAG, "Enter");

        boolean accessGranted = false;

        PakCoreDescramblingSession descramblingSession = mPakCoreDescramblingSessions.get(signalization);

        if (descramblingSession == null) {
            OTVLog.e(TAG, "Leave - no descramblingSession for this key = " + signalization);
            return accessGranted;
        }

        PakCoreDrmSession drmSession;
        try {
            drmSession = descramblingSession.getDrmSession();
        } catch (Exception e) {
            OTVLog.e(TAG, "Leave with no drmSession ...");
            return accessGranted;
        }

        PakCoreDrmSession.EDRMSessionStatus sessionStatus = drmSession.getStatus();
        PakCoreDrmSession.EDRMAccess accessState = drmSession.getAccess();

        OTVLog.d(TAG, "EDRMSessionStatus :" + sessionStatus);
        OTVLog.d(TAG, "access :" + accessState);

        if (accessState != PakCoreDrmSession.EDRMAccess.GRANTED) {
            try {
                if (!mWaitAccessSemaphore.tryAcquire(30L, TimeUnit.SECONDS)) {
                    OTVLog.w(TAG, "Waiting for granted EDRM access has timed out after 30 seconds");
                    throwPAKException(-2002, "Timeout for fetching license");
                }

                // The notification only signals that something changed, so the state is read
                // again. It may still not be granted, and the checks below handle that.
                sessionStatus = drmSession.getStatus();
                accessState = drmSession.getAccess();

                OTVLog.d(TAG, "updated EDRMSessionStatus :" + sessionStatus);
                OTVLog.d(TAG, "updated access :" + accessState);

            } catch (InterruptedException e) {
                OTVLog.e(TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }
        }

        if (accessState == PakCoreDrmSession.EDRMAccess.DENIED ||
                accessState == PakCoreDrmSession.EDRMAccess.DENIED_INVALID_ENTITLEMENT) {
            if (sessionStatus != PakCoreDrmSession.EDRMSessionStatus.WAITING_FOR_ENTITLEMENT) {
                throwPAKException(-2003, "The access state is denied");
            }
        }

        OTVLog.i(TAG, "Leave");
        return accessState == PakCoreDrmSession.EDRMAccess.GRANTED ? true : accessGranted;
    }

    /**
     * Uses status 1 with the given PAK error code. Although declared void, it never returns
     * normally.
     */
    private void throwPAKException(int pakError, String message) {
        throw new PRMDecryptor.PRMRuntimeException(1, pakError, message);
    }
}
