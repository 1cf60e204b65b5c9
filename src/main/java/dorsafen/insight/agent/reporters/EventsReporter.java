/*
 * Sends a playback session's accumulated events to a Dispatcher on a timer, with each interval
 * jittered around the reporting period. start() initialises the session's time and schedules one
 * AnalyticsTask after the initial delay. Each run schedules the next run on the same Timer and,
 * when events exist, posts sendPlaybackEvents to a Handler on the looper captured at construction.
 * stop() cancels the timer and then flushes any remaining events on the calling thread. The
 * dispatcher is held weakly, so a send is skipped with a warning once it has been collected.
 */
package dorsafen.insight.agent.reporters;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.insight.agent.PlaybackSession;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsReporter {

        private static final String TAG = "InsightEventsReporter";
        /**
         * Fraction of the reporting period used as the bound for the random offset added to or
         * taken from each delay.
         */
        private static final double REPORT_DELAY_RANDOMNESS = 0.2;
        private static final Integer DEFAULT_REPORTING_PERIOD_SEC = 30;


        /**
         * Non-null only between start() and stop(); it is both the running flag and the scheduler
         * that AnalyticsTask reschedules onto.
         */
        private Timer mEventsReporterTimer = null;

        private int mReportingPeriod;
        private PlaybackSession mPlaybackSession;
        private JSONObject mSessionItems;
        private int mReportingPeriodInitialDelay;

        private Random mRandom = new Random();

        /**
         * Weak, so this reporter does not keep the dispatcher alive; each send re-reads it.
         */
        private WeakReference<Dispatcher> mDispatcher;

    /**
     * Timer tasks run on the Timer's own thread; posting through this handler moves the actual
     * send onto the looper's thread.
     */
    private final Handler mUpdateHandler;

        /**
         * Both durations are in milliseconds, as passed to Timer.schedule; unlike the period, the
         * initial delay gets no default.
         */
        public EventsReporter(int reportingPeriodInitialDelay, int reportingPeriodMs, Dispatcher dispatcher, PlaybackSession playbackSession){
            mDispatcher = new WeakReference<>(dispatcher);
            mReportingPeriodInitialDelay = reportingPeriodInitialDelay;
            mReportingPeriod = reportingPeriodMs;
            mPlaybackSession = playbackSession;
            mSessionItems = mPlaybackSession.getSessionItems();

            // A zero or negative period falls back to DEFAULT_REPORTING_PERIOD_SEC, in ms.
            if (mReportingPeriod <= 0){
                mReportingPeriod = DEFAULT_REPORTING_PERIOD_SEC * 1000;
            }

            // Handler needs a looper, and a plain worker thread has none, hence the main-looper
            // fallback.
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

            // Repeated start() calls do nothing until stop() clears the timer, so initTime runs
            // only when reporting actually begins.
            if (mEventsReporterTimer == null) {
                mPlaybackSession.getTimeManager().initTime();

                mEventsReporterTimer = new Timer();
                // Scheduled once rather than at a fixed rate, so that each interval can get a
                // fresh random delay.
                mEventsReporterTimer.schedule(new EventsReporter.AnalyticsTask(), mReportingPeriodInitialDelay);
            }

            OTVLog.v(TAG, "Leave");
        }

        public void stop() {

            OTVLog.v(TAG, "Enter");

            if (mEventsReporterTimer != null) {
                mEventsReporterTimer.cancel();
                mEventsReporterTimer = null;
            }

            // Runs even if start() was never called, so stopping always flushes pending events.
            sendPlaybackEvents();

            OTVLog.v(TAG, "Leave");
        }

        public void sendPlaybackEvents(){
            if (mPlaybackSession.getEvents().length() != 0) {
                JSONObject payload = createPlaybackEvents();

                Dispatcher dispatcher = mDispatcher.get();
                if (dispatcher != null) {
                    dispatcher.toPlaybackEvents(payload);
                } else {
                    OTVLog.w(TAG, "Dispatcher is null. Can't dispatch events");
                }
            }
        }

        public JSONObject createPlaybackEvents()
        {
            JSONObject globalProperties = new JSONObject();
            // Only getTime() is used, which equals the epoch milliseconds just read.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            try {
                // Re-read on every call instead of reusing the object captured in the constructor.
                mSessionItems = mPlaybackSession.getSessionItems();
                mSessionItems.put("timestamp", timestamp.getTime());
                // The events array is put before resetEvents() runs, so the reset has to stay
                // after this put.
                mSessionItems.put("events", mPlaybackSession.getEvents());
                mPlaybackSession.resetEvents();
                mSessionItems.put("globalProperties", globalProperties);

            } catch (JSONException e) {
                OTVLog.e(TAG,"Error whilst building json metrics payload: "+e.getMessage());
            }

            // On a JSONException the partly filled object is still returned.
            return mSessionItems;
        }

        class AnalyticsTask extends TimerTask {
            @Override
            public void run() {
                // Jitter of up to a fifth of the period, sign picked by nextInt(2): period 30000
                // gives bound 6000 and a delay of 24001..35999. Periods below 5 give a bound of 0,
                // which Random.nextInt rejects.
                int delay = mReportingPeriod + (mRandom.nextInt(2) == 1 ? -1 : 1) * mRandom.nextInt((int) (mReportingPeriod * REPORT_DELAY_RANDOMNESS));
                // Checked on the timer thread; sendPlaybackEvents checks again on the handler
                // thread before sending.
                if (mPlaybackSession.getEvents().length() != 0) {
                    refreshEvents();
                }

                // Local copy, because stop() can null the field from another thread while this
                // task runs.
                Timer timer = mEventsReporterTimer;
                if (timer == null) {
                    return;
                }
                try {
                    timer.schedule(new AnalyticsTask(), delay);
                } catch (IllegalStateException e) {
                    // stop() cancelled the timer while this task was running.
                    return;
                }
                OTVLog.v(TAG, "Schedule next report after: " + delay);
            }

            private void refreshEvents(){
                mUpdateHandler.post(EventsReporter.this::sendPlaybackEvents);
            }
        }
}
