// Stand-in for ExoPlayer 1's ExtractorSampleSource (scrambled to e.oK3K), written from its callers in this project.
// With no extractor nothing is parsed: the source reads its file through the data source once, as one stretch of
// media of unknown duration.
package com.google.android.exoplayer.e;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.i.UxZm;
import com.google.android.exoplayer.upstream.Allocator;

import java.io.IOException;

public class oK3K implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final Uri uri;
    private final UxZm dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private boolean loaded;

    public oK3K(Uri uri, UxZm dataSource, Allocator allocator, int requestedBufferSize, int minLoadableRetryCount,
            Handler eventHandler, EventListener eventListener, int eventSourceId, DTIs... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    /** Reads the whole file once; a read error is reported and the source stays unprepared. */
    @Override
    public synchronized boolean prepare(long positionUs) {
        if (!loaded) {
            byte[] buffer = new byte[16 * 1024];
            try {
                try {
                    dataSource.open(uri, 0, -1);
                    while (dataSource.read(buffer, 0, buffer.length) != -1) {
                        // Counted by the data source's bandwidth meter.
                    }
                } finally {
                    dataSource.close();
                }
                loaded = true;
            } catch (final IOException e) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                }
            }
        }
        return loaded;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public y1OK getFormat(int track) {
        throw new IndexOutOfBoundsException("No tracks without an extractor");
    }

    @Override
    public long getDurationUs() {
        return UNKNOWN_TIME_US;
    }

    @Override
    public void continueBuffering(long positionUs) {
    }

    @Override
    public long getBufferedPositionUs() {
        return END_OF_SOURCE_US;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public void release() {
    }
}
