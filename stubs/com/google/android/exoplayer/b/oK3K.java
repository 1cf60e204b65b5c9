// Stand-in for the 360 SDK's modified ExoPlayer 1 ChunkSampleSource (scrambled to b.oK3K; it samples the time to
// the first loaded chunk for analytics and tells the device position which viewport's format plays), written from its
// callers in this project. Chunks are loaded whole through the chunk source's data source on a loader thread and
// counted, not decoded.
package com.google.android.exoplayer.b;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.c.FHMb;
import com.google.android.exoplayer.i.UxZm;
import com.privaza.ybvr360video.YBVRViewportSampler;
import com.privaza.ybvranalytics.YBVRTtRFSampler;
import com.privaza.ybvrlib.YBVRDevicePosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class oK3K implements SampleSource, YBVRTtRFSampler {

    /** Chunk type of media chunks, as reported in the load events. */
    public static final int TYPE_MEDIA = 1;

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, y1OK format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, y1OK format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadError(int sourceId, IOException e);

        void onDownstreamFormatChanged(int sourceId, y1OK format, int trigger, long mediaTimeMs);
    }

    private final FHMb chunkSource;
    private final LoadControl loadControl;
    private final int bufferSizeContribution;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private final int minLoadableRetryCount;

    /** The chunks from the playback position on, the one loading last; guarded by this. */
    private final List<B58o> queue = new ArrayList<>();
    private ExecutorService loader;
    private volatile boolean loading;
    private boolean prepared;
    private boolean endOfSource;
    private long prepareStartMs = -1;
    private volatile int ttrfMs;
    private y1OK downstreamFormat;

    public oK3K(FHMb chunkSource, LoadControl loadControl, int bufferSizeContribution, Handler eventHandler,
            EventListener eventListener, int eventSourceId, int minLoadableRetryCount) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
        this.minLoadableRetryCount = minLoadableRetryCount;
    }

    @Override
    public synchronized boolean prepare(long positionUs) {
        if (prepareStartMs == -1) {
            prepareStartMs = SystemClock.elapsedRealtime();
        }
        if (!prepared && chunkSource.prepare()) {
            prepared = true;
            loader = Executors.newSingleThreadExecutor();
            loadControl.register(this, bufferSizeContribution);
        }
        return prepared;
    }

    @Override
    public int getTrackCount() {
        return chunkSource.getTrackCount();
    }

    @Override
    public y1OK getFormat(int track) {
        return chunkSource.getFormat(track);
    }

    @Override
    public long getDurationUs() {
        return chunkSource.getDurationUs();
    }

    /** Time in milliseconds from prepare to the end of the first chunk load; 0 until then. */
    @Override
    public int getTtRF() {
        return ttrfMs;
    }

    /**
     * Drops the chunks played past, reports a change of the format playing, and when the load control agrees and no
     * chunk is loading, asks the chunk source for the next chunk and loads it.
     */
    @Override
    public synchronized void continueBuffering(long positionUs) {
        if (!prepared) {
            return;
        }
        while (!queue.isEmpty() && queue.get(0).loaded && queue.get(0).FHMb_3 <= positionUs) {
            queue.remove(0);
        }
        if (!queue.isEmpty() && queue.get(0).loaded && queue.get(0).e8UM_5 != downstreamFormat) {
            final B58o playing = queue.get(0);
            downstreamFormat = playing.e8UM_5;
            post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, playing.e8UM_5, playing.trigger,
                    playing.e8UM / 1000));
            if (playing.e8UM_5.mimeType != null && playing.e8UM_5.mimeType.startsWith("video")) {
                readViewportFormat(playing);
            }
        }
        long nextLoadPositionUs = queue.isEmpty() ? positionUs : queue.get(queue.size() - 1).FHMb_3;
        if (loading || endOfSource || !loadControl.update(this, positionUs, nextLoadPositionUs, loading)) {
            return;
        }
        B58o chunk = chunkSource.getChunk(queue, positionUs);
        if (chunk == null) {
            endOfSource = !chunkSource.isLive();
            return;
        }
        queue.add(chunk);
        loading = true;
        loader.execute(() -> load(chunk));
    }

    /**
     * The SDK's hooks in its modified engine: the video format now playing is the last one read, and once it is a
     * format of the viewport selected, an open viewport change closes.
     */
    private void readViewportFormat(B58o playing) {
        YBVRDevicePosition position = new YBVRDevicePosition();
        if (!(chunkSource.getFormatEvaluator() instanceof YBVRViewportSampler)
                || position.getCurrentViewportChange() == null) {
            return;
        }
        String format = playing.e8UM_5.e8UM;
        List<Integer> faces = ((YBVRViewportSampler) chunkSource.getFormatEvaluator()).getFacesForFormat(format,
                (int) (playing.e8UM / 1000000));
        if (faces != null && faces.contains(position.getViewportSelected())) {
            position.OnViewportChangeClose(position.getViewportSelected(), format, playing.e8UM / 1000);
        }
        position.setLastReadFormat(format);
    }

    private void load(final B58o chunk) {
        final long startMs = SystemClock.elapsedRealtime();
        post(() -> eventListener.onLoadStarted(eventSourceId, -1, TYPE_MEDIA, chunk.trigger, chunk.e8UM_5,
                chunk.e8UM / 1000, chunk.FHMb_3 / 1000));
        UxZm dataSource = chunkSource.getDataSource();
        byte[] buffer = new byte[16 * 1024];
        try {
            try {
                dataSource.open(Uri.parse(chunk.uri), 0, -1);
                int n;
                while ((n = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    chunk.bytesLoaded += n;
                }
            } finally {
                dataSource.close();
            }
            chunk.loaded = true;
            final long endMs = SystemClock.elapsedRealtime();
            if (ttrfMs == 0) {
                ttrfMs = (int) (endMs - prepareStartMs);
            }
            post(() -> eventListener.onLoadCompleted(eventSourceId, chunk.bytesLoaded, TYPE_MEDIA, chunk.trigger,
                    chunk.e8UM_5, chunk.e8UM / 1000, chunk.FHMb_3 / 1000, endMs, endMs - startMs));
        } catch (final IOException e) {
            synchronized (this) {
                queue.remove(chunk);
            }
            post(() -> eventListener.onLoadError(eventSourceId, e));
        } finally {
            loading = false;
        }
    }

    /** The end of the loaded chunks that follow one another from the head of the queue. */
    @Override
    public synchronized long getBufferedPositionUs() {
        long buffered = -1;
        for (B58o chunk : queue) {
            if (!chunk.loaded) {
                break;
            }
            buffered = chunk.FHMb_3;
        }
        if (endOfSource && !loading) {
            return END_OF_SOURCE_US;
        }
        return buffered;
    }

    @Override
    public synchronized void seekToUs(long positionUs) {
        queue.clear();
        endOfSource = false;
        downstreamFormat = null;
    }

    @Override
    public synchronized void release() {
        if (prepared) {
            loadControl.unregister(this);
            chunkSource.disable();
            loader.shutdownNow();
            prepared = false;
        }
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }
}
