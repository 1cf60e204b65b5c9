package dorsafen.otv.sdk.prm;

/**
 * @brief This class defines exceptions which are generated when process license request {@link OTVPRMSessionEventListener#onPrmKeysLoadedFail(OTVPRMException)}
 */
public  final class OTVPRMException extends Exception {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FETCH_LICENSE = 1;             // can not get license
    public static final int ERROR_INVALID_ENTITLEMENT = 2;       // Entitlement is invalid
    public static final int ERROR_LICENSE_EXPIRED = 3;           // The license is expired

    /**
     * Any int is stored as given and returned by errorCode(); it is not checked against the ERROR_
     * constants above.
     */
    private final int mErrorCode;

    public OTVPRMException(int errorCode) {
        mErrorCode = errorCode;
    }

    public OTVPRMException(int errorCode, Exception e) {
        super(e);
        mErrorCode = errorCode;
    }

    public int errorCode() {return mErrorCode;}
}
