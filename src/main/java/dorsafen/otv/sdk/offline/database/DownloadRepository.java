package dorsafen.otv.sdk.offline.database;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadAsset;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

/**
 * Stores download items in the offline database, each with its asset and the asset's media infos.
 */
public class DownloadRepository {

    private final DownloadDatabase mDatabase;
    private final DownloadItemDao mItemDao;
    private final DownloadAssetDao mAssetDao;
    private final DownloadMediaInfoDao mMediaInfoDao;

    public DownloadRepository(Context context) {
        mDatabase = DownloadDatabase.getDatabase(context);
        mItemDao = mDatabase.downloadItemDao();
        mAssetDao = mDatabase.downloadAssetDao();
        mMediaInfoDao = mDatabase.downloadMediaInfoDao();
    }

    /**
     * Drops the downloads that were never started (their asset has no stream keys).
     */
    public void removeDownloadsWithoutStreamKeys() {
        mItemDao.deleteDownloadsWithNoStreamKeys();
    }

    /**
     * @return every stored item, with its asset and media infos, in a list the caller may change
     */
    public List<OTVDownloadItem> getDownloadItems() {
        List<OTVDownloadItem> items = mItemDao.getDownloads();
        for (OTVDownloadItem item : items) {
            OTVDownloadAsset asset = mAssetDao.getDownloadAssetByDownloadItemId(item.id);
            if (asset != null) {
                asset.mMediasInfo = mMediaInfoDao.getMediaInfoByDownloadAssetId(asset.mId)
                        .toArray(new OTVDownloadMediaInfo[0]);
                item.mAsset = asset;
            }
        }
        return items;
    }

    /**
     * Stores a new item and its asset and media infos, and sets the ids the database gave them.
     */
    public void insertDownloadItem(OTVDownloadItem item) {
        mDatabase.runInTransaction(() -> {
            item.id = mItemDao.insertDownload(item);
            OTVDownloadAsset asset = item.mAsset;
            asset.mDownloadItemId = item.id;
            asset.mId = mAssetDao.insertAsset(asset);
            if (asset.mMediasInfo != null) {
                for (OTVDownloadMediaInfo mediaInfo : asset.mMediasInfo) {
                    mediaInfo.mDownloadAssetId = asset.mId;
                    mediaInfo.mId = mMediaInfoDao.insertMediaInfo(mediaInfo);
                }
            }
        });
    }

    /**
     * Writes the item's, its asset's and its media infos' current values over the stored ones.
     * An item that was never inserted is not stored.
     */
    public void updateDownloadItem(OTVDownloadItem item) {
        mDatabase.runInTransaction(() -> {
            mItemDao.updateDownload(item);
            mAssetDao.updateAsset(item.mAsset);
            if (item.mAsset.mMediasInfo != null) {
                mMediaInfoDao.updateMediaInfos(Arrays.asList(item.mAsset.mMediasInfo));
            }
        });
    }

    /**
     * Deletes the item with its asset and media infos.
     */
    public void deleteDownloadItem(OTVDownloadItem item) {
        mDatabase.runInTransaction(() -> {
            mMediaInfoDao.deleteWithAssetId(item.mAsset.mId);
            mAssetDao.deleteWithItemId(item.id);
            mItemDao.deleteDownload(item);
        });
    }
}
