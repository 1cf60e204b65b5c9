package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one track of a download. Fields are public and mutable, and the Parcel constructor
 * must read them in exactly the order and types writeToParcel writes them.
 */
public class OTVDownloadMediaInfo implements Parcelable{

    /**
     *  The numeric identifier
     **/
    public long mId;

    /**
     *  The id of the OTVDownloadAsset this media info belongs to
     **/
    public long mDownloadAssetId;

    /**
     * The bitrate of this download track
     */
    public int mBitrate = 0;

    /**
     * The resolution of this download track
     */
    public String mResolution = "";

    /**
     * The total download size estimate of this download track, in bytes
     */
    public long mTotalSizeInBytesEstimate = 0;

    /**
     * The total downloaded size of this download track, in bytes
     * NOT USED
     */
    public long mTotalSizeInBytesDownloaded = 0;

    /**
     * The total number of segments downloaded of this download track
     * NOT USED
     */
    public int mNumberOfSegmentsDownloaded = 0;

    /**
     * Whether this download track is selected
     */
    public boolean mSelected = false;

    /**
     * The uri of this media
     */
    public String mURI = null;

    /**
     * Returns bitrate of this download track
     */
    public final int getBitrate() { return mBitrate; }

    /**
     * Returns resolution of this download track
     */
    public final String getResolution() { return mResolution; }

    /**
     * Returns the total size estimate for this download track, in bytes.
     */
    public final long getTotalSizeEstimate() { return mTotalSizeInBytesEstimate; }

    /**
     * Returns the downloaded total size in bytes.
     * @deprecated
     */
    @Deprecated
    public final long getTotalSizeDownload() { return mTotalSizeInBytesDownloaded; }

    /**
     * Returns the number of segments downloaded.
     * @deprecated
     */
    @Deprecated
    public final int getNumberOfSegmentsDownloaded() { return mNumberOfSegmentsDownloaded; }


    /**
     * Sets only bitrate, resolution and uri. Ids, sizes, counters and mSelected keep their
     * declared defaults (0 and false).
     */
    public OTVDownloadMediaInfo(int bitrate, String resolution, String uri) {
        mBitrate = bitrate;
        mResolution = resolution;
        mURI = uri;
    }

    /**
     * Leaves every field at its declared default.
     */
    public OTVDownloadMediaInfo(){}

    @Override
    public final String toString() {
        // Lists the unused download counters, labelled as such. mId, mDownloadAssetId and mURI are
        // not included.
        return "MediaInfo bitrate: " + mBitrate + "\nresolution: " + mResolution + "\nselected: " +
                mSelected + "\ntotalSizeInBytesEstimate (bytes): " + mTotalSizeInBytesEstimate +
                "\ntotalSizeInBytesDownloaded (not in use): " + mTotalSizeInBytesDownloaded +
                "\nnumberOfSegmentsDownloaded (not in use):" + mNumberOfSegmentsDownloaded;
    }
    //Parcelable implementation

    public static final Parcelable.Creator<OTVDownloadMediaInfo> CREATOR = new Creator<OTVDownloadMediaInfo>() {
        @Override
        public OTVDownloadMediaInfo createFromParcel(Parcel source) {
            return new OTVDownloadMediaInfo(source);
        }

        @Override
        public OTVDownloadMediaInfo[] newArray(int size) {
            return new OTVDownloadMediaInfo[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field. Reordering or retyping one side shifts every later
     * field read here.
     */
    private OTVDownloadMediaInfo(Parcel in){
        mId = in.readLong();
        mDownloadAssetId = in.readLong();
        mBitrate = in.readInt();
        mResolution = in.readString();
        mTotalSizeInBytesEstimate = in.readLong();
        mTotalSizeInBytesDownloaded = in.readLong();
        mNumberOfSegmentsDownloaded = in.readInt();
        // A boolean travels as one byte. Any non-zero byte reads back as true.
        mSelected = in.readByte() != 0;
        mURI = in.readString();
    }

    // Copy constructor
    public OTVDownloadMediaInfo(OTVDownloadMediaInfo mi){
        mId = mi.mId;
        mDownloadAssetId = mi.mDownloadAssetId;
        mBitrate = mi.mBitrate;
        // String fields share the same instances. Java strings are immutable, so changes cannot
        // pass between copies.
        mResolution = mi.mResolution;
        mTotalSizeInBytesEstimate = mi.mTotalSizeInBytesEstimate;
        mTotalSizeInBytesDownloaded = mi.mTotalSizeInBytesDownloaded;
        mNumberOfSegmentsDownloaded = mi.mNumberOfSegmentsDownloaded;
        mSelected = mi.mSelected;
        mURI = mi.mURI;
        mId = mi.mId;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mId);
        parcel.writeLong(mDownloadAssetId);
        parcel.writeInt(mBitrate);
        parcel.writeString(mResolution);
        parcel.writeLong(mTotalSizeInBytesEstimate);
        parcel.writeLong(mTotalSizeInBytesDownloaded);
        parcel.writeInt(mNumberOfSegmentsDownloaded);
        // Written as 1 or 0 to pair with readByte() != 0 on the reading side.
        parcel.writeByte((byte) (mSelected ? 1 : 0));
        parcel.writeString(mURI);
    }

}
