/*
 * Maps the player's load callbacks to timeline entries and network statistics. Each entry is typed
 * by the load's data type and carries the request URI, plus the error message for failures.
 * Finished and failed loads also get a timing record, back-dated from the load duration, with a
 * status for the optional statistics object. That object is the only state here, and no callback
 * depends on another having run first.
 */
package dorsafen.otv.sdk.statistics;

import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;

import java.io.IOException;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

/**
 * Turns the player's analytics callbacks into event timeline entries: every manifest, segment and
 * licence load (start, complete, cancel, error) and the first rendered frame. Finished and failed
 * loads also go, as {@link HTTPProcessing} records, to the network statistics, which hand them to
 * their listener.
 */
public class OTVAnalyticsListener implements AnalyticsListener {
    private static final String TAG = "OTVAnalyticsListener";

    /**
     * May be null. reportHttpProcessing then skips the statistics record, but timeline entries are
     * still added.
     */
    private final OTVNetworkStatistics mNetworkStatistics;

    /**
     * @param networkStatistics receives httpProcessingEnded for each finished load, or null
     */
    public OTVAnalyticsListener(OTVNetworkStatistics networkStatistics) {
        mNetworkStatistics = networkStatistics;
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // A started load gets only a timeline entry and no statistics record.
        addLoadEvent(OTVEvent.NETWORK_COMMAND_START, loadEventInfo, mediaLoadData, null);
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        addLoadEvent(OTVEvent.NETWORK_COMMAND_COMPLETE, loadEventInfo, mediaLoadData, null);
        // A completed load was answered with a 2xx status.
        reportHttpProcessing(loadEventInfo, mediaLoadData, 200);
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // A cancelled load also gets only a timeline entry, so it never appears in the network
        // statistics.
        addLoadEvent(OTVEvent.NETWORK_COMMAND_CANCEL, loadEventInfo, mediaLoadData, null);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Unlike the other load entries, this one carries the exception message alongside the URL.
        addLoadEvent(OTVEvent.NETWORK_COMMAND_ERROR, loadEventInfo, mediaLoadData, error.getMessage());
        // Only an HTTP answer has a status; a failure with no answer reports 0.
        ExceptionContent content = Utils.parseException(error);
        // Example: an exception parsed as an invalid response with code 404 reports 404, while any
        // other exception type, such as a connection failure, reports 0. The wasCanceled flag does
        // not change what is reported.
        reportHttpProcessing(loadEventInfo, mediaLoadData,
                content.getType() == ExceptionContent.EXCEPTION_TYPE_INVALID_RESPONSE ? content.getCode() : 0);
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Surface surface) {
        // The first frame becomes a playback entry with no extra data and does not reach the
        // network statistics.
        OTVEventTimeline.addToTimeline(OTVEvent.TYPE_PLAYBACK, OTVEvent.PLAYBACK_COMMAND_FIRSTFRAME, null);
    }

    private void addLoadEvent(String command, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                              String error) {
        OTVEventTimeline.addToTimeline(eventType(mediaLoadData), command,
                OTVEvent.buildEventExtraJson(url(loadEventInfo), error));
    }

    private void reportHttpProcessing(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int httpStatus) {
        if (mNetworkStatistics != null) {
            // The end is taken when the callback runs and the start is derived from it. A 350 ms
            // load reported at time t is recorded as starting at t - 350, and the event's own
            // timestamps are not used.
            long endTime = System.currentTimeMillis();
            // trackFormat can be null, and the MIME type then stays null.
            String mimeType = mediaLoadData.trackFormat != null ? mediaLoadData.trackFormat.sampleMimeType : null;
            OTVLog.d(TAG, "HTTP processing ended: " + url(loadEventInfo) + ", status " + httpStatus);
            mNetworkStatistics.httpProcessingEnded(new HTTPProcessing(
                    endTime - loadEventInfo.loadDurationMs, endTime, loadEventInfo.loadDurationMs,
                    (int) loadEventInfo.bytesLoaded, url(loadEventInfo), httpStatus, mimeType));
        }
    }

    /**
     * Only manifest, media and DRM loads get their own type. Other ExoPlayer data types, such as
     * media initialisation, fall to TYPE_UNKNOWN.
     */
    private static String eventType(MediaLoadData mediaLoadData) {
        switch (mediaLoadData.dataType) {
            case C.DATA_TYPE_MANIFEST:
                return OTVEvent.TYPE_MANIFEST_DL;
            case C.DATA_TYPE_MEDIA:
                return OTVEvent.TYPE_SEGMENT_DL;
            case C.DATA_TYPE_DRM:
                return OTVEvent.TYPE_DRM_DL;
            default:
                return OTVEvent.TYPE_UNKNOWN;
        }
    }

    private static String url(LoadEventInfo loadEventInfo) {
        // Uses the URI of the requested data spec, not the URI after any redirect that
        // LoadEventInfo also holds.
        return loadEventInfo.dataSpec.uri.toString();
    }
}
