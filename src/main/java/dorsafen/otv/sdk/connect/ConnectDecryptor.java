/*
 * Decrypts media data through a DRM plugin's MediaDrm crypto sessions, keeping one session per
 * signalization string. openDescramblingSession opens a session, records two maps (signalization
 * to session id, and session id to Crypto), and asks the shared OTVConnectManager to fetch a
 * license in the background. The key-status listener runs on its own handler thread, stores each
 * new key status list in the matching Crypto and releases the wait semaphore. decryptData blocks
 * in checkAndWaitAccess until the first key is usable or 30 seconds pass, then decrypts in one
 * call or in 128 KiB pieces chained by CBC IVs. OTVConnectManager.createInstance must have run
 * before this class is constructed.
 */
package dorsafen.otv.sdk.connect;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.hls.PRMDecryptor;

public class ConnectDecryptor implements PRMDecryptor {

    private static final String TAG = "ConnectDecryptor";

    /**
     * Both algorithm names are passed unchanged to getCryptoSession for every session this class
     * opens.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7";
    private static final String MAC_ALGORITHM = "HmacSHA256";

    /**
     * Inputs up to this size (131072 bytes) are decrypted in a single plugin call; anything larger
     * goes to decryptWithSmallSegments.
     */
    private static final int MAX_CHUNK_SIZE_BYTES = 128 * 1024;
    /**
     * Size of each piece in decryptWithSmallSegments; every piece except the last is exactly this
     * long.
     */
    private static final int MAX_BUFFER_LENGTH_BYTES = 128 * 1024;
    /**
     * AES block size; in split decryption, the IV for each later piece is the last 16 ciphertext
     * bytes of the piece before it, as CBC chaining requires.
     */
    private static final int IV_LENGTH = 16;

    private MediaDrm  mConnectMediaDrm;
    /**
     * Null until the first wait; checkAndWaitAccess replaces it on each wait, and the listener
     * releases whichever instance is current.
     */
    private Semaphore mWaitAccessSemaphore = null;

    /**
     * Session ids are stored as the UTF-8 decoding of the session bytes, the same conversion the
     * listener uses, so both sides look up the same key.
     */
    private Map<String, String> mSignalizationToIdMap = new LinkedHashMap<>();
    private Map<String, Crypto> mIdToCryptoMap        = new LinkedHashMap<>();

