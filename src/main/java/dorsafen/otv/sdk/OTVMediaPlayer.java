/*
 * Adapts an ExoPlayer SimpleExoPlayer and its DefaultTrackSelector to the android MediaPlayer API,
 * so callers drive playback through MediaPlayer-style methods and listeners. A source comes from a
 * URI or from a download item. For a URI, content type 0, 1 or 2 is detected from the URI or
 * queried asynchronously. For a download item, data is read through a SimpleCache. Both paths
 * build a MediaSourceFactory, apply the load-error policy and any DRM session manager, create the
 * MediaSource and prepare the player. Listener objects created in the constructor receive player,
 * video and media-source events and forward them to the callbacks registered later. updateTracks
 * rebuilds mTracks, selectTrack and deselectTrack turn its indices into track-selector parameters,
 * and dispose releases the player, DRM manager and cache.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import dorsafen.otv.sdk.utility.PlaybackExceptionHelper;
import dorsafen.otv.sdk.utility.QueryStreamTypeTask;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Overridden MediaPlayer methods delegate to mSimpleExoPlayer instead of the base implementation,
 * so a MediaPlayer method that is not overridden here does not act on the ExoPlayer instance.
 */
public class OTVMediaPlayer extends MediaPlayer {                                     //NOSONAR
    private static final String TAG = "OTVMediaPlayer";      //NOSONAR

    /**
     * Registered through setSourceBitrateChangedListener and stored in the media-source event
     * listener, which makes the calls; this class never calls it directly.
     */
    public interface SourceBitrateChangedListener {
        void onBitrateChanged(int bitrate);
    }

    /**
     * isTrackValid compares mCCTrackInfo with these values to keep or drop CEA-608 and CEA-708
     * tracks of HLS content; CC_INVALID hides both kinds.
     */
    private static final int CC_INVALID = 0;
    private static final int CC_608_AVAILABLE = 1; //Binary 01
    private static final int CC_708_AVAILABLE = 2; //Binary 10
    private static final int CC_608_AND_708_AVAILABLE = 3; //Binary 11

    /**
     * Passed as the 'what' argument to OnErrorListener.onError when setSource is given an
     * unsupported content type.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1; //NOSONAR

    /**
     * Info codes for MediaPlayer.OnInfoListener callbacks; this class only hands that listener on
     * through setOnInfoListener and sends no info code itself.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_LOAD_START = 798;
    public static final int MEDIA_INFO_STALLED = 799;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    /**
     * Shares the value 1 with MEDIA_INFO_UNKNOWN, so a switch over info codes cannot use both as
     * separate case labels.
     */
    public static final int MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED = 1;


    /**
     * Deprecated constants stay public so existing callers still compile. The error codes in this
     * block are negative and grouped by range: -135x and -136x for license and DRM, -200x for PAK,
     * and -3000 to -3200 for the remaining families.
     */
    @Deprecated
    public static final int MEDIA_ERROR_OPY_LICENSE_INVALID = -1350; // License is invalid
    @Deprecated
    public static final int MEDIA_ERROR_OPY_LICENSE_EXPIRED = -1351; // License is expired
    public static final int MEDIA_ERROR_OPY_SSM_SETUP_FAILURE = -1352; // Error while setting up SSM
    public static final int MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE = -1353; // Error while performing SSM renewal
    public static final int MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE = -1354; // Error while performing SSM teardown
    public static final int MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE = -1355; // Error while performing decryption of content
    public static final int MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED = -1356; // DRM is not supported

    // variants of existing OPY DRM errors
    public static final int MEDIA_ERROR_LICENSE_KEY_EXPIRED = -1358; //the license expired
    public static final int MEDIA_ERROR_LICENSE_SESSION_FAILURE = -1359; //License session failure
    public static final int MEDIA_ERROR_LICENSE_SCHEME_DATA_FAILURE = -1360; //License scheme data failure
    public static final int MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE = -1361; //DrmSession creation failed

    public static final int MEDIA_ERROR_DECODER_ERROR = -1357; //Decoder error

    // PAK
    public static final int MEDIA_ERROR_PAK = -2000;                   // PAK Error
    public static final int MEDIA_ERROR_PAK_UNKNOWN = -2001;           // Unknown PAK Error
    public static final int MEDIA_ERROR_PAK_LICENSE_FETCH_FAILURE = -2002;   // PAK license failed
    public static final int MEDIA_ERROR_PAK_ACCESS_DENIED = -2003;    // PAK access denied

    // Marlin
    public static final int MEDIA_ERROR_CONNECT = -3000;              // Marlin(Connect) error
    public static final int MEDIA_ERROR_CONNECT_UNKNOWN = -3001;       // Unknown Marlin(Connect) error
    public static final int MEDIA_ERROR_CONNECT_LICENSE_FETCH_FAILURE = -3002;   // Marlin(Connect) fetch license failed
    public static final int MEDIA_ERROR_CONNECT_KEY_STATUS_INVALID = -3003;   // Marlin(Connect) key status invalid
    public static final int MEDIA_ERROR_CONNECT_DECRYPTION_FAILURE = -3005; // Marlin(Connect) Decryption failed
    public static final int MEDIA_ERROR_CONNECT_NOT_PROVISIONED = -3004; // Marlin(Connect) needs provisioning
    public static final int MEDIA_ERROR_SSP = -3100;                    // Marlin(SSP) error
    public static final int MEDIA_ERROR_PROVISION = -3200;             // Marlin(Provisioning) error

