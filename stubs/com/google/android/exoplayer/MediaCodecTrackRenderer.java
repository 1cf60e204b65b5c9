// Stand-in for ExoPlayer 1's MediaCodecTrackRenderer, written from its callers in this project. Nothing is decoded.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.d.DTIs;
import com.google.android.exoplayer.d.bSbq;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Thrown when a decoder cannot be set up. */
    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    /** Receives the renderer's events on the event handler's thread. */
    public interface EventListener {
    }

    protected final Handler eventHandler;
    protected final bSbq<DTIs> drmSessionManager;

    protected MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            bSbq<DTIs> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler) {
        super(source);
        this.drmSessionManager = drmSessionManager;
        this.eventHandler = eventHandler;
    }
}
