package dorsafen.otv.sdk;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsafen.otv.sdk.caption.CaptionRenderer;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.SSMErrorListener;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.statistics.OTVAnalyticsListener;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;
import dorsafen.otv.sdk.thumbnail.DashThumbnailParser;
import dorsafen.otv.sdk.thumbnail.IOTVThumbnailListener;
import dorsafen.otv.sdk.thumbnail.OTVThumbnailView;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OTVVideoView extends RelativeLayout implements MediaController.MediaPlayerControl, OTVPlayerInterface {

    /**
     * Event types
     */
    public static final int OTV_EVENT_TYPE_INFO = 1;
    public static final int OTV_EVENT_TYPE_ERROR = 2;
    public static final int OTV_EVENT_TYPE_COMPLETION = 3;
    public static final int OTV_EVENT_TYPE_SEEK_COMPLETE = 4;
    public static final int OTV_EVENT_TYPE_PLAYBACK = 5;
    public static final int OTV_EVENT_TYPE_PREPARE = 6;
    public static final int OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED = 7;
    public static final int OTV_EVENT_TYPE_SCALINGMODE = 8;

    private static final String TAG = "OTVVideoView";

    private volatile OTVMediaPlayer mPlayer = null;
    private OTVVideoSurfaceView mSurfaceView = null;
    private OTVMediaDrmCallback mMediaDrmCallback = null;
    private MediaController mMediaController = null;
    private CaptionRenderer mCaptionRenderer = null;
    private NetworkConnectionStateMonitor mNetworkMonitor;
    private Handler mUiThreadHandler = null;

    // indicate whether can pause/seek, because live streaming can not be
    // paused or seeked.
    private boolean mCanPause = true;
    private boolean mCanSeekBack = true;
    private boolean mCanSeekForward = true;
    /**
     * When true, the next start() seeks to 0 first. It is set on completion and cleared by a seek
     * or a new source.
     */
    private boolean mNeedResetPos = false;

    private String mCurrentUri;

    private final Map<Integer, ArrayList<Object>> mEventMap = new HashMap<>();

    private boolean mForceUseMainLooper = false;

    /**
     * 0 means no limit for all three values; they are reapplied to every new player.
     */
    private int mMaxVideoBandwidth = 0;
    private int mMaxVideoWidth = 0;
    private int mMaxVideoHeight = 0;
    /**
     * 1 is fit, 2 is crop.
     */
    private int mScalingMode = 1;

    // Statistics related
    private OTVPlaybackStatistics mPlaybackStatistics = new OTVPlaybackStatistics();
    private final OTVRenderingStatistics mRenderingStatistics = new OTVRenderingStatistics();
    private OTVNetworkStatistics mNetworkStatistics = new OTVNetworkStatistics();
    private final ArrayList<OTVMetadataListener> mMetadataListenersList
            = new ArrayList<OTVMetadataListener>();

    // Thumbnail related
    private DashThumbnailParser mThumbnailParser;
    private IOTVThumbnailListener mThumbnailListener;
    /**
     * -1 until a bandwidth is given; it is passed to each new thumbnail parser.
     */
    private int mThumbnailBandwidth = -1;

    // Application configurable player options
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();

    /**
     * Listener to be notified of source bitrate changes
     */
    private final OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener
            = bitrate -> {
                    mPlaybackStatistics.streamBitrateChanged(bitrate);

                    OTVLog.i(TAG, "Video bitrate changes to: " + bitrate);
                };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = (mp, width, height) -> {
        OTVLog.i(TAG, "Enter with width = " + width + " height = " + height);
        // The surface and caption area are resized before the application listeners run, so those
        // listeners see the updated layout.
        mSurfaceView.setVideoSize(width, height);
        mCaptionRenderer.updateVideoDisplayArea(width, height);
        if (mPlaybackStatistics != null) {
            mPlaybackStatistics.resolutionChanged(width, height);
        }
        if (mEventMap.containsKey(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED)) {
            ArrayList<Object> sizeChangedListeners = new ArrayList<>(
                    mEventMap.get(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED));
            for (Object sizeChangedListener : sizeChangedListeners) {
                MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = (MediaPlayer.OnVideoSizeChangedListener) sizeChangedListener;
                videoSizeChangedListener.onVideoSizeChanged(mp, width, height);
            }
        }
        OTVLog.i(TAG, "Leave");

    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = player -> {
        OTVLog.v(TAG, "Enter");
        if (mMediaDrmCallback != null) {
            OTVLog.w(TAG, "Current DRM type: "
                    + mMediaDrmCallback.toString());
        }

        // A non-positive duration with no seekable range is treated as live, so pause and both
        // seek directions are turned off. The flags are recomputed on every prepare, so a later
        // VOD source turns them back on.
        if (getDuration() <= 0 && getSeekableRangeInfo() == null) {
            mCanSeekForward = false;
            mCanSeekBack = false;
            mCanPause = false;
        } else {
            mCanSeekForward = true;
            mCanSeekBack = true;
            mCanPause = true;
        }
        fireEvents(OTV_EVENT_TYPE_PREPARE, player, 0, 0);
        OTVLog.v(TAG, "Leave");
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = player -> {
        OTVLog.v(TAG, "Enter");

        pause();
        fireEvents(OTV_EVENT_TYPE_COMPLETION, player, 0, 0);

        // This is set after pause() and after the completion listeners have run. A listener that
        // calls start() from inside onCompletion therefore does not rewind.
        mNeedResetPos = true;
        OTVLog.v(TAG, "Leave");
    };

    private final MediaPlayer.OnInfoListener mInfoListener = (player, what, extra) -> {
        OTVLog.v(TAG, "Enter");
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // This records the first-frame time used by getTimeToVideoStart().
            mTimeFirstFrameRendered = System.currentTimeMillis();
        }
        fireEvents(OTV_EVENT_TYPE_INFO, player, what, extra);
        OTVLog.v(TAG, "Leave");
        // Returns true whatever the application listeners return.
        return true;
    };

    private final MediaPlayer.OnErrorListener mErrorListener = (player, what, extra) -> {
        OTVLog.v(TAG, "Enter");
        fireEvents(OTV_EVENT_TYPE_ERROR, player, what, extra);
        OTVLog.v(TAG, "Leave");
        return true;
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = player -> {
        OTVLog.v(TAG, "Enter");
        OTVEventTimeline.addToTimeline("PLAYBACK", "seek_complete", null);
        fireEvents(OTV_EVENT_TYPE_SEEK_COMPLETE, player, 0, 0);
        // Any completed seek clears the pending rewind, so seeking after completion replaces the
        // jump to 0.
        mNeedResetPos = false;
        OTVLog.v(TAG, "Leave");
    };

    private final TextOutput mSubtitleListener = cues -> {
        OTVLog.v(TAG, "Enter");
        if (mCaptionRenderer != null) {
            mCaptionRenderer.renderCaption(cues);
        }
        OTVLog.v(TAG, "Leave");
    };

    /**
     * The listener to be notified of changes in network statistics
     */
    private final OnNetworkStatisticsListener mOnNetworkStatisticsListener = new OnNetworkStatisticsListener() {
        @Override
        public void onUrlChanged(String originalUrl, String redirectedUrl) {
            // Only a redirect of the current URI rewrites mCurrentUri, and a later thumbnail parse
            // then uses the final URL. The network statistics record every redirect.
            if (mCurrentUri.equals(originalUrl) && !originalUrl.equals(redirectedUrl)) {
                mCurrentUri = redirectedUrl;
                OTVLog.i(TAG, "Redirect happened. original url: " + originalUrl
                        + ", final url: " + redirectedUrl);
            }
            mNetworkStatistics.urlChanged(originalUrl, redirectedUrl);
        }

        @Override
        public void onHttpError(int errorCode, String url) {
            mNetworkStatistics.httpErrorChanged(errorCode, url);
        }

        @Override
        public void onSelectedBitrateChange(int selectedBitRate) {
            mNetworkStatistics.getAdaptiveStreaming()
                    .setSelectedBitrate(selectedBitRate);
        }

        @Override
        public void onAvailableBitrateChange(int[] availableBitrates) {
            mNetworkStatistics.getAdaptiveStreaming()
                    .setAvailableBitrates(availableBitrates);
        }

        @Override
        public void onBandwidthChange(int downloadedBytes,
                                      int downloadBitRate) {
            mNetworkStatistics.getUsage().setBytesDownloaded(downloadedBytes);
            mNetworkStatistics.getUsage().setDownloadBitrate(downloadBitRate);
        }
    };

    public static final int PLAYBACK_EVENT_PLAY = 100;
    public static final int PLAYBACK_EVENT_PAUSE = 101;
    public static final int PLAYBACK_EVENT_SEEKING = 102;
    public static final int PLAYBACK_EVENT_ABORT = 103;

    public interface OnPlaybackListener {
        /**
         * Playback event
         *
         * @param event event type<br/>
         *              @see OTVVideoView#PLAYBACK_EVENT_PLAY<br/>
         *              @see OTVVideoView#PLAYBACK_EVENT_PAUSE<br/>
         *              @see OTVVideoView#PLAYBACK_EVENT_SEEKING<br/>
         *              @see OTVVideoView#PLAYBACK_EVENT_ABORT
         * @param extra optional data associated with the event, otherwise 0
         * @return result of handling the event
         */
        boolean onPlayback(int event, int extra);
    }

    /**
     * The application listeners' return values are ignored, and this always reports true.
     */
    private final OnPlaybackListener mPlaybackListener = (event, extra) -> {
        OTVLog.i(TAG, "Enter");

        if (mEventMap.containsKey(OTV_EVENT_TYPE_PLAYBACK)) {
            ArrayList<Object> playbackListeners = new ArrayList<>(
                    mEventMap.get(OTV_EVENT_TYPE_PLAYBACK));
            for (Object playbackListener : playbackListeners) {
                OnPlaybackListener listener = (OnPlaybackListener) playbackListener;
                listener.onPlayback(event, extra);
            }
        }
        OTVLog.i(TAG, "Leave");
        return true;
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            OTVLog.d(TAG, "Got surface created event.");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            OTVLog.d(TAG, "Got surface changed event.");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            OTVLog.d(TAG, "Got surface destroyed event.");
        }
    };

    private IntegrationLogo mIntegrationLogo;

    public OTVVideoView(Context context) {
        super(context);
        OTVLog.i(TAG, "Enter");

        initVideoView(context, null);

        OTVLog.i(TAG, "Leave");
    }

    public OTVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OTVLog.i(TAG, "Enter");

        initVideoView(context, attrs);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * This runs none of initVideoView(): no surface view, caption renderer, handler or current URI
     * is created. Methods that rely on them need one of the other constructors.
     */
    public OTVVideoView() {
        super(null);
    }

    public OTVVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OTVLog.i(TAG, "Enter");

        initVideoView(context, attrs);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * The injected objects are assigned before initVideoView() so that its null checks keep them.
     * initVideoView() replaces mPlaybackStatistics, so the players are attached to the statistics
     * again afterwards.
     */
    OTVVideoView(Context context, OTVMediaPlayer player,
            OTVVideoSurfaceView surfaceView, IntegrationLogo logo,
            OTVNetworkStatistics networkStatistics,
            DashThumbnailParser thumbnailParser) {
        // don't call this() here so that it can be inject some object.
        super(context);

        mUiThreadHandler = new Handler(context.getMainLooper());

        mPlayer = player;
        mSurfaceView = surfaceView;
        mIntegrationLogo = logo;
        mNetworkStatistics = networkStatistics;
        mThumbnailParser = thumbnailParser;

        initVideoView(context, null);

        mPlaybackStatistics.setMediaPlayer(mPlayer);
        mRenderingStatistics.setMediaPlayer(mPlayer);
    }

    private void initVideoView(Context context, AttributeSet attrs) {
        OTVLog.i(TAG, "Enter");

        OTVSDK.outputDeviceInfo();
        mUiThreadHandler = new Handler(context.getMainLooper());

        setBackgroundColor(Color.BLACK);
        // The RelativeLayout defaults are widened to fill the parent and centered.
        LayoutParams layoutParams = (LayoutParams) generateDefaultLayoutParams();
        if (null != layoutParams) {
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.addRule(CENTER_IN_PARENT);
        }
        if (null == mSurfaceView) {
            mSurfaceView = new OTVVideoSurfaceView(context, attrs);
        }
        mSurfaceView.setLayoutParams(layoutParams);
        if (null != mSurfaceView.getHolder()) {
            OTVLog.i(TAG, "Register a callback with SurfaceHolder.");
            mSurfaceView.getHolder().addCallback(mSHCallback);
        }
        // A secure SurfaceView keeps its content out of screenshots and non-secure displays.
        mSurfaceView.setSecure(true);

        // Index 0 keeps the video surface below child views added later, such as captions or the
        // logo.
        addView(mSurfaceView, 0);
        if (null == mCaptionRenderer) {
            mCaptionRenderer = new CaptionRenderer(context, this);
        }

        // In CI, the factory is told to use the main thread's looper for player events.
        if (Utils.isCITest()) {
            // to use the event looper of mainthread
            // to set it true for OTVMediaPlayerFactory.create
            mForceUseMainLooper = true;
        }

        mCurrentUri = "";

        // A new statistics object is created on every init, so any reference taken earlier becomes
        // stale.
        mPlaybackStatistics = new OTVPlaybackStatistics();

        if (null == mIntegrationLogo) {
            mIntegrationLogo = new IntegrationLogo();
        }

        // Do not init NetworkConnectionStateMonitor and display integration logo when running in UT
        if(!isRunInUT()) {
            mNetworkMonitor = new NetworkConnectionStateMonitor(context, this);
            mIntegrationLogo.display(this);
        }

        OTVLog.i(TAG, "Leave");
    }

    private boolean isRunInUT() {
        return Utils.isUTTest();
    }

    public void addExoEventListener(Player.EventListener eventListener) {
        // mPlayer is null until a source is set. Each new source creates a new player, so
        // ExoPlayer listeners and metadata outputs added here must be added again after every
        // setVideoURI/setVideoPath.
        mPlayer.addExoEventListener(eventListener);
    }

    public void addMetadataOutput(MetadataOutput metadataOutput) {
        mPlayer.addMetadataOutput(metadataOutput);
    }

    public Timeline getCurrentTimeline() {
        return mPlayer.getCurrentTimeline();
    }

    @Override
    public String toString() {
        return "Dorsafen OTVVideoView - super = " + super.toString();
    }

    /**
     * Gets playback statistics. This statistics consider most of essential
     * statistic items and aggregate information into a single entity. Thus,
     * that it is easy to get overall understanding of a customer's playback
     * experience.
     *
     * @return Statistics of a playback session.
     */
    public OTVPlaybackStatistics getPlaybackStatistics() {
        return mPlaybackStatistics;
    }

    /**
     * Gets current network statistics information.
     *
     * @see OTVNetworkStatistics
     *
     * @return current network statistics information.
     */
    public OTVNetworkStatistics getNetworkStatistics() {
        return mNetworkStatistics;
    }

    /**
     * Gets current rendering statistics information
     *
     * @see OTVRenderingStatistics
     *
     * @return current rendering statistics information
     */
    public OTVRenderingStatistics getRenderingStatistics() {
        return mRenderingStatistics;
    }

    /**
     * Sets content protection object, used when the media content is
     * protected by one of the supported DRM schemes.
     *
     * @param drmHandler
     *            Digital Rights Management handler
     */
    public void setMediaDrmCallback(OTVMediaDrmCallback drmHandler) {
        OTVLog.i(TAG, "Enter");
        this.mMediaDrmCallback = drmHandler;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the path of the video to be playbacked.
     *
     * @param path path to the video to be playbacked
     */
    public void setVideoPath(String path) {
        OTVLog.i(TAG, "Enter with path:" + path);
        setVideoURI(Uri.parse(path));
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the path of the video to be played back and force the
     * content type, overriding the content type detected from the URI.
     *
     * @param path path to the video to be playbacked
     * @param contentType forced content type
     */
    public void setVideoPath(String path, int contentType) {
        OTVLog.i(TAG, "Enter with path:" + path + " with content type: "
                + contentType);
        setVideoURI(Uri.parse(path), contentType, true);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the URI of the video to be played back
     *
     * @param uri URI indicating the video to be playbacked
     */
    public void setVideoURI(Uri uri) {
        OTVLog.i(TAG, "Enter");
        setVideoURI(uri, -1, false);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the URI of the video to be played back and force content type.
     *
     * @param uri URI indicating the video to be playbacked
     * @param mediaType forced media type
     */
    public void setVideoURI(Uri uri, int mediaType) {
        OTVLog.i(TAG, "Enter");
        setVideoURI(uri, mediaType, true);
        OTVLog.i(TAG, "Leave");
    }

    private void setVideoURI(Uri uri, int mediaType, boolean isForcedType) {
        OTVLog.i(TAG, "Enter with uri: " + uri.toString()
                + " with type: " + mediaType + " isForcedType: " + isForcedType);

        mCurrentUri = uri.toString();
        generateSetUrlTimelineEvent(uri.toString());

        // This must run before the thumbnail parser is created below, because setupMediaPlayer()
        // cancels and drops the previous parser outside UT. In UT the injected parser is reused
        // instead.
        setupMediaPlayer(null);

        if (null != mThumbnailListener) {
            if (!isRunInUT()) {
                mThumbnailParser = new DashThumbnailParser(getContext());
            }
            mThumbnailParser.setBandwidth(mThumbnailBandwidth);
        }

        // mPlayer can still be null here if the factory failed. In that case no source is set and
        // nothing else reports it.
        if (null != mPlayer) {
            if (!isForcedType) {
                mPlayer.setSource(uri);
            } else {
                mPlayer.setSource(uri, mediaType);
            }
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets video path from an OTVDownloadItem.
     *
     * @param downloadItem  provides the download details for the video item
     *
     * @return             always true
     */
    public boolean setVideoPathFromDownloadItem(OTVDownloadItem downloadItem) {
        OTVLog.d(TAG, "Enter");

        // generate timeline event.
        JSONObject extra = new JSONObject();
        // Either failure leaves the extra without a url, and the seturl event is still recorded.
        try {
            extra.put("url", downloadItem.getLocalURI());
        }
        catch (JSONException ex) {
            OTVLog.w(TAG, "No local URI info added to timeline extra: " + ex.getMessage());
        }
        catch (NullPointerException npe) {
            OTVLog.w(TAG, "No local URI available: " + npe.getMessage());
        }

        OTVEventTimeline.addToTimeline("PLAYBACK", "seturl", extra.toString());

        // must setup here for using other interfaces.
        setupMediaPlayer(downloadItem.getAsset().getOfflineKeySetId());
        if (null != mPlayer) {
            mPlayer.setSource(downloadItem);
        }

        OTVLog.d(TAG, "Leave");

        return true;
    }

    /**
     * Adds a external sideloaded subtitle
     * @param src subtitle source
     * @param mimeType MimeType of the subtitle
     * @param language subtitle language
     * @return true if successful, false for error
     */
    public boolean addSubtitleSource(String src, String mimeType, String language){
        // This needs a player, so call it only after a source has been set.
        return mPlayer.addSubtitleSource(src, mimeType, language);
    }

    private void generateSetUrlTimelineEvent(String urlStr) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("url", urlStr);
        }
        catch (JSONException ex) {
            OTVLog.w(TAG, "No URI path info added to timeline extra: " + ex.getMessage());
        }
        OTVEventTimeline.addToTimeline("PLAYBACK", "seturl", extra.toString());
    }

    /**
     * Only one playback runs at a time. stopPlayback() disposes the current player and sets
     * mPlayer to null, so the null check below builds a fresh player for every new source. In UT
     * the existing (injected) player is kept and only rewired. stopPlayback() also disables the
     * network monitor and stops the caption renderer, which is why both are restarted at the end
     * of this method.
     */
    private void setupMediaPlayer(byte[] offlineKeySetId) {
        OTVLog.i(TAG, "Enter");

        mTimeSetUrl = System.currentTimeMillis();
        // currently only support sequent playback.
        if (null != mPlayer) {
            if (!isRunInUT()) {
                OTVLog.i(TAG, "Call Stopping playback before setting new stream");
                stopPlayback();
            }
        }

        if (null != mThumbnailParser) {
            if (!isRunInUT()) {
                mThumbnailParser.cancelParse();
                mThumbnailParser = null;
            }
        }

        if (null == mPlayer) {
            OTVLog.i(TAG, "OTVMediaPlayer object is null! Create OTVMediaPlayer.");
            mPlayer = OTVMediaPlayerFactory.create(getContext(), mConfiguration,
                    mMediaDrmCallback, mErrorListener, new OTVAnalyticsListener(mNetworkStatistics),
                    offlineKeySetId, mForceUseMainLooper);
        }

        if (null != mPlayer) {
            setupExistingPlayer();
        } else {
            OTVLog.e(TAG, "OTVMediaPlayerFactory failure - OTVMediaPlayer object is null!");
        }

        mNeedResetPos = false;

        if (null != mNetworkMonitor) {
            mNetworkMonitor.enable();
        }

        if (null != mCaptionRenderer) {
            mCaptionRenderer.start();
        }

        OTVLog.i(TAG, "Leave");
    }

    private void setupExistingPlayer() {
        mPlayer.setConfiguration(mConfiguration);
        mPlayer.setVideoSurfaceView(mSurfaceView);
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.setOnErrorListener(mErrorListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mPlayer.setOnSubtitleListener(mSubtitleListener);
        mPlayer.setMetadataListener(mMetadataListener);
        mPlayer.setSourceBitrateChangedListener(mSourceBitrateChangedListener);
        mPlayer.setOnNetworkStatisticsListener(mOnNetworkStatisticsListener);
        mPlayer.setOnPlaybackListener(mPlaybackListener);

        // set the previous settings to new Player
        mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth
                : mConfiguration.trackSelector.maxVideoBitrate);
        mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : mConfiguration.trackSelector.maxVideoWidth,
                                        mMaxVideoHeight > 0 ? mMaxVideoHeight : mConfiguration.trackSelector.maxVideoHeight);

        // for ssmDrm to know when the player has error
        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            SSMErrorListener listener = new SSMErrorListener(mPlayer);
            listener.setErrorListener(mErrorListener);
            ((OTVSSMHttpMediaDrmCallback)mMediaDrmCallback).setOnErrorListener(listener);
        }

        mPlaybackStatistics.setMediaPlayer(mPlayer);
        mRenderingStatistics.setMediaPlayer(mPlayer);
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where
     * it was paused. If playback had completed, playback will start at the
     * beginning.
     */
    @Override
    public void start() {
        OTVLog.i(TAG, "Enter");
        if (null != mPlayer) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            // After completion, the next start() rewinds to 0. That seekTo also logs a seek_start
            // timeline item and fires PLAYBACK_EVENT_SEEKING.
            if(mNeedResetPos == true) {
                OTVLog.i(TAG,"seek to 0");
                seekTo(0);
                mNeedResetPos = false;
            }
            mPlayer.play();
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    @Override
    public void pause() {
        OTVLog.i(TAG, "Enter");
        if (null != mPlayer) {
            mPlayer.pause();
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Resumes playback from the paused position.
     */
    public void resume() {
        // Unlike start(), this never rewinds after completion.
        OTVLog.i(TAG, "Enter");
        if (null != mPlayer) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            mPlayer.play();
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Stops playback and release resources.
     */
    public void stopPlayback() {
        OTVLog.i(TAG, "Enter");
        if (null != mPlayer) {
            // timeline item
            OTVEventTimeline.addToTimeline("PLAYBACK", "stop", null);

            // The statistics objects are detached before dispose() so they no longer hold the
            // disposed player. mPlayer is nulled before the ABORT event, so playback listeners
            // that query this view during the event see no player (for example, getDuration()
            // returns -1).
            mPlaybackStatistics.setMediaPlayer(null);
            mRenderingStatistics.setMediaPlayer(null);
            mPlayer.dispose();
            mPlayer = null;
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_ABORT, 0);
        }

        // SSM teardown runs on every stopPlayback(), even when there is no player to dispose.
        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            boolean ret = ((OTVSSMHttpMediaDrmCallback)mMediaDrmCallback).tearDown();
            if (ret == false) {
                OTVLog.e(TAG, "SSM teardown operation failed");
            }
        }

        if (null != mCaptionRenderer) {
            // clear current subtitle, it must be done in UI thread.
            runOnUiThread(() -> mCaptionRenderer.renderCaption(null));
            // stop subtitle render thread
            mCaptionRenderer.stop();
        }

        if (null != mNetworkMonitor) {
            mNetworkMonitor.disable();
        }

        mNetworkStatistics.reset();

        OTVLog.i(TAG, "Leave");
    }

    private void runOnUiThread(Runnable runable) {
        mUiThreadHandler.post(runable);
    }

    /**
     * Get seek range info from the player.
     *
     * @return <code>long[2]</code>, or null if no player or no seekable range
     */
    public long[] getSeekableRangeInfo() {
        OTVLog.i(TAG, "Enter");
        long[] range = null;

        if (null != mPlayer) {
            range = mPlayer.getSeekableRangeInfo();
        }

        // The player's range is assumed to hold exactly two entries.
        OTVLog.i(TAG, "Leave - seekable range: "
                + (null == range ? "null" : ("[" + range[0] + ", " + range[1] + "]")));

        return range;
    }

    /**
     * Returns the duration of the file.
     *
     * @return the duration in milliseconds, -1 if there is no player.
     */
    @Override
    public int getDuration() {
        OTVLog.i(TAG, "Enter");
        int duration = -1;
        if (null != mPlayer) {
            duration = mPlayer.getDuration();
        }
        OTVLog.i(TAG, "Leave");
        return duration;
    }

    /**
     * Gets the current playback progress (in milliseconds).
     *
     * @return the current position.
     */
    @Override
    public int getCurrentPosition() {
        OTVLog.i(TAG, "Enter");
        int pos = 0;
        if (null != mPlayer) {
            pos = mPlayer.getCurrentPosition();
        }

        OTVLog.d(TAG, "Leave");
        return pos;
    }

    @Override
    public int getBufferPercentage() {
        OTVLog.i(TAG, "Enter and Leave");
        return null == mPlayer ? 0 : mPlayer.getBufferPercentage();
    }

    /**
     * Sets the specified time for the stream to start playing.
     *
     * @param msec Time in milliseconds
     */
    @Override
    public void seekTo(int msec) {
        OTVLog.i(TAG, "Enter with msec : " + msec);
        if (null != mPlayer) {
            // timeline item
            Map.Entry<String, String> extra = new AbstractMap.SimpleImmutableEntry<String, String>(
                    "msec", Integer.toString(msec));
            OTVEventTimeline.addToTimeline("PLAYBACK", "seek_start",
                    OTVEvent.buildEventExtraJson(extra, null));

            mPlayer.seekTo(msec);
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_SEEKING, 0);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Select one track by its index.
     *
     * @param index index
     */
    public void selectTrack(int index) {
        OTVLog.v(TAG, "Enter - select track : " + index);

        if (null != mPlayer) {
            mPlayer.selectTrack(index);
        }

        OTVLog.v(TAG, "Leave");
    }

    /**
     * Deselect one track by its index.
     *
     * @param subtitleIdx index
     */
    public void deselectTrack(int subtitleIdx) {
        OTVLog.v(TAG, "Enter - deselect track : " + subtitleIdx);

        if (null != mPlayer) {
            mPlayer.deselectTrack(subtitleIdx);
        }

        OTVLog.v(TAG, "Leave");
    }

    public OTVTrackInfo[] getOTVTrackInfo() {
        OTVLog.v(TAG, "Enter");
        
        OTVTrackInfo[] trackInfoTree = null;
        if (null != mPlayer) {
            trackInfoTree = mPlayer.getOTVTrackInfo();
        }
        
        OTVLog.v(TAG, "Leave");
        
        return trackInfoTree;
    }

    /**
     * Sets the callback to be invoked when the media file is loaded and
     * prepared for playback.
     *
     * @param l the callback that will be run
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        OTVLog.i(TAG, "Enter");

        // Despite the name, this adds rather than replaces. Earlier listeners stay registered, and
        // registering the same one again is ignored. The same holds for the other setOn...Listener
        // methods.
        addEventListener(OTV_EVENT_TYPE_PREPARE, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the callback to be invoked when the media file is completed
     *
     * @param l the callback that will be run
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        OTVLog.i(TAG, "Enter");

        addEventListener(OTV_EVENT_TYPE_COMPLETION, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the callback to be invoked when the media file event occurs
     *
     * @param l the callback that will be run
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        OTVLog.i(TAG, "Enter");

        addEventListener(OTV_EVENT_TYPE_INFO, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the callback to be invoked when the media file error occurs
     *
     * @param l the callback that will be run
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        OTVLog.i(TAG, "Enter");

        addEventListener(OTV_EVENT_TYPE_ERROR, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the callback to be invoked when seek operation is finished
     *
     * @param l the callback that will be run
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        OTVLog.i(TAG, "Enter");

        addEventListener(OTV_EVENT_TYPE_SEEK_COMPLETE, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Add a callback to be invoked when video size change
     *
     * @param l the callback that will be run
     */
    public void addOnVideoSizeChangedListener(
            MediaPlayer.OnVideoSizeChangedListener l) {
        OTVLog.i(TAG, "Enter");

        addEventListener(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, l);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Remove a callback to be invoked when video size change
     *
     * @param l the callback that will be run
     */
    public void removeOnVideoSizeChangedListener(
            MediaPlayer.OnVideoSizeChangedListener l) {
        OTVLog.i(TAG, "Enter");

        removeEventListener(OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, l);

        OTVLog.i(TAG, "Leave");
    }

    @Override
    public boolean isPlaying() {
        OTVLog.d(TAG, "Enter");
        boolean isPlaying = false;
        if (null != mPlayer && mPlayer.isPlaying()) {
            isPlaying = true;
        }
        OTVLog.d(TAG, "Leave with " + isPlaying);
        return isPlaying;
    }

    /**
     * Has no effect.
     *
     * @param fileNum
     *            ignored
     * @param fileSize
     *            ignored
     * @param level
     *            ignored
     */
    @Deprecated
    public void setDebugLogs(int fileNum, int fileSize, int level) {
        OTVLog.i(TAG, "Enter");

        // nothing to do here

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Check whether current play item is pause-able
     *
     * @return true if current play item is pausable, otherwise false
     */
    @Override
    public boolean canPause() {
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave");
        return mCanPause;
    }

    @Override
    public boolean canSeekBackward() {
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave");
        return mCanSeekBack;
    }

    @Override
    public boolean canSeekForward() {
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave - can seek forward = " + mCanSeekForward);
        return mCanSeekForward;
    }

    @Override
    public int getAudioSessionId() {
        OTVLog.i(TAG, "Enter");
        // Always 0.
        int audioSessionId = 0;
        OTVLog.i(TAG, "Leave - audio session id = " + audioSessionId);
        return audioSessionId;
    }

    private long mTimeSetUrl;
    private long mTimeFirstFrameRendered;

    /**
     * Get duration from setting alternative source for playback to frist frame
     * rendered.
     *
     * @return time to video start(ms).
     * @see OTVMediaPlayer#setSource
     */
    public long getTimeToVideoStart() {
        OTVLog.i(TAG, "Enter");
        // mTimeSetUrl is reset by every setupMediaPlayer(), but mTimeFirstFrameRendered is only
        // updated on MEDIA_INFO_VIDEO_RENDERING_START. Until the new source renders, the result is
        // negative. For example, set at 1000 and first frame at 3500 gives 2500 ms.
        long timeToFirstFrame = mTimeFirstFrameRendered - mTimeSetUrl;
        OTVLog.i(TAG, "Leave - time to video start = " + timeToFirstFrame + " ms");
        return timeToFirstFrame;
    }

    /**
     * Get the max bandwidth constraint for stream being played back.
     *
     * @return the max bandwidth, 0 if no constraint was set.
     */
    public int getMaxBandwidth() {
        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave - max bandwidth = " + mMaxVideoBandwidth);
        return mMaxVideoBandwidth;
    }

    /**
     * Get the buffer size. Always 0.
     *
     * @return int
     */
    public int getBufferSize() {
        OTVLog.i(TAG, "Enter");
        int bufferSize = 0; // in second
        OTVLog.i(TAG, "Leave - buffer size = " + bufferSize);
        return bufferSize;
    }

    /**
     * Get the source timeout. Always 0.
     *
     * @return int
     */
    @Override
    public int getSourceTimeout() {
        OTVLog.i(TAG, "Enter");
        int sourceTimeout = 0; // in second
        OTVLog.i(TAG, "Leave - source timeout = " + sourceTimeout);
        return sourceTimeout;
    }

    /**
     * Sets the max bandwidth constraint. unit: bps. This is the max bandwidth
     * which can be used by this stream. the ABR algorithm will determine the
     * stream bitrate accordingly.
     *
     * @param bandwidth
     */
    @Override
    public void setMaxBandwidth(int bandwidth) {
        OTVLog.i(TAG, "Enter with bandwidth " + bandwidth);
        // Negative values are stored as 0, meaning no limit, and the player is then given
        // Integer.MAX_VALUE. For example, -5 gives mMaxVideoBandwidth = 0, getMaxBandwidth()
        // returns 0, and the player receives Integer.MAX_VALUE.
        mMaxVideoBandwidth = Math.max(bandwidth, 0);
        if (null != mPlayer) {
            mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth : Integer.MAX_VALUE);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Not supported; the call is ignored.
     *
     * @param timeout ignored
     */
    @Override
    public void setSourceTimeout(int timeout) {
    }

    /**
     * Set the mediacontroller, hiding the previous one
     *
     * @param controller mediacontroller instance
     */
    public void setMediaController(MediaController controller) {
        // The controller is only stored here; the previous one is hidden but not detached.
        if(mMediaController != null)
            mMediaController.hide();

        mMediaController = controller;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        OTVLog.i(TAG, "surface w " + w + ", h" + h + ", oldw " + oldw + ", oldh " + oldh);
        if (null != mCaptionRenderer) {
            // The caption area follows the view's size, not only the video size.
            mCaptionRenderer.updateVideoDisplayArea();
        }
    }

    /**
     * Dispatch iterates over a copy, so a listener may add or remove listeners during the
     * callback. Listeners run in registration order. A listener of the wrong type throws
     * ClassCastException here. VIDEO_SIZE_CHANGED, PLAYBACK and SCALINGMODE are dispatched
     * elsewhere and would only reach the default branch.
     */
    private void fireEvents(int eventType, MediaPlayer mp, int what, int extra) {
        if (mEventMap.containsKey(eventType)) {
            ArrayList<Object> listeners = new ArrayList<>(mEventMap.get(eventType));
            for (Object listener : listeners) {
                switch (eventType) {
                case OTVVideoView.OTV_EVENT_TYPE_INFO:
                    ((MediaPlayer.OnInfoListener) listener).onInfo(mp, what,
                            extra);
                    break;
                case OTVVideoView.OTV_EVENT_TYPE_ERROR:
                    ((MediaPlayer.OnErrorListener) listener).onError(mp, what,
                            extra);
                    break;
                case OTVVideoView.OTV_EVENT_TYPE_COMPLETION:
                    ((MediaPlayer.OnCompletionListener) listener)
                            .onCompletion(mp);
                    break;
                case OTVVideoView.OTV_EVENT_TYPE_SEEK_COMPLETE:
                    ((MediaPlayer.OnSeekCompleteListener) listener)
                            .onSeekComplete(mp);
                    break;
                case OTVVideoView.OTV_EVENT_TYPE_PREPARE:
                    ((MediaPlayer.OnPreparedListener) listener)
                            .onPrepared(mp);
                    break;
                default:
                    OTVLog.w(TAG, "The event type is not supported");
                    break;
                }
            }
        }
    }

    /**
     * Add a video listener, it will be notified if event occurs.
     * Listeners are notified in sequence according to register order;
     * a listener already registered for the event type is not added again.
     *
     * @param eventType event type
     * @param listener event listener, must match the event type, otherwise system exception
     */
    public void addEventListener(int eventType, Object listener) {
        // The listener's type is not checked against eventType; a mismatch only fails when the
        // event fires. Duplicates are detected with equals().
        OTVLog.d(TAG, "Enter with event type: " + eventType);
        if (mEventMap.containsKey(eventType)) {
            if (!mEventMap.get(eventType).contains(listener)) {
                mEventMap.get(eventType).add(listener);
            } else {
                OTVLog.i(TAG, "The listener already exists");
            }
        } else {
            ArrayList<Object> list = new ArrayList<>();
            list.add(listener);
            mEventMap.put(eventType, list);
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Remove a Event listener
     *
     * @param eventType event type
     * @param listener event listener, must match the event type, otherwise system exception
     */
    public void removeEventListener(int eventType, Object listener) {
        OTVLog.d(TAG, "Enter with event type: " + eventType);
        if (mEventMap.containsKey(eventType)
                && mEventMap.get(eventType).contains(listener)) {
            mEventMap.get(eventType).remove(listener);
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Set player volume level
     * 
     * @param leftVolume left volume
     * @param rightVolume right volume
     */
    public void setVolume(float leftVolume, float rightVolume) {
        OTVLog.i(TAG, "Enter");

        if (null != mPlayer) {
            mPlayer.setVolume(leftVolume, rightVolume);
        }

        OTVLog.i(TAG, "Leave");
    }
    
    /**
     * Set the max video resolution; values of 0 or less mean no limit.
     *
     * @param videoWidth resoultion width
     * @param videoHeight resolution height
     */
    public void setMaxResolution(int videoWidth, int videoHeight) {
        // Each dimension is clamped on its own. For example, (1280, 0) stores 1280x0, and a
        // running player gets 1280 x Integer.MAX_VALUE.
        mMaxVideoWidth = Math.max(videoWidth, 0);
        mMaxVideoHeight = Math.max(videoHeight, 0);

        if (null != mPlayer) {
            mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : Integer.MAX_VALUE,
                                       mMaxVideoHeight > 0 ? mMaxVideoHeight : Integer.MAX_VALUE);
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Get the max video resolution
     *
     * @return Pair of integer&lt;Width, Height&gt;
     */
    public Pair<Integer, Integer> getMaxResolution() {
        OTVLog.i(TAG, "Enter");

        OTVLog.i(TAG, "Leave - max resolution = " + mMaxVideoWidth + "x"
                + mMaxVideoHeight);

        Pair<Integer, Integer> resolution = Utils.createPair(mMaxVideoWidth,
                mMaxVideoHeight);

        return resolution;
    }

    /**
     * Sets the scaling mode to scale to fit (1) or crop (2).
     *
     * @param mode the mode of scaling
     * @throws IllegalArgumentException for any other mode
     */
    public void setVideoScalingMode(int mode) {
        // Only 1 (fit) and 2 (crop) are accepted. Setting the current mode again still notifies
        // the listeners.
        if (mode != 1
                && mode != 2) {
            throw new IllegalArgumentException("Scaling mode " + mode
                    + " is not supported");
        }
        mScalingMode = mode;
        if (null != mSurfaceView) {
            mSurfaceView.setVideoScalingMode(mode);
        }

        if(null != mCaptionRenderer) {
            mCaptionRenderer.setVideoScalingMode(mScalingMode);
        }

        notifyScalingModeChanged();
    }

    /**
     * Returns the current video scaling mode
     *
     * @return current video scaling mode
     */
    public int getVideoScalingMode() {
        return mScalingMode;
    }

    /**
     * Scaling Mode Change Listener
     *
     * Applications should implement this interface in order to get the events from
     * the OTVVideoView player regarding the scaling mode
     */
    public interface OnScalingModeChangedListener {

        /**
         * Called when the Scaling Mode is set and the SurfaceView is visible
         *
         * @param newMode the new selected scaling mode
         */
        void onScalingModeChanged(int newMode);
    }

    /**
     * Notify Scaling Mode Changed Listener
     */
    private void notifyScalingModeChanged(){
        // Listeners are registered through addEventListener(OTV_EVENT_TYPE_SCALINGMODE, ...) and
        // must implement OnScalingModeChangedListener. If the surface is not visible, the change
        // is not reported and is not replayed later.
        if(mEventMap.containsKey(OTV_EVENT_TYPE_SCALINGMODE)
                && mSurfaceView.getVisibility() == View.VISIBLE){
            ArrayList<Object> scalingListenerList = new ArrayList<>(
                    mEventMap.get(OTV_EVENT_TYPE_SCALINGMODE));
            for(Object listener: scalingListenerList){
                OnScalingModeChangedListener onScalingModeChangedListener = (OnScalingModeChangedListener) listener;
                onScalingModeChangedListener.onScalingModeChanged(mScalingMode);
            }
        }
    }

    /**
     * Any other state, or no player, makes this a no-op.
     */
    void recoverPlayback() {
        // only recover from the -1004 source error state
        if (null != mPlayer &&
                mPlayer.getSourceState() == -1004) {
            mPlayer.recoverPlayback(false);
        }
    }

    public void addOTVMetadataListener(OTVMetadataListener listener){
        if(!mMetadataListenersList.contains(listener)){
            mMetadataListenersList.add(listener);
        }
    }

    public void removeOTVMetadataListener(OTVMetadataListener listener){
        if(mMetadataListenersList.contains(listener)){
            mMetadataListenersList.remove(listener);
        }
    }

    private final MetadataListener mMetadataListener = this::notifyMetadataChanged;

    private void notifyMetadataChanged(String metadata) {

        OTVLog.i(TAG, "Got metadata changed event");

        // Empty metadata is not forwarded to metadata listeners, but it is still handed to the
        // thumbnail parser below.
        if (!mMetadataListenersList.isEmpty() && !metadata.isEmpty()) {
            for (OTVMetadataListener listener : new ArrayList<>(mMetadataListenersList)) {
                listener.onMetadataChanged(metadata);
            }
        }

        // no need to parse metadata for thumbnails for a live stream
        if (getDuration() < 0) {
            return;
        }

        if ((null != mThumbnailParser) && (null != mThumbnailListener)) {
            OTVLog.d(TAG, "Using metadata to look for thumbnails");
            mThumbnailParser.parse(mCurrentUri, metadata, mLocalThumbnailLister);
        }
    }

    /**
     * Each callback reads mThumbnailListener when it fires, so clearing the application listener
     * silences callbacks from a parse already in progress.
     */
    private final IOTVThumbnailListener mLocalThumbnailLister = new IOTVThumbnailListener() {
        @Override
        public void noThumbnails() {
            if (null != mThumbnailListener) {
                mThumbnailListener.noThumbnails();
            }
        }

        @Override
        public void preparing() {
            if (null != mThumbnailListener) {
                mThumbnailListener.preparing();
            }
        }

        @Override
        public void prepared(OTVThumbnailView thumbView) {
            if (null != mThumbnailListener) {
                mThumbnailListener.prepared(thumbView);
            }
        }

        @Override
        public void error(int what) {
            if (null != mThumbnailListener) {
                mThumbnailListener.error(what);
            }
        }
    };

    /**
     * Sets a listener for being notified of thumbnail parsing state and
     * to get the thumbnail view with moving the cursor on the seekbar(ProgressBar).
     *
     * @param listener listener which get all the information related to thumbnails.
     *                 @see IOTVThumbnailListener
     * @param bw bandwidth for picking a thumbnail bitstream.
     */
    public void setThumbnailListener(IOTVThumbnailListener listener, int bw) {
        // A thumbnail parser is only created in setVideoURI(), and only when a listener is already
        // set. A listener set afterwards, or used with setVideoPathFromDownloadItem(), gets no
        // thumbnails until the next setVideoURI().
        mThumbnailListener = listener;
        mThumbnailBandwidth = bw;
    }

    /**
     * Sets a listener for being notified of thumbnail parsing state and
     * to get the thumbnail view with moving the cursor on the seekbar(ProgressBar).
     * The bandwidth is kept from the previous setting.
     *
     * @param listener listener which get all the information related to thumbnails.
     *                 @see IOTVThumbnailListener
     */
    public void setThumbnailListener(IOTVThumbnailListener listener) {
        // The bandwidth starts at -1 if it was never set.
        this.setThumbnailListener(listener, mThumbnailBandwidth);
    }

    interface OnNetworkStatisticsListener {

        void onUrlChanged(String originalUrl, String redirectedUrl);

        void onHttpError(int httpErrorCode, String url);

        void onSelectedBitrateChange(int selectedBitRate);

        void onAvailableBitrateChange(int[] availableBitrates);

        void onBandwidthChange(int downloadedBytes, int downloadBitRate);
    }

    /**
     * Set custom internal player options. Can be set multiple times before loading and/or playing back to
     * override the defaults.
     *
     * @param configuration The OTVPlayerConfiguration object to to apply.
     */
    public void setPlayerConfiguration(OTVPlayerConfiguration configuration) {
        // The configuration reaches a player only in setupExistingPlayer(), which runs on the next
        // source. A player that is already running keeps its old configuration.
        this.mConfiguration = configuration;
    }

    /**
     * Gets the internal player configuration currently set on the player.
     *
     * @return The current internal player configuration.
     */
    public OTVPlayerConfiguration getPlayerConfiguration() {
        return this.mConfiguration;
    }

    /**
     * Utility method to instantiate and apply a new configuration object
     * with default values.
     */
    public void resetPlayerConfiguration() {
        // Like setPlayerConfiguration(), this takes effect on the next source.
        this.mConfiguration = new OTVPlayerConfiguration.Builder().build();
    }


    interface MetadataListener {
        void onMetadataChanged(String path);
    }
}
