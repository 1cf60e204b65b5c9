/*
 * Maps OTVDownloadAsset objects to rows of the download_assets table and back, with one reusable
 * adapter or statement per write and a fresh pooled query per read. The constructor builds every
 * adapter and shared statement once against the given RoomDatabase. Each write method then runs
 * its statement inside its own transaction, which commits only if nothing threw. Reads copy each
 * cursor row field by field into a new OTVDownloadAsset and turn the integer is_protected back
 * into a boolean. Bind positions 1 to 8 in insert and update must stay in the same order as the
 * column lists in their SQL.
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

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

public final class DownloadAssetDao_Impl implements DownloadAssetDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor, this adapter runs INSERT OR IGNORE, so a row that breaks a
   * constraint is skipped without an exception instead of aborting the call.
   */
  private final EntityInsertionAdapter<OTVDownloadAsset> __insertionAdapterOfOTVDownloadAsset;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadAsset> __deletionAdapterOfOTVDownloadAsset;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadAsset> __updateAdapterOfOTVDownloadAsset;

  /**
   * Shared statements are compiled on first use and then reused, so each use must acquire the
   * statement and later release it, as deleteAll and deleteWithItemId do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithItemId;

  /**
   * The adapters and statements are created only here and all hold this database, so the DAO must
   * be built with the RoomDatabase that owns download_assets.
   */
  public DownloadAssetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadAsset = new EntityInsertionAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        // nullif binds NULL in place of an mId of 0, so a new asset with mId 0 leaves the id to
        // the database while an asset with mId 7 is stored with id 7.
        return "INSERT OR IGNORE INTO `download_assets` (`id`,`download_item_id`,`duration`,`stream_keys`,`is_protected`,`offline_keyset_id`,`prm_content_id`,`prm_syntax`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        // mIsProtected is stored as the integer 1 or 0, and the readers below turn any non-zero
        // value back into true.
        final int _tmp;
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // Nullable columns take an explicit bindNull because bindBlob and bindString do not accept
        // a null value.
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
      }
    };
    this.__deletionAdapterOfOTVDownloadAsset = new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_assets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        // Only the key is bound, so the other fields of an asset passed to delete play no part,
        // and an id with no matching row deletes nothing.
        stmt.bindLong(1, value.mId);
      }
    };
    this.__updateAdapterOfOTVDownloadAsset = new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, and position 9 is bound to the same mId as position 1,
        // so an update can change every other column but never which row it is; OR IGNORE skips a
        // row whose new values break a constraint.
        return "UPDATE OR IGNORE `download_assets` SET `id` = ?,`download_item_id` = ?,`duration` = ?,`stream_keys` = ?,`is_protected` = ?,`offline_keyset_id` = ?,`prm_content_id` = ?,`prm_syntax` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        final int _tmp;
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
        stmt.bindLong(9, value.mId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithItemId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets WHERE download_item_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final OTVDownloadAsset... assets) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls back;
    // for example, a three-asset insert that throws on the second asset stores none of the three.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOTVDownloadAsset.insert(assets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAsset(final OTVDownloadAsset asset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This returns the new row id; when OR IGNORE skips the row, Android's insert reports -1
      // instead.
      long _result = __insertionAdapterOfOTVDownloadAsset.insertAndReturnId(asset);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OTVDownloadAsset... assets) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the bound DELETE once for each asset, and all of these run inside this
      // single transaction.
      __deletionAdapterOfOTVDownloadAsset.handleMultiple(assets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAsset(final OTVDownloadAsset asset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An asset whose mId matches no row changes nothing and raises no error.
      __updateAdapterOfOTVDownloadAsset.handle(asset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so the reused statement is returned even when the delete throws.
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
  public void deleteWithItemId(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithItemId.acquire();
    int _argIndex = 1;
    // The item id is bound before the transaction begins, and every asset row with that
    // download_item_id is removed, not just the first.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithItemId.release(_stmt);
    }
  }

  @Override
  public List<OTVDownloadAsset> getAllOfflineAssets() {
    // Ordering by ascending id gives callers a stable order, and an empty table yields an empty
    // list rather than null.
    final String _sql = "SELECT * from download_assets ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and getColumnIndexOrThrow
      // throws if the table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloadItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_item_id");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStreamKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_keys");
      final int _cursorIndexOfIsProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_protected");
      final int _cursorIndexOfOfflineKeysetId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_keyset_id");
      final int _cursorIndexOfPrmContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_content_id");
      final int _cursorIndexOfPrmSyntax = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_syntax");
      // The cursor's row count sizes the list up front.
      final List<OTVDownloadAsset> _result = new ArrayList<OTVDownloadAsset>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OTVDownloadAsset _item;
        _item = new OTVDownloadAsset();
        _item.mId = _cursor.getLong(_cursorIndexOfId);
        _item.mDownloadItemId = _cursor.getLong(_cursorIndexOfDownloadItemId);
        _item.mDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.mStreamKeys = _cursor.getString(_cursorIndexOfStreamKeys);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsProtected);
        _item.mIsProtected = _tmp != 0;
        _item.mOfflineKeysetId = _cursor.getBlob(_cursorIndexOfOfflineKeysetId);
        _item.mPrmContentId = _cursor.getString(_cursorIndexOfPrmContentId);
        _item.mPrmSyntax = _cursor.getString(_cursorIndexOfPrmSyntax);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so neither leaks when
      // reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAssetCountWithId(long downloadAssetId) {
    // COUNT(*) returns exactly one row even when nothing matches, so the result is the number of
    // rows with that id, which is 0 for an unknown id.
    final String _sql = "SELECT COUNT(*) FROM download_assets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is the single placeholder, which matches the argument count of 1 passed to acquire.
    _statement.bindLong(_argIndex, downloadAssetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The else branch only guards against an empty cursor, and it also gives 0.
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

  @Override
  public OTVDownloadAsset getDownloadAssetByDownloadItemId(long itemId) {
    // LIMIT 1 returns a single asset even if several share the item id; with no ORDER BY, which of
    // them is returned is not fixed.
    final String _sql = "SELECT * from download_assets WHERE download_item_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloadItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_item_id");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStreamKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_keys");
      final int _cursorIndexOfIsProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_protected");
      final int _cursorIndexOfOfflineKeysetId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_keyset_id");
      final int _cursorIndexOfPrmContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_content_id");
      final int _cursorIndexOfPrmSyntax = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_syntax");
      final OTVDownloadAsset _result;
      if(_cursor.moveToFirst()) {
        _result = new OTVDownloadAsset();
        _result.mId = _cursor.getLong(_cursorIndexOfId);
        _result.mDownloadItemId = _cursor.getLong(_cursorIndexOfDownloadItemId);
        _result.mDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.mStreamKeys = _cursor.getString(_cursorIndexOfStreamKeys);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsProtected);
        _result.mIsProtected = _tmp != 0;
        _result.mOfflineKeysetId = _cursor.getBlob(_cursorIndexOfOfflineKeysetId);
        _result.mPrmContentId = _cursor.getString(_cursorIndexOfPrmContentId);
        _result.mPrmSyntax = _cursor.getString(_cursorIndexOfPrmSyntax);
      } else {
        // When no asset has this item id the result is null, so callers must check it before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
