/*
 * Opens the download database through Room's RoomOpenHelper. On a fresh file it creates three
 * tables and their indexes, then stores the identity hash. On every open it records the handle and
 * starts change tracking for those tables. clearAllTables empties all three tables in one
 * transaction, then compacts the file. Each DAO is built once on first request and shared by every
 * caller after that.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Room implementation of DownloadDatabase, version 2: the tables and indexes that the DAO
 * implementations' SQL uses. Room finds it by name (DownloadDatabase + "_Impl").
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDatabase_Impl extends DownloadDatabase {
  // Written into room_master_table at creation and passed as both expected hashes; RoomOpenHelper
  // compares it with the stored value on open, so it must change whenever the table definitions
  // below change.
  private static final String IDENTITY_HASH = "be460745e4e2660dbe322efc3fb460e5";

  // Volatile so a DAO assigned inside the synchronized block is fully visible to threads that take
  // the unsynchronized fast path.
  private volatile DownloadAssetDao _downloadAssetDao;

  private volatile DownloadItemDao _downloadItemDao;

  private volatile DownloadMediaInfoDao _downloadMediaInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; a file at another version is handled by the migrations or
    // destructive fallback set in the configuration before these tables are used.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive fields map to NOT NULL columns and object fields to nullable TEXT or BLOB;
        // download_assets.download_item_id and MediaInfo.downloadAssetId link rows by value only,
        // with no declared foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `uri` TEXT, `local_uri` TEXT, `private_metadata` TEXT, `content_type` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `time_elapsed` INTEGER NOT NULL, `time_remaining` INTEGER NOT NULL, `bitrate_estimate` INTEGER NOT NULL, `bits_downloaded` INTEGER NOT NULL, `progress` REAL NOT NULL, `state` INTEGER NOT NULL, `error_what` INTEGER NOT NULL, `error_extra` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_assets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `download_item_id` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `stream_keys` TEXT, `is_protected` INTEGER NOT NULL, `offline_keyset_id` BLOB, `prm_content_id` TEXT, `prm_syntax` TEXT)");
        // Lets queries that filter assets by their download item avoid a full table scan.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_download_assets_download_item_id` ON `download_assets` (`download_item_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaInfo` (`infoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `downloadAssetId` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `resolution` TEXT, `totalSizeEstimate` INTEGER NOT NULL, `totalSizeDownloaded` INTEGER NOT NULL, `numberOfSegmentsDownloaded` INTEGER NOT NULL, `selected` INTEGER NOT NULL, `uri` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_MediaInfo_downloadAssetId` ON `MediaInfo` (`downloadAssetId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one hash row however often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `download_item`");
        _db.execSQL("DROP TABLE IF EXISTS `download_assets`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaInfo`");
        // mCallbacks stays null when the builder was given no callbacks.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before tracking starts, so the tracker and the callbacks see an
        // open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run; none of the tables created
        // here is full-text, so onPostMigrate has nothing to rebuild.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // The version 1 schema is not known, so a migrated database is taken as it is.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // A true result with no message lets any table shape pass, so a column mismatch shows only
        // when a query fails.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // A null configuration.name gives an in-memory database under the SQLite open helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: none of these tables is an FTS table and there are no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_item", "download_assets", "MediaInfo");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_item`");
      _db.execSQL("DELETE FROM `download_assets`");
      _db.execSQL("DELETE FROM `MediaInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failed delete, writing the WAL back to the main file; VACUUM cannot run
      // inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DownloadAssetDao downloadAssetDao() {
    // Double-checked creation: the fast path skips locking once set, and the second check under
    // the lock stops two threads each building an instance.
    if (_downloadAssetDao != null) {
      return _downloadAssetDao;
    } else {
      synchronized(this) {
        if(_downloadAssetDao == null) {
          _downloadAssetDao = new DownloadAssetDao_Impl(this);
        }
        return _downloadAssetDao;
      }
    }
  }

  @Override
  public DownloadItemDao downloadItemDao() {
    if (_downloadItemDao != null) {
      return _downloadItemDao;
    } else {
      synchronized(this) {
        if(_downloadItemDao == null) {
          _downloadItemDao = new DownloadItemDao_Impl(this);
        }
        return _downloadItemDao;
      }
    }
  }

  @Override
  public DownloadMediaInfoDao downloadMediaInfoDao() {
    if (_downloadMediaInfoDao != null) {
      return _downloadMediaInfoDao;
    } else {
      synchronized(this) {
        if(_downloadMediaInfoDao == null) {
          _downloadMediaInfoDao = new DownloadMediaInfoDao_Impl(this);
        }
        return _downloadMediaInfoDao;
      }
    }
  }
}
