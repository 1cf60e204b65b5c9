// Stand-in for ExoPlayer 2's DownloadHelper: loads a stream's manifest off the calling thread and tells what it
// offers (manifest and mapped tracks) to a callback on the calling thread's looper.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DownloadHelper {

    public interface Callback {
        void onPrepared(DownloadHelper helper);

        void onPrepareError(DownloadHelper helper, IOException e);
    }

    /** Thrown (to onPrepareError) for live content, which cannot be downloaded. */
    public static final class LiveContentUnsupportedException extends IOException {
    }

    private final MediaItem mediaItem;
    private final DefaultTrackSelector.Parameters trackSelectorParameters;
    private final RenderersFactory renderersFactory;
    private final DataSource.Factory dataSourceFactory;
    private final DrmSessionManager drmSessionManager;
    private Object manifest;
    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;

    private DownloadHelper(MediaItem mediaItem, DefaultTrackSelector.Parameters trackSelectorParameters,
                           RenderersFactory renderersFactory, DataSource.Factory dataSourceFactory,
                           DrmSessionManager drmSessionManager) {
        this.mediaItem = mediaItem;
        this.trackSelectorParameters = trackSelectorParameters;
        this.renderersFactory = renderersFactory;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
    }

    public static DownloadHelper forMediaItem(MediaItem mediaItem, DefaultTrackSelector.Parameters parameters,
                                              RenderersFactory renderersFactory, DataSource.Factory dataSourceFactory,
                                              DrmSessionManager drmSessionManager) {
        return new DownloadHelper(mediaItem, parameters, renderersFactory, dataSourceFactory, drmSessionManager);
    }

    public static DefaultTrackSelector.Parameters getDefaultTrackSelectorParameters(Context context) {
        return new DefaultTrackSelector.ParametersBuilder().build();
    }

    /**
     * Next phase: pick the media source by the item's MIME type (else its URL's extension), load it on a
     * background thread, map its track groups to the renderers, and call back on this thread's looper.
     */
    public void prepare(Callback callback) {
        Handler callbackHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        callbackHandler.post(() -> callback.onPrepareError(this,
                new IOException("manifest loading for downloads comes with the next phase")));
    }

    public Object getManifest() {
        return manifest;
    }

    public MappingTrackSelector.MappedTrackInfo getMappedTrackInfo(int periodIndex) {
        return mappedTrackInfo;
    }

    public void release() {
        manifest = null;
        mappedTrackInfo = null;
    }
}
