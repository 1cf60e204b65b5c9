package dorsafen.otv.sdk.statistics;

/**
 * Start, end and duration of one HTTP request (see {@link HTTPProcessing}); all zero until set.
 */
public class TimeRange {

    private long mStartTime;
    private long mEndTime;
    private long mDuration;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
