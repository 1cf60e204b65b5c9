// Stand-in for ExoPlayer 2's SimpleExoPlayer: nothing is decoded or drawn. The player has its media source loaded on
// a loading thread, selects tracks, gets the keys of protected ones, loads the chunks of the selected tracks ahead of
// the position, and plays on the clock (SystemClock), telling its listeners on the application looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Unlike ExoPlayer, nothing is decoded or output here, so setVolume and setSeekParameters only
 * store values that nothing reads; ExoPlayer applies the volume to audio and moves seeks by the
 * seek parameters.
 */
public class SimpleExoPlayer implements Player, Player.VideoComponent {

    public static final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private Looper looper;
        private LoadControl loadControl;
        private TrackSelector trackSelector;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(this);
        }
    }

    /** Listeners are called on the looper of this handler: the builder's looper, else the building thread's. */
    private final Handler applicationHandler;
    private final int[] rendererTrackTypes;
    private final LoadControl loadControl;
    private final TrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private final DecoderCounters videoDecoderCounters = new DecoderCounters();
    private final Runnable endOfMedia = this::onEndOfMedia;
    /** Hands the loads of the media source to the analytics listeners. */
    private final MediaSourceEventListener analyticsForwarder = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int window, MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data) {
            // Only load starts, completions and errors, plus the first frame, reach analytics
            // listeners here; ExoPlayer also reports state changes, format changes, dropped frames
            // and more.
            analytics(l -> l.onLoadStarted(eventTime(), info, data));
        }

        @Override
        public void onLoadCompleted(int window, MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data) {
            analytics(l -> l.onLoadCompleted(eventTime(), info, data));
        }

        @Override
        public void onLoadError(int window, MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data,
                                IOException error, boolean wasCanceled) {
            analytics(l -> l.onLoadError(eventTime(), info, data, error, wasCanceled));
        }
    };

    private MediaSource mediaSource;
    private MediaSource forwardedSource;
    private boolean resetPosition = true;
    private volatile Timeline timeline = Timeline.EMPTY;
    private volatile TrackSelectionArray trackSelections = new TrackSelectionArray();
    private Format videoFormat;
    private boolean firstFrameRendered;
    private volatile int playbackState = STATE_IDLE;
    private volatile boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    private SeekParameters seekParameters = SeekParameters.CLOSEST_SYNC;
    private Object videoOutput;
    /** The playback position in ms as of positionUpdateMs (SystemClock.elapsedRealtime); it moves while playing. */
    private volatile long positionMs;
    private volatile long positionUpdateMs;
    /** Video played so far, in ms: the decoder counters count its frames. */
    private long videoPlayedMs;
    /** A new load (prepare) or stop makes the loading thread's results stale; a seek makes it load from there. */
    private volatile int loadGeneration;
    private volatile int seekCount;
    private volatile long bufferedPositionUs;
    private Thread loader;

    private SimpleExoPlayer(Builder builder) {
        Looper looper = builder.looper != null ? builder.looper
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        applicationHandler = new Handler(looper);
        rendererTrackTypes = builder.renderersFactory.getRendererTrackTypes();
        loadControl = builder.loadControl != null ? builder.loadControl : new DefaultLoadControl.Builder().build();
        trackSelector = builder.trackSelector != null ? builder.trackSelector
                : new DefaultTrackSelector(builder.context, null);
        trackSelector.init(this::onTrackSelectionsInvalidated);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        if (listener != null) {
            analyticsListeners.add(listener);
        }
    }

    @Override
    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /** Nothing is decoded, so no cues are ever output. */
    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    /** Nothing is decoded, so no metadata is ever output. */
    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    public Player.VideoComponent getVideoComponent() {
        return this;
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        videoOutput = surfaceView;
    }

    public void setVideoSurface(Surface surface) {
        videoOutput = surface;
    }

    public void setMediaSource(MediaSource mediaSource) {
        setMediaSource(mediaSource, true);
    }

    /** With resetPosition, playback starts where the source says (0, or a live stream's start); else it stays. */
    public void setMediaSource(MediaSource mediaSource, boolean resetPosition) {
        this.mediaSource = mediaSource;
        this.resetPosition = resetPosition;
    }

    /** Loads the media source off the application thread; its timeline, tracks, READY or error follow. */
    public void prepare() {
        // Without a media source this stub returns and stays IDLE, whereas ExoPlayer's prepare
        // with an empty playlist goes to ENDED.
        if (mediaSource == null) {
            return;
        }
        stopLoading();
        MediaSource source = mediaSource;
        if (source != forwardedSource) {
            source.addEventListener(applicationHandler, analyticsForwarder);
            forwardedSource = source;
        }
        firstFrameRendered = false;
        setPlaybackState(STATE_BUFFERING);
        int generation = loadGeneration;
        loader = new Thread(() -> load(source, generation), "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void stop() {
        stopLoading();
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        mediaSource = null;
        listeners.clear();
        analyticsListeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        metadataOutputs.clear();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        rebasePosition();
        this.playWhenReady = playWhenReady;
        scheduleEndOfMedia();
        if (wasPlaying != isPlaying()) {
            // Only onIsPlayingChanged is sent; ExoPlayer also calls onPlayWhenReadyChanged, which
            // this stub's listener does not declare.
            notifyListeners(l -> l.onIsPlayingChanged(isPlaying()));
        }
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Playback goes on from the new position once enough is loaded there (BUFFERING, then READY). */
    public void seekTo(long positionMs) {
        rebasePosition();
        resetPosition = false;
        long durationMs = getDuration();
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        seekCount++;
        notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            setPlaybackState(STATE_BUFFERING);
        }
    }

    public long getCurrentPosition() {
        long position = positionMs + (isPlaying() ? SystemClock.elapsedRealtime() - positionUpdateMs : 0);
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET || timeline.isLive ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return timeline.durationUs == C.TIME_UNSET ? C.TIME_UNSET : timeline.durationUs / 1000;
    }

    public boolean isCurrentWindowLive() {
        return timeline.isLive;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public Object getCurrentManifest() {
        return timeline.manifest;
    }

    public void setRepeatMode(int repeatMode) {
        // No listener hears of the change, unlike ExoPlayer, which calls onRepeatModeChanged; here
        // only REPEAT_MODE_ALL loops back, in onEndOfMedia, and any other value acts as off.
        this.repeatMode = repeatMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    /** The loaded share of the duration. */
    public int getBufferedPercentage() {
        long durationMs = getDuration();
        return durationMs <= 0 ? 0 : (int) Math.min(100, getBufferedPosition() * 100 / durationMs);
    }

    /** The loaded media ahead of the position, in ms. */
    public long getTotalBufferedDuration() {
        return getBufferedPosition() - getCurrentPosition();
    }

    private long getBufferedPosition() {
        return playbackState == STATE_IDLE ? getCurrentPosition()
                : Math.max(getCurrentPosition(), bufferedPositionUs / 1000);
    }

    /** The video frames output so far: the video played times its frame rate. */
    public DecoderCounters getVideoDecoderCounters() {
        // ExoPlayer returns null until a video decoder is enabled and counts frames really
        // rendered; this stub always returns the same object and derives the count from play time,
        // so 2000 ms at 25 fps gives 50.
        long playedMs = videoPlayedMs + (isPlaying() ? SystemClock.elapsedRealtime() - positionUpdateMs : 0);
        videoDecoderCounters.renderedOutputBufferCount = videoFormat == null || videoFormat.frameRate <= 0 ? 0
                : (int) (playedMs * videoFormat.frameRate / 1000);
        return videoDecoderCounters;
    }

    public int getRendererType(int index) {
        return rendererTrackTypes[index];
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return timeline.trackGroups;
    }

    /** On the loading thread: the source, the selection, keys for protected tracks, then the chunks. */
    private void load(MediaSource source, int generation) {
        try {
            Timeline loaded = source.load();
            TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackTypes, loaded.trackGroups);
            postIfCurrent(generation, () -> onTimelineLoaded(loaded, selections));
            while (timeline != loaded && generation == loadGeneration) {
                Thread.sleep(5);
            }
            for (int r = 0; r < selections.length; r++) {
                Format format = selectedFormat(selections, r);
                if (format != null && format.drmInitData != null && source.getDrmSessionManager() != null) {
                    source.getDrmSessionManager().acquireSession(format);
                }
            }
            loadChunks(source, generation);
        } catch (InterruptedIOException | InterruptedException e) {
            // Stopped.
        } catch (DrmSession.DrmSessionException e) {
            postIfCurrent(generation, () -> onError(new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, e)));
        } catch (IOException e) {
            postIfCurrent(generation, () -> onError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e)));
        } catch (RuntimeException e) {
            postIfCurrent(generation,
                    () -> onError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e)));
        }
    }

    /**
     * Loads, in time order, the chunks of every selected track from the position on, while the load control
     * wants more; asks for READY once it has enough to start playing, or everything.
     */
    private void loadChunks(MediaSource source, int generation) throws IOException, InterruptedException {
        Map<Format, List<MediaSource.Chunk>> chunkLists = new HashMap<>();
        long[] loadedUntilUs = new long[rendererTrackTypes.length];
        int seeks = -1;
        boolean readyAsked = false;
        while (generation == loadGeneration) {
            long positionUs = getCurrentPosition() * 1000;
            if (seeks != seekCount) {
                seeks = seekCount;
                Arrays.fill(loadedUntilUs, positionUs);
                readyAsked = false;
            }
            int next = -1;
            MediaSource.Chunk nextChunk = null;
            long bufferedUs = Long.MAX_VALUE;
            for (int r = 0; r < loadedUntilUs.length; r++) {
                Format format = selectedFormat(trackSelections, r);
                List<MediaSource.Chunk> chunks = format == null ? null : chunkLists.get(format);
                if (format != null && chunks == null) {
                    chunks = source.getChunks(format);
                    chunkLists.put(format, chunks);
                }
                if (chunks == null || chunks.isEmpty()) {
                    continue;
                }
                loadedUntilUs[r] = Math.max(loadedUntilUs[r], positionUs);
                MediaSource.Chunk last = chunks.get(chunks.size() - 1);
                bufferedUs = Math.min(bufferedUs, Math.min(loadedUntilUs[r], last.startUs + last.durationUs));
                for (MediaSource.Chunk chunk : chunks) {
                    if (chunk.startUs + chunk.durationUs > loadedUntilUs[r]
                            && (next == -1 || loadedUntilUs[r] < loadedUntilUs[next])) {
                        next = r;
                        nextChunk = chunk;
                        break;
                    }
                }
            }
            bufferedPositionUs = bufferedUs == Long.MAX_VALUE ? timeline.durationUs : bufferedUs;
            if (!readyAsked && (next == -1 || loadControl.shouldStartPlayback(bufferedUs - positionUs))) {
                readyAsked = true;
                postIfCurrent(generation, this::onBuffered);
            }
            if (next != -1 && loadControl.shouldContinueLoading(loadedUntilUs[next] - positionUs)) {
                source.loadChunk(nextChunk, selectedFormat(trackSelections, next));
                loadedUntilUs[next] = nextChunk.startUs + nextChunk.durationUs;
            } else {
                Thread.sleep(20);
            }
        }
    }

    private static Format selectedFormat(TrackSelectionArray selections, int renderer) {
        ExoTrackSelection selection = (ExoTrackSelection) selections.get(renderer);
        return selection == null ? null : selection.getSelectedFormat();
    }

    private void onTimelineLoaded(Timeline loaded, TrackSelectionArray selections) {
        timeline = loaded;
        trackSelections = selections;
        if (resetPosition) {
            resetPosition = false;
            positionMs = loaded.defaultPositionUs / 1000;
            positionUpdateMs = SystemClock.elapsedRealtime();
        }
        notifyListeners(l -> l.onTimelineChanged(loaded, TIMELINE_CHANGE_REASON_SOURCE_UPDATE));
        notifyListeners(l -> l.onTracksChanged(loaded.trackGroups, selections));
    }

    /** Enough is loaded: playback starts (or goes on after a seek); the first frame shows. */
    private void onBuffered() {
        if (playbackState != STATE_BUFFERING) {
            return;
        }
        setPlaybackState(STATE_READY);
        updateVideoFormat();
        if (!firstFrameRendered && videoFormat != null && videoOutput != null) {
            firstFrameRendered = true;
            for (VideoListener l : videoListeners) {
                l.onRenderedFirstFrame();
            }
            Surface surface = videoOutput instanceof Surface ? (Surface) videoOutput
                    : ((SurfaceView) videoOutput).getHolder().getSurface();
            analytics(l -> l.onRenderedFirstFrame(eventTime(), surface));
        }
    }

    private void onError(ExoPlaybackException error) {
        stopLoading();
        notifyListeners(l -> l.onPlayerError(error));
        setPlaybackState(STATE_IDLE);
    }

    /** The track selector's parameters changed: select again among the same groups. */
    private void onTrackSelectionsInvalidated() {
        Timeline current = timeline;
        if (Looper.myLooper() != applicationHandler.getLooper()) {
            applicationHandler.post(this::onTrackSelectionsInvalidated);
        } else if (current != Timeline.EMPTY && playbackState != STATE_IDLE) {
            TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackTypes, current.trackGroups);
            trackSelections = selections;
            notifyListeners(l -> l.onTracksChanged(current.trackGroups, selections));
            if (firstFrameRendered) {
                updateVideoFormat();
            }
        }
    }

    /** Tells the video listeners of the size of the video track now selected. */
    private void updateVideoFormat() {
        Format format = null;
        for (int r = 0; r < rendererTrackTypes.length; r++) {
            if (rendererTrackTypes[r] == C.TRACK_TYPE_VIDEO && format == null) {
                format = selectedFormat(trackSelections, r);
            }
        }
        if (format != videoFormat) {
            videoFormat = format;
            for (int i = 0; format != null && format.width > 0 && i < videoListeners.size(); i++) {
                videoListeners.get(i).onVideoSizeChanged(format.width, format.height, 0,
                        format.pixelWidthHeightRatio);
            }
        }
    }

    /** At the end of a VOD stream: again from 0 in REPEAT_MODE_ALL, else ENDED. */
    private void onEndOfMedia() {
        long durationMs = getDuration();
        if (!isPlaying() || timeline.isLive || durationMs == C.TIME_UNSET || getCurrentPosition() < durationMs) {
            scheduleEndOfMedia();
        } else if (repeatMode == REPEAT_MODE_ALL) {
            rebasePosition();
            positionMs = 0;
            seekCount++;
            notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION));
            scheduleEndOfMedia();
        } else {
            setPlaybackState(STATE_ENDED);
        }
    }

    private void scheduleEndOfMedia() {
        applicationHandler.removeCallbacks(endOfMedia);
        long durationMs = getDuration();
        if (isPlaying() && !timeline.isLive && durationMs != C.TIME_UNSET) {
            applicationHandler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    /** Fixes the position (and the video played) as of now, before playing starts or stops. */
    private void rebasePosition() {
        long now = SystemClock.elapsedRealtime();
        if (isPlaying() && videoFormat != null) {
            videoPlayedMs += now - positionUpdateMs;
        }
        positionMs = getCurrentPosition();
        positionUpdateMs = now;
    }

    private void stopLoading() {
        loadGeneration++;
        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            boolean wasPlaying = isPlaying();
            rebasePosition();
            playbackState = state;
            notifyListeners(l -> l.onPlaybackStateChanged(state));
            if (wasPlaying != isPlaying()) {
                notifyListeners(l -> l.onIsPlayingChanged(isPlaying()));
            }
            scheduleEndOfMedia();
        }
    }

    private void postIfCurrent(int generation, Runnable action) {
        applicationHandler.post(() -> {
            if (generation == loadGeneration) {
                action.run();
            }
        });
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
    }

    private void analytics(Consumer<AnalyticsListener> event) {
        for (AnalyticsListener l : analyticsListeners) {
            event.accept(l);
        }
    }

    /** Calls the player listeners on the application looper, at once when already on it. */
    private void notifyListeners(Consumer<Player.EventListener> event) {
        if (Looper.myLooper() == applicationHandler.getLooper()) {
            for (Player.EventListener l : listeners) {
                event.accept(l);
            }
        } else {
            applicationHandler.post(() -> notifyListeners(event));
        }
    }
}
