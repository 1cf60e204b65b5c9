// Stand-in for ExoPlayer 2's MediaSource: one piece of media to play. Each kind loads and parses its own input in
// load(), which SimpleExoPlayer and DownloadHelper call off the application thread; load events go to the listeners
// added here, each on its handler.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.List;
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
    /** Null for clear content, else asked for keys when a loaded format carries DrmInitData. */
    protected final DrmSessionManager drmSessionManager;
    /** Null for the default: a load is tried three times. */
    protected final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final List<ListenerAndHandler> eventListeners = new CopyOnWriteArrayList<>();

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
}
