package dorsafen.otv.sdk.prm;

/**
 * @brief This class is the callback to notify PAK state changes.
 */
public interface OTVPAKReadyListener {
    /**
     * PAK state changed to success.
     */
    void onReady();

    /**
     * PAK encounters failure.
     */
    void onError();
}
