// Stand-in for ExoPlayer 1's MediaCodecSelector, written from its callers in this project. Nothing is decoded, so no
// codec is ever selected.
package com.google.android.exoplayer;

public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
