/*
 * Collects playback statistics samples at one period and sends the collected batch to a Dispatcher
 * at a longer period. start() schedules a sampling task and a reporting task on one Timer, and
 * each task reschedules itself with a jittered delay through scheduleNext. Sampling builds a
 * payload from the session items, the video position, the TimeManager's viewing, seek and
 * buffering times, and statistics deltas against the previous sample, then appends it to mMetrics.
 * Reporting posts sendPlaybackMetrics to a Handler, which sends the list as one JSON array and
 * clears it. mMetrics and the live offset are guarded by the instance's monitor, and the
 * dispatcher is held weakly.
 */
package dorsafen.insight.agent.reporters;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.insight.agent.PlaybackSession;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.TimeManager;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsReporter {

    private static final String TAG = "InsightMetricsReporter";
    /**
     * Defaults are in seconds and are multiplied by 1000 in the constructor.
     */
    private static final long DEFAULT_REPORTING_PERIOD_SEC = 300L;
    private static final long DEFAULT_SAMPLING_PERIOD_SEC = 30L;
    private static final double REPORT_DELAY_RANDOMNESS = 0.2;

    /**
     * Volatile because the timer thread reads it in scheduleNext while start() and stop() write it
     * from the caller's thread.
     */
    private volatile Timer mMetricsReporterTimer = null;

    private long mReportingPeriodMs;
    private long mSamplingPeriodMs;
    private PlaybackSession mPlaybackSession;
    private OTVVideoView mVideoView;
    private OTVNetworkStatistics mNetworkStatistics;
    private OTVPlaybackStatistics mPlaybackStatistics;
    private OTVRenderingStatistics mRenderingStatistic;
    private JSONObject mSessionItems;
    /**
     * Baseline for the per-sample deltas. It starts as all zeros, so the first sample reports the
     * cumulative counters as they stand.
     */
    private PlayerStatisticsData mLastData = new PlayerStatisticsData();
    /**
     * Assigned only in start(); createPlaybackMetrics dereferences it, so sampling relies on
     * start() having run.
     */
    private TimeManager mViewingSecondsManager = null;
    private long mSamplingPeriodInitialDelayMs;
    /**
     * Zero means the offsetFromLive key is left out of samples.
     */
    private Integer mOffsetFromLive = 0;

    private Random mRandom = new Random();
    /**
     * Samples waiting to be sent: written by the sampling task on the timer thread and drained on
     * the handler thread, always under this object's lock.
     */
    private ArrayList<JSONObject> mMetrics = new ArrayList<>();

    private WeakReference<Dispatcher> mDispatcher;
    private final Handler mUpdateHandler;

    /**
     * The statistics objects are fetched once here and reused for every sample. A zero or negative
     * period falls back to 300000 ms for reporting and 30000 ms for sampling.
     */
    public MetricsReporter(int samplingPeriodInitialDelayMs, int reportingPeriodMs, int samplingPeriodMs, Dispatcher dispatcher, PlaybackSession playbackSession){
        mDispatcher = new WeakReference<>(dispatcher);
        mSamplingPeriodInitialDelayMs = samplingPeriodInitialDelayMs;
        mReportingPeriodMs = reportingPeriodMs;
        mSamplingPeriodMs = samplingPeriodMs;
        mPlaybackSession = playbackSession;
        mVideoView = mPlaybackSession.getVideoView();
        mNetworkStatistics = mVideoView.getNetworkStatistics();
        mPlaybackStatistics = mVideoView.getPlaybackStatistics();
        mRenderingStatistic = mVideoView.getRenderingStatistics();
        mSessionItems = mPlaybackSession.getSessionItems();

        if (mReportingPeriodMs <= 0){
            mReportingPeriodMs = DEFAULT_REPORTING_PERIOD_SEC * 1000;
        }
        if (mSamplingPeriodMs <= 0){
            mSamplingPeriodMs = DEFAULT_SAMPLING_PERIOD_SEC * 1000;
        }

        // Same looper choice as for any thread: a thread without a looper cannot back a Handler,
        // so the main looper is used.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mUpdateHandler = new Handler(looper);
        } else {
            OTVLog.w(TAG, "No looper associated with the current thread - defaulting to application looper");
            mUpdateHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void start() {

        OTVLog.v(TAG, "Enter");

        if (mMetricsReporterTimer == null) {
            mViewingSecondsManager = mPlaybackSession.getTimeManager();
            mViewingSecondsManager.initTime();
            // Fetched again because stop() nulls mVideoView, which lets a stopped reporter be
            // started again.
            mVideoView = mPlaybackSession.getVideoView();

            mMetricsReporterTimer = new Timer();
            // The first report waits a full reporting period rather than the initial delay. With
            // the defaults, samples start at the initial delay and come about every 30 s, and the
            // first send comes at 300 s.
            mMetricsReporterTimer.schedule(new AnalyticsReportingTask(), mReportingPeriodMs);
            mMetricsReporterTimer.schedule(new AnalyticsSamplingTask(), mSamplingPeriodInitialDelayMs);
        }

        OTVLog.v(TAG, "Leave");
    }

    public void stop() {

        OTVLog.v(TAG, "Enter");

        if (mMetricsReporterTimer != null) {
            mMetricsReporterTimer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            mMetricsReporterTimer.purge();
            mMetricsReporterTimer = null;
        }

        Dispatcher dispatcher = mDispatcher.get();
        if (dispatcher != null) {
            dispatcher.clearSubmissionErrors();
        } else {
            OTVLog.w(TAG, "Dispatcher is null. Couldn't clear submission errors");
        }

        // A sample built after this point would fail on mVideoView; start() assigns it again.
        mVideoView = null;

        OTVLog.v(TAG, "Leave");
    }

    /**
     * Synchronized against the sampling task's add, so the list cannot change while it is copied
     * into the JSONArray. It is cleared even when the dispatcher is gone, so samples are dropped
     * rather than piling up.
     */
    public synchronized void sendPlaybackMetrics(){
        Dispatcher dispatcher = mDispatcher.get();
        if (dispatcher != null) {
            if (!mMetrics.isEmpty()){
                dispatcher.toPlaybackMetrics(new JSONArray(mMetrics));
            }
        } else {
            OTVLog.w(TAG, "Dispatcher is null. Couldn't send metrics.");
        }
        mMetrics.clear();
    }

    public synchronized void setOffsetFromLive(Integer offsetFromLive)
    {
        mOffsetFromLive = offsetFromLive;
    }

    public synchronized Integer getOffsetFromLive()
    {
        return mOffsetFromLive;
    }

    /**
     * Not synchronized; it runs on the timer thread, and only the later add to mMetrics takes the
     * lock.
     */
    public JSONObject createPlaybackMetrics()
    {
        JSONObject globalProperties = new JSONObject();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            mSessionItems = mPlaybackSession.getSessionItems();
            mSessionItems.put("timestamp", timestamp.getTime());

            PlayerStatisticsData currData = new PlayerStatisticsData(mNetworkStatistics, mRenderingStatistic);
            long currentViewTime = System.currentTimeMillis();

            // A duration of -1 takes the other branch. There, viewingSeconds is the wall time
            // since the last report minus seek time: with the last report 60000 ms ago and 5000 ms
            // of seeking, it gives 55.
            if(mVideoView.getDuration() != -1) {
                int currentPosition = mVideoView.getCurrentPosition();
                // Milliseconds to rounded minutes: a position of 1530000 ms is 25.5 minutes,
                // reported as 26.
                mSessionItems.put("contentCompletionMinutes", Math.round((currentPosition * 1.0 / 1000.0) / 60.0));
                mSessionItems.put("contentCompletionPercent", 100 * currentPosition / mVideoView.getDuration());
                double s = mViewingSecondsManager.getAccumulatedViewTime() / 1000.0;
                mViewingSecondsManager.startViewTime();
                mSessionItems.put("viewingSeconds", (long) Math.round(s));
            } else {
                mSessionItems.put("contentCompletionMinutes", null);
                mSessionItems.put("contentCompletionPercent", null);
                double s = (currentViewTime - mViewingSecondsManager.getLastReportedValue() - mViewingSecondsManager.getSeekTime()) / 1000.0;
                mSessionItems.put("viewingSeconds", (long) Math.round(s));
            }

            // Both branches move the reporting mark to now and clear seek time, so the next sample
            // measures only its own period.
            mViewingSecondsManager.updateLastReportedValue(currentViewTime);
            mViewingSecondsManager.resetSeekTime();

            // Reads the field directly; the getter called next takes the lock.
            if (mOffsetFromLive != 0) {
                mSessionItems.put("offsetFromLive", getOffsetFromLive());
            }

            mSessionItems.put("bufferingSeconds", mViewingSecondsManager.getBufferingTime() / 1000);
            mViewingSecondsManager.resetBufferingTime();

            mSessionItems.put("availableBufferLevel", mPlaybackStatistics.getBufferedDuration());
            // Counters are cumulative, so each sample reports the growth since mLastData.
            int bytesDownloadedDelta = currData.mBytesDownloaded - mLastData.mBytesDownloaded;
            mSessionItems.put("bytesDownloaded", bytesDownloadedDelta);
            mSessionItems.put("downloadSpeed", mNetworkStatistics.getUsage().getDownloadBitrateAverage());
            int frameDropsDelta = currData.mFrameDrops - mLastData.mFrameDrops;
            mSessionItems.put("frameDrops", frameDropsDelta);
            mSessionItems.put("averageBitrate", getAverageBitrateInPeriod(currData));
            mSessionItems.put("bitrateSwitches",  currData.mBitrateSwitches - mLastData.mBitrateSwitches);
            mSessionItems.put("bitrateDowngrades",  currData.mBitrateDowngrades - mLastData.mBitrateDowngrades);
            mSessionItems.put("globalProperties", globalProperties);

            Dispatcher dispatcher = mDispatcher.get();
            if (dispatcher != null) {
                mSessionItems.put("submissionFailures", dispatcher.getNumberOfSubmissionErrors());
                // The failure count is always added when the dispatcher exists; the error list
                // only when that count is non-zero.
                if (dispatcher.getNumberOfSubmissionErrors() != 0){
                    mSessionItems.put("submissionErrors", new JSONArray(dispatcher.getSubmissionErrors()));
                }
            } else {
                OTVLog.w(TAG, "Dispatcher is null. Couldn't update session's submission failures and errors");
            }

            // Only reached when no JSONException was thrown. After a failure the baseline stays,
            // so the next sample's deltas cover both periods.
            mLastData = currData;

            // toString(2) can itself throw JSONException, which is caught below.
            OTVLog.d(TAG, mSessionItems.toString(2));
        } catch (JSONException e) {
            OTVLog.e(TAG,"Error whilst building json metrics payload: "+e.getMessage());
        }



        return mSessionItems;
    }

    /**
     * Estimates the mean bitrate over the period. It treats average times switches as a running
     * sum of bitrates, takes the previous sum away and adds the bitrate in use at the last sample,
     * then divides by the number of bitrates seen. Example: last sample average 2000, 2 switches,
     * selected 3000; current average 2500, 4 switches: (10000 - 4000 + 3000) / 3 = 3000.
     */
    private int getAverageBitrateInPeriod(PlayerStatisticsData currData){
        int bitrateSwitchesDelta = currData.mBitrateSwitches - mLastData.mBitrateSwitches;
        // On the first sample, no earlier selected bitrate exists, so it uses the current selected
        // bitrate, or the player's whole-session average if switches have already happened.
        if (mLastData.mSelectedBitrate == 0){
            return bitrateSwitchesDelta == 0 ? currData.mSelectedBitrate : (int) currData.mAverageBitrate;
        }
        // Without a switch, the bitrate selected at the previous sample was in use for the whole
        // period.
        if (bitrateSwitchesDelta == 0){
            return mLastData.mSelectedBitrate;
        }

        long averageBitrate;
        averageBitrate = (currData.mAverageBitrate * currData.mBitrateSwitches)
                - (mLastData.mAverageBitrate * mLastData.mBitrateSwitches)
                + mLastData.mSelectedBitrate;

        return (int) (averageBitrate /(1 + bitrateSwitchesDelta));
    }

    /**
     * Once stop() has nulled or cancelled the timer, this quietly ends the task's rescheduling
     * chain.
     */
    private void scheduleNext(TimerTask task, long delay) {
        Timer timer = mMetricsReporterTimer;
        if (timer == null) {
            return;
        }
        try {
            timer.schedule(task, delay);
        } catch (IllegalStateException e) {
            OTVLog.w(TAG, "Timer cancelled, task not rescheduled");
        }
    }

    class AnalyticsReportingTask extends TimerTask {
        @Override
        public void run() {
            // Jitter of up to a fifth of the period in either direction: 300000 ms gives a bound
            // of 60000 and a delay of 240001..359999.
            long delay = mReportingPeriodMs + (mRandom.nextInt(2) == 1 ? -1 : 1) * mRandom.nextInt((int)(mReportingPeriodMs * REPORT_DELAY_RANDOMNESS));
            // Posting moves the send onto the handler's looper thread, so the timer thread only
            // builds samples.
            mUpdateHandler.post(MetricsReporter.this::sendPlaybackMetrics);
            scheduleNext(new AnalyticsReportingTask(), delay);
            OTVLog.v(TAG, "Schedule next report after: " + delay);
        }
    }

    class AnalyticsSamplingTask extends TimerTask {
        @Override
        public void run() {
            long delay = mSamplingPeriodMs + (mRandom.nextInt(2) == 1 ? -1 : 1) * mRandom.nextInt((int)(mSamplingPeriodMs * REPORT_DELAY_RANDOMNESS));
            // Built outside the lock; only the list append needs it.
            JSONObject payload = createPlaybackMetrics();
            synchronized (MetricsReporter.this) {
                mMetrics.add(payload);
            }
            scheduleNext(new AnalyticsSamplingTask(), delay);
            OTVLog.v(TAG, "Schedule next sample after: " + delay);

        }
    }

    /**
     * Snapshot of the player's cumulative counters at one moment; the no-argument form is the
     * all-zero starting baseline.
     */
    class PlayerStatisticsData
    {
        final int mBytesDownloaded;
        final int mFrameDrops;
        final int mBitrateSwitches;
        final int mBitrateDowngrades;
        final int mSelectedBitrate;
        final long mAverageBitrate;

        PlayerStatisticsData(OTVNetworkStatistics networkStatistics, OTVRenderingStatistics renderingStatistics) {
            mBytesDownloaded = networkStatistics.getUsage().getBytesDownloaded();
            mFrameDrops = renderingStatistics.getFrameDrops();
            mBitrateSwitches = networkStatistics.getAdaptiveStreaming().getBitrateSwitches();
            mBitrateDowngrades = networkStatistics.getAdaptiveStreaming().getBitrateDowngrades();
            mSelectedBitrate = networkStatistics.getAdaptiveStreaming().getSelectedBitrate();
            mAverageBitrate = networkStatistics.getAdaptiveStreaming().getAverageBitrate();
        }

        PlayerStatisticsData(){
            mBytesDownloaded = 0;
            mFrameDrops = 0;
            mBitrateSwitches = 0;
            mBitrateDowngrades = 0;
            mSelectedBitrate = 0;
            mAverageBitrate = 0;
        }
    }
}
