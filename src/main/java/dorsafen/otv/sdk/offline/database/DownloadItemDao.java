package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;
import androidx.room.Transaction;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadState;

/**
 * Access to the download_item table (SQL in DownloadItemDao_Impl).
 */
@Dao
public abstract class DownloadItemDao {

    public abstract long insertDownload(OTVDownloadItem download);

    public abstract void deleteDownload(OTVDownloadItem download);

    public abstract void updateDownload(OTVDownloadItem download);

    /**
     * Removes the downloads whose asset has no stream keys (never started), with their asset and
     * media infos. Children go first, because the later steps find the rows through them.
     */
    @Transaction
    public void deleteDownloadsWithNoStreamKeys() {
        deleteMediaInfoWithNoStreamKeys();
        deleteAssetWithNoStreamKeys();
        deleteItemsWithNoAsset();
    }

    public abstract void deleteAll();

    public abstract void updateAllMatchingStates(OTVDownloadState from, OTVDownloadState to);

    public abstract void deleteMediaInfoWithNoStreamKeys();

    public abstract void deleteAssetWithNoStreamKeys();

    public abstract void deleteItemsWithNoAsset();

    public abstract int getDownloadCountForUUID(String uuid);

    public abstract OTVDownloadItem getDownload(String uuid);

    public abstract List<OTVDownloadItem> getDownloads();
}