    /**
     * Current source given to the player. addSubtitleSource wraps it in a MergingMediaSource and
     * recoverPlayback sets it again, so a source must have been created before either one runs.
     */
    private MediaSource mMediaSource;
    /**
     * Built on each setSource call, from the content type or, for downloads, around a
     * CacheDataSource; configMediaSourceFactory must run on it before createMediaSource.
     */
    private MediaSourceFactory mMediaSourceFactory;
    /**
     * Created lazily by the first addSubtitleSource call and reused afterwards.
     */
    private SingleSampleMediaSource.Factory mSubtitleSourceFactory;
    /**
     * Held only so play and dispose can switch keep-screen-on on its holder; setSurface does not
     * set it.
     */
    private SurfaceView mSurfaceView = null;
    /**
     * Receives transfer events from the HLS and DASH chunk data sources only. DASH manifests,
     * progressive MP4, subtitles and download reads get a null listener. Its samples reach the
     * statistics listener through mBandwidthListener.
     */
    private DefaultBandwidthMeter mBandwidthMeter = null;
    /**
     * True only when setSource(OTVDownloadItem) had to open its own SimpleCache; it decides
     * whether dispose releases the cache or hands it back to the download manager.
     */
    private boolean mPlayOwnsCache = false;
    private SimpleExoPlayer mSimpleExoPlayer;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Flattened track list rebuilt by updateTracks. Indices passed to selectTrack and
     * deselectTrack point into this array, so they can mean different tracks after each rebuild.
     */
    private OTVTrackInfo[] mTracks = null;
    private OTVEventListener mExoPlayerEventListener;
    private OTVVideoListener mExoPlayerVideoListener;
    private OTVMediaSourceEventListener mExoMediaSourceListener = null;
    /**
     * Kept here rather than in a listener object, because setSource and handlePlaybackError report
     * errors from this class.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private SimpleCache mSimpleCache;
    /**
     * 0 while the source is usable and -1004 after a non-recoverable source exception;
     * recoverPlayback sets it back to 0 and getSourceState returns it.
     */
    private int mSourceState = 0;
    private OTVDownloadItem mDownloadItem = null;
    /**
     * Holds one of the CC_* values and is set by setCCTrackInfo. It starts at CC_INVALID, so
     * CEA-608 and CEA-708 tracks of HLS streams stay hidden until it is set.
     */
    private int mCCTrackInfo = CC_INVALID;
    /**
     * -1 until a source is set, then 0, 1 or 2 as in createMediaSourceFactory; isTrackValid
     * applies its closed-caption filter only for 0.
     */
    private int mContentType = -1;
    /**
     * Takes effect only if set before setSource, because configMediaSourceFactory reads it when
     * the factory is configured; dispose releases it.
     */
    private DrmSessionManager mDrmSessionManager = null;
    private Context mContext;
    private OTVVideoView.OnNetworkStatisticsListener mInternalNetworkStatisticsListener;
    /**
     * Builder defaults until setConfiguration replaces it. Only factories created after the
     * replacement see the new values.
     */
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();


    /**
     * Added to the meter by createMediaSource and removed in dispose. The long byte count and
     * bitrate are cast to int, so a value above Integer.MAX_VALUE does not arrive unchanged.
     */
    private BandwidthMeter.EventListener mBandwidthListener = (elapsedMs, bytes, bitrate) -> {
        if (mInternalNetworkStatisticsListener != null) {
            mInternalNetworkStatisticsListener.onBandwidthChange((int) bytes, (int)bitrate);
        }
    };

    /**
     * Callback for QueryStreamTypeTask; it re-enters setSource with the reported path and stream
     * type, and that method then checks the type.
     */
    private QueryStreamTypeTask.OnStreamTypeReportedListener mOnStreamTypeReportedListener =
        data -> setSource(Uri.parse(data.getPath()), data.getStreamType());

