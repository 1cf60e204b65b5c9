/*
 * Tracks playback timing: a view-time counter in milliseconds that can be paused and resumed,
 * running totals of seek and buffering time built from start/stop timestamp pairs, and a last
 * reported value. View time is folded in lazily: accumulateViewTime adds the wall-clock interval
 * since the last offset whenever a caller pauses or reads it, and resume moves the offset forward
 * so paused time is skipped. Setting a stop timestamp closes its pair at once, so a start must be
 * set before its stop to be counted.
 */
package dorsafen.insight.agent.utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import dorsafen.otv.sdk.OTVLog;

/**
 * TimeManager keeps track of time related variables pertaining to InsightAgent
 * These variables include Seek Time, Buffering Time, etc...
 */
public class TimeManager {

    private static final String TAG = "InsightTimeManager";

    private final AtomicLong lastReportedValue = new AtomicLong();
    private final AtomicLong seekTimeStart = new AtomicLong();
    private final AtomicLong seekTimeStop = new AtomicLong();
    private final AtomicLong totalSeekTime = new AtomicLong();
    private final AtomicLong totalBufferingTime = new AtomicLong();
    private final AtomicLong bufferingTimeStart = new AtomicLong();
    private final AtomicLong bufferingTimeStop = new AtomicLong();
    private final AtomicLong mAccumulatedViewTime = new AtomicLong();
    private final AtomicLong mAccumulatedTimeOffset = new AtomicLong();
    private AtomicBoolean mIsPaused = new AtomicBoolean();

    public synchronized void initTime() {
        lastReportedValue.getAndSet(System.currentTimeMillis());
    }

    public synchronized void startViewTime() {
        OTVLog.v(TAG,"Start View Time");
        mAccumulatedViewTime.getAndSet(0);
        mAccumulatedTimeOffset.getAndSet(System.currentTimeMillis());
    }

    public synchronized void pauseViewTime() {
        accumulateViewTime();
        OTVLog.v(TAG,"Pause View Time (Acc:)" + mAccumulatedViewTime.get());
        mIsPaused.set(true);
    }

    public synchronized void resumeViewTime() {
        // Moving the offset to now on resume keeps the paused interval out of the next
        // accumulation.
        mAccumulatedTimeOffset.set(System.currentTimeMillis());
        OTVLog.v(TAG,"Resume View Time (Acc:)" + mAccumulatedViewTime.get());
        mIsPaused.set(false);
    }

    public synchronized double getAccumulatedViewTime(){
        accumulateViewTime();
        OTVLog.v(TAG,"Getting Accumulated View Time(Acc:)"+mAccumulatedViewTime.get());
        // The long millisecond total is widened to double on return.
        return mAccumulatedViewTime.get();
    }

    private synchronized void accumulateViewTime() {
        if (!mIsPaused.get()) {
            long now = System.currentTimeMillis();
            // Adds the time since the offset and moves the offset to now in one step, e.g. offset
            // 1000, now 4000 and 500 accumulated gives 3500 with offset 4000; while paused nothing
            // is added.
            mAccumulatedViewTime.set(now - mAccumulatedTimeOffset.getAndSet(now) + mAccumulatedViewTime.get());
        }
    }

    public synchronized void updateLastReportedValue(long newPosition) {
        lastReportedValue.getAndSet(newPosition);
    }

    public synchronized long getLastReportedValue() {
        return lastReportedValue.get();
    }

    public synchronized void setSeekTimeStart(long startingTimeStamp) {
        seekTimeStart.getAndSet(startingTimeStamp);
    }

    public synchronized void setSeekTimeStop(long stoppingTimeStamp) {
        seekTimeStop.getAndSet(stoppingTimeStamp);
        calculateSeekTime();
    }

    public synchronized void calculateSeekTime() {
        // Both timestamps are zeroed after each add, so each start/stop pair is counted once. A
        // stop without a recorded start (the player ends buffering at every READY) adds nothing.
        if (seekTimeStart.get() != 0) {
            totalSeekTime.getAndSet(totalSeekTime.get() + (seekTimeStop.get() - seekTimeStart.get()));
        }
        seekTimeStart.getAndSet(0);
        seekTimeStop.getAndSet(0);
    }

    private synchronized void calculateBufferingTime() {

        // Both timestamps must be non-zero, e.g. start 2000 and stop 2600 add 600; a pair missing
        // either side adds nothing, and both are cleared either way.
        if ((bufferingTimeStart.get() != 0) && (bufferingTimeStop.get() != 0)) {
            totalBufferingTime.set(totalBufferingTime.get() + (bufferingTimeStop.get() - bufferingTimeStart.get()));
        }
        bufferingTimeStop.set(0);
        bufferingTimeStart.set(0);

    }

    public synchronized void setBufferingTimeStart(long startingTimeStamp) {
        bufferingTimeStart.set(startingTimeStamp);
    }

    public synchronized void setBufferingTimeStop(long endingTimeStamp) {
        bufferingTimeStop.set(endingTimeStamp);
        calculateBufferingTime();
    }

    public void resetBufferingTime() {
        // Also clears any open start, so a stop that arrives after the reset adds nothing.
        totalBufferingTime.set(0);
        bufferingTimeStop.set(0);
        bufferingTimeStart.set(0);
    }

    public long getBufferingTime() {
        return this.totalBufferingTime.get();
    }

    public void resetSeekTime() {
        // Leaves seekTimeStart as it is, so a seek already started still counts once its stop is
        // set.
        totalSeekTime.getAndSet(0);
    }

    public synchronized long getSeekTime() {
        return totalSeekTime.get();
    }

}
