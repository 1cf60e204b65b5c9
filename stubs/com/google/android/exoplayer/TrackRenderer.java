// Stand-in for ExoPlayer 1's TrackRenderer, written from its callers in this project. Nothing is decoded or drawn:
// a renderer is ready while its sources have media buffered past the playback position.
package com.google.android.exoplayer;

import com.google.android.exoplayer.b.y1OK;

public abstract class TrackRenderer {

    private final SampleSource[] sources;
    private long positionUs;

    protected TrackRenderer(SampleSource... sources) {
        this.sources = sources;
    }

    boolean prepare(long positionUs) {
        boolean prepared = true;
        for (SampleSource source : sources) {
            prepared &= source.prepare(positionUs);
        }
        return prepared;
    }

    void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        this.positionUs = positionUs;
        for (SampleSource source : sources) {
            source.continueBuffering(positionUs);
        }
    }

    boolean isReady() {
        long buffered = getBufferedPositionUs();
        return buffered == SampleSource.END_OF_SOURCE_US || buffered > positionUs;
    }

    boolean isEnded() {
        long duration = getDurationUs();
        return duration != SampleSource.UNKNOWN_TIME_US && positionUs >= duration;
    }

    long getDurationUs() {
        long duration = SampleSource.UNKNOWN_TIME_US;
        for (SampleSource source : sources) {
            duration = Math.max(duration, source.getDurationUs());
        }
        return duration;
    }

    /** The least buffered position of the sources, or END_OF_SOURCE_US when all are fully loaded. */
    long getBufferedPositionUs() {
        long buffered = SampleSource.END_OF_SOURCE_US;
        for (SampleSource source : sources) {
            long b = source.getBufferedPositionUs();
            if (b != SampleSource.END_OF_SOURCE_US) {
                buffered = buffered == SampleSource.END_OF_SOURCE_US ? b : Math.min(buffered, b);
            }
        }
        return buffered;
    }

    void seekTo(long positionUs) {
        this.positionUs = positionUs;
        for (SampleSource source : sources) {
            source.seekToUs(positionUs);
        }
    }

    void release() {
        for (SampleSource source : sources) {
            source.release();
        }
    }

    int getTrackCount() {
        return sources.length == 0 ? 0 : sources[0].getTrackCount();
    }

    y1OK getFormat(int track) {
        return sources[0].getFormat(track);
    }

    /** Handles a message sent through ExoPlayer.sendMessage, on the playback thread. */
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
