// Stand-in for ExoPlayer 1's player implementation (the writable RENDERING_INTERVAL_MS is a modification that the
// 360 SDK's Unity bridge sets), written from its callers in this project. Nothing is decoded or drawn.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.b.y1OK;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player: a clock on its own playback thread that ticks every RENDERING_INTERVAL_MS, lets each renderer work at the
 * current position, and moves through the states IDLE, PREPARING, BUFFERING, READY and ENDED. State changes reach the
 * listeners on the thread that created the player.
 */
public class ExoPlayerImplInternal implements ExoPlayer, Handler.Callback {

    /** Time between two ticks of the playback clock. */
    public static int RENDERING_INTERVAL_MS = 10;

    private static final int MSG_PREPARE = 1;
    private static final int MSG_TICK = 2;
    private static final int MSG_SEEK = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_RELEASE = 5;
    private static final int MSG_CUSTOM = 6;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler eventHandler;
    private final HandlerThread playbackThread;
    private final Handler handler;

    /** The renderers by slot, null slots included; replaced as a whole. */
    private volatile TrackRenderer[] renderers = new TrackRenderer[0];
    private volatile boolean playWhenReady;
    private volatile int state = STATE_IDLE;
    private volatile long positionUs;
    private volatile long durationUs = UNKNOWN_TIME;
    private volatile long bufferedPositionUs = UNKNOWN_TIME;
    private long lastTickRealtimeUs;

    public ExoPlayerImplInternal() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        playbackThread = new HandlerThread("ExoPlayerImplInternal:Handler");
        playbackThread.start();
        handler = new Handler(playbackThread.getLooper(), this);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        setState(STATE_PREPARING);
        handler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        TrackRenderer renderer = rendererAt(rendererIndex);
        return renderer == null ? 0 : renderer.getTrackCount();
    }

    @Override
    public y1OK getTrackFormat(int rendererIndex, int trackIndex) {
        TrackRenderer renderer = rendererAt(rendererIndex);
        return renderer == null ? null : renderer.getFormat(trackIndex);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
        // This is posted on every call, even when playWhenReady did not change. ExoPlayer 1
        // reports it only after a change, once the playback thread has applied it.
        eventHandler.post(() -> {
            for (Listener l : listeners) {
                l.onPlayWhenReadyCommitted();
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        handler.obtainMessage(MSG_SEEK, positionMs * 1000).sendToTarget();
    }

    @Override
    public void stop() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void release() {
        // This returns at once and the playback thread quits later. ExoPlayer 1's release waits
        // until the playback thread has released the renderers.
        handler.sendEmptyMessage(MSG_RELEASE);
    }

    @Override
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        handler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message}).sendToTarget();
    }

    @Override
    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
        // The renderer handles the message on the calling thread, at once. ExoPlayer 1 instead
        // hands the message to the playback thread and blocks until it has been delivered there. A
        // failure is therefore reported through onPlayerError without moving the state to IDLE,
        // unlike a failing sendMessage.
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            notifyError(e);
        }
    }

    @Override
    public long getDuration() {
        return durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    @Override
    public long getBufferedPosition() {
        return bufferedPositionUs == UNKNOWN_TIME ? UNKNOWN_TIME : bufferedPositionUs / 1000;
    }

    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        long buffered = getBufferedPosition();
        if (duration <= 0 || buffered == UNKNOWN_TIME) {
            return 0;
        }
        return (int) Math.min(100, buffered * 100 / duration);
    }

    // Playback thread.

    @Override
    public boolean handleMessage(android.os.Message msg) {
        try {
            switch (msg.what) {
                case MSG_PREPARE:
                    renderers = (TrackRenderer[]) msg.obj;
                    positionUs = 0;
                    tick();
                    return true;
                case MSG_TICK:
                    tick();
                    return true;
                case MSG_SEEK:
                    positionUs = (Long) msg.obj;
                    for (TrackRenderer r : renderers) {
                        if (r != null) {
                            r.seekTo(positionUs);
                        }
                    }
                    if (state == STATE_READY || state == STATE_ENDED) {
                        setState(STATE_BUFFERING);
                    }
                    return true;
                case MSG_STOP:
                case MSG_RELEASE:
                    handler.removeMessages(MSG_TICK);
                    for (TrackRenderer r : renderers) {
                        if (r != null) {
                            r.release();
                        }
                    }
                    renderers = new TrackRenderer[0];
                    setState(STATE_IDLE);
                    if (msg.what == MSG_RELEASE) {
                        playbackThread.quitSafely();
                    }
                    return true;
                case MSG_CUSTOM:
                    Object[] targetAndMessage = (Object[]) msg.obj;
                    ((TrackRenderer) targetAndMessage[0]).handleMessage(msg.arg1, targetAndMessage[1]);
                    return true;
                default:
                    return false;
            }
        } catch (ExoPlaybackException e) {
            handler.removeMessages(MSG_TICK);
            setState(STATE_IDLE);
            notifyError(e);
            return true;
        }
    }

    /**
     * One step of the clock: prepares the renderers until all are prepared, then advances the position by the real time
     * elapsed while READY and playing, lets every renderer work, and derives the state from their readiness.
     */
    private void tick() throws ExoPlaybackException {
        long nowUs = SystemClock.elapsedRealtime() * 1000;
        if (state == STATE_PREPARING) {
            boolean prepared = true;
            for (TrackRenderer r : renderers) {
                prepared &= r == null || r.prepare(positionUs);
            }
            if (prepared) {
                durationUs = UNKNOWN_TIME;
                for (TrackRenderer r : renderers) {
                    durationUs = r == null ? durationUs : Math.max(durationUs, r.getDurationUs());
                }
                setState(STATE_BUFFERING);
            }
        } else if (state == STATE_READY && playWhenReady) {
            positionUs += nowUs - lastTickRealtimeUs;
            if (durationUs != UNKNOWN_TIME) {
                positionUs = Math.min(positionUs, durationUs);
            }
        }
        lastTickRealtimeUs = nowUs;
        if (state == STATE_BUFFERING || state == STATE_READY) {
            boolean ready = true;
            boolean ended = true;
            long buffered = Long.MAX_VALUE;
            int count = 0;
            for (TrackRenderer r : renderers) {
                if (r == null) {
                    continue;
                }
                count++;
                r.doSomeWork(positionUs, nowUs);
                ready &= r.isReady();
                ended &= r.isEnded();
                buffered = Math.min(buffered, r.getBufferedPositionUs());
            }
            bufferedPositionUs = buffered == Long.MAX_VALUE ? UNKNOWN_TIME : buffered;
            if (ended && count > 0) {
                setState(STATE_ENDED);
            } else {
                setState(ready ? STATE_READY : STATE_BUFFERING);
            }
        }
        if (state != STATE_IDLE && state != STATE_ENDED) {
            handler.sendEmptyMessageDelayed(MSG_TICK, RENDERING_INTERVAL_MS);
        }
    }

    private TrackRenderer rendererAt(int index) {
        TrackRenderer[] slots = renderers;
        return index >= 0 && index < slots.length ? slots[index] : null;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean play = playWhenReady;
        final int s = state;
        eventHandler.post(() -> {
            for (Listener l : listeners) {
                l.onPlayerStateChanged(play, s);
            }
        });
    }

    private void notifyError(final ExoPlaybackException e) {
        eventHandler.post(() -> {
            for (Listener l : listeners) {
                l.onPlayerError(e);
            }
        });
    }
}
