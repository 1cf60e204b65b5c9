// Stand-in for ExoPlayer 2's MediaSource: one piece of media to play. Each kind loads and parses its own input in
// load(), which SimpleExoPlayer and DownloadHelper call off the application thread, and lists the chunks of each of
// its formats for the player to load; load events go to the listeners added here, each on its handler.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class MediaSource {

    /** Identifies a period of the media; this engine plays single-period windows. */
    public static final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    /** A piece of one track's media, loaded whole: where it is, and the span of the track it holds. */
    public static final class Chunk {
        public final Uri uri;
        public final long startUs;
        public final long durationUs;

        public Chunk(Uri uri, long startUs, long durationUs) {
            this.uri = uri;
            this.startUs = startUs;
            this.durationUs = durationUs;
        }
    }

    private static final class ListenerAndHandler {
        final Handler handler;
        final MediaSourceEventListener listener;

        ListenerAndHandler(Handler handler, MediaSourceEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    protected final MediaItem mediaItem;
    protected final DataSource.Factory dataSourceFactory;
    /** Null for clear content, else asked for keys when a selected format carries DrmInitData. */
    protected final DrmSessionManager drmSessionManager;
    /** Null for the default: a failed load is tried three more times. */
    protected final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final List<ListenerAndHandler> eventListeners = new CopyOnWriteArrayList<>();
    /** The format whose chunks were loaded last, per track type. */
    private final Map<Integer, Format> downstreamFormats = new HashMap<>();

    protected MediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                          DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    }

    public final void addEventListener(Handler handler, MediaSourceEventListener listener) {
        if (listener != null) {
            eventListeners.add(new ListenerAndHandler(handler, listener));
        }
    }

    public final DrmSessionManager getDrmSessionManager() {
        return drmSessionManager;
    }

    /** Posts one event to every listener, on its handler. */
    protected final void dispatchEvent(Consumer<MediaSourceEventListener> event) {
        for (ListenerAndHandler lh : eventListeners) {
            lh.handler.post(() -> event.accept(lh.listener));
        }
    }

    /**
     * Loads the manifest (or probes the progressive resource) and returns its duration, live flag, manifest and
     * track groups. Runs on a loading thread and throws the load's failure (HttpDataSourceException,
     * InvalidResponseCodeException with the HTTP code, ParserException).
     */
    public abstract Timeline load() throws IOException;

    /** The chunks of a format of the loaded timeline, in playback order; none when others carry its media. */
    public List<Chunk> getChunks(Format format) throws IOException {
        return Collections.emptyList();
    }

    /** Where chunks are loaded through. */
    protected DataSource.Factory getChunkDataSourceFactory() {
        return dataSourceFactory;
    }

    /** Loads a chunk of the format, counting its bytes; a new format of its track type is told downstream. */
    public final void loadChunk(Chunk chunk, Format format) throws IOException {
        byte[] buffer = new byte[4096];
        loadWithEvents(getChunkDataSourceFactory(), chunk.uri, C.DATA_TYPE_MEDIA, format, (uri, in) -> {
            while (in.read(buffer) != -1) {
                // The bytes only count; nothing is decoded.
            }
            return null;
        });
        int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        if (downstreamFormats.put(trackType, format) != format) {
            dispatchEvent(l -> l.onDownstreamFormatChanged(0, null,
                    new MediaLoadData(C.DATA_TYPE_MEDIA, trackType, format)));
        }
    }

    /** Loads and parses a manifest through the source's data source factory. */
    protected final <T> T loadManifest(Uri uri, ParsingLoadable.Parser<T> parser) throws IOException {
        return loadWithEvents(dataSourceFactory, uri, C.DATA_TYPE_MANIFEST, null, parser);
    }

    /**
     * Loads uri, telling listeners when it starts, completes or fails. A failure to connect or read is tried
     * again as the policy says (after 0, 1, 2... s, at most 5 s); an HTTP status or a parse error is not.
     */
    private <T> T loadWithEvents(DataSource.Factory factory, Uri uri, int dataType, Format format,
                                 ParsingLoadable.Parser<T> parser) throws IOException {
        DataSpec dataSpec = new DataSpec(uri);
        MediaLoadData loadData = new MediaLoadData(dataType,
                format == null ? C.TRACK_TYPE_UNKNOWN : MimeTypes.getTrackType(format.sampleMimeType), format);
        int retries = loadErrorHandlingPolicy == null ? 3
                : loadErrorHandlingPolicy.getMinimumLoadableRetryCount(dataType);
        for (int errorCount = 0; ; ) {
            long startMs = SystemClock.elapsedRealtime();
            dispatchEvent(l -> l.onLoadStarted(0, null, new LoadEventInfo(dataSpec, uri, startMs, 0, 0), loadData));
            StatsDataSource dataSource = new StatsDataSource(factory.createDataSource());
            Uri finalUri = uri;
            try (InputStream in = new DataSourceInputStream(dataSource, dataSpec)) {
                T result = parser.parse(uri, in);
                finalUri = dataSource.getUri() == null ? uri : dataSource.getUri();
                LoadEventInfo info = new LoadEventInfo(dataSpec, finalUri, startMs,
                        SystemClock.elapsedRealtime() - startMs, dataSource.getBytesRead());
                dispatchEvent(l -> l.onLoadCompleted(0, null, info, loadData));
                return result;
            } catch (IOException e) {
                LoadEventInfo info = new LoadEventInfo(dataSpec, finalUri, startMs,
                        SystemClock.elapsedRealtime() - startMs, dataSource.getBytesRead());
                dispatchEvent(l -> l.onLoadError(0, null, info, loadData, e, false));
                if (++errorCount > retries || e instanceof HttpDataSource.InvalidResponseCodeException
                        || e instanceof ParserException) {
                    throw e;
                }
                try {
                    Thread.sleep(Math.min((errorCount - 1) * 1000L, 5000L));
                } catch (InterruptedException interrupted) {
                    throw new InterruptedIOException("Load of " + uri + " cancelled");
                }
            }
        }
    }
}
