/*
 * Records one viewing session's analytics as a JSON array of timestamped, named events. The
 * constructor attaches five player listeners and one network-statistics listener to the video
 * view. Each callback turns player info, error, completion, seek, playback and bitrate
 * notifications into events through createEvent, and drives the TimeManager's viewing, seek and
 * buffering timers. getSessionItems builds the session descriptor. Callers drain events with
 * getEvents and resetEvents, and call stop last, because it detaches the listeners and drops the
 * video view.
 */
package dorsafen.insight.agent;

import android.media.MediaPlayer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.TimeManager;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVTrackInfo;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.HTTPProcessing;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVNetworkStatisticsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackSession {
    /**
     * Replaced rather than cleared by resetEvents, so an array already returned by getEvents keeps
     * its old events.
     */
    private JSONArray mPlaybackEventsArray = new JSONArray();
    private static final String TAG = "PlaybackSession";

    private static final String WHAT = "What";
    private static final String EXTRA = "Extra";
    private static final String ERROR_TYPE = "errorType";

    private String mSessionId;
    private String mPlaybackTimezone;

    private UserInfoHolder mUserInformation;
    private ContentInfoHolder mContentInformation;
    private OTVVideoView mVideoView;
    private OTVNetworkStatistics mNetworkStatistics;
    private TimeManager mViewingSecondsManager;

    /**
     * Set by selectedBitrateChanged and cleared by urlChanged, so one bitrate event is emitted
     * only after a bitrate change and a later qualifying URL change.
     */
    private AtomicBoolean mSelectedBitrateChangedReceived = new AtomicBoolean();
    /**
     * Recomputed on every urlChanged call; it only matters inside that call.
     */
    private boolean mSendEvent = false;
    private JSONObject mPlayerContext;
    /**
     * Last content-server URL containing ';' seen at a bitrate change; urlChanged compares against
     * it to suppress a repeat event for the same URL.
     */
    private String videoURL;
    /**
     * Empty means no audio language has been reported yet; compared case-insensitively in
     * handleTracksChangedEvent.
     */
    private String mCurrentAudioLanguage = "";
    /**
     * Empty means no subtitle is active; handleTracksChangedEvent resets it to empty when
     * subtitles are switched off.
     */
    private String mCurrentSubtitleLanguage = "";

    public PlaybackSession(JSONObject playerContext, ContentInfoHolder contentInfo, UserInfoHolder user, OTVVideoView videoView) {
        OTVLog.d(TAG, "Enter");

        // A new random id per instance, so every session object reports a distinct sessionId.
        this.mSessionId = UUID.randomUUID().toString();
        // Captured once at construction, so a later change of the device timezone is not reflected
        // in this session.
        this.mPlaybackTimezone = TimeZone.getDefault().getID();

        this.mVideoView = videoView;

        this.mViewingSecondsManager = new TimeManager();

        // Register playback event listeners (1: info, 2: error, 3: completion, 4: seek complete, 5: playback)
        this.mVideoView.addEventListener(1, mOnInfoListener);
        this.mVideoView.addEventListener(2, mOnErrorListener);
        this.mVideoView.addEventListener(3, mOnCompletionListener);
        this.mVideoView.addEventListener(4, mOnSeekCompleteListener);
        this.mVideoView.addEventListener(5, mOnPlaybackListener);

        // Configure network statistics listener
        this.mNetworkStatistics = this.mVideoView.getNetworkStatistics();
        // The statistics object comes from the video view; stop later clears this listener by
        // passing null.
        this.mNetworkStatistics.setNetworkStatisticsListener(mNetworkStatisticsListener);


        // populate SessionItems object
        this.mPlayerContext = playerContext;
        // The user may be null; getSessionItems then leaves out the userInfo key.
        this.mContentInformation = contentInfo;
        this.mUserInformation = user;

        OTVLog.d(TAG, "Leave");
    }

    /**
     * Refreshes the content duration from the video view on every call before serializing. It
     * therefore needs the view and must run before stop. On a JSONException the partly filled
     * object is still returned.
     */
    public JSONObject getSessionItems() {
        JSONObject sessionItems = new JSONObject();
        try {
            sessionItems.put("sessionId", this.mSessionId);
            sessionItems.put("playbackTimezone", this.mPlaybackTimezone);

            // Writes into the shared content holder, so later toJSON calls elsewhere see this
            // duration too.
            this.mContentInformation.setDuration(getVideoView().getDuration());
            sessionItems.put("contentInformation", this.mContentInformation.toJSON());

            if (this.mUserInformation != null) {
                sessionItems.put("userInfo", this.mUserInformation.toJSON());
            }
            // With org.json, putting a null value removes the key, so a null player context simply
            // omits playerContext.
            sessionItems.put("playerContext", this.mPlayerContext);
        } catch (JSONException error) {
            OTVLog.e(TAG, "Error getting session Items" + error.getLocalizedMessage());
        }
        return sessionItems;
    }

    public OTVVideoView getVideoView() {
        return this.mVideoView;
    }

    public TimeManager getTimeManager() {
        return this.mViewingSecondsManager;
    }

    /**
     * Returns the live array; events added later appear in it until resetEvents swaps in a new
     * one.
     */
    public JSONArray getEvents() {
        return this.mPlaybackEventsArray;
    }

    public void resetEvents() {
        this.mPlaybackEventsArray = new JSONArray();
    }

    /**
     * Listeners are removed before the view is nulled, so no callback can reach the missing view
     * afterwards. The URL and language fields are reset to empty, and pending events are
     * discarded.
     */
    public void stop() {
        this.mVideoView.removeEventListener(1, mOnInfoListener);
        this.mVideoView.removeEventListener(2, mOnErrorListener);
        this.mVideoView.removeEventListener(3, mOnCompletionListener);
        this.mVideoView.removeEventListener(4, mOnSeekCompleteListener);
        this.mVideoView.removeEventListener(5, mOnPlaybackListener);
        // Passing null detaches this session from the shared statistics object.
        this.mNetworkStatistics.setNetworkStatisticsListener(null);
        this.videoURL = "";
        this.mCurrentSubtitleLanguage = "";
        this.mCurrentAudioLanguage = "";
        this.mVideoView = null;
        resetEvents();

    }

    /**
     * Copies each map entry into the event's properties and removes it from the map. Callers must
     * pass a mutable map, which is empty on return and can be reused. A failed put is logged and
     * that entry is skipped, but it is still removed. The event is appended with the wall-clock
     * time in epoch milliseconds.
     */
    public void createEvent(String name, Map<String, String> events) {
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        JSONObject eventObject = new JSONObject();
        JSONObject eventProperties = new JSONObject();

        for (Iterator<Map.Entry<String,String>> it = events.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String,String> entry = it.next();

            try {
                eventProperties.put(entry.getKey(), entry.getValue());
            } catch (Exception error) {
                OTVLog.d(TAG, "JSON error");
            }
            it.remove(); // the passed map is emptied as its entries are copied
        }

        try {
            eventObject.put("name", name);
            // getTime gives the same epoch milliseconds used to build the Timestamp.
            eventObject.put("timestamp", timeStamp.getTime());
            eventObject.put("properties", eventProperties);
            this.mPlaybackEventsArray.put(eventObject);
            // Logs the whole indented array on every event, so the cost grows with the number of
            // unsent events.
            OTVLog.d(TAG, "Playback event : " + this.mPlaybackEventsArray.toString(4));
        } catch (Exception error) {
            OTVLog.d(TAG, "JSON error");
        }
    }

    /**
     * Scans all tracks once. For example, with the subtitle language at "en" and then no active
     * subtitle track, the loop leaves the flag false and the final check emits one change event
     * with an empty language. The next scan finds the field empty and emits nothing.
     */
    private void handleTracksChangedEvent() {
        boolean isSubtitleTrackActive = false;
        for (final OTVTrackInfo trackInfo : mVideoView.getOTVTrackInfo()) {
            // track type 2: audio
            if (trackInfo.getTrackType() == 2) {
                // Inactive audio tracks are ignored, and unlike subtitles the audio language is
                // never reset to empty.
                if (trackInfo.isActive() && !mCurrentAudioLanguage.equalsIgnoreCase(trackInfo.getLanguage())) {
                    mCurrentAudioLanguage = trackInfo.getLanguage();
                    // The property key here is "current Language", with a space, while subtitle
                    // events use "currentLanguage".
                    createEvent("audioLanguageChanged", generateEventProperties("current Language", mCurrentAudioLanguage));
                    OTVLog.d(TAG, "Current audio language is changed to : " + mCurrentAudioLanguage);
                }
            // track type 3: subtitles
            } else if (trackInfo.getTrackType() == 3) {
                if (trackInfo.isActive()) {
                    if (!mCurrentSubtitleLanguage.equalsIgnoreCase(trackInfo.getLanguage())) {
                        mCurrentSubtitleLanguage = trackInfo.getLanguage();
                        createEvent("subtitleLanguageChanged", generateEventProperties("currentLanguage", mCurrentSubtitleLanguage));
                        OTVLog.d(TAG, "Current subtitle language is changed to : " + mCurrentSubtitleLanguage);
                    }
                    // Set even when the language is unchanged, so the check after the loop does
                    // not clear an active subtitle.
                    isSubtitleTrackActive = true;
                }
            }
        }
        if (!isSubtitleTrackActive && !mCurrentSubtitleLanguage.isEmpty()) {
            mCurrentSubtitleLanguage = "";
            createEvent("subtitleLanguageChanged", generateEventProperties("currentLanguage", mCurrentSubtitleLanguage));
        }
    }

    /**
     * Builds a fresh mutable single-entry map, as createEvent requires, with the second argument
     * stored under the given key.
     */
    private HashMap<String, String> generateEventProperties(String property, String timeStamp) {
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put(property,timeStamp);
        return eventProperties;
    }

    /**
     * Returns true for every code, including unhandled ones, which are only logged.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener = (mp, what, extra) -> {

            OTVLog.d(TAG, WHAT +": (onInfo) " + what + "," + EXTRA +": " + extra);
            Map<String, String> events = new HashMap<String, String>();

            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    // The viewing timer starts on the first rendered frame, before the playing
                    // event is recorded.
                    mViewingSecondsManager.startViewTime();
                    // createEvent empties the map, so the reused map carries only "time" into
                    // timeToVideoStart.
                    createEvent("playing", events);
                    // we send time to video start
                    events.put("time", String.valueOf(mVideoView.getTimeToVideoStart()));
                    createEvent("timeToVideoStart", events);
                    OTVLog.d(TAG, "OnInfoListener:MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    // Buffering start also opens the seek timer, and buffering end closes both.
                    mViewingSecondsManager.setSeekTimeStart(System.currentTimeMillis());
                    mViewingSecondsManager.setBufferingTimeStart(System.currentTimeMillis());
                    createEvent("waiting", events);
                    OTVLog.d(TAG, "OnInfoListener:MEDIA_INFO_BUFFERING_START");
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    mViewingSecondsManager.setSeekTimeStop(System.currentTimeMillis());
                    mViewingSecondsManager.setBufferingTimeStop(System.currentTimeMillis());
                    createEvent("playing", events);
                    OTVLog.d(TAG, "OnInfoListener:MEDIA_INFO_BUFFERING_END");
                    break;
                }
                // Player-specific codes produce events without properties.
                case OTVMediaPlayer.MEDIA_INFO_STALLED: {
                    createEvent("stalled", events);
                    OTVLog.d(TAG, "OnInfoListener:MEDIA_INFO_STALLED");
                    break;
                }
                case OTVMediaPlayer.MEDIA_INFO_LOAD_START: {
                    createEvent("loadstart", events);
                    OTVLog.d(TAG, "OnInfoListener:MEDIA_INFO_LOAD_START");
                    break;
                }
                case OTVMediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                    // tracks changed: handled only when extra is MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED
                    if (extra == OTVMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED) {
                        handleTracksChangedEvent();
                    }
                    break;
                }
            }

            return true;
    };

    /**
     * what and extra are matched independently under the same key, so a match on extra overwrites
     * one on what. For example, what UNKNOWN with extra IO records "MEDIA_ERROR_IO". When neither
     * matches, an error event with no properties is still recorded.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = (mp, what, extra) -> {

        OTVLog.d(TAG, WHAT +": (onError) " + what + "," + EXTRA + ": " + extra);
        Map<String, String> events = new HashMap<String, String>();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                OTVLog.d(TAG, "OnErrorListener:MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_UNKNOWN");
                OTVLog.d(TAG, "MEDIA_ERROR_UNKNOWN");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_SERVER_DIED");
                OTVLog.d(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            }
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_IO");
                OTVLog.d(TAG, "OnErrorListener:MEDIA_ERROR_IO");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_MALFORMED");
                OTVLog.d(TAG, "OnErrorListener:MEDIA_ERROR_MALFORMED");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                events.put(ERROR_TYPE, "MEDIA_ERROR_UNSUPPORTED");
                OTVLog.d(TAG, "OnErrorListener:MEDIA_ERROR_UNSUPPORTED");
                break;
            }
        }

        createEvent("error", events);

        return true;
    };

    /**
     * A fresh map is passed because createEvent empties its argument.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = mp -> {
        OTVLog.d(TAG, "onCompletion: ");
        createEvent("ended", new HashMap<String, String>());
    };

    /**
     * Closes the buffering interval opened at PLAYBACK_EVENT_SEEKING and resumes the viewing timer
     * paused there.
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = mp -> {

        OTVLog.d(TAG, "onSeekComplete: ");

        mViewingSecondsManager.resumeViewTime();
        mViewingSecondsManager.setBufferingTimeStop(System.currentTimeMillis());

        createEvent("seeked", new HashMap<String, String>());
    };

    /**
     * Play and pause resume and pause the viewing timer. Seeking pauses it and starts the
     * buffering timer until seek completes.
     */
    private OTVVideoView.OnPlaybackListener mOnPlaybackListener = (what, extra) -> {

        OTVLog.d(TAG, "onInfo: " + "what: " + what + ", extra: " + extra);
        Map<String, String> events = new HashMap<String, String>();

        switch (what) {
            case OTVVideoView.PLAYBACK_EVENT_PLAY: {
                mViewingSecondsManager.resumeViewTime();
                createEvent("play", events);
                OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_PLAY");
                break;
            }
            case OTVVideoView.PLAYBACK_EVENT_PAUSE: {
                mViewingSecondsManager.pauseViewTime();
                createEvent("pause", events);
                OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_PAUSE");
                break;
            }
            case OTVVideoView.PLAYBACK_EVENT_SEEKING: {
                mViewingSecondsManager.pauseViewTime();
                mViewingSecondsManager.setBufferingTimeStart(System.currentTimeMillis());
                createEvent("seeking", events);
                OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_SEEKING");
                break;
            }
            case OTVVideoView.PLAYBACK_EVENT_ABORT: {
                createEvent("abort", events);
                OTVLog.d(TAG, "OnPlaybackListener:PLAYBACK_EVENT_ABORT");
                break;
            }
        }

        return true;
    };

    /**
     * Bitrate tracking is split across two callbacks: selectedBitrateChanged records the URL and
     * sets a flag, and urlChanged emits the event.
     */
    private OTVNetworkStatisticsListener mNetworkStatisticsListener = new OTVNetworkStatisticsListener() {

        @Override
        public void availableBitratesChanged(int[] oldBitrates) {
            // The oldBitrates argument is unused; the current list is read from adaptive streaming
            // and boxed for the content holder.
            ArrayList<Integer> newBitrates = new ArrayList<Integer>();
            int[] sdkBitrates = mNetworkStatistics.getAdaptiveStreaming().getAvailableBitrates();
            for (int i : sdkBitrates) { newBitrates.add(i); }

            mContentInformation.setBitrates(newBitrates);
        }


        @Override
        public void urlChanged(String oldURL, String newURL) {
            // Both arguments are ignored; the current server URL is read instead. A URL containing
            // ';' that equals videoURL suppresses the event. A null URL, or one without ';',
            // always allows it.
            String currentUrl = mNetworkStatistics.getContentServer().getUrl();
            if (currentUrl != null && currentUrl.contains(";")) {
                    mSendEvent = !currentUrl.equals(videoURL);
            } else {
                mSendEvent = true;
            }

            // Emits at most one event per bitrate change, because the flag is cleared right after.
            if (mSelectedBitrateChangedReceived.get() && mSendEvent) {

                HashMap<String, String> eventProperties = new HashMap<String, String>();
                eventProperties.put(
                        "selectedBitrate",
                        Integer.toString(mNetworkStatistics.getAdaptiveStreaming().getSelectedBitrate()));
                eventProperties.put(
                        "segmentURL",
                        mNetworkStatistics.getContentServer().getUrl());
                eventProperties.put(
                        "segmentFinalURL",
                        mNetworkStatistics.getContentServer().getFinalUrl());

                createEvent("selectedBitrateChanged", eventProperties);
                mSelectedBitrateChangedReceived.set(false);
            }
        }

        @Override
        public void selectedBitrateChanged(int selectedBitrate) {
            // Only a URL containing ';' is stored. Otherwise videoURL keeps its previous value,
            // and a null URL is just logged.
            if (mNetworkStatistics.getContentServer().getUrl() != null) {
                if (mNetworkStatistics.getContentServer().getUrl().contains(";")) {
                    videoURL = mNetworkStatistics.getContentServer().getUrl();
                }
            } else {
                OTVLog.d(TAG, "selectedBitrateChanged: URL is NULL!");
            }
            // The flag is set even when the URL is null, so the next qualifying urlChanged still
            // emits.
            mSelectedBitrateChangedReceived.set(true);
        }

        @Override
        public void errorChanged(int errorCode, String oldErrorMessage) {
            // Network errors are only logged and never become session events.
            OTVLog.d(TAG, "NetworkStatisticsListener:ERROR_CHANGED");
        }

        @Override
        public void httpProcessingEnded(HTTPProcessing httpProcessing) {
            // HTTP processing results are only logged.
            OTVLog.d(TAG, "NetworkStatisticsListener:HTTP_PROCESSING_ENDED");
        }
    };
}
