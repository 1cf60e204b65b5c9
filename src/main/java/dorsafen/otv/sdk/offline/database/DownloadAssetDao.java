/*
 * Declares the operations that callers run on stored OTVDownloadAsset rows; the @Dao annotation
 * marks it for Room, and DownloadAssetDao_Impl supplies each method body, so a changed signature
 * must be matched there.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

/**
 * Access to the download_assets table (SQL in DownloadAssetDao_Impl).
 */
@Dao
public interface DownloadAssetDao {
    void insert(OTVDownloadAsset... assets);

    long insertAsset(OTVDownloadAsset asset);

    void delete(OTVDownloadAsset... assets);

    void updateAsset(OTVDownloadAsset asset);

    void deleteAll();

    void deleteWithItemId(long id);

    List<OTVDownloadAsset> getAllOfflineAssets();

    int getAssetCountWithId(long downloadAssetId);

    OTVDownloadAsset getDownloadAssetByDownloadItemId(long itemId);
}
