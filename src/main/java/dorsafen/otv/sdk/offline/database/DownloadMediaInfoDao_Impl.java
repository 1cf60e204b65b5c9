/*
 * Stores and reads OTVDownloadMediaInfo records in the SQLite table MediaInfo through Room,
 * mapping each object field to one column. Writes go through insertion, deletion and update
 * adapters or shared prepared statements that are built once in the constructor. Each write method
 * opens its own transaction on the shared RoomDatabase and commits only if the statement
 * completes. Reads acquire a pooled query, run it through a cursor and copy each row column by
 * column into a new object. The cursor is then closed and the query released in a finally block.
 * The boolean selected field is stored as 1 or 0 and read back as true for any non-zero value.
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

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

/**
 * Implements DownloadMediaInfoDao. Every adapter and shared statement below is bound to the single
 * RoomDatabase passed to the constructor, so all methods share that database's transactions.
 */
@SuppressWarnings("unchecked")
public final class DownloadMediaInfoDao_Impl implements DownloadMediaInfoDao {
  /**
   * Database that owns the transactions; every method calls assertNotSuspendingTransaction on it
   * before touching SQLite.
   */
  private final RoomDatabase __db;

  /**
   * Inserts one or many rows with INSERT OR IGNORE, so a row that conflicts with an existing key
   * or constraint is skipped instead of throwing.
   */
  private final EntityInsertionAdapter<OTVDownloadMediaInfo> __insertionAdapterOfOTVDownloadMediaInfo;

  /**
   * Deletes by infoid only; every other field of the passed object is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo> __deletionAdapterOfOTVDownloadMediaInfo;

  /**
   * Rewrites all nine columns of the row whose infoid matches the object's mId.
   */
  private final EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo> __updateAdapterOfOTVDownloadMediaInfo;

