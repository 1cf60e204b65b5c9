package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import java.util.Arrays;

import dorsafen.otv.sdk.OTVLog;

/**
 * Structure OTVDownloadAsset contains information about an Asset
 */
public class OTVDownloadAsset implements Parcelable {
    private static final String TAG = "OTVDownloadAsset";

    /** The media info of the selected streams, */
    public OTVDownloadMediaInfo[] mMediasInfo;
    /** The duration of the asset. */
    public long mDuration;
    /** Indicates if the asset is protected. */
    public boolean mIsProtected = false;
    /** The content id for download license management. */
    public String mPrmContentId = null;
    /** The URI syntax for download license management. */
    public String mPrmSyntax = null;

    // ExoPlayer metadata
    public long mId;
    public long mDownloadItemId;
    public String mStreamKeys = "";
    public byte[]  mOfflineKeysetId;

    // ---------------------------
    // Parcelable constructor
    // ---------------------------

    private OTVDownloadAsset(Parcel in) {
        mId = in.readLong();
        mDownloadItemId = in.readLong();
        mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        mDuration = in.readLong();
        mStreamKeys = in.readString();
        // This read pairs with the second writeTypedArray in writeToParcel. It must stay to keep
        // the following reads aligned; its result replaces the first read.
        mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        mOfflineKeysetId = in.createByteArray();
        mPrmContentId = in.readString();
        mPrmSyntax = in.readString();
    }

    public static final Creator<OTVDownloadAsset> CREATOR = new Creator<OTVDownloadAsset>() {
        @Override
        public OTVDownloadAsset createFromParcel(Parcel in) {
            return new OTVDownloadAsset(in);
        }

        @Override
        public OTVDownloadAsset[] newArray(int size) {
            return new OTVDownloadAsset[size];
        }
    };

    public OTVDownloadAsset()
    {
        mIsProtected = false;
        mPrmContentId = null;
        mPrmSyntax = null;
    }
    /**
     * Create a deep copy of the given asset
     *
     */
    public OTVDownloadAsset(OTVDownloadAsset asset)
    {
        mId = asset.mId;
        mDownloadItemId = asset.mDownloadItemId;
        mDuration = asset.mDuration;
        mStreamKeys = asset.mStreamKeys;
        mIsProtected = asset.mIsProtected;
        // A null media array stays null. Each element is copied through the OTVDownloadMediaInfo
        // copy constructor.
        if (asset.mMediasInfo != null) {
            mMediasInfo= new OTVDownloadMediaInfo[asset.mMediasInfo.length];
            for(int i=0; i<asset.mMediasInfo.length;i++)
                    mMediasInfo[i] = new OTVDownloadMediaInfo(asset.mMediasInfo[i]);
        }
        if(asset.mOfflineKeysetId!=null){
            // The keyset bytes are copied, so changing them in one asset leaves the other
            // untouched.
            mOfflineKeysetId = Arrays.copyOf(asset.mOfflineKeysetId,asset.mOfflineKeysetId.length);
        }
        mPrmContentId = asset.mPrmContentId;
        mPrmSyntax = asset.mPrmSyntax;
    }

    /**
     * API Get on the member mIsProtected
     *
     * @return true If the downloaded content is protected
     */
    public final boolean isProtected() {
        return mIsProtected;
    }
    /**
     * API Get on the member mMediasInfo
     *
     * @return Media information
     *
     */
    public final OTVDownloadMediaInfo[] getMediaInfo() {
        return mMediasInfo;
    }
    /**
     * API Get on the member mStreamKeys
     *
     * @return Stream keys information
     *
     */
    public final String getStreamKeys() {
        return mStreamKeys;
    }

    /**
     * API Get on the member mDuration
     *
     * @return duration
     */
    public final long getDuration() {
        return mDuration;
    }

    /**
     * API Get on the member mOfflineKeysetId
     *
     * @return security keys
     */
    public final byte[] getOfflineKeySetId(){
        return mOfflineKeysetId;
    }

    /**
     * API Get on the member mPrmContentId
     *
     * @return Rights Contents ID
     */
    public final String getPRMContentId() {
        return mPrmContentId;
    }

    /**
     * API Get on the member mPrmSyntax
     *
     * @return PRM syntax
     */
    public final String getPRMSyntax() {
        return mPrmSyntax;
    }

    /**
     * API to get the remaining durations of the offline license, in seconds
     *
     * @return a Pair <Long, Long> containing the information about the duration remaining in the lifecycle of the license selected.
     * Returns (-1, -1) when no offline keyset is stored and (0, 0) when the license cannot be queried.
     */
    public final Pair<Long, Long> getLicenseDurationRemaining()
    {
        // -1 marks that no offline license is stored, distinct from 0, which marks a failed
        // license query.
        if (mOfflineKeysetId == null) {
            return new Pair<>(Long.valueOf(-1), Long.valueOf(-1));
        }
        OfflineLicenseHelper mOfflineLicenseHelper = null;
        Pair<Long, Long> licenseDuration = null;
        mOfflineLicenseHelper = OfflineLicenseHelper.newWidevineInstance("", null ,
                new DrmSessionEventListener.EventDispatcher());
        try {
            licenseDuration = mOfflineLicenseHelper.getLicenseDurationRemainingSec(mOfflineKeysetId);
            mOfflineLicenseHelper.release();
            if (licenseDuration != null)
                return licenseDuration;
        } catch (DrmSession.DrmSessionException e) {
            OTVLog.e(TAG, e.getMessage());
            return new Pair<>(Long.valueOf(0), Long.valueOf(0));
        }
        // This is reached only when the helper returned null, so callers can also receive null.
        return licenseDuration;
    }

    /**
     * @return A String representation of a download information
     */
    @Override
    public final String toString() {
        StringBuilder asset = new StringBuilder();
        asset.append("Asset:duration: ").append(mDuration);
        // A null or empty media array prints the duration only.
        if (mMediasInfo!= null && mMediasInfo.length > 0) {
            asset.append("[");
            for (int i = 0; i < mMediasInfo.length; i++)
                asset.append("Media ").append(i).append(" info: ").append(mMediasInfo[i].toString()).append("\n");
            asset.append("]");
        }
        return asset.toString();
    }

    /**
     * For Parcelable compliance
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the content of an OTVDownloadAsset to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mDownloadItemId);
        // The write order must match the read order in the Parcel constructor.
        dest.writeTypedArray(mMediasInfo,0);
        dest.writeLong(mDuration);
        dest.writeString(mStreamKeys);
        dest.writeTypedArray(mMediasInfo,0);
        dest.writeByteArray(mOfflineKeysetId);
        dest.writeString(mPrmContentId);
        dest.writeString(mPrmSyntax);
    }

    /**
     * Gets the information of the selected stream
     * @return the media info of the selected stream or null if none is selected
     */
    public OTVDownloadMediaInfo getSelectedMediaInfo () {
        if(getMediaInfo() != null) {
            for (OTVDownloadMediaInfo media : getMediaInfo()){
                // The first entry flagged selected wins, in array order.
                if (media.mSelected) {
                    return media;
                }
            }
        }
        return null;
    }
}