    /**
     * Fetches the shared MediaDrm from the singleton, so OTVConnectManager.getInstance() must
     * already return an instance.
     */
    public ConnectDecryptor() {
        OTVLog.i(TAG, "Enter");
        mConnectMediaDrm = OTVConnectManager.getInstance().getMediaDrm();

        HandlerThread handlerThread = new HandlerThread("ListenerHandlerThread");
        handlerThread.start();

        // Key status callbacks get their own looper so they can still arrive while decryptData
        // holds the object lock and blocks on the semaphore.
        mConnectMediaDrm.setOnKeyStatusChangeListener(mKeyChangedListener,
            new Handler(handlerThread.getLooper()));
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public synchronized boolean openDescramblingSession(String pRMSyntax){
        OTVLog.i(TAG, "Enter with " + pRMSyntax);

        if (mSignalizationToIdMap.containsKey(pRMSyntax)) {
            OTVLog.i(TAG, "Leave - session already exists for this signalization");
            return true;
        }

        boolean res = true;
        try {
            byte[]       sessionId     = mConnectMediaDrm.openSession();
            OTVLog.i(TAG, "Open Session with ID: " + Util.fromUtf8Bytes(sessionId));
            mSignalizationToIdMap.put(pRMSyntax, Util.fromUtf8Bytes(sessionId));
            MediaDrm.CryptoSession cryptoSession = mConnectMediaDrm.getCryptoSession(sessionId,
                    CIPHER_ALGORITHM, MAC_ALGORITHM);
            // The key status list starts as null; it is filled in only when the listener reports a
            // key change for this session.
            mIdToCryptoMap.put(Util.fromUtf8Bytes(sessionId), new Crypto(cryptoSession, null));
            // Only the value after "prm=" is sent; if the string has none, an empty byte array
            // goes into the license request.
            String prm = parseSyntax(pRMSyntax);
            // Returns as soon as the request is queued; keys arrive later through the listener.
            OTVConnectManager.getInstance().requestLicense(sessionId, prm.getBytes());
        } catch (NotProvisionedException e) {
            res = false;
            OTVLog.e(TAG, "The device is not provisioned. " + e.getMessage());
            throwConnectException(-3004, "The device is not provisioned");
        } catch (ResourceBusyException e) {
            res = false;
            OTVLog.e(TAG, "Resource is busy: " + e.getMessage());
            throwConnectException(-3001, "Resource is busy");
        }
        OTVLog.i(TAG, "Leave");
        return res;
    }

    @Override
    public synchronized void closeDescramblingSession(String pRMSyntax){
        OTVLog.i(TAG, "Enter with " + pRMSyntax);

        if (mSignalizationToIdMap.containsKey(pRMSyntax)) {
            String sessionId = mSignalizationToIdMap.get(pRMSyntax);

            mConnectMediaDrm.closeSession(sessionId.getBytes());
            mSignalizationToIdMap.remove(pRMSyntax);
            if (mIdToCryptoMap.containsKey(sessionId)) {
                mIdToCryptoMap.remove(sessionId);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public synchronized byte[] decryptData(byte[] inputEncryptedData, String pRMSyntax, byte[] iv){
        OTVLog.d(TAG, "Enter with inputEncryptedData.len = " + inputEncryptedData.length);

        byte[] decryptedData = new byte[0];
        if (!checkAndWaitAccess(pRMSyntax)) {
            OTVLog.i(TAG, "Leave with empty as no access to decrypt the data ...");
            return decryptedData;
        }

        Crypto crypto = getCrypto(pRMSyntax);
        if (crypto != null) {
            byte[] keyId = getKeyId(pRMSyntax);

            MediaDrm.CryptoSession cryptoSession = crypto.mCryptoSession;
            try {
                if (keyId.length != 0) {
                    decryptedData =
                        decryptChunk(cryptoSession, keyId, inputEncryptedData,iv);
                } else {
                    OTVLog.w(TAG, "The key id is invalid");
                }
            } catch (IllegalStateException e) {
                OTVLog.w(TAG, "Got decryption error: " +
                        e.getMessage());
                throwConnectException(-3005, e.getMessage());
            }
        } else {
            OTVLog.e(TAG, "The Crypto Session is invalid");
        }

        OTVLog.d(TAG, "Leave - Clear data length = " + decryptedData.length);
        return decryptedData;
    }

    //Update the latest Crypto Key Status each time the key status is changed.
    private void updateCryptoInfo(List<MediaDrm.KeyStatus> mKeyStatusList, String id) {
        if (mIdToCryptoMap.containsKey(id)) {
            Crypto crypto = mIdToCryptoMap.get(id);
            crypto.mKeyStatusList = mKeyStatusList;
        }
    }

    /**
     * Fast path: true if the first key is already usable. Otherwise it waits up to 30 s for any
     * key status callback. A timeout throws -3002. Expired, output-not-allowed or internal-error
     * status throws -3003. Any other status, or an interrupt, returns false.
     */
    private boolean checkAndWaitAccess(String signalization) {
        OTVLog.i(TAG, "Enter");

        boolean res = false;
        String psSessionId = mSignalizationToIdMap.get(signalization);
        if (psSessionId == null) {
            OTVLog.e(TAG, " Leave with session id is invalid");
            return res;
        }

        Crypto crypto = mIdToCryptoMap.get(psSessionId);
        if (crypto == null) {
            OTVLog.e(TAG, " Leave with Crypto Session is invalid");
            return res;
        }

        List<MediaDrm.KeyStatus> keyStatusList = crypto.mKeyStatusList;
        if ((keyStatusList != null) && (keyStatusList.get(0).getStatusCode() == MediaDrm.KeyStatus.STATUS_USABLE)) {
            res = true;
        } else {
            try {
                // A fresh zero-permit semaphore means only a release that happens after this point
                // can end the wait.
                mWaitAccessSemaphore = new Semaphore(0);
                /* Wait up to 30 seconds for the key status to change */
                if (!mWaitAccessSemaphore.tryAcquire(30, TimeUnit.SECONDS)) {
                    OTVLog.w(TAG, "Waiting for access granted time out after 30 seconds");
                    throwConnectException(-3002, "Timeout for fetching license");
                }
                // The list is read again here because the callback has replaced it since the
                // fast-path check.
                int keyStatus = crypto.mKeyStatusList.get(0).getStatusCode();
                OTVLog.i(TAG, "updated key status :" + keyStatus);

                if ((keyStatus == MediaDrm.KeyStatus.STATUS_EXPIRED) ||
                        (keyStatus == MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED) ||
                        (keyStatus == MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR)) {
                    throwConnectException(-3003, "The key state is not available");
                }

                if (keyStatus == MediaDrm.KeyStatus.STATUS_USABLE) {
                    res = true;
                }
            } catch (InterruptedException e) {
                OTVLog.e(TAG, e.getMessage());
                // Restores the interrupt flag so the caller can still see it; the method then
                // returns false.
                Thread.currentThread().interrupt();
            }
        }

        OTVLog.i(TAG,"Leave With " + res);
        return res;
    }

    /**
     * Returns an empty array when the signalization has no session or Crypto; otherwise it returns
     * the id of the first key in the latest status list.
     */
    private byte[] getKeyId(String signalization) {
        String psSessionId = mSignalizationToIdMap.get(signalization);
        if (psSessionId == null) {
            return new byte[0];
        }

        Crypto crypto = mIdToCryptoMap.get(psSessionId);
        if (crypto == null) {
            return new byte[0];
        }
        return crypto.mKeyStatusList.get(0).getKeyId();
    }

    private Crypto getCrypto(String signalization) {
        String psSessionId = mSignalizationToIdMap.get(signalization);
        if (psSessionId == null) {
            return null;
        }
        return mIdToCryptoMap.get(psSessionId);
    }

    //extract the value following "prm=" in the signalization, or "" if absent
    private String parseSyntax(String input) {
        // Case-insensitive, and the value stops at the first double quote: for
        // URI="PRM=abc123",IV=0x01 the result is abc123.
        String regex = "(?i)prm=([^\"]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        String prmSyntax = "";
        if (matcher.find()) {
            OTVLog.d(TAG,"prmSyntax: " + matcher.group(1));
            prmSyntax = matcher.group(1);
        }

        return prmSyntax;
    }

    /**
     * Always throws, so no statement after a call to it runs; the leading 2 is passed through as
     * given.
     */
    private void throwConnectException(int errorCode, String errorMessage) {
        throw new PRMRuntimeException(
                2, errorCode, errorMessage);
    }

    private MediaDrm.OnKeyStatusChangeListener mKeyChangedListener = (mediaDrm, sessionId, keyStatusList, hasNewUsableKey) -> {

        // The session bytes are decoded the same way as the map keys so updateCryptoInfo can find
        // the Crypto.
        String keySessionId = Util.fromUtf8Bytes(sessionId);
        MediaDrm.KeyStatus keyStatus = keyStatusList.get(0);
        OTVLog.i(TAG, "session id: " + keySessionId + " key id : "
                + Util.fromUtf8Bytes(keyStatus.getKeyId())
                + " key status: " + keyStatus.getStatusCode());

        updateCryptoInfo(keyStatusList, keySessionId);

        // The release happens on every callback, whichever session it concerns.
        if (mWaitAccessSemaphore != null)
            mWaitAccessSemaphore.release();
    };

    /**
     * In the split path, array, argument and null errors are only logged and yield an empty
     * result. IllegalStateException is rethrown for decryptData to turn into -3005.
     */
    private byte[] decryptChunk(MediaDrm.CryptoSession cryptoSession, byte[] keyId, byte[] inputEncryptedData, byte[] iv) {
        byte[] result = new byte[0];
        if (inputEncryptedData.length <= MAX_CHUNK_SIZE_BYTES) {
            try {
                OTVLog.d(TAG, "Encrypted data size : " + inputEncryptedData.length);
                result = cryptoSession.decrypt(keyId, inputEncryptedData, iv);
                OTVLog.d(TAG, "Decryption successful. Clear data " + result.length + " bytes");
            } catch (IllegalStateException e) {
                OTVLog.w(TAG, "Couldn't decrypt chunk: " + e.getMessage());
                throw e;
            }
        } else {
            try {
                result = decryptWithSmallSegments(cryptoSession, keyId, inputEncryptedData, iv);
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
                OTVLog.w(TAG, "Got array exception: " + e.getMessage());
            } catch (IllegalStateException e) {
                OTVLog.w(TAG, "Couldn't decrypt chunk: " + e.getMessage());
                throw e;
            }
        }

        return result;
    }

    /**
     * Each piece gets a 17-byte IV: 16 IV bytes plus a trailing flag that is 1 for the last piece
     * and 0 otherwise. For 300000 bytes, pieces start at 0, 131072 and 262144; only the third is
     * last, because 262144+131072 >= 300000, and it ends at 300000.
     */
    private byte[] decryptWithSmallSegments(MediaDrm.CryptoSession cryptoSession,
                                            byte[] keyId, byte[] inputEncryptedData, byte[] iv) {
        byte[] chunkIv;
        int totalBytesDecrypted = 0;
        int maxDecryptedSize = inputEncryptedData.length;
        byte[] decryptedData = new byte[maxDecryptedSize];
        int start = 0;

        while (start < inputEncryptedData.length) {
            boolean lastChunk = start + MAX_BUFFER_LENGTH_BYTES >= inputEncryptedData.length;
            if (start == 0) { // first chunk
                // copyOf adds one zero byte after the caller's IV, which leaves room for the flag.
                chunkIv = Arrays.copyOf(iv, iv.length + 1);
            } else {
                // Copies bytes start-16 through start; the extra byte is the first byte of this
                // piece and is overwritten by the flag.
                chunkIv = Arrays.copyOfRange(inputEncryptedData, start - IV_LENGTH, start + 1);
            }

            chunkIv[chunkIv.length - 1] = (byte) (lastChunk ? 1 : 0);

            byte[] encryptedChunk =
                    Arrays.copyOfRange(inputEncryptedData, start,
                            lastChunk ? inputEncryptedData.length : (start + MAX_BUFFER_LENGTH_BYTES));

            OTVLog.d(TAG, "encrypted data size : " + encryptedChunk.length);

            byte[] chunkDecryptedData = cryptoSession.decrypt(keyId, encryptedChunk, chunkIv);

            OTVLog.d(TAG, "decryption successful. Clear data " + chunkDecryptedData.length + " bytes");

            System.arraycopy(chunkDecryptedData, 0, decryptedData, totalBytesDecrypted, chunkDecryptedData.length);
            totalBytesDecrypted += chunkDecryptedData.length;

            if (lastChunk)
                break;

            start += MAX_BUFFER_LENGTH_BYTES;
        }

        // Output shrinks when the plugin returns fewer bytes than it was given, for example when
        // padding is stripped from the last piece.
        if (totalBytesDecrypted < maxDecryptedSize) {
            decryptedData = Arrays.copyOf(decryptedData, totalBytesDecrypted);
        }

        return decryptedData;
    }

    /**
     * Pairs a crypto session with the latest key status list reported for it; the list stays null
     * until the first callback.
     */
    static class Crypto {
        MediaDrm.CryptoSession mCryptoSession;
        List<MediaDrm.KeyStatus> mKeyStatusList;
        Crypto(MediaDrm.CryptoSession cryptoSession, List<MediaDrm.KeyStatus> keyStatusList) {
            mCryptoSession = cryptoSession;
            mKeyStatusList = keyStatusList;
        }
    }
}
