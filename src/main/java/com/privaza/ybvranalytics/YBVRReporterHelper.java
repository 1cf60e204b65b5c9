/*
 * Connects a player, a data collector and a device position tracker to a YBVRReporter and drives
 * reporting from a Timer. startMonitoring creates and configures a fresh reporter, then schedules
 * reportTask at a fixed rate. Each run copies position, playback state and TtRF from the player
 * into the collector and calls reportPeriodic, pausing while the content timestamp stays unchanged
 * for a configured number of seconds. setPlayer must come before startMonitoring, which
 * dereferences the player; setContext and setReportingPace are optional.
 */
package com.privaza.ybvranalytics;

import android.content.Context;

import com.privaza.ybvrlib.AngleUtils;
import com.privaza.ybvrlib.Constants;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;
import com.privaza.ybvrlib.YBVRLog;

import java.util.Timer;
import java.util.TimerTask;

public class YBVRReporterHelper {

    private YBVRReporter reporter = null;
    private YBVRDevicePosition devicePosition = null;
    private YBVRAnalyticsDataCollector dataCollector = null;
    private YBVRAnalyticsPlayer player = null;
    private Context context = null;
    /**
     * Created once in the constructor together with reportTask; java.util.Timer refuses to
     * schedule a task twice or on a cancelled timer, so each instance supports one startMonitoring
     * call.
     */
    private Timer timer;
    private TimerTask reportTask;
    /**
     * -1 means no pace was set, so startMonitoring uses the configured default.
     */
    private int reportingPace = -1;
    private int defaultReportingPace;
    /**
     * Number of consecutive unchanged content timestamps after which reports stop.
     */
    private int maxRepeatedPoints;
    private int repeatCount = 0;
    private long lastContentTimestamp;
    private int sameContentTimestampThresholdSeconds;

    public YBVRReporterHelper() {

        YBVRLog.log("YBVRReporterHelper","New reporter helper object instantiated");
        timer = new Timer();

        devicePosition = new YBVRDevicePosition();
        devicePosition.initViewportChanges();

        dataCollector = new YBVRAnalyticsDataCollector();

        reportTask = new TimerTask() {
            @Override
            public void run() {
                if (checkReadiness()) {
                    long contentTimestamp = player.getCurrentPosition();
                    dataCollector.setVideoTimestamp(contentTimestamp);

                    dataCollector.setCurrentPlaybackState(player.getPlaybackState());
                    dataCollector.setTtRF(player.getTtRF());

                    // With maxRepeatedPoints 10, runs with the same timestamp report for
                    // repeatCount 1 to 9, warn once at 10 and stay silent afterwards; any change
                    // resets the count and reporting resumes.
                    if (contentTimestamp == lastContentTimestamp) {
                        repeatCount++;
                    } else {
                        repeatCount = 0;
                    }
                    if (repeatCount < maxRepeatedPoints) {
                        // The exception is caught so it cannot end the Timer's thread, which would
                        // stop all later runs.
                        try {
                            reporter.reportPeriodic(dataCollector, devicePosition);
                        } catch (Exception e) {
                            YBVRLog.logError("YBVRReporterHelper", "Error reporting:" + e.toString(),2200);
                        }
                    } else if (repeatCount == maxRepeatedPoints) {
                        YBVRLog.logWarning("YBVRReporterHelper", maxRepeatedPoints + " consecutive data points posted with the same contentTimestamp of " + lastContentTimestamp + ". No more data will be generated for this playback until contentTimestamp changes");
                    }
                    lastContentTimestamp = contentTimestamp;
                } else {
                    YBVRLog.logError("YBVRReporterHelper", "Analytics error. A report was attempted, but not all readiness elements were cleared",2201);
                }
            }
        };
    }
    /**
     * A null context is only logged; it does not change the result, because the reporter can
     * resolve its own context.
     */
    public boolean checkReadiness() {
        // We check all required elements are set before we can start the report task
        if((player == null) || (reporter == null) || (devicePosition == null)) {
            if(player == null) {
                YBVRLog.logError("YBVRReporterHelper","Player not ready");
            }
            if(reporter == null) {
                YBVRLog.logError("YBVRReporterHelper","reporter not ready");
            }
            if(devicePosition == null) {
                YBVRLog.logError("YBVRReporterHelper","devicePosition not ready");
            }
            if(context == null) {
                YBVRLog.logError("YBVRReporterHelper","currContext not ready");
            }
            return false;
        }
        return true;
    }

    public void getDefaultReportingPaceFromConfig(){
        // We initialize the default Reporting Pace that will be used in case not overriden later
        try {
            // 1000 ms applies when the key is absent, and 222 only when reading the config throws.
            defaultReportingPace = YBVRConfigManager.getConfigInt("reportingPace", 1000);
        } catch(Exception e){
            defaultReportingPace = 222; // Will be used if reading the config fails
        }
    }


    public void setContext(Context context){
        this.context = context;
    }

    public void setPlayer(YBVRAnalyticsPlayer player) {
        this.player = player;
        // The collector is registered as the player's bitrate listener, so player must not be
        // null.
        this.player.setBitrateListener(dataCollector);
    }

    public void setReportingPace(int reportingPace) {
        this.reportingPace = reportingPace;
    }

    public void startMonitoring(String videoUrl, String userId) {
        YBVRLog.log("YBVRReporterHelper","Starting monitoring for " + videoUrl + " and " + userId);

        YBVRLog.log("YBVRReporterHelper","initializing reporter object");

        // -1 acts as the "no previous sample" value for the repeat check in reportTask.
        lastContentTimestamp = -1;

        reporter = new YBVRReporter();
        reporter.setVideoUrlEntryPoint(videoUrl);
        // we set the angle unit representation we are going to get
        AngleUtils.AnalyticsAngleUnit angleUnit = AngleUtils.AnalyticsAngleUnit.UNITY_EULER_DEGREES;
        reporter.setAngleUnit(angleUnit);
        reporter.setUserId(userId);

        if (reporter != null) {
            // We are setting the reportingPace, but first we initialize the default Reporting Pace that will be used in case not overriden later
            getDefaultReportingPaceFromConfig();
            // and we now set the actual pace
            int pace = (reportingPace == -1) ? defaultReportingPace : reportingPace;

            // Number of seconds with an unchanged content timestamp after which reporting pauses
            sameContentTimestampThresholdSeconds = YBVRConfigManager.getConfigInt("sameContentTimestampThreshold",Constants.DEFAULT_CONTENT_TIMESTAMP_THRESHOLD_SECONDS);
            // pace must be nonzero here or the integer division throws; a 10 s threshold gives 10
            // points at 1000 ms and 3 points at 3000 ms.
            maxRepeatedPoints = ((sameContentTimestampThresholdSeconds*1000) / pace);


            // A null context is passed through, and the reporter then falls back to the
            // application context.
            reporter.setDeviceId(context);

            reporter.setPlayerType(player.getPlayerType());
            reporter.setReportingPace(pace);
            // Runs after the device and user ids are set so that both appear in the session ids.
            reporter.createSession();
            reporter.maybeCreateAppSession();
            try {
                YBVRLog.log("YBVRReporterHelper","Attempting to schedule the reporting periodic event every " + pace + " milliseconds");
                // Initial delay 0 makes the first report run immediately.
                timer.scheduleAtFixedRate(reportTask, 0, pace);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopMonitoring() {
        // Entries still in the reporter's buffer are not posted before the reporter is dropped.
        timer.cancel();
        dataCollector.clear();
        reporter = null;
    }
}
