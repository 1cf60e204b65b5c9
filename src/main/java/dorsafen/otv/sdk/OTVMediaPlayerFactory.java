/*
 * Builds OTVMediaPlayer instances around an ExoPlayer SimpleExoPlayer, adding a configured track
 * selector, a load control and an optional DRM session manager. create turns the player
 * configuration into a DefaultTrackSelector and a DefaultLoadControl and feeds them into a
 * SimpleExoPlayer.Builder. It then passes that builder and the DRM manager to buildOTVMediaPlayer,
 * which builds the player and registers for DRM events. The static mDrmProperties map is shared
 * state: createDrmSessionManager refills it from the callback before building the manager, and the
 * static provider reads it whenever the manager asks for a FrameworkMediaDrm. Failures are logged
 * and reported as a null player, and create also reports an unsupported DRM scheme to the error
 * listener.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;

final class OTVMediaPlayerFactory {
    private static final String TAG = "OTVMediaPlayerFactory";
    /**
     * Holds the properties applied to each FrameworkMediaDrm the provider creates; being static,
     * it is shared by every player this class creates and holds whatever the most recent
     * createDrmSessionManager call left in it.
     */
    private static HashMap<String, String> mDrmProperties = new HashMap<>();
    //Provider for to create an ExoPlayer FrameworkMediaDrm with configurable DRM properties from the application.
    private static ExoMediaDrm.Provider mExoMediaDrmProvider = (uuid) -> {
        // Runs when the DRM session manager asks for a MediaDrm for the scheme UUID; each entry of
        // mDrmProperties is applied before the instance is handed back.
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
            try {
                for(Map.Entry<String, String> aProperty : mDrmProperties.entrySet()) {
                    OTVLog.d(TAG, aProperty.getKey() + " = " + aProperty.getValue());
                    mediaDrm.setPropertyString(aProperty.getKey(), aProperty.getValue());
                }
            } catch (RuntimeException re) {
                // Releases the native MediaDrm before rethrowing so a rejected property does not
                // leave the instance open.
                mediaDrm.release();
                throw re;
            }
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            OTVLog.e(TAG, "Failed to instantiate a FrameworkMediaDrm for uuid: " + uuid + ".");

            // Unsupported by the framework, we'll give the player a dummy MediaDrm.
            return new DummyExoMediaDrm();
        }
    };

    private OTVMediaPlayerFactory() {
    }

    /**
     * Builds a player from the given builder with no track selector, no offline key set and the
     * default looper handling; any exception, including an unsupported DRM scheme, is only logged
     * and yields null.
     */
    static OTVMediaPlayer createForUnitTest(Context context, OTVPlayerConfiguration config, OTVMediaDrmCallback callback,
                                            MediaPlayer.OnErrorListener listener, AnalyticsListener analyticsListener, SimpleExoPlayer.Builder builder) {
        OTVMediaPlayer mediaPlayer = null;
        try {
            DefaultTrackSelector trackSelector = null;
            mediaPlayer = buildOTVMediaPlayer(context, builder, createDrmSessionManager(callback, null), trackSelector, listener, analyticsListener, false);
        } catch (Exception e) {
            OTVLog.e(TAG, "Create MediaPlayer failed: " + e.getMessage());
        }
        return mediaPlayer;
    }

    /**
     * Produces a fully configured player or null. The DRM manager is created while the arguments
     * of buildOTVMediaPlayer are evaluated, so an UnsupportedDrmException surfaces before the
     * player is built and is reported through listener as MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED with a
     * null player argument; any other exception is only logged.
     */
    static OTVMediaPlayer create(Context context, OTVPlayerConfiguration config, OTVMediaDrmCallback callback,
                                 MediaPlayer.OnErrorListener listener, AnalyticsListener analyticsListener, byte[] offlineLicenseKeySetID, boolean isUseMainLooper) {
        OTVMediaPlayer mediaPlayer = null;
        try {
            DefaultTrackSelector trackSelector = OTVMediaPlayerFactory.createTrackSelector(context, config);
            SimpleExoPlayer.Builder builder = OTVMediaPlayerFactory.createBuilder(context, trackSelector, OTVMediaPlayerFactory.createLoadControl(config));
            mediaPlayer = buildOTVMediaPlayer(context, builder, createDrmSessionManager(callback, offlineLicenseKeySetID), trackSelector, listener, analyticsListener, isUseMainLooper);
        } catch (UnsupportedDrmException ude) {
            if(listener != null) {
                listener.onError(null, OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED, 0);
            }
        } catch (Exception e) {
            OTVLog.e(TAG, "create OTVMediaPlayer failed: " + e.getMessage());
        }
        return mediaPlayer;
    }

    private static OTVMediaPlayer buildOTVMediaPlayer(Context context, SimpleExoPlayer.Builder builder, DrmSessionManager drmSessionManager, DefaultTrackSelector trackSelector,
                                                      MediaPlayer.OnErrorListener listener, AnalyticsListener analyticsListener, boolean isUseMainLooper) {
        OTVMediaPlayer mediaPlayer = null;
        SimpleExoPlayer simpleExoPlayer = null;
        try {
            // Binds the player to the main looper when requested; otherwise the library's default
            // looper choice applies.
            if(isUseMainLooper) {
                builder.setLooper(Looper.getMainLooper());
            }
            simpleExoPlayer = builder.build();
            // CLOSEST_SYNC makes seeks land on the nearest sync frame rather than the exact
            // position, trading accuracy for speed.
            simpleExoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            simpleExoPlayer.addAnalyticsListener(analyticsListener);

            mediaPlayer = new OTVMediaPlayer(context, simpleExoPlayer, trackSelector);
            // A null manager means clear content, so no DRM listener is registered.
            if (drmSessionManager != null) {

                mediaPlayer.setDrmSessionManager(drmSessionManager);
                // DRM session errors go to the same error listener, and the handler's looper comes
                // from getLooper. The cast holds because createDrmSessionManager only returns a
                // DefaultDrmSessionManager or null.
                OTVDrmSessionEventListener otvDrmSessionEventListener = new OTVDrmSessionEventListener(mediaPlayer);
                otvDrmSessionEventListener.setOnErrorListener(listener);
                //register drm Event listener
                final Handler handler = new Handler(getLooper(isUseMainLooper));
                ((DefaultDrmSessionManager) drmSessionManager).addListener(handler, otvDrmSessionEventListener);
            }
        } catch (Exception e) {
            // Any failure releases whatever was already created, the ExoPlayer and the DRM
            // manager, and returns null, so the caller owns nothing on failure.
            OTVLog.e(TAG, "create OTVMediaPlayer failed: ", e);
            if (simpleExoPlayer != null) {
                simpleExoPlayer.release();
            }
            if (drmSessionManager != null) {
                drmSessionManager.release();
            }
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Picks the looper for DRM event callbacks: main when requested, otherwise the calling
     * thread's looper, falling back to main when that thread has none, as on a plain worker
     * thread.
     */
    private static Looper getLooper(boolean isUseMainLooper) {
        Looper myLooper = Looper.myLooper();
        if (isUseMainLooper) {
            myLooper = Looper.getMainLooper();
        } else if (myLooper == null) {
            OTVLog.i(TAG, "No looper associated with the current thread - defaulting to application looper");
            myLooper = Looper.getMainLooper();
        }
        return myLooper;
    }

    //Create track Selector
    private static DefaultTrackSelector createTrackSelector(Context context, OTVPlayerConfiguration config) {
        // Adaptive switching thresholds come straight from config.abr, and the real-time default
        // clock drives the duration checks.
        AdaptiveTrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory(config.abr.minDurationForQualityIncreaseMs,
                config.abr.maxDurationForQualityDecreaseMs,
                config.abr.minDurationToRetainAfterDiscardMs,
                config.abr.bandwidthFraction,
                config.abr.bufferedFractionToLiveEdgeForQualityIncrease,
                Clock.DEFAULT);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, adaptiveTrackSelection);
        // Constraints from config.trackSelector limit which video and audio tracks the selector
        // may pick; the exceed flag lets audio outside the limits be chosen when nothing fits.
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setMaxVideoSize(config.trackSelector.maxVideoWidth, config.trackSelector.maxVideoHeight)
                .setMinVideoSize(config.trackSelector.minVideoWidth, config.trackSelector.minVideoHeight)
                .setMaxVideoFrameRate(config.trackSelector.maxVideoFrameRate)
                .setMinVideoFrameRate(config.trackSelector.minVideoFrameRate)
                .setMaxVideoBitrate(config.trackSelector.maxVideoBitrate)
                .setMinVideoBitrate(config.trackSelector.minVideoBitrate)
                .setMaxAudioChannelCount(config.trackSelector.maxAudioChannelCount)
                .setMaxAudioBitrate(config.trackSelector.maxAudioBitrate)
                .setExceedAudioConstraintsIfNecessary(config.trackSelector.exceedAudioConstraintsIfNecessary)
                .setAllowAudioMixedMimeTypeAdaptiveness(config.trackSelector.allowAudioMixedMimeTypeAdaptiveness)
                .setAllowAudioMixedSampleRateAdaptiveness(config.trackSelector.allowAudioMixedSampleRateAdaptiveness)
                .setAllowAudioMixedChannelCountAdaptiveness(config.trackSelector.allowAudioMixedChannelCountAdaptiveness)
        );
        return trackSelector;
    }

    //Create LoadControl for handling buffering
    private static DefaultLoadControl createLoadControl(OTVPlayerConfiguration config) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // The library checks that minBufferMs is at least both playback thresholds and that
        // maxBufferMs is at least minBufferMs, and throws otherwise; create catches that and
        // returns null.
        builder.setBufferDurationsMs(config.bufferingControl.minBufferMs,
                config.bufferingControl.maxBufferMs,
                config.bufferingControl.bufferForPlaybackMs,
                config.bufferingControl.bufferForPlaybackAfterRebufferMs);
        return builder.build();
    }

    //Create a factory for ExoPlayer
    private static SimpleExoPlayer.Builder createBuilder(Context context,
                                                         DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(context);
        // Only the built-in decoders are used, and extension renderers are never added.
        factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, factory);
        builder.setLoadControl(loadControl);
        builder.setTrackSelector(trackSelector);
        return builder;
    }

    //Create Drm session manager
    private static DrmSessionManager createDrmSessionManager(OTVMediaDrmCallback mediaDrmCallback, byte[] offlineLicenseKeySetID) throws UnsupportedDrmException {
        // No callback and no offline key set means clear playback; the null return makes
        // buildOTVMediaPlayer skip DRM wiring.
        if (mediaDrmCallback == null && offlineLicenseKeySetID == null) {
            return null;
        }

        UUID drmSchemeUUID = C.CLEARKEY_UUID; //Other platform configuration
        // An offline key set forces Widevine whatever the callback says; otherwise the early
        // return guarantees the callback is non-null here.
        String type = offlineLicenseKeySetID != null ? "Widevine" : mediaDrmCallback.getDrmType();
        boolean isMultiSession = mediaDrmCallback != null ? mediaDrmCallback.isMultiSession() : false;
        OTVLog.i(TAG, "multiple session support is " + isMultiSession);
        // Matching ignores case, so "playready" selects PlayReady; any other type, for example
        // "ClearKey", leaves the ClearKey UUID in place and is rejected below.
        if (type.equalsIgnoreCase("Widevine")) {
            drmSchemeUUID = C.WIDEVINE_UUID;
        } else if (type.equalsIgnoreCase("PlayReady")) {
            drmSchemeUUID = C.PLAYREADY_UUID;
        }

        // ClearKey is treated as unsupported, as is any scheme the device MediaDrm reports it
        // cannot handle.
        if ((C.CLEARKEY_UUID.equals(drmSchemeUUID)) || !MediaDrm.isCryptoSchemeSupported(drmSchemeUUID)) {
            OTVLog.w(TAG, "Could not create a DRM session manager for callback of type " + type);
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }

        // Clearing first keeps properties from an earlier callback out of this manager; the map
        // must be filled before the manager fetches its MediaDrm from the provider.
        mDrmProperties.clear();
        if (mediaDrmCallback != null) {
            setDrmProperties(mediaDrmCallback);
        }

        // The callback may be null here when only an offline key set was given.
        DefaultDrmSessionManager drmSessionManager = createDrmSessionManagerBuilder(mediaDrmCallback, drmSchemeUUID, isMultiSession)
                .build(mediaDrmCallback);

        // prepare is needed before the manager can hand out sessions; setMode in MODE_PLAYBACK
        // then makes playback use the stored license identified by the key set id instead of
        // requesting a new one.
        drmSessionManager.prepare();
        if (offlineLicenseKeySetID != null) {
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineLicenseKeySetID);
        }
        return drmSessionManager;
    }

    /**
     * Combines the scheme UUID with the property-applying provider and the multi-session flag; key
     * request options from the callback become extra key request parameters only when non-null.
     */
    private static DefaultDrmSessionManager.Builder createDrmSessionManagerBuilder(OTVMediaDrmCallback mediaDrmCallback, UUID drmSchemeUUID, boolean isMultiSession) {
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        builder.setUuidAndExoMediaDrmProvider(drmSchemeUUID, mExoMediaDrmProvider);
        builder.setMultiSession(isMultiSession);
        if (mediaDrmCallback != null) {
            //getKeyRequestOptions
            HashMap<String, String> kroProperties = mediaDrmCallback.getKeyRequestOptions();
            if (kroProperties != null) {
                builder.setKeyRequestParameters(kroProperties);
            }
        }
        return builder;
    }

    /**
     * A null or empty property map leaves mDrmProperties empty after the clear in
     * createDrmSessionManager.
     */
    private static void setDrmProperties(OTVMediaDrmCallback mediaDrmCallback) {
        HashMap<String, String> props = mediaDrmCallback.getDrmPropertyStrings();
        if (props != null && !props.isEmpty()) {
            mDrmProperties.putAll(props);
        }
    }
}
