// Stand-in for ExoPlayer 2's MediaCodecRenderer: here only its decoder failure.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
    private MediaCodecRenderer() {}

    /** No decoder could be set up for a format. */
    public static final class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
