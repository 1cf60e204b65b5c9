package dorsafen.otv.sdk.prm;

/**
 * @brief This class is the callback to notify PAK state changes.
 */
public interface OTVPAKStateChangedListener {
    /**
     * PAK state changed to success.
     */
    void onSuccess();

    /**
     * PAK encounters failure.
     */
    void onFailed();
}
