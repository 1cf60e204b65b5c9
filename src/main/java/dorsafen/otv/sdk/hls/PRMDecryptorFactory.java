package dorsafen.otv.sdk.hls;

import android.media.MediaDrm;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.connect.ConnectDecryptor;
import dorsafen.otv.sdk.connect.OTVConnectManager;
import dorsafen.otv.sdk.drm.OTVDRM;

/**
 * Returns PRM decryptor which will do PRM decryption. The decryptor instance is created lazily and
 * kept until {@link #release()} is called.
 */
public class PRMDecryptorFactory {
    private final static String TAG = "PRMDecryptorFactory";
    private static PRMDecryptor gDecryptor = null;

    /**
     * The decryptor kind is chosen on the first call only and reused until release(). Later
     * changes to the connect manager or DRM support are ignored until then.
     */
    public static PRMDecryptor getDecryptor() {
        if (gDecryptor == null) {
            // use ConnectDecryptor if a connect manager exists and the Connect DRM scheme is supported.
            if (OTVConnectManager.getInstance() != null &&
                    MediaDrm.isCryptoSchemeSupported(OTVDRM.CONNECT_UUID)) {
                gDecryptor = new ConnectDecryptor();
                OTVLog.i(TAG, "ConnectDecryptor is created.");
            } else {
                gDecryptor = new PakDecryptor();
                OTVLog.i(TAG, "PakDecryptor is created.");
            }
        }
        return gDecryptor;
    }

    /**
     * Only drops the cached reference, so the next getDecryptor() creates a new instance and
     * re-evaluates which kind to use.
     */
    public static void release() {
        if (gDecryptor != null) {
            gDecryptor = null;
            OTVLog.i(TAG, "Decryptor instance is released.");
        }
    }

    private PRMDecryptorFactory() {
    }
}
