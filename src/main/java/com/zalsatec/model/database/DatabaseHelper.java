/*
 * Creates and migrates the transport.db SQLite database and offers thin query, insert, update and
 * delete wrappers over it. On a fresh install onCreate builds every table and then every index. On
 * an older schema onUpgrade runs each migration step whose version guard matches, top to bottom,
 * so one upgrade from an old version applies all later steps in sequence. Most column changes are
 * delegated to static methods of the model classes, while the offline-file and uploaded-file
 * tables and their indexes are built here. Each wrapper fetches the readable or writable database
 * from SQLiteOpenHelper on each call.
 */
package com.zalsatec.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.PartInfo;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.Logger;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.CommonUtils;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade with the stored version. A new step
     * must be guarded by oldVersion below the new VERSION, and the same change must go into the
     * create methods so fresh and upgraded databases match.
     */
    private final static int VERSION = 37;

    // 传输任务表
    private final static String TABLE_NAME_TASK = "task";
    // 传输文件表
    private final static String TABLE_NAME_PART = "part";
    // 编辑表
    private final static String TABLE_NAME_EDIT_FILE = "editdata";
    // 收藏表
    private final static String TABLE_NAME_FAVORITE = "favorite";
    private final static String TABLE_NAME_METADATA = "metadata";
    //client离线文件
    private final static String TABLE_NAME_OFFLINE_FILE = "offlinefile";
    //上传过的文件
    private final static String TABLE_NAME_UPLOADED_FILE = "uploadedfile";

    private static String TAG = "zalsatec:database";

    public DatabaseHelper(Context context) {
        // The null cursor factory selects the default cursor; the file name and VERSION decide
        // which database SQLiteOpenHelper opens and whether it upgrades it.
        super(context, "transport.db", null, VERSION);
        Logger.debug(TAG, "DatabaseHelper Constructor");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "DatabaseHelper onCreate");
        // Tables come first because each CREATE INDEX needs its table to exist already.
        createTables(db);
        createIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "DatabaseHelper onUpgrade");
        // Less-than guards let a device several versions behind run every later step in one pass.
        // For example, from version 20 the steps for 21 through 37 all run, in the order written.
        if (oldVersion < 10) {
            PartInfo.dropTable(db);
        }

        if (oldVersion < 11) {
            TaskInfo.addUploadColumns(db);
        }

        // Equality guards fire only for that exact stored version: from 11 this step runs, but
        // from 10 it is skipped while the later less-than steps still run.
        if (oldVersion == 11) {
            FileEntity.upgradeFrom11(db);
        }

        // An import failure is logged and swallowed so the remaining schema steps still run.
        if (oldVersion < 12) {
            try {
                FavoriteFile.importFromCollectionDb(AppContext.getInstance());
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }

        // Runs only when the stored version is exactly 15.
        if (oldVersion == 15) {
            FavoriteFile.fixNullDeliveryCodes();
        }

        if (oldVersion < 17) {
            FileEntity.upgradeFrom16(db);
            FavoriteFile.addLockUidColumn(db);
        }

        if (oldVersion < 18) {
            FileEntity.upgradeFrom17(db);
            FavoriteFile.addNeidColumns(db);
        }

        if (oldVersion < 19) {
            EditFileInfo.upgradeFrom18(db);
            TaskInfo.addNeidAndSharingColumns(db);
        }

        if (oldVersion < 20) {
            FileEntity.upgradeFrom19(db);
            EditFileInfo.upgradeFrom19(db);
            FavoriteFile.addPrefixNeidColumn(db);
            TaskInfo.addPrefixNeidColumn(db);
        }

        if (oldVersion < 21) {
            FileEntity.upgradeFrom20(db);
        }

        if (oldVersion < 22) {
            TaskInfo.addCompletionColumns(db);
        }

        if (oldVersion < 23) {
            TaskInfo.addOnlineTaskColumn(db);
        }

        if (oldVersion < 24) {
            FavoriteFile.addCollectionColumns(db);
        }

        if (oldVersion < 25) { // 删除缓存路径
            CommonUtils.deleteRecursively(StorageUtil.getCacheDir(AppContext.getInstance()));
        }

        // The table statement uses IF NOT EXISTS but the index statements do not, so this step
        // relies on the offline-file indexes being absent below version 26.
        if (oldVersion < 26) { // 增加离线路径表
            TaskInfo.addFolderTaskColumn(db);
            this.createOfflineFileTable(db);
            this.createOfflineFileIndexes(db);
        }

        // No step is guarded by less than 27, so databases at 26 or 27 both go straight to this
        // step.
        if (oldVersion < 28) {
            FavoriteFile.addCtimeColumns(db);
            FileEntity.upgradeFrom27(db);
        }

        if (oldVersion < 29) {
            FavoriteFile.addVersionColumn(db);
            FileEntity .upgradeFrom28(db);
        }

        if (oldVersion < 30) {
            TaskInfo.addOldVersionColumns(db);
        }
        if (oldVersion < 31) {
            FavoriteFile.addFolderDcTypeColumn(db);
            FileEntity.upgradeFrom30(db);
        }
        if (oldVersion < 32) {
            FileEntity.upgradeFrom31(db);
        }
        if (oldVersion < 33) {
            FavoriteFile.addIsDeleteColumn(db);
        }
        if (oldVersion < 34) {
            FileEntity.upgradeFrom33(db);
        }
        if (oldVersion < 35) {
            FavoriteFile.addRecentFileTypeColumns(db);
        }
        if (oldVersion < 36) {
            TaskInfo.addUrlTaskColumns(db);
            FileEntity.upgradeFrom35(db);
        }
        // As with the offline-file step, the index statement lacks IF NOT EXISTS, so this relies
        // on index_native_path not existing below version 37.
        if (oldVersion < 37) {
            this.createUploadedFileTable(db);
            this.createUploadedFileIndex(db);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Logs through android Log directly, after super.onOpen has run.
        Log.d(TAG, "DatabaseHelper onOpen");
    }

    // ---------------------- public methods ----------------------

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Passes every argument straight to SQLiteDatabase.query; null columns returns all columns
        // and a null limit returns all rows. The caller owns and must close the returned cursor.
        // The first call that opens the database is when onCreate or onUpgrade runs.
        return getReadableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, since insert reports errors
     * by return value rather than by throwing. With a null nullColumnHack an empty ContentValues
     * cannot be inserted.
     */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Returns the number of rows changed; a null whereClause updates every row of the table.
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows removed; a null whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    // ---------------------- inner methods ----------------------
    private void createTables(SQLiteDatabase db) {
        // No table here declares a foreign key, so the creation order among them does not matter.
        createTaskTable(db);
        createPartTable(db);
        createMetadataTable(db);
        createFavoriteTable(db);
        createEditDataTable(db);
        createOfflineFileTable(db);
        createUploadedFileTable(db);
    }

    /**
     * None of these index statements uses IF NOT EXISTS, so this must run once, against a database
     * that has none of these indexes yet.
     */
    private void createIndexes(SQLiteDatabase db) {
        createTaskIndexes(db);
        createPartIndex(db);
        createMetadataIndexes(db);
        createFavoriteIndexes(db);
        createOfflineFileIndexes(db);
        createUploadedFileIndex(db);
    }

    private void createEditDataTable(SQLiteDatabase db) {
        // Each table is built by appending column fragments: every column but the last ends with a
        // comma, and the last closes the parenthesis, so adding a column means moving that closing
        // part.
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EDIT_FILE + " (");
        buffer.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append("_uid STRING,");
        buffer.append("_name TEXT,");
        buffer.append("_path TEXT,");
        buffer.append("_parent_url TEXT,");
        buffer.append("_rev TEXT,");
        buffer.append("_bytes INTEGER,");
        buffer.append("_hash TEXT,");
        buffer.append("_neid INTEGER,");
        buffer.append("_path_type TEXT,");
        buffer.append("_share_to_personal INTEGER,");
        buffer.append("_from TEXT,");
        buffer.append("_prefix_neid TEXT)");

        db.execSQL(buffer.toString());
    }

    private void createFavoriteTable(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_FAVORITE + " (");
        buffer.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append("_name TEXT,");
        buffer.append("_path TEXT,");
        buffer.append("_rev TEXT,");
        buffer.append("_bytes INTEGER,");
        buffer.append("_hash TEXT,");
        buffer.append("_access_mode INTEGER,");
        buffer.append("_uid STRING,");
        buffer.append("_delivery_code TEXT,");
        buffer.append("_is_dir INTEGER,");
        buffer.append("_modified TEXT,");
        buffer.append("_lock_uid TEXT,");
        buffer.append("_state INTEGER,");
        buffer.append("_neid INTEGER,");
        buffer.append("_path_type TEXT,");
        buffer.append("_share_to_personal INTEGER,");
        buffer.append("_from TEXT,");
        buffer.append("_prefix_neid TEXT,");

        buffer.append("_collection INTEGER,");
        buffer.append("_recent_browse INTEGER,");
        buffer.append("_latest_time TEXT,");
        buffer.append("_ctime TEXT,");
        buffer.append("column_favorite_link_date TEXT,");
        buffer.append("column_favorite_link_persion TEXT,");
        buffer.append("_online_id INTEGER,");
        buffer.append("_title TEXT,");
        buffer.append("_type INTEGER,");

        buffer.append("_is_team INTEGER," );
        buffer.append("_is_delete INTEGER," );
        buffer.append("_is_shared INTEGER," );
        buffer.append("_folder_dc_type INTEGER," );
        buffer.append("_recent_file_type INTEGER," ); // 最近文件标签类型
        buffer.append("_version TEXT)");

        db.execSQL(buffer.toString());
    }

    private void createMetadataTable(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_METADATA + " (");
        buffer.append("_parent TXET, ");
        buffer.append("_order INTEGER,");
        buffer.append("_name TEXT,");
        buffer.append("_path TEXT,");
        buffer.append("_parent_neid INTEGER,");
        buffer.append("_sub_path TEXT,");
        buffer.append("_nsid TEXT,");
        buffer.append("_rev TEXT,");
        buffer.append("_bytes INTEGER,");
        buffer.append("_creator TEXT,");
        buffer.append("_hash TEXT,");
        buffer.append("_access_mode INTEGER,");
        buffer.append("_delivery_code TEXT,");
        buffer.append("_has_more_version INTEGER,");
        buffer.append("_is_dir INTEGER,");
        buffer.append("_share_dir INTEGER,");
        buffer.append("_is_shared INTEGER,");//是否被共享
        buffer.append("_lock_uid TEXT,");//锁定人
        buffer.append("_is_deleted INTEGER,");//是否已被删除
        buffer.append("_is_team INTEGER,");//是否是团队文件夹
        buffer.append("_team_id INTEGER,");//团队的ID
        buffer.append("_modified TEXT,");
        buffer.append("_cursor TEXT,");
        buffer.append("_has_more INTEGER,");//是否还有更多文件
        buffer.append("_neid INTEGER,");
        buffer.append("_path_type TEXT,");
        buffer.append("_share_to_personal INTEGER,");
        buffer.append("_from TEXT,");
        buffer.append("_prefix_neid TEXT,");

        buffer.append("_is_bookmark INTEGER,");
        buffer.append("_has_docs_lock INTEGER,");
        buffer.append("_authable INTEGER,");
        buffer.append("_comment_num INTEGER,");
        buffer.append("_bookmark_id INTEGER,");
        buffer.append("_folder_dc_type INTEGER,");
        buffer.append("_access_restriction INTEGER,");
        buffer.append("_region_id INTEGER,");
        buffer.append("_updator TEXT,");//更新者
        buffer.append("_utime TEXT,");//更新时间
        buffer.append("_is_virus INTEGER,");
        buffer.append("_version TEXT)");

        db.execSQL(buffer.toString());
    }

    /**
     * 离线文件表
     */
    private void createOfflineFileTable(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_OFFLINE_FILE + " (");
        // _id is a plain INTEGER, not a key, so it stays NULL unless the inserted values set it.
        buffer.append("_id INTEGER, ");
        buffer.append("_uid STRING,");
        buffer.append("_name TEXT,");
        buffer.append("_online_path TEXT,");
        buffer.append("_offline_path TEXT,");
        buffer.append("_bytes INTEGER,");
        buffer.append("_hash TEXT,");
        buffer.append("_offline_time TEXT,");
        buffer.append("_path_type TEXT,");
        buffer.append("_is_dir INTEGER,");
        buffer.append("_rev TEXT,");
        buffer.append("_neid INTEGER,");
        buffer.append("_share_to_personal INTEGER,");
        buffer.append("_from TEXT,");
        buffer.append("_prefix_neid TEXT,");
        buffer.append("_refreshing_state INTEGER)");

        db.execSQL(buffer.toString());
    }

    private void createPartTable(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PART + " (");
        // Part rows get an autoincrement _id, so each insert receives a new id that is never
        // reused.
        buffer.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append("_tid TEXT,");
        buffer.append("_uid TEXT,");
        buffer.append("_offset INTEGER,");
        buffer.append("_length INTEGER,");
        buffer.append("_progress INTEGER,");
        buffer.append("_seq INTEGER,");
        buffer.append("_hash TEXT)");

        db.execSQL(buffer.toString());
    }

    private void createTaskTable(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TASK + " (");
        // The task table declares no primary key; id and uid are only indexed, so the schema
        // allows repeated ids.
        buffer.append("id TXET, ");
        buffer.append("uid TEXT,");
        buffer.append("direction TEXT,");
        buffer.append("upload_base_url TEXT,");
        buffer.append("upload_name TEXT,");
        buffer.append("remote_url TEXT,");
        buffer.append("local_path TEXT,");
        buffer.append("rev TEXT,");
        buffer.append("position INTEGER,");
        buffer.append("length INTEGER,");
        buffer.append("state INTEGER,");
        buffer.append("time INTEGER,");
        buffer.append("error TEXT,");
        buffer.append("_neid INTEGER,");
        buffer.append("_path_type TEXT,");
        buffer.append("_share_to_personal INTEGER,");
        buffer.append("_from TEXT,");
        buffer.append("_prefix_neid TEXT,");
        buffer.append("_completed_time TEXT,");
        buffer.append("_hash TEXT,");
        buffer.append("is_online_task INTEGER,");
        buffer.append("is_folder_task INTEGER,");
        buffer.append("is_oldversion_download INTEGER,");
        buffer.append("version TEXT,");
        buffer.append("is_url_task INTEGER,");
        buffer.append("link_download_url TEXT,");
        buffer.append("link_metadata_url TEXT,");
        buffer.append("link_delivery_code TEXT)");

        db.execSQL(buffer.toString());
    }

    private void createUploadedFileTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer(512);
        // One column and no key, so the same path can be inserted many times. UploadedFile uses
        // the literal string uploadedfile, so renaming TABLE_NAME_UPLOADED_FILE also requires
        // changing that class.
        sql.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_UPLOADED_FILE + " (");
        sql.append("_native_path TXET)");
        db.execSQL(sql.toString());
    }

    private void createUploadedFileIndex(SQLiteDatabase db) {
        // A plain, non-unique index that speeds the _native_path equality lookups made by
        // UploadedFile.
        StringBuffer sql = new StringBuffer("CREATE INDEX ");
        sql.append("index_native_path");
        sql.append(" ON ").append(TABLE_NAME_UPLOADED_FILE).append(" (");
        sql.append("_native_path").append(")");

        db.execSQL(sql.toString());

    }

    private void createTaskIndexes(SQLiteDatabase db) {
        // 64 is only the initial capacity; StringBuffer grows when a statement is longer.
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_id");
        buffer.append(" ON ").append(TABLE_NAME_TASK).append(" (");
        buffer.append("id").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_uid");
        buffer.append(" ON ").append(TABLE_NAME_TASK).append(" (");
        buffer.append("uid").append(")");

        db.execSQL(buffer.toString());
    }

    private void createPartIndex(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_tid");
        buffer.append(" ON ").append(TABLE_NAME_PART).append(" (");
        buffer.append("_tid").append(")");

        db.execSQL(buffer.toString());
    }

    private void createOfflineFileIndexes(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_offline_time");
        buffer.append(" ON ").append(TABLE_NAME_OFFLINE_FILE).append(" (");
        buffer.append("_offline_time").append(")");

        db.execSQL(buffer.toString());

        // setLength(0) empties the buffer for reuse, with the same effect as the fresh buffers the
        // other index methods allocate.
        buffer.setLength(0);
        // This UNIQUE index makes an insert with an _offline_path that is already stored fail.
        buffer.append("CREATE UNIQUE INDEX ");
        buffer.append("offlinefile_index");
        buffer.append(" ON ").append(TABLE_NAME_OFFLINE_FILE).append(" (");
        buffer.append("_offline_path").append(")");

        db.execSQL(buffer.toString());

    }

    /**
     * SQLite index names share one namespace across the whole database, so each index needs a name
     * no other table uses, for example index_parent here and index_path on the favorite table.
     */
    private void createMetadataIndexes(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_parent");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_parent").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_order");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_order").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_name");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_name").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_bytes");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_bytes").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_modified");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_modified").append(")");

        db.execSQL(buffer.toString());

        buffer.setLength(0);
        // Makes _path unique, so inserting a second metadata row with the same path fails.
        buffer.append("CREATE UNIQUE INDEX ");
        buffer.append("metadata_index");
        buffer.append(" ON ").append(TABLE_NAME_METADATA).append(" (");
        buffer.append("_path").append(")");

        db.execSQL(buffer.toString());
    }


    private void createFavoriteIndexes(SQLiteDatabase db) {
        // Non-unique, so several favorite rows may share a _path; this index only speeds lookups.
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_path");
        buffer.append(" ON ").append(TABLE_NAME_FAVORITE).append(" (");
        buffer.append("_path").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_user_id");
        buffer.append(" ON ").append(TABLE_NAME_FAVORITE).append(" (");
        buffer.append("_uid").append(")");

        db.execSQL(buffer.toString());


        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_latest_time");
        buffer.append(" ON ").append(TABLE_NAME_FAVORITE).append(" (");
        buffer.append("_latest_time").append(")");

        db.execSQL(buffer.toString());

        buffer = new StringBuffer(64);
        buffer.append("CREATE INDEX ");
        buffer.append("index_ctime");
        buffer.append(" ON ").append(TABLE_NAME_FAVORITE).append(" (");
        buffer.append("_ctime").append(")");

        db.execSQL(buffer.toString());
    }

}
