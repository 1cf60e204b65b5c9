package dorsafen.otv.sdk.prm;

/**
 * @brief This class is the callback to notify the result of a PRM session's licence request.
 */
public interface OTVPRMSessionEventListener {
    /**
     * The session's keys are loaded: access is granted.
     */
    void onPrmKeysLoadedSuccess();

    /**
     * The session's licence could not be had, or access is denied.
     */
    void onPrmKeysLoadedFail(OTVPRMException exception);
}
