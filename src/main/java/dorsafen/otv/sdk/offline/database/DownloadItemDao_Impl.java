/*
 * Stores OTVDownloadItem records in the download_item table and runs cleanup deletes over that
 * table and the related download_assets and mediainfo tables. The constructor builds an insert
 * adapter, a delete adapter and an update adapter keyed on id, plus five reusable statements, all
 * tied to one RoomDatabase. Most write methods check that no suspending transaction is active,
 * then open a transaction, run one adapter or statement, mark success and end the transaction in
 * finally, so a thrown error rolls the write back. Reads build a RoomSQLiteQuery, bind any uuid,
 * copy each cursor row into an OTVDownloadItem by column name, and close the cursor and release
 * the query in finally.
 */
package dorsafen.otv.sdk.offline.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadState;

/**
 * Implements the abstract DownloadItemDao. The adapters and statements held below are created once
 * in the constructor and reused on every call, so their setup cost is paid once per instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadItemDao_Impl extends DownloadItemDao {
  // Database that every adapter, statement and query in this class runs against; its transaction
  // calls wrap each write.
  private final RoomDatabase __db;

  // Writes whole rows; see its createQuery for how a conflict and an id of 0 are handled.
  private final EntityInsertionAdapter<OTVDownloadItem> __insertionAdapterOfOTVDownloadItem;

  // Matches on the id column alone, so only the row with exactly that id is removed; an id not in
  // the table changes nothing.
  private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __deletionAdapterOfOTVDownloadItem;

  // Rewrites every column of the row whose id equals the item's id.
  private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __updateAdapterOfOTVDownloadItem;

  // Compiled once and reused. Each caller acquires it before the transaction and releases it
  // after, in finally, so the next call can take it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAllMatchingStates;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMediaInfoWithNoStreamKeys;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAssetWithNoStreamKeys;

  private final SharedSQLiteStatement __preparedStmtOfDeleteItemsWithNoAsset;

  public DownloadItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadItem = new EntityInsertionAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so an item whose id is still 0 is not stored with
        // a literal 0 key. OR IGNORE skips a row that breaks a constraint instead of throwing.
        return "INSERT OR IGNORE INTO `download_item` (`id`,`uuid`,`uri`,`local_uri`,`private_metadata`,`content_type`,`start_time`,`time_elapsed`,`time_remaining`,`bitrate_estimate`,`bits_downloaded`,`progress`,`state`,`error_what`,`error_extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.uri == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uri);
        }
        if (value.mLocalURI == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mLocalURI);
        }
        if (value.mPrivateMetadata == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mPrivateMetadata);
        }
        stmt.bindLong(6, value.mContentType);
        stmt.bindLong(7, value.mStartTime);
        stmt.bindLong(8, value.mTimeElapsed);
        stmt.bindLong(9, value.mTimeRemaining);
        stmt.bindLong(10, value.mBitrateEstimate);
        stmt.bindLong(11, value.mBitsDownloaded);
        stmt.bindDouble(12, value.mProgress);
        // The state enum is stored as an integer through Converters, and reads decode it with
        // intToOTVDownloadState, so the two conversions must stay inverses.
        stmt.bindLong(13, Converters.fromOTVDownloadState(value.mState));
        stmt.bindLong(14, value.mErrorWhat);
        stmt.bindLong(15, value.mErrorExtra);
      }
    };
    this.__deletionAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_item` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten from the object, and the old id is matched in
        // the WHERE clause. OR IGNORE skips the update instead of throwing when the new values
        // break a constraint.
        return "UPDATE OR IGNORE `download_item` SET `id` = ?,`uuid` = ?,`uri` = ?,`local_uri` = ?,`private_metadata` = ?,`content_type` = ?,`start_time` = ?,`time_elapsed` = ?,`time_remaining` = ?,`bitrate_estimate` = ?,`bits_downloaded` = ?,`progress` = ?,`state` = ?,`error_what` = ?,`error_extra` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.uri == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uri);
        }
        if (value.mLocalURI == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mLocalURI);
        }
        if (value.mPrivateMetadata == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mPrivateMetadata);
        }
        stmt.bindLong(6, value.mContentType);
        stmt.bindLong(7, value.mStartTime);
        stmt.bindLong(8, value.mTimeElapsed);
        stmt.bindLong(9, value.mTimeRemaining);
        stmt.bindLong(10, value.mBitrateEstimate);
        stmt.bindLong(11, value.mBitsDownloaded);
        stmt.bindDouble(12, value.mProgress);
        stmt.bindLong(13, Converters.fromOTVDownloadState(value.mState));
        stmt.bindLong(14, value.mErrorWhat);
        stmt.bindLong(15, value.mErrorExtra);
        // Index 16 feeds the WHERE clause. The same value is bound at index 1, so this adapter
        // never changes a row's id.
        stmt.bindLong(16, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_item";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllMatchingStates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SET comes before WHERE, so the target state takes placeholder 1 and the state to match
        // takes placeholder 2.
        final String _query = "UPDATE download_item SET state = ? WHERE state = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMediaInfoWithNoStreamKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes mediainfo rows that point at an asset matched by the same stream_keys test as
        // deleteAssetWithNoStreamKeys. Run it before that delete: once those assets are gone, this
        // subquery finds no ids and the mediainfo rows stay.
        final String _query = "DELETE FROM mediainfo WHERE downloadAssetId IN (SELECT id FROM download_assets WHERE stream_keys = \"\")";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAssetWithNoStreamKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets WHERE stream_keys = \"\"";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteItemsWithNoAsset = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes each item that no download_assets row names in download_item_id. If that
        // subquery returns any NULL, NOT IN is never true in SQL, and no item is deleted.
        final String _query = "DELETE FROM download_item WHERE id NOT IN (SELECT download_item_id FROM download_assets)";
        return _query;
      }
    };
  }

  @Override
  public long insertDownload(final OTVDownloadItem download) {
    // The id comes from insertAndReturnId. The transaction commits only when the insert returns
    // without throwing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOTVDownloadItem.insertAndReturnId(download);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDownload(final OTVDownloadItem download) {
    // The row to remove is found by download.id only; the other fields of the object are not
    // compared.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOTVDownloadItem.handle(download);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDownload(final OTVDownloadItem download) {
    // Every field of the object overwrites the stored row, so a partly filled item clears the
    // columns it leaves null or zero.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOTVDownloadItem.handle(download);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDownloadsWithNoStreamKeys() {
    // Unlike the other writes, this one makes no suspending-transaction check. The base-class body
    // runs inside this transaction, and on Android a nested beginTransaction joins the outer one.
    // Its statements therefore commit together, or all roll back if one throws or an inner
    // transaction ends without success.
    __db.beginTransaction();
    try {
      super.deleteDownloadsWithNoStreamKeys();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after it ends, so
    // it is never handed to another caller mid-use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateAllMatchingStates(final OTVDownloadState from, final OTVDownloadState to) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllMatchingStates.acquire();
    int _argIndex = 1;
    // Example: from = A and to = B binds B here and A below, giving SET state = B WHERE state = A.
    // Rows in any other state are untouched, and when from equals to the values stay the same.
    _stmt.bindLong(_argIndex, Converters.fromOTVDownloadState(to));
    _argIndex = 2;
    _stmt.bindLong(_argIndex, Converters.fromOTVDownloadState(from));
    __db.beginTransaction();
    try {
      // The shared statement holds these bindings until release, so they are set on each call
      // before executing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllMatchingStates.release(_stmt);
    }
  }

  @Override
  public void deleteMediaInfoWithNoStreamKeys() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.acquire();
    __db.beginTransaction();
    try {
      // One statement runs in its own transaction; ordering against the asset delete is left to
      // the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.release(_stmt);
    }
  }

  @Override
  public void deleteAssetWithNoStreamKeys() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAssetWithNoStreamKeys.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAssetWithNoStreamKeys.release(_stmt);
    }
  }

  @Override
  public void deleteItemsWithNoAsset() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteItemsWithNoAsset.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, but this method drops it.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteItemsWithNoAsset.release(_stmt);
    }
  }

  @Override
  public int getDownloadCountForUUID(final String uuid) {
    // COUNT(*) over the uuid column; several rows can share a uuid, so the result can exceed 1.
    final String _sql = "SELECT COUNT(*) FROM download_item WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid is bound as NULL. Since uuid = NULL is never true in SQL, the count is then 0,
    // not the number of rows with a NULL uuid.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always gives one row; the else branch only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OTVDownloadItem getDownload(final String uuid) {
    // LIMIT 1 has no ORDER BY, so when several rows share a uuid, which one comes back is not
    // fixed.
    final String _sql = "SELECT * FROM download_item WHERE uuid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // Bindings are complete before the query runs, since DBUtil.query executes the statement as
    // bound.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, not position. getColumnIndexOrThrow throws if a
      // column is missing, so a schema change without a matching code change fails here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMLocalURI = CursorUtil.getColumnIndexOrThrow(_cursor, "local_uri");
      final int _cursorIndexOfMPrivateMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "private_metadata");
      final int _cursorIndexOfMContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfMTimeElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_elapsed");
      final int _cursorIndexOfMTimeRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "time_remaining");
      final int _cursorIndexOfMBitrateEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate_estimate");
      final int _cursorIndexOfMBitsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bits_downloaded");
      final int _cursorIndexOfMProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfMState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfMErrorWhat = CursorUtil.getColumnIndexOrThrow(_cursor, "error_what");
      final int _cursorIndexOfMErrorExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "error_extra");
      final OTVDownloadItem _result;
      if (_cursor.moveToFirst()) {
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final int _tmpMContentType;
        _tmpMContentType = _cursor.getInt(_cursorIndexOfMContentType);
        // The constructor takes only uuid, uri and content type; each other stored field is set
        // afterwards. A new column needs its own line here and in getDownloads.
        _result = new OTVDownloadItem(_tmpUuid,_tmpUri,_tmpMContentType);
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.mLocalURI = _cursor.getString(_cursorIndexOfMLocalURI);
        _result.mPrivateMetadata = _cursor.getString(_cursorIndexOfMPrivateMetadata);
        _result.mStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        _result.mTimeElapsed = _cursor.getLong(_cursorIndexOfMTimeElapsed);
        _result.mTimeRemaining = _cursor.getLong(_cursorIndexOfMTimeRemaining);
        _result.mBitrateEstimate = _cursor.getLong(_cursorIndexOfMBitrateEstimate);
        _result.mBitsDownloaded = _cursor.getLong(_cursorIndexOfMBitsDownloaded);
        // progress is bound as a double but read back as a float, so digits beyond float precision
        // do not survive a round trip.
        _result.mProgress = _cursor.getFloat(_cursorIndexOfMProgress);
        // Decodes the stored integer with the inverse of the converter used when binding.
        _result.mState = Converters.intToOTVDownloadState(_cursor.getInt(_cursorIndexOfMState));
        _result.mErrorWhat = _cursor.getInt(_cursorIndexOfMErrorWhat);
        _result.mErrorExtra = _cursor.getInt(_cursorIndexOfMErrorExtra);
      } else {
        // When nothing matches, including a null uuid, the method returns null rather than
        // throwing.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when a column lookup throws, so neither
      // leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OTVDownloadItem> getDownloads() {
    final String _sql = "SELECT * FROM download_item";
    // Zero arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved once before the loop and reused for every row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMLocalURI = CursorUtil.getColumnIndexOrThrow(_cursor, "local_uri");
      final int _cursorIndexOfMPrivateMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "private_metadata");
      final int _cursorIndexOfMContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfMTimeElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_elapsed");
      final int _cursorIndexOfMTimeRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "time_remaining");
      final int _cursorIndexOfMBitrateEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate_estimate");
      final int _cursorIndexOfMBitsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bits_downloaded");
      final int _cursorIndexOfMProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfMState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfMErrorWhat = CursorUtil.getColumnIndexOrThrow(_cursor, "error_what");
      final int _cursorIndexOfMErrorExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "error_extra");
      // The list is presized to the row count. An empty table gives an empty list, never null, and
      // with no ORDER BY the row order is whatever SQLite returns.
      final List<OTVDownloadItem> _result = new ArrayList<OTVDownloadItem>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // stops after the last.
      while(_cursor.moveToNext()) {
        final OTVDownloadItem _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final int _tmpMContentType;
        _tmpMContentType = _cursor.getInt(_cursorIndexOfMContentType);
        // Each row becomes a new object; nothing is shared or cached between calls.
        _item = new OTVDownloadItem(_tmpUuid,_tmpUri,_tmpMContentType);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.mLocalURI = _cursor.getString(_cursorIndexOfMLocalURI);
        _item.mPrivateMetadata = _cursor.getString(_cursorIndexOfMPrivateMetadata);
        _item.mStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        _item.mTimeElapsed = _cursor.getLong(_cursorIndexOfMTimeElapsed);
        _item.mTimeRemaining = _cursor.getLong(_cursorIndexOfMTimeRemaining);
        _item.mBitrateEstimate = _cursor.getLong(_cursorIndexOfMBitrateEstimate);
        _item.mBitsDownloaded = _cursor.getLong(_cursorIndexOfMBitsDownloaded);
        _item.mProgress = _cursor.getFloat(_cursorIndexOfMProgress);
        _item.mState = Converters.intToOTVDownloadState(_cursor.getInt(_cursorIndexOfMState));
        _item.mErrorWhat = _cursor.getInt(_cursorIndexOfMErrorWhat);
        _item.mErrorExtra = _cursor.getInt(_cursorIndexOfMErrorExtra);
        // Items are added in cursor order, after all fields of the row are copied.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released in finally, so an exception while mapping a
      // row does not leak them.
      _cursor.close();
      _statement.release();
    }
  }
}
