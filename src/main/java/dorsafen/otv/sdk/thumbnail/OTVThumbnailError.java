/*
 * Integer codes passed to IOTVThumbnailListener.error, with a mapping to short text.
 */
package dorsafen.otv.sdk.thumbnail;

public final class OTVThumbnailError {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_IO = 1;
    public static final int ERROR_DATA_PARSING = 2;
    public static final int ERROR_MEMORY = 3;

    /**
     * Throws even when reached by reflection, since the class only holds constants.
     */
    private OTVThumbnailError() {
        throw new IllegalStateException("Utility class");
    }

    public static String getErrorString(int errorCode) {
        // ERROR_UNKNOWN and any unlisted code fall to the default branch and give "unknown".
        switch (errorCode) {
            case ERROR_IO:
                return "IO error";
            case ERROR_DATA_PARSING:
                return "Data parsing";
            case ERROR_MEMORY:
                return "Out of memory";
            default:
                return "unknown";
        }
    }
}
