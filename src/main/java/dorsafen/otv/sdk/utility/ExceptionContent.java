/*
 * Carries an error category from the EXCEPTION_TYPE constants together with an optional numeric
 * code and message.
 */
package dorsafen.otv.sdk.utility;

public class ExceptionContent {
    public static final int EXCEPTION_TYPE_UNKNOWN = 0;
    public static final int EXCEPTION_TYPE_INVALID_RESPONSE = 1;
    public static final int EXCEPTION_TYPE_PARSER_ERROR = 2;
    public static final int EXCEPTION_TYPE_HTTP_DATA_SOURCE = 3;
    public static final int EXCEPTION_TYPE_INSUFFICIENT_DISK_SPACE = 4;
    public static final int EXCEPTION_TYPE_LIVE_CONTENT_UNSUPPORTED = 5;

    private int mCode = 0;
    private String mMessage = "";
    /**
     * Not validated against the constants; any int is stored.
     */
    private int mType;

    /**
     * With only a type, the code stays 0 and the message stays an empty string.
     */
    public ExceptionContent(int type) {
        mType = type;
    }

    public ExceptionContent(int type, int code, String message) {
        mType = type;
        mCode = code;
        mMessage = message;
    }

    public int getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
