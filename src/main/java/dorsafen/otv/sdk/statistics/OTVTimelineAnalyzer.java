package dorsafen.otv.sdk.statistics;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static queries over the shared OTVEventTimeline. Every call walks the whole event list from the
 * start, in timeline order.
 */
public class OTVTimelineAnalyzer {

    public static final String TAG = "OTVTimelineAnalyzer";

    /**
     * Retrieve all the collected PLAYBACK startup times (SET_URL until FIRSTFRAME).
     * A Pair is returned for each startup time duration, with the first object containing a String containing the URL
     * used to start the playback. The second is an object of type Long and represents the startup time in ms.
     *
     * @return A list of pairs of all the collected startup time durations
     */
    public static List<Pair<String, Long>> getStartupTimeDurations() {
        OTVEventTimeline timeline = OTVEventTimeline.instance();
        List<OTVEvent> eventList = timeline.getTimelineList();
        // An empty URL means no seturl is waiting for its firstframe. It is cleared after each
        // match, so a later firstframe with no new seturl is not counted.
        String startupURL = "";
        Date startupStart = null;
        List<Pair<String, Long>> result = new ArrayList<>();
        for (OTVEvent ev : eventList) {
            if (ev.getType().equals("PLAYBACK")) {
                if (ev.getCommand().equals("seturl")) {
                    // A later seturl replaces the pending start, so only the last seturl before a
                    // firstframe is measured.
                    startupStart = ev.getTimestamp();
                    startupURL = getUrlFromExtra(ev.getExtra());
                } else if (!startupURL.isEmpty() && startupStart != null && ev.getCommand().equals("firstframe")) {
                    // For example, seturl at 1000 ms and firstframe at 1850 ms give 850 ms.
                    long startupDuration = ev.getTimestamp().getTime() - startupStart.getTime();
                    result.add(new Pair<>(startupURL, startupDuration));
                    OTVLog.d(TAG, "URL: , start-up time: " + startupDuration + "ms ");
                    startupURL = "";
                }
            }
        }
        return result;
    }

    /**
     * Returns the list of start-up durations (PLAYBACK SETURL event until FIRSTFRAME) for a provided stream URL.
     *
     * @param url the stream URL
     * @return a list of all startup durations (PLAYBACK SET URL event until FIRSTFRAME)
     */
    public static List<Long> getStartupTimeDurations(String url) {
        OTVEventTimeline timeline = OTVEventTimeline.instance();
        List<OTVEvent> eventList = timeline.getTimelineList();
        // Null means no matching seturl is pending. Only seturl events for this URL set it, and
        // the next firstframe or a seturl for another URL closes it.
        Date setURLTimestamp = null;
        List<Long> result = new ArrayList<>();
        for (OTVEvent ev : eventList) {
            if (ev.getType().equals("PLAYBACK")) {
                if (ev.getCommand().equals("seturl") && getUrlFromExtra(ev.getExtra()).equals(url)) {
                    setURLTimestamp = ev.getTimestamp();
                } else if (ev.getCommand().equals("seturl")) {
                    setURLTimestamp = null;
                } else if (ev.getCommand().equals("firstframe") && setURLTimestamp != null) {
                    Date firstFrameTimestamp = ev.getTimestamp();
                    long diffMS = firstFrameTimestamp.getTime() - setURLTimestamp.getTime();
                    result.add(diffMS);
                    setURLTimestamp = null;
                }
            }
        }
        return result;
    }

