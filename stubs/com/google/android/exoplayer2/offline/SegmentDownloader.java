// Stand-in for ExoPlayer 2's SegmentDownloader: copies a segmented stream (manifests and every segment of the
// tracks the media item's stream keys keep) into a cache. The stream's own media source lists the segments,
// loading its manifests through the cache; segments are copied on the executor, each URL once.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public abstract class SegmentDownloader implements Downloader {
    protected final MediaItem mediaItem;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private final Executor executor;
    private volatile boolean cancelled;
    private volatile Thread downloadingThread;

    protected SegmentDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory,
                                Executor executor) {
        this.mediaItem = mediaItem;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
        this.executor = executor;
    }

    /** The stream's media source, reading through the given factory and keeping the item's streams. */
    protected abstract MediaSource createMediaSource(DataSource.Factory dataSourceFactory);

    /**
     * Progress comes after each segment: bytes so far (cached ones count) and the share of segments done; the
     * whole length is not known beforehand. A failed segment fails the download; cancel() ends it with an
     * InterruptedException.
     */
    @Override
    public void download(ProgressListener progressListener) throws IOException, InterruptedException {
        downloadingThread = Thread.currentThread();
        List<FutureTask<Long>> tasks = new ArrayList<>();
        try {
            MediaSource source = createMediaSource(cacheDataSourceFactory);
            Timeline timeline = source.load();
            Set<Uri> segments = new LinkedHashSet<>();
            for (int g = 0; g < timeline.trackGroups.length; g++) {
                TrackGroup group = timeline.trackGroups.get(g);
                for (int t = 0; t < group.length; t++) {
                    for (MediaSource.Chunk chunk : source.getChunks(group.getFormat(t))) {
                        segments.add(chunk.uri);
                    }
                }
            }
            for (Uri segment : segments) {
                FutureTask<Long> task = new FutureTask<>(() -> copy(segment));
                tasks.add(task);
                executor.execute(task);
            }
            long bytes = 0;
            for (int i = 0; i < tasks.size(); i++) {
                bytes += tasks.get(i).get();
                progressListener.onProgress(C.LENGTH_UNSET, bytes, 100f * (i + 1) / tasks.size());
            }
        } catch (ExecutionException | IOException e) {
            if (cancelled) {
                throw new InterruptedException("Download cancelled");
            }
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        } finally {
            downloadingThread = null;
            for (FutureTask<Long> task : tasks) {
                task.cancel(true);
            }
        }
        if (cancelled) {
            throw new InterruptedException("Download cancelled");
        }
    }

    private long copy(Uri uri) throws IOException {
        DataSource dataSource = cacheDataSourceFactory.createDataSource();
        byte[] buffer = new byte[16 * 1024];
        long bytes = 0;
        try {
            dataSource.open(new DataSpec(uri));
            for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                if (cancelled) {
                    throw new InterruptedIOException("Download cancelled");
                }
                bytes += read;
            }
        } finally {
            dataSource.close();
        }
        return bytes;
    }

    @Override
    public void cancel() {
        cancelled = true;
        Thread thread = downloadingThread;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
