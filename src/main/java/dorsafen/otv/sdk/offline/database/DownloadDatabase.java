package dorsafen.otv.sdk.offline.database;

import android.content.Context;
import android.database.SQLException;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dorsafen.otv.sdk.OTVLog;

/**
 * Room database for offline downloads. getDatabase builds at most one instance and hands the same
 * one to all callers.
 */
public abstract class DownloadDatabase extends RoomDatabase {

    private static final String TAG = "DownloadDatabase";

    // Database name
    private static final String DB_NAME = "OTVOffline_database";

    // Singleton instance of this class
    private static volatile DownloadDatabase mDbInstance = null;


    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            OTVLog.d(TAG, "Enter");
            try {
                // Rows already present need a default for the NOT NULL column. The next statement
                // then sets every existing item to content type 1.
                database.execSQL("ALTER TABLE download_item ADD COLUMN content_type INTEGER " +
                        "NOT NULL DEFAULT -1");
                database.execSQL("UPDATE download_item SET content_type = 1");
                database.execSQL("ALTER TABLE download_assets ADD COLUMN prm_content_id TEXT");
                database.execSQL("ALTER TABLE download_assets ADD COLUMN prm_syntax TEXT");
                // IF NOT EXISTS lets these statements run on a database that already has the
                // index.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_download_assets_download_item_id" +
                        " ON download_assets(download_item_id)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_MediaInfo_downloadAssetId ON " +
                        " MediaInfo(downloadAssetId)");
            } catch (SQLException sqlEx) {
                // A failing statement is only logged. Statements after it in the block are
                // skipped, and the migration still returns normally.
                OTVLog.e(TAG, "Migration exception: " + sqlEx.getMessage());
            }
            OTVLog.d(TAG, "Leave");
        }
    };

    // Get the singleton instance of offline database
    static DownloadDatabase getDatabase(final Context ctx) {
        //Multiple threads can ask for the database at the same time, ensure we only initialize
        // it once by using synchronized.  Only one thread may enter a synchronized block at a
        // time. This means that the download db will be initialized fully before any reference
        // is returned.
        if (mDbInstance == null) {
            synchronized (DownloadDatabase.class) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited. The volatile field makes the finished instance visible to
                // the unlocked check.
                if (mDbInstance == null) {
                    // The application context keeps the singleton from holding an Activity.
                    // allowMainThreadQueries lets the DAOs run on the main thread, where Room
                    // would otherwise throw.
                    mDbInstance = Room.databaseBuilder(
                            ctx.getApplicationContext(), DownloadDatabase.class, DB_NAME)
                            .addMigrations(MIGRATION_1_2)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return mDbInstance;
    }

    public abstract DownloadAssetDao downloadAssetDao();
    public abstract DownloadItemDao downloadItemDao();
    public abstract DownloadMediaInfoDao downloadMediaInfoDao();

}