    /**
     * Returns the list of all the collected events relative to the playback of the provided stream URL.
     * All events until the playback of a different URL are collected.
     *
     * @param url the stream URL
     * @return the complete list of events relatively to that stream
     */
    public static List<OTVEvent> getStreamEventDetails(String url) {
        OTVEventTimeline timeline = OTVEventTimeline.instance();
        List<OTVEvent> eventList = timeline.getTimelineList();
        // Collecting starts at a seturl for this URL and stops at the next seturl for any other
        // URL. A repeated seturl for the same URL is collected too.
        boolean eventCollecting = false;
        List<OTVEvent> result = new ArrayList<>();
        for (OTVEvent ev : eventList) {
            if (ev.getType().equals("PLAYBACK") && ev.getCommand().equals("seturl")) {
                if (getUrlFromExtra(ev.getExtra()).equals(url)) {
                    eventCollecting = true;
                    result.add(ev);
                } else {
                    eventCollecting = false;
                }
            } else if (eventCollecting) {
                result.add(ev);
            }
        }
        return result;
    }

    /**
     * Returns the time difference, in milliseconds, between the last PLAYBACK SETURL or STOP event of the provided
     * firstUrl and the PLAYBACK SETURL or FIRSTFRAME event of the provided secondUrl.
     *
     * @param firstUrl  the first stream URL
     * @param secondUrl the second stream URL
     * @return the time difference, a negative number if not found
     */
    public static long getZapDuration(String firstUrl, String secondUrl) {
        OTVEventTimeline timeline = OTVEventTimeline.instance();
        // Only PLAYBACK events are fetched here, so no type check is needed in the loop.
        List<OTVEvent> eventList = timeline.getTimelineList("PLAYBACK");
        OTVEvent firstURLStop = null;
        OTVEvent secondURLStart = null;
        // The URL of the last seturl, and whether a firstframe has followed it.
        String lastURL = "";
        boolean lastURLShown = false;
        for (OTVEvent ev : eventList) {
            // A stop moves the first marker only after a seturl of firstUrl has been seen, and
            // only while the last seturl is firstUrl's or no firstframe has followed it: a new
            // seturl comes before the old stream's stop, and a stop after another stream's first
            // frame is that stream's. The last such seturl or stop wins. The second marker is the
            // last seturl of secondUrl or firstframe after one. If both URLs are equal, the first
            // branch always takes the event.
            if ((ev.getCommand().equals("seturl") && getUrlFromExtra(ev.getExtra()).equals(firstUrl))
                    || (ev.getCommand().equals("stop") && firstURLStop != null
                            && (lastURL.equals(firstUrl) || !lastURLShown))
            ) {
                firstURLStop = ev;
            } else if ((ev.getCommand().equals("seturl") && getUrlFromExtra(ev.getExtra()).equals(secondUrl))
                    || (ev.getCommand().equals("firstframe") && secondURLStart != null)
            ) {
                secondURLStart = ev;
            }
            if (ev.getCommand().equals("seturl")) {
                lastURL = getUrlFromExtra(ev.getExtra());
                lastURLShown = false;
            } else if (ev.getCommand().equals("firstframe")) {
                lastURLShown = true;
            }
        }
        if (firstURLStop != null && secondURLStart != null) {
            return secondURLStart.getTimestamp().getTime() - firstURLStop.getTimestamp().getTime();
        } else {
            // -1 means one of the two markers was never found.
            return -1;
        }
    }


    /**
     * Returns "" when the extra cannot be parsed or has no url, so callers can compare with equals
     * without a null check. Under unit tests a regex reads the first "url": "..." pair instead. It
     * needs exactly one space after the colon and stops at the next quote.
     */
    private static String getUrlFromExtra(String extra) {
        String url = null;
        if (!Utils.isUTTest()) {
            try {
                JSONObject json = new JSONObject(extra);
                url = (String) json.get("url");
            } catch (JSONException e) {
                OTVLog.w(TAG, "unable to extract URL from OTVEvent extra value: " + extra);
            }
        } else { // UT test: extract the URL with a regular expression
            Pattern p = Pattern.compile("\"url\": \"(.*?)\"");
            Matcher m = p.matcher(extra);
            if (m.find()) {
                url = m.group(1);
            }
        }

        return url != null ? url : "";
    }

    private OTVTimelineAnalyzer() {
    }
}
