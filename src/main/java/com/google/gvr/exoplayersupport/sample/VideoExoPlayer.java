/*
 * Wraps one ExoPlayer, built in the constructor, that reports to this object. It keeps the
 * renderer references, the surface and the volume, so that each can be set before or after the
 * renderers arrive. Two listener lists get different views of the same events:
 * VideoExoPlayer.Listener receives raw state changes, sizes and errors, while VideoPlayer.Listener
 * receives EVENT_ codes, with ready and start sent once for each set of renderers. An optional
 * InfoListener receives the format and load statistics.
 */
package com.google.gvr.exoplayersupport.sample;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.ExoPlayerImplInternal;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.h.WACy;
import com.google.gvr.exoplayersupport.VideoPlayer;
import com.privaza.ybvr360video.YBVRAudioAdjuster;
import com.privaza.ybvranalytics.YBVRAnalyticsPlayer;
import com.privaza.ybvranalytics.YBVRTtRFSampler;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ExoPlayer-based VideoPlayer. A renderer builder hands it the renderers (slot 0 video, 1 audio, 2 text), which it
 * prepares and starts playing; it routes the surface to the video renderer and the volume to the audio renderer, and
 * turns the events of the player, the sample sources and the renderers into its listeners' callbacks, all on the main
 * thread.
 */
