/*
 * Holds descriptive metadata about one piece of played content (identifiers, channel, event, URI,
 * languages, genre, scrambling flag, bitrates and duration) and turns it into a JSONObject through
 * toJSON. Every accessor and toJSON lock on the instance, so the values toJSON reads are never
 * mixed with a setter running at the same time. String fields start as empty strings, the flag as
 * false, duration as 0 and the bitrate list as null, so an untouched holder still serializes every
 * key with a default value.
 */
package dorsafen.insight.agent.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentInfoHolder implements IJSONSerializable {

    private static final String TAG = "ContentInfoHlder";


    private String mContentId = "";

    private String mChannelId = "";

    private String mChannelName = "";

    private String mEventId = "";

    private String mEventName = "";

    private String mUri = "";

    private String mType = "";

    private String mName = "";

    private String mContentName = "";

    private String mSubtitleLanguage = "";

    private String mAudioLanguage = "";
    private String mGenre = "";


    private Boolean mScrambled = false;

    /**
     * Null until setBitrates is called; toJSON turns null into an empty JSON array.
     */
    private List<Integer> mBitrates;

    private int mDuration = 0;

    /**
     * @param contentId - A unique identifier for this content
     */
    public synchronized void setContentId(String contentId) {
        this.mContentId = contentId;
    }


    public synchronized void setChannelId(String channelId) {
        this.mChannelId = channelId;
    }


    public synchronized void setChannelName(String channelName) {
        this.mChannelName = channelName;
    }


    public synchronized void setEventId(String eventId) {
        this.mEventId = eventId;
    }


    public synchronized void setEventName(String eventName) {
        this.mEventName = eventName;
    }


    public synchronized void setUri(String uri) {
        this.mUri = uri;
    }

    public synchronized void setType(String type) {
        this.mType = type;
    }

    public synchronized void setContentName(String contentName) {
        this.mContentName = contentName;
    }


    /**
     * Sets the name of this content.
     * @deprecated Instead, use #setContentName.
     */
    @Deprecated
    public synchronized void setName(String name) {
        // Stored apart from mContentName: setting one leaves the other unchanged, and toJSON
        // writes both, under "name" and "contentName".
        this.mName = name;
    }

    /**
     * Gets the name of this content.
     * @deprecated Instead, use #getContentName.
     */
    @Deprecated
    public synchronized String getName() {
        return mName;
    }


    public synchronized void setGenre(String genre) {
        this.mGenre = genre;
    }


    public synchronized void setScrambled(Boolean scrambled) {
        this.mScrambled = scrambled;
    }


    public synchronized void setBitrates(List<Integer> bitrates) {
        // Wraps the caller's list in a read-only view rather than copying it, so changes the
        // caller later makes to its own list still show in getBitrates and toJSON; passing null
        // clears the list.
        this.mBitrates = bitrates != null? Collections.unmodifiableList(bitrates) : null;
    }


    public synchronized void setDuration(int duration) {
        this.mDuration = duration;
    }

    public synchronized String getContentId() {
        return mContentId;
    }

    public synchronized String getChannelId() {
        return mChannelId;
    }

    public synchronized String getChannelName() {
        return mChannelName;
    }

    public synchronized String getEventId() {
        return mEventId;
    }

    public synchronized String getEventName() {
        return mEventName;
    }

    public synchronized String getUri() {
        return mUri;
    }

    public synchronized String getType() {
        return mType;
    }

    public synchronized String getContentName() {
        return mContentName;
    }

    public synchronized String getGenre() {
        return mGenre;
    }

    public synchronized Boolean getScrambled() {
        return mScrambled;
    }

    public synchronized List<Integer> getBitrates() {
        // Wraps once more, so a caller can read the list but any attempt to modify it throws
        // UnsupportedOperationException.
        return mBitrates != null? Collections.unmodifiableList(mBitrates) : null;
    }

    public synchronized int getDuration() {
        return mDuration;
    }

    public synchronized void setAudioLanguage(String language) {
        mAudioLanguage = language;
    }

    public synchronized String getAudioLanguage() {
        return mAudioLanguage;
    }


    public synchronized void setSubtitleLanguage(String language) {
        mSubtitleLanguage = language;
    }

    public synchronized String getSubtitleLanguage() {
        return mSubtitleLanguage;
    }

    /**
     * Return this information in JSON format
     *
     * @return JSONObject representing this data
     **/
    @Override
    public synchronized  JSONObject toJSON() {
        JSONObject out = new JSONObject();
        try {
            // org.json removes a key whose value is null instead of writing a JSON null, so any
            // String field set to null, or a null scrambled flag stored through the boxed Boolean,
            // is left out of the output.
            out.put("uri", getUri());
            out.put("type", getType());
            out.put("contentName", getContentName());
            out.put("name", getName());
            out.put("audioLanguage", getAudioLanguage());
            out.put("subtitleLanguage", getSubtitleLanguage());
            out.put("scrambled", getScrambled());
            out.put("contentId", getContentId());
            out.put("channelId", getChannelId());
            out.put("channelName", getChannelName());
            out.put("eventId", getEventId());
            out.put("eventName", getEventName());
            // A missing list becomes an empty array, so "bitrates" is always present, e.g. []
            // before setBitrates is called or after it is passed null.
            List<Integer> bitrates = getBitrates();
            if (bitrates == null) {
              bitrates = new ArrayList<Integer>();
            }
            out.put("bitrates",new JSONArray(bitrates));

            out.put("duration", getDuration());


        } catch(JSONException e) {
            // The error is only logged and the partly filled object is still returned, holding
            // whatever keys were put before the exception.
            OTVLog.e(TAG, "Error whilst building json content information: " + e.getMessage());
        }
        return out;
    }

}