  /**
   * Reused through acquire and release, so the SQL is not compiled again on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Removes every media row that belongs to one download asset; the asset id is bound at parameter
   * 1 on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteWithAssetId;

  public DownloadMediaInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadMediaInfo = new EntityInsertionAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an mId of 0 into NULL, so an object that never got an id is not
        // inserted with 0 as its key. The nine placeholders follow the column list order, which
        // bind must match.
        return "INSERT OR IGNORE INTO `MediaInfo` (`infoid`,`downloadAssetId`,`bitrate`,`resolution`,`totalSizeEstimate`,`totalSizeDownloaded`,`numberOfSegmentsDownloaded`,`selected`,`uri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        // Parameter positions 1 to 9 map one-to-one to the column list in createQuery; reordering
        // either side silently stores values in the wrong columns.
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadAssetId);
        stmt.bindLong(3, value.mBitrate);
        // Null strings need bindNull because the Android SQLite binding rejects null in
        // bindString.
        if (value.mResolution == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mResolution);
        }
        stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
        stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
        stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
        final int _tmp;
        // SQLite has no boolean type, so selected is stored as 1 for true and 0 for false; the
        // readers below treat any non-zero value as true.
        _tmp = value.mSelected ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.mURI == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.mURI);
        }
      }
    };
    this.__deletionAdapterOfOTVDownloadMediaInfo = new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MediaInfo` WHERE `infoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        // Only the key is bound. For example, an object with mId 42 removes the row with infoid 42
        // whatever its other fields hold, and an id with no matching row deletes nothing.
        stmt.bindLong(1, value.mId);
      }
    };
    this.__updateAdapterOfOTVDownloadMediaInfo = new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a constraint violation leave the row unchanged instead of throwing;
        // infoid appears both in SET and in WHERE.
        return "UPDATE OR IGNORE `MediaInfo` SET `infoid` = ?,`downloadAssetId` = ?,`bitrate` = ?,`resolution` = ?,`totalSizeEstimate` = ?,`totalSizeDownloaded` = ?,`numberOfSegmentsDownloaded` = ?,`selected` = ?,`uri` = ? WHERE `infoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
        // Positions 1 to 9 match the SET list in the same order as the insert binding.
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadAssetId);
        stmt.bindLong(3, value.mBitrate);
        if (value.mResolution == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mResolution);
        }
        stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
        stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
        stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = value.mSelected ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.mURI == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.mURI);
        }
        // The tenth parameter is the WHERE key. Because it equals the value set at position 1, the
        // row keeps its id: mId 7 updates the row with infoid 7 and writes 7 back.
        stmt.bindLong(10, value.mId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the whole table and takes no parameters.
        final String _query = "DELETE FROM MediaInfo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithAssetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaInfo WHERE downloadAssetId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertMediaInfo(final OTVDownloadMediaInfo value) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block then rolls the transaction back.
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the insert; with OR IGNORE, an object that conflicts
      // with an existing row adds nothing.
      long _result = __insertionAdapterOfOTVDownloadMediaInfo.insertAndReturnId(value);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMediaInfos(final List<OTVDownloadMediaInfo> mediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items go in one transaction, so an exception partway through rolls back the items this
      // call already inserted. Items that conflict are skipped by OR IGNORE without aborting the
      // rest.
      __insertionAdapterOfOTVDownloadMediaInfo.insert(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMediaInfo(final OTVDownloadMediaInfo MediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by mId; if no row has that id, nothing is deleted and no error is raised.
      __deletionAdapterOfOTVDownloadMediaInfo.handle(MediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMediaInfos(final List<OTVDownloadMediaInfo> MediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the keyed delete once per element inside the single transaction opened above, so an
      // exception undoes the whole batch.
      __deletionAdapterOfOTVDownloadMediaInfo.handleMultiple(MediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMediaInfo(final OTVDownloadMediaInfo mediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the row whose infoid equals mediaInfo.mId; if none matches, nothing changes and no
      // row is inserted.
      __updateAdapterOfOTVDownloadMediaInfo.handle(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMediaInfos(final List<OTVDownloadMediaInfo> mediaInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is updated under one transaction; elements with no matching infoid change
      // nothing.
      __updateAdapterOfOTVDownloadMediaInfo.handleMultiple(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction in the finally block, so
    // the shared statement is returned even when the delete throws.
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
  public void deleteWithAssetId(final long assetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithAssetId.acquire();
    int _argIndex = 1;
    // Bound before the transaction starts. For example, assetId 5 removes every row with
    // downloadAssetId 5, and an unknown id removes none.
    _stmt.bindLong(_argIndex, assetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithAssetId.release(_stmt);
    }
  }

  @Override
  public OTVDownloadMediaInfo[] queueAllMediaInfo() {
    final String _sql = "SELECT * FROM MediaInfo";
    // Pooled query with zero arguments; it is released in the finally block together with the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory first, and null passes no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a missing column throws here instead of reading from a
      // wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // The array is sized from the row count, so an empty table yields a zero-length array rather
      // than null.
      final OTVDownloadMediaInfo[] _result = new OTVDownloadMediaInfo[_cursor.getCount()];
      int _index = 0;
      // Rows are copied in cursor order, and every field is read through the column index found
      // above.
      while(_cursor.moveToNext()) {
        final OTVDownloadMediaInfo _item;
        _item = new OTVDownloadMediaInfo();
        _item.mId = _cursor.getLong(_cursorIndexOfId);
        _item.mDownloadAssetId = _cursor.getLong(_cursorIndexOfDownloadAssetId);
        // bitrate and numberOfSegmentsDownloaded are read as int; resolution and uri come back
        // null when their column holds NULL.
        _item.mBitrate = _cursor.getInt(_cursorIndexOfBitrate);
        _item.mResolution = _cursor.getString(_cursorIndexOfResolution);
        _item.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfTotalSizeInBytesEstimate);
        _item.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfTotalSizeInBytesDownloaded);
        _item.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        // Mirrors the insert binding: 0 becomes false and any other value becomes true.
        _item.mSelected = _tmp != 0;
        _item.mURI = _cursor.getString(_cursorIndexOfURI);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OTVDownloadMediaInfo queueMediaInfobyId(final long Id) {
    final String _sql = "SELECT * FROM MediaInfo WHERE infoid = ?";
    // Reserves one argument slot, for the id bound at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, Id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final OTVDownloadMediaInfo _result;
      // Only the first row is read. When no row has this infoid the method returns null, so
      // callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new OTVDownloadMediaInfo();
        _result.mId = _cursor.getLong(_cursorIndexOfId);
        _result.mDownloadAssetId = _cursor.getLong(_cursorIndexOfDownloadAssetId);
        _result.mBitrate = _cursor.getInt(_cursorIndexOfBitrate);
        _result.mResolution = _cursor.getString(_cursorIndexOfResolution);
        _result.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfTotalSizeInBytesEstimate);
        _result.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfTotalSizeInBytesDownloaded);
        _result.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _result.mSelected = _tmp != 0;
        _result.mURI = _cursor.getString(_cursorIndexOfURI);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(final long assetId) {
    final String _sql = "SELECT * FROM MediaInfo WHERE downloadAssetId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, assetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
      final int _cursorIndexOfDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
      final int _cursorIndexOfBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
      final int _cursorIndexOfTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
      final int _cursorIndexOfNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // The list is presized to the row count; an asset with no media rows gives an empty list,
      // not null.
      final List<OTVDownloadMediaInfo> _result = new ArrayList<OTVDownloadMediaInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OTVDownloadMediaInfo _item;
        _item = new OTVDownloadMediaInfo();
        _item.mId = _cursor.getLong(_cursorIndexOfId);
        _item.mDownloadAssetId = _cursor.getLong(_cursorIndexOfDownloadAssetId);
        _item.mBitrate = _cursor.getInt(_cursorIndexOfBitrate);
        _item.mResolution = _cursor.getString(_cursorIndexOfResolution);
        _item.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfTotalSizeInBytesEstimate);
        _item.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfTotalSizeInBytesDownloaded);
        _item.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfNumberOfSegmentsDownloaded);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _item.mSelected = _tmp != 0;
        _item.mURI = _cursor.getString(_cursorIndexOfURI);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMediaInfoCountWithId(final long Id) {
    // COUNT(*) without grouping always yields one row, so the else branch is only a fallback; a
    // non-zero result means a row with this infoid exists.
    final String _sql = "SELECT COUNT(*) FROM MediaInfo WHERE infoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, Id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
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
}