public class VideoExoPlayer implements VideoPlayer, YBVRAudioAdjuster, YBVRAnalyticsPlayer, ExoPlayer.Listener,
        com.google.android.exoplayer.b.oK3K.EventListener, com.google.android.exoplayer.c.FHMb.EventListener,
        com.google.android.exoplayer.e.oK3K.EventListener, MediaCodecVideoTrackRenderer.EventListener,
        WACy.Output {

    /**
     * This class itself reads only slots TYPE_VIDEO and TYPE_AUDIO of a builder's array, and
     * passes the whole array to prepare.
     */
    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    /** Receives the player's state, errors and video size. */
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Receives what the player loads and plays, for statistics. */
    public interface InfoListener {
        void onVideoFormatEnabled(y1OK format, int trigger, long mediaTimeMs);

        void onAudioFormatEnabled(y1OK format, int trigger, long mediaTimeMs);

        void onDroppedFrames(int count, long elapsed);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

        void onLoadStarted(int sourceId, long length, int type, int trigger, y1OK format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, y1OK format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    /** Receives errors the player recovers from, for diagnostics (implemented by YBVREventLogger). */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);

        void onAudioTrackInitializationError(com.google.android.exoplayer.a.FHMb.DTIs e);

        void onAudioTrackWriteError(com.google.android.exoplayer.a.FHMb.UxZm e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(int sourceId, IOException e);

        void onDrmSessionManagerError(Exception e);
    }

    private final ExoPlayer player;
    private final Handler mainHandler;
    private final AudioManager audioManager;
    /**
     * Copy-on-write, so a listener may add or remove itself during a callback loop without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<VideoPlayer.Listener> videoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only one at a time, and it may be null; every forward checks it first.
     */
    private InfoListener infoListener;
    /**
     * Null until setTtrfSampler is called; getTtRF reports 0 until then.
     */
    private YBVRTtRFSampler ttrfSampler;

    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;
    private Surface surface;
    /**
     * Kept so that a volume set before the audio renderer exists is applied in onRenderers; starts
     * at full volume, 1.
     */
    private float audioVolume = 1f;
    /**
     * The last positive video size seen in a format change; 0 until then.
     */
    private int width;
    private int height;
    /**
     * Let EVENT_READY and EVENT_START_PLAYBACK go out once per set of renderers; onRenderers
     * clears them.
     */
    private boolean readyReported;
    private boolean playbackStarted;
    /**
     * Set by onDrawnToSurface, and cleared by a new surface or new renderers.
     */
    private boolean videoReady;

    public VideoExoPlayer(Context context) {
        // Bound to the main looper whatever thread runs the constructor; getMainHandler returns
        // it.
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = new ExoPlayerImplInternal();
        // The player reports state and errors to this object, which passes them on to the two
        // listener lists.
        player.addListener(this);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Looper getPlaybackLooper() {
        return player.getPlaybackLooper();
    }

    /** Called by a renderer builder with the renderers to play; it prepares them and starts playback. */
    public void onRenderers(TrackRenderer[] renderers) {
        // A null entry in either slot just skips the matching message below.
        videoRenderer = renderers[TYPE_VIDEO];
        audioRenderer = renderers[TYPE_AUDIO];
        // Reset so that a new set of renderers reports ready and start again, and isVideoReady
        // waits for a fresh frame.
        readyReported = playbackStarted = videoReady = false;
        // A surface set before the renderers existed is delivered here, before prepare.
        if (surface != null && videoRenderer != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
        if (audioRenderer != null) {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, audioVolume);
        }
        // Turning playWhenReady on right after prepare starts playback as soon as the player is
        // ready, with no separate play call.
        player.prepare(renderers);
        player.setPlayWhenReady(true);
    }

    /** Called by a renderer builder that could not build the renderers. */
    public void onRenderersError(Exception e) {
        notifyError(e);
    }

    public void setTtrfSampler(YBVRTtRFSampler sampler) {
        ttrfSampler = sampler;
    }

    public void release() {
        player.release();
    }

    // VideoPlayer

    @Override
    public void addListener(VideoPlayer.Listener listener) {
        // addIfAbsent keeps each instance once, even when it is added twice.
        videoListeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(VideoPlayer.Listener listener) {
        videoListeners.remove(listener);
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int pauseVideo() {
        // Only clears playWhenReady, so the position is kept; the result is always 0.
        player.setPlayWhenReady(false);
        return 0;
    }

    public int playVideo() {
        player.setPlayWhenReady(true);
        // Always 0, as in pauseVideo.
        return 0;
    }

    public void togglePause() {
        // Passes the current paused flag: when paused (true) playback resumes, and when playing
        // (false) it pauses.
        player.setPlayWhenReady(isPaused());
    }

    @Override
    public boolean isPaused() {
        // Paused means playWhenReady is off, so a player still buffering with play requested does
        // not count as paused.
        return !player.getPlayWhenReady();
    }

    /** True once the video renderer has drawn to the surface set. */
    public boolean isVideoReady() {
        return videoReady;
    }

    public void setSurface(Surface surface, boolean blocking) {
        this.surface = surface;
        // A new surface has no frame yet, so isVideoReady stays false until onDrawnToSurface.
        videoReady = false;
        if (videoRenderer != null) {
            if (blocking) {
                // blockingSendMessage returns only after the playback thread has handled the
                // message; sendMessage just queues it.
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            } else {
                player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        }
        // Sent even when no renderers exist yet; the stored surface is then handed over in
        // onRenderers.
        notifyVideoEvent(EVENT_SURFACE_SET);
    }

    public void setCurrentPosition(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    /**
     * Width and height from the last video format change in which both were positive; 0 before
     * any.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Tracks: renderer is the slot (TYPE_VIDEO, TYPE_AUDIO, TYPE_TEXT), group the track of that renderer.

    public int getTrackCount(int renderer) {
        return player.getTrackCount(renderer);
    }

    public int getBitRate(int renderer, int group) {
        return player.getTrackFormat(renderer, group).e8UM_4;
    }

    public int getTrackWidth(int renderer, int group) {
        return player.getTrackFormat(renderer, group).e8UM_3;
    }

    public int getTrackHeight(int renderer, int group) {
        return player.getTrackFormat(renderer, group).Dt5m;
    }

    public float getFrameRate(int renderer, int group) {
        return player.getTrackFormat(renderer, group).frameRate;
    }

    public int getChannelCount(int renderer, int group) {
        return player.getTrackFormat(renderer, group).audioChannels;
    }

    public int getSampleRate(int renderer, int group) {
        return player.getTrackFormat(renderer, group).audioSamplingRate;
    }

    public String getLanguage(int renderer, int group) {
        return player.getTrackFormat(renderer, group).language;
    }

    public String getMimeType(int renderer, int group) {
        return player.getTrackFormat(renderer, group).mimeType;
    }

    public String getDisplayName(int renderer, int group) {
        return player.getTrackFormat(renderer, group).e8UM;
    }

    // Volume: the device's music stream volume, and the audio renderer's own volume.

    public int getCurrentVolume() {
        // Device volume in the music stream's own steps, from 0 to getMaxVolume(). It is separate
        // from the renderer gain set by setAudioVolume.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setCurrentVolume(int volume) {
        // Flags 0: no system volume UI is shown and no sound is played for the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public void setAudioVolume(float volume) {
        // Stored first, so a renderer built later gets the same volume in onRenderers.
        audioVolume = volume;
        if (audioRenderer != null) {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }

    // YBVRAnalyticsPlayer

    @Override
    public int getTtRF() {
        return ttrfSampler == null ? 0 : ttrfSampler.getTtRF();
    }

    @Override
    public String getPlayerType() {
        return EXOPLAYER_1;
    }

    @Override
    public void setBitrateListener(InfoListener listener) {
        // Replaces any earlier listener; passing null stops the statistics.
        infoListener = listener;
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener l : listeners) {
            // Listeners get every state change, repeats included; only the two video events below
            // are sent once.
            l.onStateChanged(playWhenReady, playbackState);
        }
        // EVENT_READY needs only STATE_READY, but EVENT_START_PLAYBACK also needs playWhenReady.
        // When paused before becoming ready, the first ready report sends only EVENT_READY, and
        // start waits for a ready report with play on.
        if (playbackState == ExoPlayer.STATE_READY && !readyReported) {
            readyReported = true;
            notifyVideoEvent(EVENT_READY);
        }
        if (playbackState == ExoPlayer.STATE_READY && playWhenReady && !playbackStarted) {
            playbackStarted = true;
            notifyVideoEvent(EVENT_START_PLAYBACK);
        }
    }

    /**
     * Nothing to do here: state reports already arrive through onPlayerStateChanged.
     */
    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Playback errors reach both listener lists through notifyError.
        notifyError(e);
    }

    // Sample sources, chunk source and renderers

    @Override
    public void onDownstreamFormatChanged(int sourceId, y1OK format, int trigger, long mediaTimeMs) {
        // sourceId is compared with the slot constants: TYPE_VIDEO is video, TYPE_AUDIO is audio,
        // and any other id is ignored.
        if (sourceId == TYPE_VIDEO) {
            if (infoListener != null) {
                infoListener.onVideoFormatEnabled(format, trigger, mediaTimeMs);
            }
            // Sent on every video format change, even when the size stays the same.
            notifyVideoEvent(EVENT_FORMAT_CHANGED);
            // Only a positive size that differs from the stored one counts. A switch from 1280x720
            // to 1920x1080 notifies; a second format at 1280x720, or one with a zero size, does
            // not.
            if (format.e8UM_3 > 0 && format.Dt5m > 0 && (format.e8UM_3 != width || format.Dt5m != height)) {
                width = format.e8UM_3;
                height = format.Dt5m;
                for (Listener l : listeners) {
                    // Reports no rotation and square pixels, since those values are not read from
                    // the format.
                    l.onVideoSizeChanged(width, height, 0, 1f);
                }
                notifyVideoEvent(EVENT_SIZE_CHANGED);
            }
        } else if (sourceId == TYPE_AUDIO && infoListener != null) {
            infoListener.onAudioFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, y1OK format, long mediaStartTimeMs,
            long mediaEndTimeMs) {
        if (infoListener != null) {
            infoListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
        }
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, y1OK format,
            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs,
                    mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
        }
    }

    /** A chunk that fails to load is asked for again by its sample source. */
    @Override
    public void onLoadError(int sourceId, IOException e) {
    }

    @Override
    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
        if (infoListener != null) {
            infoListener.onAvailableRangeChanged(sourceId, availableRange);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Stays true until setSurface or onRenderers clears it.
        videoReady = true;
    }

    private void notifyVideoEvent(int event) {
        // The loop runs over a snapshot, so listeners added or removed inside a callback take
        // effect from the next event.
        for (VideoPlayer.Listener l : videoListeners) {
            l.onVideoEvent(this, event);
        }
    }

    /**
     * Errors from building and from playback both end here. VideoExoPlayer.Listener gets only the
     * exception, while VideoPlayer.Listener also gets this player.
     */
    private void notifyError(Exception e) {
        for (Listener l : listeners) {
            l.onError(e);
        }
        for (VideoPlayer.Listener l : videoListeners) {
            l.onError(this, e);
        }
    }
}
