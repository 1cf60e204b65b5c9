package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

import dorsafen.otv.sdk.utility.ContentTypeHelper;

/**
 * Structure OTVDownloadItem contains information on a Download item
 */
public class OTVDownloadItem implements Parcelable
{
    /** The download id */
    public long id;

    /** The UUID of the asset
     * This uuid will differentiate this download from others*/
    public String uuid = null;

    /** The URL of the download*/
    public String uri = null;

    /** The Local URL where the file will be located*/
    public String mLocalURI = null;

    /** Private metadata can be stored in this string*/
    public String mPrivateMetadata = "";

    /**
     * This default is the same value the deprecated constructor passes. -1 is never kept here,
     * because the three-argument constructor replaces it.
     */
    public int mContentType = 1;

    /** Startup time when this download started*/
    public long mStartTime = 0;

    /** Time elapsed since starting the download*/
    public long mTimeElapsed = 0;

    /** Time Remaining before the download will end*/
    public long mTimeRemaining = 0;

    /** Estimated Bitrate of the download*/
    public long mBitrateEstimate = 0;

    /** Bits received since the download started*/
    public long mBitsDownloaded = 0;

    /** Percentage of the download progression without application of parameters*/
    public float mProgress = 0.0f;

    /** Current State of the download*/
    public OTVDownloadState mState = OTVDownloadState.STATE_PREPARING;

    /** Primary error of the current download*/
    public int mErrorWhat = 0;

    /** Secondary error of the current download*/
    public int mErrorExtra = 0;

    /** Asset information of the current download*/
    public OTVDownloadAsset mAsset = new OTVDownloadAsset();

    /**
     * Create an OTVDownloadItem
     *
     * @param uuid to identify
     * @param uri to download
     */
    @Deprecated
    public OTVDownloadItem(String uuid, String uri)
    {
        // The content type is fixed to 1 rather than derived from the uri.
        this(uuid, uri, 1);
    }

    /**
     * Create an OTVDownloadItem
     *
     * @param uuid to identify
     * @param uri to download
     * @param contentType of content to download (HLS, DASH, SS. One could also use -1 to have it deducted from URI string).
     */
    public OTVDownloadItem(String uuid, String uri, int contentType) {
        this.uuid = uuid;
        this.uri = uri;
        // -1 asks for the type to be derived from the URI string; any other value is stored as
        // given.
        this.mContentType = (contentType == -1) ? ContentTypeHelper.getContentType(uri) : contentType;
    }
    /**
     * Create a copy of the given item, with a deep copy of its asset
     *
     */
    OTVDownloadItem(OTVDownloadItem item)
    {
        // Every field is copied. Strings are shared, while the asset is copied in depth, so
        // changes to the copy's asset do not reach this item's asset.
        this.id = item.id;
        this.uuid = item.uuid;
        this.uri = item.uri;
        this.mLocalURI = item.mLocalURI;
        this.mPrivateMetadata = item.mPrivateMetadata;
        this.mContentType = item.mContentType;
        this.mStartTime = item.mStartTime;
        this.mTimeElapsed = item.mTimeElapsed;
        this.mTimeRemaining = item.mTimeRemaining;
        this.mBitrateEstimate = item.mBitrateEstimate;
        this.mBitsDownloaded = item.mBitsDownloaded;
        this.mProgress = item.mProgress;
        this.mState = item.mState;
        this.mErrorWhat = item.mErrorWhat;
        this.mErrorExtra = item.mErrorExtra;
        this.mAsset = new OTVDownloadAsset(item.mAsset);
    }

    /**
     * API Get on the member uuid
     *
     * @return The uuid
     */
    public final String getUUID() {
        return uuid;
    }

    /**
     * API Get on the member uri
     *
     * @return The uri
     */
    public final String getURI() {
        return uri;
    }
    /**
     * API Get on the member mLocalURI
     *
     * @return The local uri
     */
    public final String getLocalURI() {
        return mLocalURI;
    }
    /**
     * API Get on the member mContentType
     *
     * @return The content type being downloaded
     */
    public final int getContentType() {return mContentType;}

    /**
     * API Get on the member mStartTime
     *
     * @return Startup timecode when downloading started
     */
    public final long getStartTime() {
        return mStartTime;
    }

