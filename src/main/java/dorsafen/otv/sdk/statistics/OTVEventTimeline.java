package dorsafen.otv.sdk.statistics;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Process-wide event timeline; events are posted to a background handler thread and read back as
 * copies.
 */
public class OTVEventTimeline {

    private static final String TAG = "OTVEventTimeline";

    private static final String THREAD_NAME = "TimelineThread";
    private static OTVEventTimeline gOTVEventTimeline = null;

    private List<OTVEvent> mTimelineItemList;
    private boolean mEnabled;
    private TimelineMessageHandler mMessageHandler;

    /**
     * Orders events by timestamp only; events with equal timestamps compare as equal.
     */
    private final Comparator<OTVEvent> dateComparator = (lhs, rhs) ->
            lhs.getTimestamp().compareTo(rhs.getTimestamp());

    /**
     * Get the shared OTVEventTimeline instance, creating it on first use.
     *
     * @return OTVEventTimeline instance.
     */
    public static OTVEventTimeline instance() {
        // Created on first call; injectOTVEventTimelineInstance can replace it.
        if( gOTVEventTimeline == null ) {
            gOTVEventTimeline = new OTVEventTimeline();
        }
        return gOTVEventTimeline;
    }

    /**
     * Creates the timeline and starts its handler thread.
     */
    OTVEventTimeline() {
        mTimelineItemList = new ArrayList<>();
        // Disabled by default, so addToTimeline drops events until enable(true) is called.
        mEnabled = false;

        // The thread is started before its looper is taken for the handler, and the handler is
        // given this same list instance.
        HandlerThread handlerThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // Create a message handler running in the new handler thread.
        mMessageHandler = new TimelineMessageHandler(handlerThread.getLooper(), mTimelineItemList);
    }

    /**
     * Is timeline enabled?
     *
     * @return True if timeline is enabled.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enable timeline.
     *
     * @param enable Enable timeline is true.
     */
    public void enable( boolean enable ) {
        mEnabled = enable;
    }

    /**
     * Get timeline message queue based handler.
     *
     * @return TimelineMessageHandler.
     */
    public TimelineMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    /**
     * Remove timeline before date.
     *
     * @param date Remove the timeline before this given date.
     */
    public synchronized void removeTimeline( Date date ) {
        // Keeps events at or after date. Example: with timestamps 10,20,20,30, a date of 20 keeps
        // 20,20,30 and a date of 40 clears everything.
        int firstIdx = findFirstOccurrence( mTimelineItemList, date );
        if( firstIdx == mTimelineItemList.size() ) {
            mTimelineItemList.clear();
        }
        else {
            mTimelineItemList.subList( 0, firstIdx ).clear();
        }
    }

    /**
     * Get the full timeline.
     *
     * @return List of all timeline items, empty list when there are no elements.
     */
    public synchronized List<OTVEvent> getTimelineList() {
        // Returns a copy taken under the lock, so later changes to the timeline do not show in it.
        return new ArrayList<>( mTimelineItemList );
    }

    /**
     * Get new timeline.
     *
     * @param newRequestsCount How much of the new timeline will be returned.
     * If the value is larger than the current timeline, then the whole timeline will be returned.
     *
     * @return List of timeline items, empty list when there are no elements.
     */
    public List<OTVEvent> getTimelineList( int newRequestsCount ) {
        List<OTVEvent> list = getTimelineList(); // Sorted list.
        int totalItemCount = list.size();

        // Returns the newest newRequestsCount events, and the count must not be negative. Example:
        // with 5 events, a count of 2 gives the last two.
        if( newRequestsCount > totalItemCount ) {
            return list;
        }
        return list.subList( totalItemCount - newRequestsCount, totalItemCount );
    }

    /**
     * Get timeline between dates.
     *
     * @param fromDate Timeline items start date.
     * @param toDate Timeline items end date.
     * @return List of timeline items, empty list when there are no elements.
     */
    public List<OTVEvent> getTimelineList( Date fromDate, Date toDate ) {
        List<OTVEvent> list = getTimelineList(); // Sorted list.
        if( list.isEmpty() ) {
            return list;
        }
        // Half-open range: events at fromDate are included and events at toDate are not. toDate
        // must not be before fromDate.
        return list.subList( findFirstOccurrence(list, fromDate), findFirstOccurrence(list, toDate) );
    }

    /**
     * Filter timeline items to a list based on type.
     *
     * @param filterOnCommand Get all of the timeline items
     * matching the given type into a list.
     *
     * @return List of matching timeline items, empty list when there are no elements.
     */
    public List<OTVEvent> getTimelineList( String filterOnCommand ) {
        // Matches on getType(), not on the command.
        List<OTVEvent> list = getTimelineList(); // Sorted list.
        if( list.isEmpty() ) {
            return list;
        }

        List<OTVEvent> filteredList = new ArrayList<>();
        for(OTVEvent item: list){
            if( item.getType().equals(filterOnCommand)){
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * Returns the index of the first event whose timestamp equals date, or the insertion point if
     * none does. Relies on the list being sorted by timestamp.
     */
    private int findFirstOccurrence(List<OTVEvent> list, Date date) {
        int found = Collections.binarySearch(list,
                new OTVEvent(date, OTVEvent.TYPE_UNKNOWN, OTVEvent.UNKNOWN_COMMAND_UNKNOWN, null),
                dateComparator);

        if( found < 0) {
            return -found - 1; // Does not exist, this is the insertion point.
        }

        // binarySearch may land on any of several equal timestamps. Example: searching 10,20,20,20
        // for 20 may return 2, and this loop walks back to 1.
        while( found > 0 && list.get(found - 1).getTimestamp().equals(list.get(found).getTimestamp()) ) {
            found--; // Step back to the first event with the same timestamp.
        }

        return found;
    }

    /**
     * Add new timeline entry.
     *
     * The entry is only posted to the timeline handler when the timeline is enabled.
     *
     * @param type The type of log entry to log (request, response, etc).
     * @param command The command/request being logged.
     * @param extra Extra parameter to command. (optional).
     */
    public static void addToTimeline(String type, String command, String extra) {

        // A null extra becomes "", so posted events never carry a null extra.
        if (extra==null) extra = "";

        OTVEventTimeline instance = OTVEventTimeline.instance();

        OTVEvent item = new OTVEvent(type, command, extra);

        // The event is built either way but is only logged and posted when enabled. It is sent as
        // the message obj with what set to 0.
        if( instance.isEnabled() ) {
            // Post the event to the timeline handler thread.
            Message message = Message.obtain(instance.getMessageHandler(), 0, item);
            OTVLog.d(TAG,"Logging OTVEvent: " + item.toString() );
            instance.getMessageHandler().sendMessage(message);
        }
    }

    /////////////////////////////////////////////////////

    /**
     * Inject OTVEventTimeline into the class.
     *
     * @param eventTimeline The instance.
     */
    public static void injectOTVEventTimelineInstance(OTVEventTimeline eventTimeline) {
        // Replaces the shared instance returned by instance() and used by addToTimeline.
        gOTVEventTimeline = eventTimeline;
    }

    /**
     * Inject message handler for the timeline.
     *
     * @param messageHandler The handler.
     */
    public void injectMessageHandler(TimelineMessageHandler messageHandler) {
        mMessageHandler = messageHandler;
    }

    /**
     * Inject item list for the timeline.
     *
     * @param list The timeline list.
     */
    public void injectTimelineList(List<OTVEvent> list) {
        mTimelineItemList = list;
    }
}
