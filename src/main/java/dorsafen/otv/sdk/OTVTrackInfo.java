package dorsafen.otv.sdk;

import java.util.Collections;
import java.util.List;

/**
 * Track information class which is used to represent the information of tracks in MediaPlayer.
 */
public class OTVTrackInfo
{
    /**
     * Unknown track type {@link #getTrackType()}
     */
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    /**
     * Video track type {@link #getTrackType()}
     */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    /**
     * Audio track type {@link #getTrackType()}
     */
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    /**
     * Time Text track type {@link #getTrackType()}
     */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    /**
     * AVC video encoding type {@link #getEncodeType()}
     */
    public static final int VIDEO_TRACK_ENCODING_TYPE_AVC = 0;
    /**
     * AAC audio encoding type {@link #getEncodeType()}
     */
    public static final int AUDIO_TRACK_ENCODING_TYPE_AAC = 0;
    /**
     * DVB Bitmap subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP = 0;
    /**
     * EIA 608 subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_608 = 1;
    /**
     * EIA 708 subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_708 = 2;
    /**
     * ID3 subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_ID3 = 3;
    /**
     * WebVTT subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT = 4;
    /**
     * SRT subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SRT = 5;
    /**
     * SMPTE subtitle encoding type {@link #getEncodeType()}
     */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SMPTE = 6;

    /**
     * The type of track.
     */
    private final int mType;
    /**
     * The encoding type of track.
     */
    private final int mEncodeType;
    /**
     * The name of the track.
     */
    private final String mName;
    /**
     * The language of the track.
     */
    private final String mLanguage;
    /**
     * Video track information of the track, or null.
     */
    private final List<OTVVideoTrackInfo> mVideoTrackInfos;
    /**
     * The state of the track. True is active, False is not active.
     */
    private boolean mActive;
    /**
     * Not final, but nothing in this class changes it after construction.
     */
    private String mCharacteristics;

    public OTVTrackInfo(int type, int encodeType, String name, String language, boolean active)
    {
        // Characteristics default to an empty string here, but the longer constructors store
        // whatever they are given, including null.
        this(type, encodeType, name, language, "", active);
    }

    public OTVTrackInfo(int type, int encodeType, String name, String language, String characteristics, boolean active)
    {
        // Tracks built without video track info return null from getVideoTrackInfos(), not an
        // empty list.
        this(type, encodeType, name, language, characteristics, null, active);
    }

    /**
     * constructor methods for OTVTrackInfo
     * @param type type of track
     * @param encodeType encoded type of track
     * @param name name for track
     * @param language track language
     * @param active active track
     * @param videoTrackInfos list of track information
     * @param characteristics characteristics for track
     */
    public OTVTrackInfo(int type, int encodeType, String name,
                        String language, String characteristics, List<OTVVideoTrackInfo> videoTrackInfos, boolean active)
    {
        mType = type;
        mEncodeType = encodeType;
        mName = name;
        mLanguage = language;
        // The list is wrapped as a read-only view, so it cannot be changed through this object.
        // Later changes the caller makes to the list it passed in still show here. A null list
        // stays null.
        mVideoTrackInfos = videoTrackInfos == null? null : Collections.unmodifiableList(videoTrackInfos);
        mActive = active;
        mCharacteristics = characteristics;
    }

    /**
     * The active flag is the only public state that can change after construction. The player can
     * flip it as tracks are selected.
     */
    public void setActive(boolean active)
    {
        mActive = active;
    }

    /**
     * Get track type
     */
    public int getTrackType()
    {
        return mType;
    }

    /**
     * Get track encoded type
     */
    public int getEncodeType()
    {
        // Encoding constants overlap across track types: 0 means AVC, AAC or DVB bitmap. Read this
        // value together with getTrackType().
        return mEncodeType;
    }

    /**
     * Get track name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Get track language
     */
    public String getLanguage()
    {
        return mLanguage;
    }

    /**
     * @deprecated Use {@link #isActive()} instead.
     * Get track state
     */
    @Deprecated
    public boolean getActive()
    {
        return isActive();
    }

    /**
     * Get track active state
     */
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Get track characteristics
     */
    public String getCharacteristics()
    {
        return mCharacteristics;
    }

    /**
     * Get video track information for OTVMediaPlayer track
     */
    public List<OTVVideoTrackInfo> getVideoTrackInfos()
    {
        // Returns null when no video track info was supplied, so callers must check for null.
        return mVideoTrackInfos == null? null: Collections.unmodifiableList(mVideoTrackInfos);
    }

    @Override
    public String toString()
    {
        // Type and encode type are printed as raw ints, not constant names.
        return String.format("Name: %s, Type: %s, Encode Type: %s, Language: %s, Characteristics: %s, Active: %s", mName, mType, mEncodeType, mLanguage, mCharacteristics, mActive);
    }
    /**
     * Map track info to exo specific data
     */
    private int mRendererIndex;
    private int mGroupIndex;
    private int mTrackIndex;
    /**
     * Package-private mapping back to the player's renderer, group and track. All three stay 0
     * until this is called, which looks the same as the first track of the first renderer.
     */
    void setIndex(int rendererIndex, int groupIndex, int trackIndex)
    {
        mRendererIndex = rendererIndex;
        mGroupIndex = groupIndex;
        mTrackIndex = trackIndex;
    }
    int rendererIndex() {return mRendererIndex;}
    int groupIndex() {return mGroupIndex;}
    int trackIndex() {return mTrackIndex;}
}
