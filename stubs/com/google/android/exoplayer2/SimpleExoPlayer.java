// Stand-in for ExoPlayer 2's SimpleExoPlayer: nothing is decoded or drawn. The player takes a media source, has it
// loaded, and moves through its states on a clock, telling its listeners on the application looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private MediaSource mediaSource;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private Format videoFormat;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    private SeekParameters seekParameters = SeekParameters.CLOSEST_SYNC;
    private Object videoOutput;
    /** Playback position in ms, as of the last state change (the clock advances it while playing). */
    private long positionMs;

    private SimpleExoPlayer(Builder builder) {
        Looper looper = builder.looper != null ? builder.looper
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        applicationHandler = new Handler(looper);
        rendererTrackTypes = builder.renderersFactory.getRendererTrackTypes();
        loadControl = builder.loadControl != null ? builder.loadControl : new DefaultLoadControl.Builder().build();
        trackSelector = builder.trackSelector != null ? builder.trackSelector
                : new DefaultTrackSelector(builder.context, null);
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

    public void setMediaSource(MediaSource mediaSource, boolean resetPosition) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            positionMs = 0;
        }
    }

    /**
     * Starts loading the media source. Next phase: load it off the application thread, then report the timeline,
     * tracks (through the track selector) and READY, or the failure through onPlayerError.
     */
    public void prepare() {
        setPlaybackState(STATE_BUFFERING);
    }

    public void stop() {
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
        this.playWhenReady = playWhenReady;
        if (wasPlaying != isPlaying()) {
            notifyListeners(l -> l.onIsPlayingChanged(isPlaying()));
        }
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Next phase: move the clock to the new position and buffer there before READY. */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
    }

    /** Next phase: advance with the clock while playing. */
    public long getCurrentPosition() {
        return positionMs;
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

    /** Next phase: the buffered share of the duration, as the clock fills the buffer. */
    public int getBufferedPercentage() {
        return 0;
    }

    /** Next phase: the buffered media ahead of the position, in ms. */
    public long getTotalBufferedDuration() {
        return 0;
    }

    public DecoderCounters getVideoDecoderCounters() {
        return videoDecoderCounters;
    }

    public int getRendererType(int index) {
        return rendererTrackTypes[index];
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            boolean wasPlaying = isPlaying();
            playbackState = state;
            notifyListeners(l -> l.onPlaybackStateChanged(state));
            if (wasPlaying != isPlaying()) {
                notifyListeners(l -> l.onIsPlayingChanged(isPlaying()));
            }
        }
    }

    /** Calls the player listeners on the application looper, at once when already on it. */
    private void notifyListeners(java.util.function.Consumer<Player.EventListener> event) {
        if (Looper.myLooper() == applicationHandler.getLooper()) {
            for (Player.EventListener l : listeners) {
                event.accept(l);
            }
        } else {
            applicationHandler.post(() -> notifyListeners(event));
        }
    }
}
