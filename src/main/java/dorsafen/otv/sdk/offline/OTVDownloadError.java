/*
 * Holds a download failure as a primary code (what) and a secondary code (extra), both fixed at
 * construction and read through what() and extra(). OTVDownloadItem builds a new one from its
 * mErrorWhat and mErrorExtra fields on each getError call.
 */
package dorsafen.otv.sdk.offline;

public class OTVDownloadError
{
    static public final int ERROR_NONE                         = 0;
    /**
     * Codes are negative and grouped by thousands: -1000s network, -2000s setup, -3000s license,
     * -4000s content, -5000s storage; each round value such as -1000 is the group's general case,
     * and -1001 narrows it to HTTP 403.
     */
    static public final int ERROR_UNKNOWN                      = -10000;
    static public final int ERROR_NETWORK                      = -1000;
    static public final int ERROR_NETWORK_HTTP_403             = -1001;
    static public final int ERROR_NETWORK_HTTP_404             = -1002;
    static public final int ERROR_NETWORK_HTTP_UNREACHABLE     = -1003;
    static public final int ERROR_SETUP                        = -2000;
    static public final int ERROR_INSUFFICIENT_DISK_SPACE      = -2001;
    static public final int ERROR_MISSING_PERMISSION           = -2002;
    static public final int ERROR_LICENSE                      = -3000;
    static public final int ERROR_FETCH_LICENSE_FAILURE        = -3001;
    static public final int ERROR_STORE_LICENSE_FAILURE        = -3002;
    static public final int ERROR_CONTENT                      = -4000;
    static public final int ERROR_MISFORMATTED_MANIFEST        = -4001;
    static public final int ERROR_UNSUPPORTED_MANIFEST         = -4002;
    static public final int ERROR_STORAGE_ACCESS               = -5000;
    static public final int ERROR_PATH_IN_USE                  = -5001;

    private int mWhat;
    private int mExtra;

    /**
     * Get a error value
     * @return The error value a primary error
     */
    public int what() { return mWhat; }

    /**
     * Get a extra value supplement to the primary error
     * @return The error value a secondary error
     */
    public int extra() { return  mExtra; }

    /**
     * Package-private, so only this package creates errors; no range check is done, so any int is
     * kept as given.
     */
    OTVDownloadError(int what, int extra)
    {
        this.mWhat = what;
        this.mExtra = extra;
    }

    /**
     * Copies both codes; a null argument throws NullPointerException.
     */
    OTVDownloadError(OTVDownloadError download_error)
    {
        this.mWhat = download_error.mWhat;
        this.mExtra = download_error.mExtra;
    }
}
