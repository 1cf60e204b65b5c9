/*
 * Declares the Room operations on the media info rows. DownloadRepository inserts these rows one
 * at a time to keep each new id, updates them as a list, reads them back by asset id and deletes
 * them by asset id.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

/**
 * Access to the MediaInfo table (SQL in DownloadMediaInfoDao_Impl).
 */
@Dao
public interface DownloadMediaInfoDao {
    /**
     * Returns the new row id, which DownloadRepository stores as the media info's mId.
     */
    long insertMediaInfo(OTVDownloadMediaInfo value);

    void insertMediaInfos(List<OTVDownloadMediaInfo> mediaInfo);

    void deleteMediaInfo(OTVDownloadMediaInfo mediaInfo);

    void deleteMediaInfos(List<OTVDownloadMediaInfo> mediaInfo);

    void updateMediaInfo(OTVDownloadMediaInfo mediaInfo);

    void updateMediaInfos(List<OTVDownloadMediaInfo> mediaInfo);

    void deleteAll();

    void deleteWithAssetId(long assetId);

    OTVDownloadMediaInfo[] queueAllMediaInfo();

    OTVDownloadMediaInfo queueMediaInfobyId(long id);

    List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(long assetId);

    int getMediaInfoCountWithId(long id);
}
