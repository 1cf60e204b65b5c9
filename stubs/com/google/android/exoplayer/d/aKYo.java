// Stand-in for ExoPlayer 1's UnsupportedDrmException (scrambled to d.aKYo), written from its callers in this project.
package com.google.android.exoplayer.d;

public final class aKYo extends Exception {

    /** The DRM scheme is not supported by the device. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The DRM could not be set up for another reason. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int reason;

    public aKYo(int reason) {
        super("Unsupported DRM, reason " + reason);
        this.reason = reason;
    }

    public aKYo(int reason, Exception cause) {
        super("Unsupported DRM, reason " + reason, cause);
        this.reason = reason;
    }
}