    /**
     * Attaches the listener objects at once, so the setOn*Listener methods below always find them.
     * mContext may be null when the two-argument constructor is used, and it is handed on to the
     * bandwidth meter builder, the download manager and ExoDatabaseProvider.
     */
    public OTVMediaPlayer(Context context, SimpleExoPlayer simpleExoPlayer,
                          DefaultTrackSelector trackSelector) {
        OTVLog.i(TAG, "Enter");
        mContext = context;
        mSimpleExoPlayer = simpleExoPlayer;
        mTrackSelector = trackSelector;
        mBandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();
        addEventListeners();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Passes a null context. Download playback and the disposal of a borrowed download cache then
     * receive null as their context.
     */
    public OTVMediaPlayer(SimpleExoPlayer player, DefaultTrackSelector trackSelector) {
        this(null, player, trackSelector);
    }

    // Content types: 0 = HLS, 1 = DASH, 2 = progressive MP4
    static MediaSourceFactory createMediaSourceFactory(int contentType,
                                                        DefaultBandwidthMeter meter,
                                                        OTVPlayerConfiguration configuration) {
        // Any other type yields null. setSource rejects such types before calling this, and
        // createMediaSource skips a null factory.
        OTVLog.i(TAG, "Enter - contentType: " + contentType);
        MediaSourceFactory factory = null;
        switch (contentType) {
            case 0:
                OTVLog.i(TAG, "Creating HLS source factory");
                HlsMediaSource.Factory hlsFactory =
                        new HlsMediaSource.Factory(createHttpDataSourceFactory(TAG, meter, configuration));
                factory = hlsFactory;

                OTVLog.i(TAG, "HLS live startSegmentIndex: " + configuration.hlsLiveStart.startSegmentIndex);
                // The configured start segment index decides where in a live HLS playlist playback
                // begins.
                hlsFactory.setStartSegmentIndex(configuration.hlsLiveStart.startSegmentIndex);
                break;
            case 1:
                OTVLog.i(TAG, "Creating DASH source factory");
                DefaultDashChunkSource.Factory chunkSourceFactory =
                        new DefaultDashChunkSource.Factory(createHttpDataSourceFactory(TAG, meter, configuration));
                // DASH takes two data source factories. Chunk loads report to the bandwidth meter,
                // while the manifest factory gets a null listener, so manifest downloads add no
                // bandwidth samples.
                DashMediaSource.Factory dashFactory =
                        new DashMediaSource.Factory(chunkSourceFactory,
                                createHttpDataSourceFactory(TAG, null, configuration));
                OTVLog.i(TAG, "Dash live PresentationDelayMs: "
                        + configuration.dashLiveStart.livePresentationDelayMs+
                        " ," +
                        "Dash live PresentationDelayOverridesManifest : "
                        + configuration.dashLiveStart.livePresentationDelayOverridesManifest);
                // The boolean tells the factory whether the configured live delay replaces the
                // delay given in the manifest.
                dashFactory.setLivePresentationDelayMs(configuration.dashLiveStart.livePresentationDelayMs, configuration.dashLiveStart.livePresentationDelayOverridesManifest);

                factory = dashFactory;
                break;
            case 2:
                OTVLog.i(TAG, "Creating MP4 source factory");
                factory = new ProgressiveMediaSource.Factory(
                        createHttpDataSourceFactory(TAG, null, configuration));
                break;
            default:
                OTVLog.e(TAG, "Content type unknown");
                break;
        }
        OTVLog.i(TAG, "Leave");
        return factory;
    }

    void dispose() {
        OTVLog.i(TAG, "Enter");
        // The player is stopped and released first, so it no longer uses the DRM manager and cache
        // when those are released below.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.stop();
            mSimpleExoPlayer.release();
        }
        if (mDrmSessionManager != null) {
            mDrmSessionManager.release();
        }
        // A cache opened by setSource(OTVDownloadItem) is released here. A cache obtained from the
        // download manager is handed back instead, keyed by the download item; without a download
        // item, nothing is done with it.
        if (mSimpleCache != null) {
            if (mPlayOwnsCache) {
                mSimpleCache.release();
            } else if (mDownloadItem != null) {
                // Inform the download manager that this simple cache is no longer in use
                DownloadManagerImpl.gGetInstance(mContext).releaseSimpleCache(mDownloadItem);
            }
            // Cleared in both branches, so calling dispose again neither releases nor hands back
            // the cache a second time.
            mSimpleCache = null;
        }
        // Keep-screen-on is turned off before the SurfaceView reference is dropped, because
        // updateSurfaceScreenWake cannot reach the holder afterwards.
        updateSurfaceScreenWake(false);
        mSurfaceView = null;
        // Stops bandwidth samples from reaching the statistics listener after disposal.
        if (mBandwidthMeter != null) {
            mBandwidthMeter.removeEventListener(mBandwidthListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * A type the helper recognises is applied at once. For -1, a query resolves the type and
     * mOnStreamTypeReportedListener calls setSource(uri, type) later, so no source is set when
     * this method returns.
     */
    public void setSource(Uri uri) {
        OTVLog.i(TAG, "Enter - URI: " + uri.toString());
        int contentType = ContentTypeHelper.getContentType(uri.toString());
        if (contentType != -1) {
            setSource(uri, contentType);
        } else {
            requestContentTypeAndSetDataSourceAsync(uri.toString());
        }
        OTVLog.i(TAG, "Leave");
    }

    public void setSource(Uri uri, int contentType) {
        OTVLog.i(TAG, "Enter - URI: " + uri.toString()
                + ", contentType: " + contentType);
        // Only 0, 1 and 2 are accepted. Any other type is reported as MEDIA_ERROR_UNKNOWN with
        // extra -1007, or is dropped silently when no error listener is set; the current source
        // stays as it was.
        if (contentType != 0 &&
                contentType != 1 &&
                contentType != 2) {
            OTVLog.w(TAG, "The content type is not supported: " + contentType);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, -1007);    //NOSONAR
            }
        } else {
            // A new factory is built on each call from the current configuration and meter, then
            // configured before the media source is created from it.
            mMediaSourceFactory = createMediaSourceFactory(contentType, mBandwidthMeter, mConfiguration);
            configMediaSourceFactory();
            // Stored for the HLS closed-caption filter in isTrackValid.
            mContentType = contentType;
            createMediaSource(MediaItem.fromUri(uri));
        }
        OTVLog.i(TAG, "Leave");
    }

    /*
     * addSubtitleSource - Merge a subtitle source with the existing source and prepare the player again
     * @param - uri: the subtitle URI
     * @param - mimeType: the subtitle MIME type
     * @param - language: the subtitle language
     * @Return: true if the subtitle source was added, otherwise false
     */
    public boolean addSubtitleSource(String uri, String mimeType, String language) {
        // The Format only carries the MIME type, language and selection flags into
        // MediaItem.Subtitle. A null mimeType leaves sampleMimeType null, and the method then
        // returns false without touching the source.
        Format textFormat = new Format.Builder().setId(null).setSampleMimeType(mimeType)
                .setSelectionFlags(0).setLanguage(language).build();
        boolean ret = false;
        if (mSubtitleSourceFactory == null) {
            // Subtitle files load with the same user agent, timeouts and redirect setting as the
            // main source, but without the bandwidth meter.
            mSubtitleSourceFactory =
                    createSingleSampleMediaSourceFactory(createHttpDataSourceFactory(TAG, null, mConfiguration));
        }
        if (textFormat.sampleMimeType != null) {
            MediaSource textMediaSource = mSubtitleSourceFactory.createMediaSource(
                    new MediaItem.Subtitle(Uri.parse(uri), Assertions.checkNotNull(textFormat.sampleMimeType), textFormat.language, textFormat.selectionFlags),
                    C.TIME_UNSET);
            // Each call wraps the current source again, so two subtitle calls give nested
            // MergingMediaSources. setMediaSource without a position flag resets the position, so
            // playback starts again from the default position.
            mMediaSource = new MergingMediaSource(mMediaSource, textMediaSource);
            mSimpleExoPlayer.setMediaSource(mMediaSource);
            mSimpleExoPlayer.prepare();
            ret = true;
        }

        return ret;
    }

    static SingleSampleMediaSource.Factory createSingleSampleMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        return new SingleSampleMediaSource.Factory(dataSourceFactory);
    }

