// Stand-in for ExoPlayer 1's MediaCodecAudioTrackRenderer, written from its callers in this project. Nothing is
// decoded or played; the volume set is kept.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.a.e8UM;
import com.google.android.exoplayer.d.DTIs;
import com.google.android.exoplayer.d.bSbq;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Message type whose message is the volume, a Float from 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            bSbq<DTIs> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            bSbq<DTIs> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, e8UM audioCapabilities, int streamType) {
        this(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }

    public float getVolume() {
        return volume;
    }
}
