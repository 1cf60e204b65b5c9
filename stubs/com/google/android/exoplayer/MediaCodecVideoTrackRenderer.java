// Stand-in for ExoPlayer 1's MediaCodecVideoTrackRenderer, written from its callers in this project. Nothing is
// decoded or drawn: once a surface is set and the renderer is ready, it reports the surface as drawn to.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.d.DTIs;
import com.google.android.exoplayer.d.bSbq;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Message type whose message is the Surface to draw to (or null). */
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDrawnToSurface(Surface surface);
    }

    private final EventListener eventListener;
    private Surface surface;
    private boolean drawnToSurface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, bSbq<DTIs> drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        // videoScalingMode, allowedJoiningTimeMs and maxDroppedFrameCountToNotify are dropped
        // here. In ExoPlayer 1 they set the output scaling, how long to try joining ongoing
        // playback, and how often dropped frames are reported.
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler);
        this.eventListener = eventListener;
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        this(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, false, eventHandler,
                eventListener, maxDroppedFrameCountToNotify);
    }

    @Override
    void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        super.doSomeWork(positionUs, elapsedRealtimeUs);
        if (surface != null && !drawnToSurface && isReady()) {
            drawnToSurface = true;
            final Surface drawn = surface;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onDrawnToSurface(drawn));
            }
        }
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE && surface != message) {
            surface = (Surface) message;
            drawnToSurface = false;
        }
    }
}