    public void setSource(OTVDownloadItem downloadItem) {
        OTVLog.i(TAG, "Enter");
        // Encoded stream keys of the downloaded asset. They are decoded below to limit playback to
        // the downloaded representations.
        String asset = downloadItem.getAsset().getStreamKeys();

        // Retrieve the cache from the download manager
        mSimpleCache =
                DownloadManagerImpl.gGetInstance(mContext).getSimpleCache(downloadItem);

        // When the download manager has no cache for this item, one is opened on the item's local
        // directory with NoOpCacheEvictor, so the player never evicts downloaded data.
        if (mSimpleCache == null) {
            // Failed to retrieve the cache from the download manager
            // Create the cache in case it hasn't been created yet
            mSimpleCache = new SimpleCache(new File(downloadItem.getLocalURI()),
                    new NoOpCacheEvictor(),
                    new ExoDatabaseProvider(mContext));
            // The cache has to be released by the player as the player
            // is responsible for it in this code flow
            mPlayOwnsCache = true;
        }

        // Add the uri in a MediaItem to the media source
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        // The item's remote URI goes into the MediaItem; the local directory serves only as the
        // cache location above.
        mediaItemBuilder.setUri(downloadItem.getURI());

        // Read the media through the cache, falling back to the network
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        // The upstream HTTP factory uses the user agent 'd2g' and no transfer listener, so
        // download playback adds no bandwidth samples.
        cacheDataSourceFactory.setCache(mSimpleCache)
                .setUpstreamDataSourceFactory(
                        createHttpDataSourceFactory("d2g", null, mConfiguration));

        // Only DASH (1) and HLS (0) are handled. For any other type mMediaSourceFactory keeps its
        // earlier value; on a player with no earlier source that value is null, and no media
        // source is created.
        if (downloadItem.getContentType() == 1) {
            // For DASH the manifest parser filters on the stream keys, while HLS below carries
            // them on the MediaItem.
            mMediaSourceFactory = new DashMediaSource.Factory(cacheDataSourceFactory);
            ((DashMediaSource.Factory)mMediaSourceFactory)
                .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(),
                Utils.decodeStreamKeys(asset)));
        } else if (downloadItem.getContentType() == 0) {
            mMediaSourceFactory = new HlsMediaSource.Factory(cacheDataSourceFactory);
            mediaItemBuilder.setStreamKeys(Utils.decodeStreamKeys(asset));
        }
        configMediaSourceFactory();
        createMediaSource(mediaItemBuilder.build());
        // dispose needs this item to hand a borrowed cache back to the download manager.
        mDownloadItem = downloadItem;
        mContentType = mDownloadItem.getContentType();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Last step of both setSource paths: attach the listeners, set the source and prepare. A null
     * factory or a null source leaves the player unchanged.
     */
    private void createMediaSource(MediaItem item) {
        if (mMediaSourceFactory != null) {
            mMediaSource = mMediaSourceFactory.createMediaSource(item);
            if (mMediaSource != null) {
                // Events are posted through a main-looper Handler, so both listeners run on the
                // main thread whichever thread does the loading.
                mMediaSource.addEventListener(getHandler(), mExoMediaSourceListener);
                if (mBandwidthMeter != null) {
                    mBandwidthMeter.addEventListener(getHandler(), mBandwidthListener);
                }
                mSimpleExoPlayer.setMediaSource(mMediaSource);
                mSimpleExoPlayer.prepare();
            }
        }
    }

    private void requestContentTypeAndSetDataSourceAsync(String url) {
        OTVLog.i(TAG, "Enter");
        // The task runs the query with mOnStreamTypeReportedListener as its callback; nothing is
        // set until it reports.
        QueryStreamTypeTask t = new QueryStreamTypeTask(mOnStreamTypeReportedListener);
        t.execute(url);
        OTVLog.i(TAG, "Leave");
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        OTVLog.i(TAG, "Enter");
        // Kept so play and dispose can change keep-screen-on. setSurface bypasses this field and
        // leaves it as it was.
        mSurfaceView = surfaceView;
        mSimpleExoPlayer.setVideoSurfaceView(mSurfaceView);
        OTVLog.i(TAG, "Leave");
    }

    void addExoEventListener(Player.EventListener listener) {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.addListener(listener);
        }
    }

    void addMetadataOutput(MetadataOutput listener) {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.addMetadataOutput(listener);
        }
    }

    Timeline getCurrentTimeline() {
        // null when no player exists.
        if (mSimpleExoPlayer != null) {
            return mSimpleExoPlayer.getCurrentTimeline();
        }

        return null;
    }

    @Override
    public void setSurface(Surface surface) {
        OTVLog.i(TAG, "Enter");
        mSimpleExoPlayer.setVideoSurface(surface);
        OTVLog.i(TAG, "Leave");
    }

    public void play() {
        OTVLog.i(TAG, "Enter");
        // Keeps the screen on only when a SurfaceView was given. pause does not clear this; only
        // dispose does.
        updateSurfaceScreenWake(true);
        mSimpleExoPlayer.setPlayWhenReady(true);
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void pause() {
        OTVLog.i(TAG, "Enter");
        mSimpleExoPlayer.setPlayWhenReady(false);
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void seekTo(int location) {
        OTVLog.i(TAG, "Enter - location: " + location);
        // The seek itself is asynchronous. Seeking to or past a known duration (for example,
        // location 60000 with duration 60000) calls onPlaybackStateChanged(STATE_ENDED) directly.
        // Live streams and an unknown duration give -1, so no end event is sent for them.
        mSimpleExoPlayer.seekTo(location);
        int duration = getDuration();
        if ((duration >= 0) && (duration <= location)) {
            mExoPlayerEventListener.onPlaybackStateChanged(Player.STATE_ENDED);
        }
        OTVLog.i(TAG, "Leave");
    }

    public OTVTrackInfo[] getOTVTrackInfo() {
        // The array is a shallow copy, so callers cannot replace entries in mTracks but do share
        // the OTVTrackInfo objects.
        return (mTracks != null) ? mTracks.clone() : null;
    }

    @Override
    public int getCurrentPosition() {
        // -1 when there is no player; otherwise the position in milliseconds, cast from long to
        // int.
        int currentPosition = -1;
        if (mSimpleExoPlayer != null) {
            currentPosition = (int) mSimpleExoPlayer.getCurrentPosition();
        }
        OTVLog.i(TAG, "current position: " + currentPosition);
        return currentPosition;
    }

    @Override
    public int getDuration() {
        // -1 for live streams, when there is no player, and while the player still reports
        // C.TIME_UNSET; otherwise the duration in milliseconds, cast to int.
        long duration = -1L;
        if (mSimpleExoPlayer != null && !isLive()) {
            duration = mSimpleExoPlayer.getDuration();
            if (duration == C.TIME_UNSET) {
                OTVLog.w(TAG, "duration is unset yet");
                duration = -1L;
            }
        }
        OTVLog.i(TAG, "duration: " + duration);
        return (int) duration;
    }

    private boolean isLive() {
        // Calls mSimpleExoPlayer without a null check, so callers such as getDuration check for
        // the player first.
        boolean isLiveStream = mSimpleExoPlayer.isCurrentWindowLive();
        String playbackType = isLiveStream ?  "Live" : "VOD";
        OTVLog.i(TAG, "current stream type = " + playbackType);
        return  isLiveStream;
    }

    public long[] getSeekableRangeInfo() {
        // The range always starts at 0, live streams included. It is null when there is no player
        // or the duration is still unset.
        long seekableRange[] = null;

        if (mSimpleExoPlayer != null) {
            long start = 0L;
            long end = mSimpleExoPlayer.getDuration();
            if (end != C.TIME_UNSET) {
                seekableRange = new long[]{start, end};
            }
        }

        return seekableRange;
    }

    @Override
    public void setLooping(boolean looping) {
        // Looping maps to REPEAT_MODE_ALL, and isLooping is true only for that mode, so
        // REPEAT_MODE_ONE set on the player elsewhere reads as false.
        mSimpleExoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public boolean isLooping() {
        return (mSimpleExoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer has a single volume, so the two channels are averaged and clamped to 0..1. For
        // example, 0.4 and 1.0 give 0.7, and 1.5 and 1.5 give 1.0.
        float finalVolume = (float) Math.max(0.0, Math.min(1.0, ((leftVolume + rightVolume) / 2)));
        mSimpleExoPlayer.setVolume(finalVolume);
    }

    @Override
    public int getVideoWidth() {
        // 0 while no video format is known; getVideoHeight works the same way.
        int width = 0;
        if (mSimpleExoPlayer.getVideoFormat() != null) {
            width = mSimpleExoPlayer.getVideoFormat().width;
            OTVLog.i(TAG, "width: " + width);
        }
        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = 0;
        if (mSimpleExoPlayer.getVideoFormat() != null) {
            height = mSimpleExoPlayer.getVideoFormat().height;
            OTVLog.i(TAG, "height: " + height);
        }
        return height;
    }

    @Override
    public boolean isPlaying() {
        return ((mSimpleExoPlayer != null) && mSimpleExoPlayer.isPlaying());
    }

    private void updateSurfaceScreenWake(boolean holding) {
        // Does nothing when there is no SurfaceView or holder.
        if (mSurfaceView != null) {
            SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
            if (surfaceHolder != null) {
                surfaceHolder.setKeepScreenOn(holding);
            }
        }
    }

    /**
     * Must run before any setOn*Listener call, which is why the constructor calls it. The
     * media-source listener is only created here and is attached to each source in
     * createMediaSource.
     */
    private void addEventListeners() {
        mExoPlayerEventListener = createEventListener(this);
        mSimpleExoPlayer.addListener(mExoPlayerEventListener);
        mExoPlayerVideoListener = createVideoListener(this);
        // The video listener is created either way, so setOnVideoSizeChangedListener always has an
        // object in which to store its callback.
        if (mSimpleExoPlayer.getVideoComponent() != null) {
            mSimpleExoPlayer.getVideoComponent().addVideoListener(mExoPlayerVideoListener);
        }
        mExoMediaSourceListener = createMediaSourceEventListener(this);
    }

    /**
     * Each listener object gets a reference back to this player.
     */
    static OTVEventListener createEventListener(OTVMediaPlayer player) {
        return new OTVEventListener(player);
    }

    static OTVVideoListener createVideoListener(OTVMediaPlayer player) {
        return new OTVVideoListener(player);
    }

    static OTVMediaSourceEventListener createMediaSourceEventListener(OTVMediaPlayer player) {
        return new OTVMediaSourceEventListener(player);
    }

    public int getBufferPercentage() {
        OTVLog.i(TAG, "Enter and Leave");
        return mSimpleExoPlayer.getBufferedPercentage();
    }

    public long getBufferedDuration() {
        if (mSimpleExoPlayer == null) {
            return 0;
        } else {
            // The player reports milliseconds and the division truncates to whole seconds, so 2999
            // ms gives 2. The result is 0 when there is no player.
            return (mSimpleExoPlayer.getTotalBufferedDuration() / 1000);
        }
    }

    public void setMaxBandwidth(int bandwidth) {
        OTVLog.i(TAG, "Enter - bandwidth: " + bandwidth);

        // Builds on the current parameters, so size limits and selection overrides are kept and
        // only the bitrate cap changes.
        DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();

        // A non-positive bandwidth removes the limit
        parametersBuilder.setMaxVideoBitrate((bandwidth <= 0) ? Integer.MAX_VALUE : bandwidth);
        mTrackSelector.setParameters(parametersBuilder);

        OTVLog.i(TAG, "Leave");
    }

    public void setMaxResolution(int width, int height) {
        OTVLog.i(TAG, "Enter - max resolution: " + width + "x" + height);
        DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();
        // A non-positive side or Integer.MAX_VALUE on either side removes the size limit; for
        // example, 1280x0 clears it instead of capping the width.
        if ((width > 0 && height > 0) && (width != Integer.MAX_VALUE && height != Integer.MAX_VALUE)) {
            parametersBuilder.setMaxVideoSize(width, height);
        } else {
            parametersBuilder.clearVideoSizeConstraints();
        }
        mTrackSelector.setParameters(parametersBuilder);
        OTVLog.i(TAG, "Leave");
    }

    public int getFramesPerSecondNominal() {
        int resultFrameRate = 0;
        if (mSimpleExoPlayer != null) {
            Format videoFormat = mSimpleExoPlayer.getVideoFormat();
            if (videoFormat != null) {
                // The float frame rate is truncated, so 29.97 gives 29. A format without a frame
                // rate holds Format.NO_VALUE, so the result is -1.
                resultFrameRate = (int) videoFormat.frameRate;
            }
        }
        return resultFrameRate;
    }

    public int getFrameRenderCount() {
        int resultFrameRenderCount = 0;
        if (mSimpleExoPlayer != null) {
            DecoderCounters decoderCounters = mSimpleExoPlayer.getVideoDecoderCounters();
            if (decoderCounters != null) {
                // Counters come from the current video decoder and stay 0 while no video decoder
                // counters exist.
                resultFrameRenderCount = decoderCounters.renderedOutputBufferCount;
            }
        }
        return resultFrameRenderCount;
    }

    public int getFrameDropCount() {
        int resultFrameDropCount = 0;
        if (mSimpleExoPlayer != null) {
            DecoderCounters decoderCounters = mSimpleExoPlayer.getVideoDecoderCounters();
            if (decoderCounters != null) {
                // Skipped output buffers are reported as drops. The separate dropped-buffer count
                // in DecoderCounters is not added.
                resultFrameDropCount = decoderCounters.skippedOutputBufferCount;
            }
        }
        return resultFrameDropCount;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // Listener setters forward to the objects built by addEventListeners; they are created in
        // the constructor, so these checks pass after construction.
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mExoPlayerVideoListener != null) {
            mExoPlayerVideoListener.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnSeekCompleteListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        // One info listener is shared by all three listener objects, so each of them can send its
        // own info codes.
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnInfoListener(listener);
        }
        if (mExoPlayerVideoListener != null) {
            mExoPlayerVideoListener.setOnInfoListener(listener);
        }
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setOnInfoListener(listener);
        }
    }

    void setOnSubtitleListener(TextOutput listener) {
        if (mSimpleExoPlayer != null) {
            // addTextOutput adds rather than replaces, so each call registers one more subtitle
            // listener.
            mSimpleExoPlayer.addTextOutput(listener);
        }
    }

    public void setMetadataListener(OTVVideoView.MetadataListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setMetadataListener(listener);
        }
    }

    void setSourceBitrateChangedListener(OTVMediaPlayer.SourceBitrateChangedListener listener) {
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setSourceBitrateChangedListener(listener);
        }
    }

    void setOnNetworkStatisticsListener(OTVVideoView.OnNetworkStatisticsListener listener) {
        // The listener is stored in two places. The media-source listener uses it for its own
        // events, and mInternalNetworkStatisticsListener carries the bandwidth samples and
        // available-bitrate lists sent from this class.
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setNetworkStatisticsListener(listener);
        }
        mInternalNetworkStatisticsListener = listener;
    }

    void setOnPlaybackListener(OTVVideoView.OnPlaybackListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setPlaybackListener(listener);
        }
    }

    /**
     * synchronized on this player, so rebuilds from track events and from setCCTrackInfo cannot
     * interleave their writes to mTracks. Without mapped track info, mTracks keeps its previous
     * contents.
     */
    synchronized void updateTracks(TrackSelectionArray selections) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo != null) {
            ArrayList<OTVTrackInfo> tracks = new ArrayList<>();

            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
                // selections is indexed by renderer, the same as the loop counter.
                TrackSelection trackSelection = selections.get(rendererIndex);

                if (trackGroupArray.length > 0) {
                    tracks.addAll(generateOTVTracksForRenderer(mappedTrackInfo, trackGroupArray, trackSelection, rendererIndex));
                }

                if (mSimpleExoPlayer.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                    TrackGroup videoTrackGroup = (!trackGroupArray.isEmpty()) ? trackGroupArray.get(rendererIndex) : null;
                    updateNetworkStatisticInfo(videoTrackGroup);
                }
            }

            // The whole array is replaced, so a copy taken earlier from getOTVTrackInfo stays
            // intact but its indices may no longer match mTracks.
            mTracks = tracks.toArray(new OTVTrackInfo[0]);
        }
    }

    private void updateNetworkStatisticInfo(TrackGroup trackGroup) {
        // An empty array is sent when there is no group, so the listener always gets a non-null
        // array. Formats at 800000 and 2500000 bps give [800000, 2500000] in group order; a format
        // with unknown bitrate gives Format.NO_VALUE.
        int[] availableVideoBitrates = new int[0];

        if (trackGroup != null) {
            availableVideoBitrates = new int[trackGroup.length];
            for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
                Format format = trackGroup.getFormat(formatIndex);
                OTVLog.d(TAG, "Available video bitrate: " + format.bitrate);
                availableVideoBitrates[formatIndex] = format.bitrate;
            }
        }

        if (mInternalNetworkStatisticsListener != null) {
            mInternalNetworkStatisticsListener.onAvailableBitrateChange(availableVideoBitrates);
        }
    }

    private ArrayList<OTVTrackInfo> generateOTVTracksForRenderer(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                                                  TrackGroupArray trackGroupArray,
                                                                  TrackSelection trackSelection,
                                                                  int rendererIndex) {

        // For each group, the first valid track becomes the entry; for subtitles (type 3), every
        // valid track is added. The type comes from the renderer, so all groups of one renderer
        // share it.
        ArrayList<OTVTrackInfo> tracks = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {

            TrackGroup trackGroup = trackGroupArray.get(groupIndex);
            int trackType = Utils.convertTrackType(mSimpleExoPlayer.getRendererType(rendererIndex));
            boolean isTrackAdded = false; // To add only one track per group (except subtitles)
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                boolean isSelected = Utils.isTrackEnabled(trackSelection, trackGroup, trackIndex);

                boolean isSupported = Utils.isTrackSupported(mappedTrackInfo, rendererIndex, groupIndex, trackIndex);
                Format format = trackGroup.getFormat(trackIndex);
                OTVLog.i(TAG, logTrackInfo(trackType, trackIndex, isSelected, isSupported, format));

                // isTrackAdded turns true only when addToTracksArray accepts a non-subtitle entry.
                // A null entry, as for a video group with no supported format, leaves it false, so
                // later tracks of the group are still tried.
                if (!isTrackAdded && isTrackValid(trackType, format)) {
                    isTrackAdded = addToTracksArray(trackType,
                            createOTVTrackInfo(mappedTrackInfo,
                                    trackSelection,
                                    trackGroup,
                                    trackType,
                                    rendererIndex,
                                    groupIndex,
                                    trackIndex),
                            tracks);
                }
            }
        }
        return tracks;
    }


    private boolean addToTracksArray(int trackType, OTVTrackInfo otvTrackInfo, ArrayList<OTVTrackInfo> tracks) {
        // Returns whether the group is finished: true after adding a non-subtitle track, false
        // after adding a subtitle or when handed null.
        boolean returnCode = false;

        if (otvTrackInfo != null) {
            tracks.add(otvTrackInfo);
            OTVLog.d(TAG, "Add OTVTrack: " + otvTrackInfo.toString());
            // Track type 3 (subtitle) keeps adding the remaining tracks of the group
            if (trackType != 3) {
                returnCode = true;
            }
        }

        return returnCode;
    }

    private String logTrackInfo(int trackType, int trackIndex, boolean isSelected, boolean isSupported, Format format) {
        // Builds only the log text; nothing here changes track state.
        String roleFlags = Utils.translateRoleFlags(format.roleFlags);
        return "Track Index: " + trackIndex + ", Type: " + trackType +
                ", Enabled: " + isSelected + ", Format: " + Format.toLogString(format) +
                ", Support: " + isSupported + ", Characteristics: " + roleFlags;
    }

    // Create an individual OTVTrack. A video track (type 1) carries all supported formats of its group
    // and is skipped when none is supported.
    private OTVTrackInfo createOTVTrackInfo(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                            TrackSelection trackSelection,
                                            TrackGroup trackGroup,
                                            int trackType,
                                            int rendererIndex,
                                            int groupIndex,
                                            int trackIndex) {
        OTVTrackInfo otvTrackInfo = null;
        List<OTVVideoTrackInfo> videoTracks = null;

        // For video, isSelected and the format come from trackIndex, while videoTracks lists every
        // supported format of the whole group.
        if (trackType == 1) {
            videoTracks = generateVideoTrackInfos(trackGroup, mappedTrackInfo, rendererIndex, groupIndex);
        }

        if ((trackType != 1) ||
                ((trackType == 1) && (videoTracks != null && !videoTracks.isEmpty()))) {

            boolean isSelected = Utils.isTrackEnabled(trackSelection, trackGroup, trackIndex);
            Format format = trackGroup.getFormat(trackIndex);
            int mimeType = Utils.convertTrackEncodeType(format);

            // A missing language becomes an empty string, and the id is the language, so two
            // tracks in the same language share an id.
            String language = (format.language != null) ? format.language : "";
            String id = language;
            String roleFlags = Utils.translateRoleFlags(format.roleFlags);
            otvTrackInfo = new OTVTrackInfo(trackType, mimeType, id, language, roleFlags, videoTracks, isSelected);
            // selectTrack and deselectTrack later use these renderer, group and track indices to
            // address the track selector.
            otvTrackInfo.setIndex(rendererIndex, groupIndex, trackIndex);
        }

        return otvTrackInfo;
    }

    private List<OTVVideoTrackInfo> generateVideoTrackInfos(TrackGroup trackGroup, MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, int groupIndex) {
        List<OTVVideoTrackInfo> videoTracks = new ArrayList<OTVVideoTrackInfo>();

        // Unsupported formats are skipped, so a list index need not match the track index in the
        // group.
        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
            Format videoFormat = trackGroup.getFormat(trackIndex);

            if (Utils.isTrackSupported(mappedTrackInfo, rendererIndex, groupIndex, trackIndex)) {
                videoTracks.add(new OTVVideoTrackInfo(videoFormat.bitrate,
                        videoFormat.width,
                        videoFormat.height,
                        videoFormat.frameRate,
                        videoFormat.codecs,
                        videoFormat.pixelWidthHeightRatio));
            }
        }

        return videoTracks;
    }

    void setCCTrackInfo(int ccTrackInfo) {
        // Work happens only on a change. If tracks were already reported, mTracks is rebuilt under
        // the new flags, and onTracksChanged is called with the player's current groups and
        // selections, just as when the player reports new tracks.
        if (ccTrackInfo != mCCTrackInfo) {
            mCCTrackInfo = ccTrackInfo;
            if ((mTracks != null) && (mTracks.length > 0)) {
                updateTracks(mSimpleExoPlayer.getCurrentTrackSelections());
                if (mExoPlayerEventListener != null) {
                    mExoPlayerEventListener.onTracksChanged(mSimpleExoPlayer.getCurrentTrackGroups(),
                            mSimpleExoPlayer.getCurrentTrackSelections());
                }
            }
        }
    }

    private boolean isTrackValid(int trackType, Format format) {

        // Only audio (2), video (1) and subtitle (3) tracks are reported
        if ((trackType != 2) &&
                (trackType != 1) &&
                (trackType != 3)) {
            return false;
        }

        if ((format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0) { // Suppress trick play tracks
            return false;
        }

        // Checked only for HLS (mContentType 0). With mCCTrackInfo = CC_608_AVAILABLE (1), a
        // CEA-608 track passes and a CEA-708 track is dropped; with CC_INVALID both are dropped.
        if (format.sampleMimeType != null && mContentType == 0) {
            // For HLS, only keep the closed caption tracks announced as available
            if (format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608)) {
                if ((mCCTrackInfo != CC_608_AVAILABLE) && (mCCTrackInfo != CC_608_AND_708_AVAILABLE)) {
                    return false;
                }
            }
            if (format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA708)) {
                if ((mCCTrackInfo != CC_708_AVAILABLE) && (mCCTrackInfo != CC_608_AND_708_AVAILABLE)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void selectTrack(int index) {

        // Video selects every supported format of the group, which leaves the selector free to
        // adapt among them; other types pin the single track. An index out of range, or an unset
        // mTracks, only logs a warning.
        if ((mTracks != null) && (index >= 0) && (index < mTracks.length)) {
            if (Utils.convertTrackType(mSimpleExoPlayer.getRendererType(mTracks[index].rendererIndex())) == 1) {
                selectVideoTrack(index);
            } else {
                selectNonVideoTrack(index);
            }
        } else {
            OTVLog.w(TAG, "The index is invalid");
        }
    }

    private void selectVideoTrack(int index) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();
        int rendererIndex = mTracks[index].rendererIndex();
        int[] tracks = findSupportedTracks(mappedTrackInfo, mTracks[index].groupIndex(), mTracks[index].rendererIndex());

        // When no format of the group is supported, the parameters stay unchanged.
        if (tracks.length != 0) {
            DefaultTrackSelector.SelectionOverride selectionOverride =
                    new DefaultTrackSelector.SelectionOverride(mTracks[index].groupIndex(), tracks);
            // Earlier overrides on the renderer are cleared and the renderer is re-enabled before
            // the new override is applied.
            parametersBuilder.clearSelectionOverrides(rendererIndex);
            parametersBuilder.setRendererDisabled(rendererIndex, false);
            parametersBuilder.setSelectionOverride(rendererIndex,
                    mappedTrackInfo.getTrackGroups(rendererIndex), selectionOverride);
            mTrackSelector.setParameters(parametersBuilder);
            OTVLog.i(TAG, logTrackIndices(index));
        } else {
            OTVLog.w(TAG, "Track " + index + " is not supported");
        }
    }

    private void selectNonVideoTrack(int index) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();
        int rendererIndex = mTracks[index].rendererIndex();
        // Re-enables a renderer that deselectTrack may have disabled. Earlier overrides are not
        // cleared first; the new override replaces any override for the same track group array.
        parametersBuilder.setRendererDisabled(rendererIndex, false);
        parametersBuilder.setSelectionOverride(rendererIndex,
                mappedTrackInfo.getTrackGroups(rendererIndex),
                new DefaultTrackSelector.SelectionOverride(mTracks[index].groupIndex(), mTracks[index].trackIndex()));
        mTrackSelector.setParameters(parametersBuilder);
        OTVLog.i(TAG, logTrackIndices(index));
    }

    private int[] findSupportedTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int groupIndex, int rendererIndex) {
        ArrayList<Integer> indices = new ArrayList<Integer>();

        // Collects the track indices the renderer supports in that group; for example, support
        // [yes, no, yes] gives {0, 2}. The result is empty when mappedTrackInfo is null.
        if (mappedTrackInfo != null) {
            TrackGroup trackGroup = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                if (Utils.isTrackSupported(mappedTrackInfo, rendererIndex, groupIndex, trackIndex)) {
                    indices.add(trackIndex);
                }
            }
        }

        int[] tracks = new int[indices.size()];
        for (int index = 0; index < indices.size(); index++) {
            tracks[index] = indices.get(index);
        }
        return tracks;
    }

    @Override
    public void deselectTrack(int index) {
        if ((mTracks != null) && (index >= 0) && (index < mTracks.length)) {
            DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();
            // Disables the whole renderer, not just one track, so every track of that type stops
            // until selectTrack enables the renderer again.
            parametersBuilder.setRendererDisabled(mTracks[index].rendererIndex(), true);
            mTrackSelector.setParameters(parametersBuilder);
            OTVLog.i(TAG, logTrackIndices(index));
        } else {
            OTVLog.w(TAG, "The index is invalid");
        }
    }

    private String logTrackIndices(int index) {
        return  "Renderer Index: " + mTracks[index].rendererIndex() +
                ", Group index: " + mTracks[index].groupIndex() +
                ", Track index: " + mTracks[index].trackIndex();
    }

    void handlePlaybackError(ExoPlaybackException playbackException) {
        OTVLog.w(TAG, "Enter with playbackException.type = " + playbackException.type + ", message = " + playbackException.getMessage());
        // Recoverable exceptions re-prepare the same source without telling the error listener.
        // Others go to the listener, and source exceptions also set mSourceState to -1004 for
        // getSourceState.
        if (PlaybackExceptionHelper.isRecoverableException(playbackException)) {
            recoverPlayback(false);
        } else {
            PlaybackExceptionHelper.fireErrorEvents(this, mOnErrorListener, playbackException);   //NOSONAR
            if (PlaybackExceptionHelper.isSourceExcepton(playbackException)) {
                mSourceState = -1004;
            }
        }
        OTVLog.w(TAG, "Leave");
    }

    void recoverPlayback(boolean calledFromTimeline) {
        OTVLog.i(TAG, "Enter");
        // Cleared before preparing. calledFromTimeline goes in as resetPosition: false keeps the
        // current position, and true moves to the default position.
        mSourceState = 0;
        mSimpleExoPlayer.setMediaSource(mMediaSource, calledFromTimeline);
        mSimpleExoPlayer.prepare();
        OTVLog.i(TAG, "Leave");
    }

    void setDrmSessionManager(DrmSessionManager drmSessionManager) {
        // Must be set before setSource, because configMediaSourceFactory reads it when the factory
        // is configured; dispose releases it.
        mDrmSessionManager = drmSessionManager;
    }

    Object getManifest() {   //NOSONAR
        // Returned as Object because the manifest class depends on the source type.
        return (mSimpleExoPlayer != null) ? mSimpleExoPlayer.getCurrentManifest() : null;
    }

    int getSourceState() {
        return mSourceState;
    }

    void setConfiguration(OTVPlayerConfiguration configuration) {
        // Read when factories are built, so it must be set before setSource to affect timeouts,
        // retries and the live start point.
        mConfiguration = configuration;
    }

    private static DefaultHttpDataSource.Factory createHttpDataSourceFactory(String TAG,
                                                                             TransferListener listener, OTVPlayerConfiguration configuration) {
        // The TAG parameter shadows the class constant and becomes the user agent:
        // 'OTVMediaPlayer' for streaming and 'd2g' for download reads.
        return new DefaultHttpDataSource.Factory().setUserAgent(TAG)
                .setTransferListener(listener)
                .setConnectTimeoutMs(configuration.httpDataSource.connectTimeoutMillis)
                .setReadTimeoutMs(configuration.httpDataSource.readTimeoutMillis)
                .setAllowCrossProtocolRedirects(configuration.httpDataSource.allowCrossProtocolRedirects);
    }

    private void configMediaSourceFactory() {
        if (mMediaSourceFactory != null) {
            // Runs after each factory is created and before createMediaSource. It sets the
            // configured minimum retry count for loads and, when a DRM session manager is set,
            // supplies it for every media item.
            mMediaSourceFactory
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(mConfiguration.httpDataSource.minimumLoadableRetryCount));
            if (mDrmSessionManager != null) {
                mMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> mDrmSessionManager);
            }
        }
    }

    private Handler getHandler() {
        // Returns a new Handler on the main looper on each call, so every listener registration
        // gets its own instance, and all of them post to the main thread.
        Looper looper = Looper.getMainLooper();
        return new Handler(looper);
    }
}
