/*
 * Represents one timestamped statistics event made of a type, a command and an extra string, with
 * constants naming the known types, commands and extra keys. Events cannot change once built.
 * getExtra and toString show a null extra as an empty string. The buildEventExtraJson overloads
 * all lead into the Map version, which writes each pair into a JSON object (either a given one or
 * a new one) and returns its text for use as an event extra.
 */
package dorsafen.otv.sdk.statistics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

public class OTVEvent {

    private static final String TAG = "OTVEvent";

    // Type
    public static final String  TYPE_SESSION_MANAGEMENT = "SESSION_MANAGEMENT";
    public static final String  TYPE_MANIFEST_DL = "MANIFEST_DL";
    public static final String  TYPE_SEGMENT_DL = "SEGMENT_DL";
    public static final String  TYPE_DRM_DL = "DRM_DL";
    public static final String  TYPE_LICENCE_REQUEST = "LICENCE_REQUEST";
    public static final String  TYPE_PLAYBACK = "PLAYBACK";
    public static final String  TYPE_UNKNOWN = "UNKNOWN";

    /**
     * Marker annotation with SOURCE retention and no members, so it is dropped at compile time and
     * has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    // Command
    public static final String  SSM_SETUP_START = "ssm_setup_start";
    public static final String  SSM_SETUP_SUCCESS = "ssm_setup_success";
    public static final String  SSM_SETUP_FAILURE = "ssm_setup_failure";
    public static final String  SSM_RENEWAL_START = "ssm_renewal_start";
    public static final String  SSM_RENEWAL_SUCCESS = "ssm_renewal_success";
    public static final String  SSM_RENEWAL_FAILURE = "ssm_renewal_failure";
    public static final String  SSM_TEARDOWN_START = "ssm_teardown_start";
    public static final String  SSM_TEARDOWN_SUCCESS = "ssm_teardown_success";
    public static final String  SSM_TEARDOWN_FAILURE = "ssm_teardown_failure";
    public static final String  NETWORK_COMMAND_START = "network_start";
    public static final String  NETWORK_COMMAND_COMPLETE = "network_complete";
    public static final String  NETWORK_COMMAND_CANCEL = "network_cancel";
    public static final String  NETWORK_COMMAND_ERROR = "network_error";
    public static final String  PLAYBACK_COMMAND_SETURL = "seturl";
    public static final String  PLAYBACK_COMMAND_PREPARED = "prepared";
    public static final String  PLAYBACK_COMMAND_START = "start";
    public static final String  PLAYBACK_COMMAND_STOP = "stop";
    public static final String  PLAYBACK_COMMAND_FIRSTFRAME = "firstframe";
    public static final String  PLAYBACK_COMMAND_SEEK_START = "seek_start";
    public static final String  PLAYBACK_COMMAND_SEEK_COMPLETE = "seek_complete";
    public static final String  PROVISION_REQUEST_START = "provision_request_start";
    public static final String  PROVISION_REQUEST_SUCCESS = "provision_request_success";
    public static final String  PROVISION_REQUEST_FAILURE = "provision_request_failure";
    public static final String  KEY_REQUEST_START = "key_request_start";
    public static final String  KEY_REQUEST_SUCCESS = "key_request_success";
    public static final String  KEY_REQUEST_FAILURE = "key_request_failure";
    public static final String  UNKNOWN_COMMAND_UNKNOWN = "unknown";

    /**
     * Like Type, this annotation is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {}

    // Extra param keys
    public static final String EXTRA_KEY_URL = "url";
    public static final String EXTRA_KEY_TIME_IN_MS = "msec";
    public static final String EXTRA_KEY_ERROR = "error";
    public static final String EXTRA_KEY_SSM_CONTENT_TOKEN = "contentToken";
    public static final String EXTRA_KEY_SSM_SESSION_TOKEN = "sessionToken";

    /**
     * The Date passed in is stored and later returned as the same object, so changing it from
     * outside also changes the event's time.
     */
    private final Date      mTimestamp;
    private final String    mType;
    private final String    mCommand;
    private final String    mExtra;

    /**
     * Stamps the event with the current time. The constructor is package-private, so only classes
     * in this package can create events.
     */
    OTVEvent(String type, String command, String extra) {
        this(new Date(), type, command, extra);
    }

    /**
     * Takes an explicit timestamp, which lets callers build an event for a chosen moment, such as
     * a search key ordered by time.
     */
    OTVEvent(Date timestamp, String type, String command, String extra) {
        mTimestamp = timestamp;
        mType = type;
        mCommand = command;
        mExtra = extra;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public String getType() {
        return mType;
    }

    public String getCommand() {
        return mCommand;
    }

    public String getExtra() {
        return mExtra != null ? mExtra : "";
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat is made on each call and prints with millisecond precision in the
        // default time zone. A null extra prints as '' to match getExtra.
        return String.format("%s: '%s', '%s', '%s'", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(mTimestamp), mType, mCommand, mExtra != null ? mExtra : "");
    }

    static public String buildEventExtraJson(String url, String error) {
        // Passing null makes the Map version start from a fresh JSONObject.
        return buildEventExtraJson(url,error,null);
    }

    static public String buildEventExtraJson(String url, String error, JSONObject existingExtraJson) {
        Map<String, String> extra = new HashMap<>();

        // A null or empty url or error is left out, so with neither present the result is the text
        // of an empty JSON object, {}.
        if (url != null && !url.isEmpty())
            extra.put(OTVEvent.EXTRA_KEY_URL, url);

        if (error != null && !error.isEmpty())
            extra.put(OTVEvent.EXTRA_KEY_ERROR, error);

        return buildEventExtraJson(extra, existingExtraJson);
    }

    static public String buildEventExtraJson(Map.Entry<String, String> extra, JSONObject existingExtraJson) {
        Map<String, String> extraMap = new HashMap<>();
        // Wraps the single entry in a one-element map, so one code path handles all overloads.
        extraMap.put(extra.getKey(), extra.getValue());

        return buildEventExtraJson(extraMap, existingExtraJson);
    }

    static public String buildEventExtraJson(Map<String, String> extra, JSONObject existingExtraJson) {
        // A given JSON object is changed in place and then serialised, so the caller's object also
        // gains the new keys; a key it already has is replaced.
        JSONObject extraJson = existingExtraJson != null ? existingExtraJson : new JSONObject();

        for (Map.Entry<String, String> e : extra.entrySet())
        {
            try {
                // A pair that put rejects is logged and skipped, and the loop still adds the
                // remaining pairs. Under org.json, a null value removes that key instead of adding
                // it.
                extraJson.put(e.getKey(), e.getValue());
            } catch (JSONException j) {
                OTVLog.w(TAG, "OTVEvent extra could not be built: " + j.getMessage());
            }
        }

        return extraJson.toString();
    }
}