    /**
     * API Get on the member mTimeElapsed
     *
     * @return Time elapsed since the start of the download
     */
    public final long getTimeElapsed() {
        return mTimeElapsed;
    }

    /**
     * API Get on the member mTimeRemaining
     *
     * @return Time remaining before the download will end
     */
    public final long getTimeRemaining() {
        return mTimeRemaining;
    }

    /**
     * API to get Bitrate estimated
     *
     * @return Estimated Bitrate
     */
    public long getBitrateEstimate(){
        return mBitrateEstimate;
    }

    /**
     * API to get downloaded bits
     *
     * @return downloaded bits
     */
    public long getBitsDownloaded() {
        return mBitsDownloaded;
    }

    /**
     * API to get downloaded bytes
     *
     * @return downloaded bytes
     */
    public long getBytesDownloaded() {
        // Integer division drops the remainder; for example, 1003 bits gives 125 bytes.
        return mBitsDownloaded / 8;
    }

    /**
     * API Get on the member mProgress
     *
     * @return Progression of the download
     */
    public final float getDownloadProgress() {
        return mProgress;
    }

    /**
     * API Get on the member mState
     *
     * @return State of the download
     */
    public final OTVDownloadState getState() {
        return mState;
    }
    /**
     * API Get on the error members mErrorWhat and mErrorExtra
     *
     * @return Error value
     */
    public final OTVDownloadError getError() {
        // A new error object is built on each call, holding the two codes as they are at that
        // moment.
        return new OTVDownloadError(mErrorWhat, mErrorExtra);
    }
    /**
     * API Get on the member mAsset
     *
     * @return Asset Object
     */
    public final OTVDownloadAsset getAsset() {
        // The live asset is returned, not a copy, so changes made through it affect this item.
        return mAsset;
    }

    /**
     * @return A String representation of a download information
     */
    @Override
    public final String toString()
    {
        return "OTVDownload UUID: " + uuid  + " state: " + mState + " error_what: " + mErrorWhat + " error_extra: " + mErrorExtra + "\n" +
            "localURI: " + mLocalURI + "\nURI: " + uri + "\nstartTime: " + mStartTime + " timeElapsed: " + mTimeElapsed + " timeRemaining: " + mTimeRemaining + "\n" +
            "bitrateEstimate: " + mBitrateEstimate + "\nasset: " + mAsset.toString();
    }

    // --------------
    // Parcelable implementation
    // --------------

    private OTVDownloadItem(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        uri = in.readString();
        mLocalURI = in.readString();
        mPrivateMetadata = in.readString();
        mContentType = in.readInt();
        mStartTime = in.readLong();
        mTimeElapsed = in.readLong();
        mTimeRemaining = in.readLong();
        mBitrateEstimate = in.readLong();
        mBitsDownloaded = in.readLong();
        mProgress = in.readFloat();
        mState = OTVDownloadState.fromValue(in.readInt());
        mErrorWhat = in.readInt();
        mErrorExtra = in.readInt();
        // The asset was written with writeValue, which also carries null. Its class loader is
        // passed so its CREATOR can be found.
        mAsset = (OTVDownloadAsset) in.readValue(OTVDownloadAsset.class.getClassLoader());
    }

    /**
     * For Parcelable compliance
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the content of an OTVDownloadItem to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(uri);
        dest.writeString(mLocalURI);
        dest.writeString(mPrivateMetadata);
        dest.writeInt(mContentType);
        dest.writeLong(mStartTime);
        dest.writeLong(mTimeElapsed);
        dest.writeLong(mTimeRemaining);
        dest.writeLong(mBitrateEstimate);
        dest.writeLong(mBitsDownloaded);
        dest.writeFloat(mProgress);
        // mState must be non-null here, since getValue is called on it.
        dest.writeInt(mState.getValue());
        dest.writeInt(mErrorWhat);
        dest.writeInt(mErrorExtra);
        dest.writeValue(mAsset);
    }

    /**
     * Creator for OTVDownloadItem that implements the Parcelable Creator interface.
     */
    public static final Creator<OTVDownloadItem> CREATOR
            = new Creator<OTVDownloadItem>() {
        @Override
        public OTVDownloadItem createFromParcel(Parcel in) {
            return new OTVDownloadItem(in);
        }

        @Override
        public OTVDownloadItem[] newArray(int size) {
            return new OTVDownloadItem[size];
        }
    };
}
