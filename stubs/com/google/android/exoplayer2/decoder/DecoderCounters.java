// Stand-in for ExoPlayer 2's DecoderCounters: frames a renderer output and skipped.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
}
