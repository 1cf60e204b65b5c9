// Stand-in for ExoPlayer 2's DefaultLoadControl: the buffer durations the player's clock uses (ms).
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        bufferForPlaybackMs = b.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        // Keeps loading whenever below the maximum. ExoPlayer also holds its last decision between
        // minimum and maximum.
        return bufferedDurationUs < maxBufferMs * 1000L;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs) {
        // Uses only bufferForPlaybackMs. ExoPlayer uses the after-rebuffer threshold when
        // rebuffering.
        return bufferedDurationUs >= bufferForPlaybackMs * 1000L;
    }

    public static final class Builder {
        private int minBufferMs = 50_000;
        private int maxBufferMs = 50_000;
        private int bufferForPlaybackMs = 2_500;
        private int bufferForPlaybackAfterRebufferMs = 5_000;

        /** Rejects a maximum below the minimum, or a minimum below either playback threshold. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            if (bufferForPlaybackMs < 0 || bufferForPlaybackAfterRebufferMs < 0
                    || minBufferMs < bufferForPlaybackMs || minBufferMs < bufferForPlaybackAfterRebufferMs
                    || maxBufferMs < minBufferMs) {
                throw new IllegalArgumentException("Invalid buffer durations");
            }
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}
