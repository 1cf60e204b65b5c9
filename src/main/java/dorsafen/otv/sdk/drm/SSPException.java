package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * The licence server refused a request and gave an error code; the player reports it as error
 * -3100 with that code as extra.
 */
public class SSPException extends IOException {
    private final int mErrorCode;

    public SSPException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
