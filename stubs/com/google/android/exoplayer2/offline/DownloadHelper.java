// Stand-in for ExoPlayer 2's DownloadHelper: loads a stream's manifest off the calling thread and tells what it
// offers (manifest, and its track groups mapped to the renderers) to a callback on the calling thread's looper.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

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

    /**
     * The context is ignored and only the track selector's bare defaults come back, whereas
     * ExoPlayer builds them from the context and forces the highest supported bitrate.
     */
    public static DefaultTrackSelector.Parameters getDefaultTrackSelectorParameters(Context context) {
        return new DefaultTrackSelector.ParametersBuilder().build();
    }

    /**
     * Loads the item's media source (DASH for the DASH MIME type, else HLS) and maps its track groups to the
     * renderers. A failed load, or a live stream, goes to onPrepareError.
     */
    public void prepare(Callback callback) {
        Handler callbackHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // Any MIME type other than the DASH one is loaded as HLS, whereas ExoPlayer also prepares
        // SmoothStreaming and progressive items.
        MediaSourceFactory factory = MimeTypes.APPLICATION_MPD.equals(mediaItem.mimeType)
                ? new DashMediaSource.Factory(dataSourceFactory) : new HlsMediaSource.Factory(dataSourceFactory);
        new Thread(() -> {
            try {
                Timeline timeline = factory.createMediaSource(mediaItem).load();
                if (timeline.isLive) {
                    throw new LiveContentUnsupportedException();
                }
                // The stored track selector parameters and DRM session manager are never used
                // here, whereas ExoPlayer selects tracks with those parameters.
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(null, null);
                trackSelector.selectTracks(renderersFactory.getRendererTrackTypes(), timeline.trackGroups);
                callbackHandler.post(() -> {
                    manifest = timeline.manifest;
                    mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    callback.onPrepared(this);
                });
            } catch (IOException e) {
                callbackHandler.post(() -> callback.onPrepareError(this, e));
            }
        }, "DownloadHelper").start();
    }

    public Object getManifest() {
        return manifest;
    }

    /**
     * The period index is ignored and the single mapping is returned, whereas ExoPlayer returns
     * the mapping of the given period.
     */
    public MappingTrackSelector.MappedTrackInfo getMappedTrackInfo(int periodIndex) {
        return mappedTrackInfo;
    }

    public void release() {
        manifest = null;
        mappedTrackInfo = null;
    }
}
