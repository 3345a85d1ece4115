/*
 * Holds one upload or download transfer task and stores it as a row of the SQLite table task
 * through the shared DatabaseManager. The static query methods build TaskInfo objects from rows
 * through queryTasks. save inserts a row, update rewrites the row matched by id, direction and
 * uid, and delete removes rows by id and uid. The same fields travel between processes through the
 * Parcelable methods, whose read and write order must stay in step. The add* methods run ALTER
 * TABLE statements that add the later columns which queryTasks, save and update rely on, while
 * folder tasks judge completion from their in-memory children.
 */
package com.zalsatec.model.trans;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.database.DatabaseManager;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务信息。
 */
public class TaskInfo implements Parcelable, Serializable {

    /**
     * Shared by every static and instance method and taken once, when the class is first loaded.
     */
    private static DatabaseManager dbHelper = DatabaseManager.getInstance();
    /**
     * These localized messages are filled in by the static block below from app resources during
     * class initialisation.
     */
    public static final String ERROR_PROTOCOL;
    public static final String ERROR_NETWORK;
    public static final String ERROR_TIMEOUT;
    public static final String ERROR_ILLEGAL_STATE;
    public static final String ERROR_SESSION;
    public static final String ERROR_FILE_LENGTH;
    public static final String ERROR_SPACE;
    public static final String ERROR_WRITE_PERMISSION;
    public static final String ERROR_FILE_NOT_FOUND;
    public static final String ERROR_FILE_NOT_FOUND_2;
    public static final String ERROR_FILE_NOT_FOUND_3;
    public static final String ERROR_FILE_NOT_FOUND_4;
    public static final String ERROR_UPLOAD_PERMISSION;
    public static final String ERROR_EMPTY_FILE;
    public static final String ERROR_BOX_SPACE;
    public static final String ERROR_ENT_SPACE;
    public static final String ERROR_CONTENT;
    public static final String ERROR_FILE_STORE;
    public static final String ERROR_UNKNOWN;
    public static final String ERROR_PATH_TOO_LONG;
    public static final String ERROR_LOCK_BY_OTHER;

    /** 任务方向，常量名会写入数据库。 */
    public enum Direction {
        /**
         * The constant name, D or U, is what goes into the direction column through name() in the
         * queries below, so renaming a constant would stop it matching stored rows.
         */
        D, U;
        // Longer names for the same constants, so the stored text stays "D"/"U"
        public static final Direction DOWNLOAD = D, UPLOAD = U;
    }

    static {
        // Runs at class initialisation, so AppContext.getInstance() must already return a live
        // context before any code touches TaskInfo, or initialising the class fails.
        Resources res = AppContext.getInstance().getResources();
        ERROR_PROTOCOL = res.getString(R.string.transport_error_protocol);
        ERROR_NETWORK = res.getString(R.string.transport_error_network);
        ERROR_TIMEOUT = res.getString(R.string.transport_error_timeout);
        ERROR_ILLEGAL_STATE = res
                .getString(R.string.transport_error_illegal_state);
        ERROR_SESSION = res.getString(R.string.transport_error_session);
        ERROR_FILE_LENGTH = res.getString(R.string.transport_error_file_length);
        ERROR_SPACE = res.getString(R.string.transport_error_space);
        ERROR_WRITE_PERMISSION = res
                .getString(R.string.transport_error_write_permission);
        ERROR_FILE_NOT_FOUND = res
                .getString(R.string.transport_error_file_not_found);
        ERROR_FILE_NOT_FOUND_2 = res
                .getString(R.string.transport_error_file_not_found2);
        ERROR_FILE_NOT_FOUND_3 = res
                .getString(R.string.transport_error_file_not_found3);
        ERROR_FILE_NOT_FOUND_4 = res
                .getString(R.string.transport_error_file_not_found4);
        ERROR_UPLOAD_PERMISSION = res
                .getString(R.string.transport_error_upload_permission);
        ERROR_EMPTY_FILE = res.getString(R.string.transport_error_empty_file);
        ERROR_BOX_SPACE = res.getString(R.string.transport_error_box_space);
        ERROR_ENT_SPACE = res.getString(R.string.transport_error_ent_space);
        ERROR_CONTENT = res.getString(R.string.transport_error_content);
        ERROR_FILE_STORE = res.getString(R.string.transport_error_file_store);
        ERROR_UNKNOWN = res.getString(R.string.transport_error_unknown);
        ERROR_PATH_TOO_LONG = res.getString(R.string.transport_error_path_toolong);
        ERROR_LOCK_BY_OTHER = res.getString(R.string.transport_error_lock_byother);
    }

    /**
     * Serves as the file path of the task: getDisplayName and getBaseName take the file name from
     * it, and together with uid (plus direction for update) it selects the database row.
     */
    public String id;
    public String uid;
    /**
     * Holds Direction.D.name() or Direction.U.name(), and the queries compare it as text.
     */
    public String direction;
    public String uploadBaseUrl = "";
    public String uploadName = "";
    public String remoteUrl = "";
    public String localPath = "";
    public String rev = "";
    /**
     * Bytes transferred so far and the total size; isFinished treats a non-folder task as complete
     * once both are non-zero and equal.
     */
    public long position;
    public long length;
    public int state;
    /**
     * Creation time in milliseconds, set by the constructor and written by save; update() never
     * rewrites it, and loadAllByUid sorts by it.
     */
    public long time;
    public String error;
    /**
     * Sent as the neid parameter of the preview URL and mixed into its signature.
     */
    public int neid;
    public String pathType;
    public String from;

    /** 共享组文档的neid。 */
    public String prefixNeid;
    /** 文档同步完成时间。 */
    public String completedTime;
    /** 文档同步完成后可用于使用之前判断是否重新下载的hash值。 */
    public String hash;

    /**
     * Carried through the parcel but neither stored in nor read from the database.
     */
    public int reservedInt;

    /**
     * 是否是文件夹同步
     */
    public int isFolderTask;

    /**
     * 是否是旧版本下载
     */
    public int isOldversionDownload;

    public String version;

    /**
     * Like reservedFlagX, reservedIntAc and reservedLongAd, it only gets a default in the
     * constructor; the database and parcel code leave it out.
     */
    public boolean reservedFlagS;

    /**
     * 标志任务是否完成。
     */
    public boolean done;

    /**
     * Kept only in memory; no save, load or parcel step writes or restores it.
     */
    public TaskInfo parent;

    /** 记录子任务。 */
    public List<TaskInfo> children = new ArrayList<TaskInfo>();

    /**
     * 是否共享到个人
     */
    public boolean shareToPersonal = true;

    public boolean reservedFlagX;

    public String linkDownloadUrl;
    public String linkMetadataUrl;
    public String linkDeliveryCode;

    public int isUrlTask;

    public int reservedIntAc;

    public long reservedLongAd;

    /** Bytes moved since the transfer list last showed this task (in memory only). */
    public long speed;

    /** Row style the transfer list gives the task (2: upload row; in memory only). */
    public int displayType;

    /**
     * Gives the non-key fields non-null defaults, so a task built here or from a parcel has empty
     * strings rather than null where no value arrives; id, uid, direction and the three link
     * fields stay null.
     */
    public TaskInfo() {
        state = 1;
        time = System.currentTimeMillis();
        error = "";
        neid = 0;
        pathType = "";
        from = "";
        prefixNeid = "";
        completedTime = "";
        hash = "";
        reservedInt = 0;
        isFolderTask = 0;
        isOldversionDownload = 0;
        version = "";
        reservedFlagS = false;
        done = false;
        children = new ArrayList<TaskInfo>();
        shareToPersonal = true;
        reservedFlagX = false;
        isUrlTask = 0;
        reservedIntAc = 0;
        reservedLongAd = 0;
    }

    /**
     * If uploadName is empty, returns the file name part of id; otherwise returns uploadName
     * followed by a dot and the extension FileTypeUtils finds in id, or uploadName alone when id
     * has no extension.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(uploadName)) {
            return StringUtils.getFileName(id);
        } else {
            String ext = FileTypeUtils.getExtension(id);
            if (TextUtils.isEmpty(ext)) {
                return uploadName;
            } else {
                return String.format("%1$s.%2$s", uploadName, ext);
            }
        }
    }

    /**
     * Takes the file name of id and cuts it at the last dot, so report.v2.pdf gives report.v2,
     * README stays README, and .profile gives an empty string.
     */
    public String getBaseName() {
        String name = StringUtils.getFileName(id);
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex == -1) {
            return name;
        } else {
            return name.substring(0, dotIndex);
        }
    }

    /**
     * Builds a download-router link for remoteUrl on the configured server, and previewable files
     * get extra timestamp, checksign and op=preview parameters. Only remoteUrl goes through
     * encodePath; the other values are appended as they are.
     */
    public String getPreviewUrl() {
        String baseUrl = ServerConfig.getInstance().getBaseUrl();

        String url;
        if (FileTypeUtils.isPreviewable(remoteUrl)) {
            // The signature hashes this same timestamp, so each call yields a new URL and the sent
            // timestamp must be the signed one.
            long timestamp = System.currentTimeMillis();
            // 预览链接附带带时间戳的签名
            String sign = timestamp + "_" + neid + "_" + AppContext.userId + "_SIGN_SALT";
            sign = FileHasher.md5Hex(sign);
            url = baseUrl + "/dl_router/databox/" + StringUtils.encodePath(remoteUrl)
                    + "?path_type=" + pathType + "&rev=" + rev + "&from=" + from + "&neid=" + neid
                    + "&prefix_neid=" + prefixNeid + "&confirm=yes&timestamp=" + timestamp
                    + "&checksign=" + sign + "&op=preview";
        } else {
            url = baseUrl + "/dl_router/databox/" + StringUtils.encodePath(remoteUrl)
                    + "?path_type=" + pathType + "&rev=" + rev + "&from=" + from + "&neid=" + neid
                    + "&prefix_neid=" + prefixNeid + "&confirm=yes";
        }
        return url;
    }

    /**
     * 任务是否完成。
     * 
     * @return 是否完成。
     */
    public boolean isFinished() {
        // A folder task counts as finished when it is flagged done, or when it has at least one
        // child and every child is finished by the same rule, checked recursively; an empty
        // children list counts as unfinished.
        if (isFolderTask == 1) {
            if (done) {
                return true;
            }
            if (children.size() == 0) {
                return false;
            }
            for (TaskInfo task : children) {
                if (!task.isFinished()) {
                    return false;
                }
            }
            return true;
        } else {
            // A single file is finished when done is set or when both counters are non-zero and
            // equal. For example, length 2048 with position 2048 is finished, while length 0 with
            // position 0 is not unless done is set.
            return done
                    || (length != 0 && position != 0 && length == position);
        }
    }

    /**
     * 按用户获取所有任务。
     * 
     * @param uid 用户uid。
     * @return 任务列表。
     */
    public static List<TaskInfo> loadAllByUid(String uid) {
        // Orders by the time column ascending, oldest task first.
        return queryTasks("uid=?", new String[] {
                uid
        }, null, null, "time", null);
    }

    /**
     * 按用户按方向获取所有任务。
     * 
     * @param uid 用户uid。
     * @param type 任务方向。
     * @return 任务列表。
     */
    public static List<TaskInfo> loadByUidAndDirection(String uid, int type) {
        // Type 0 maps to download and any other value to upload; results come newest first by the
        // _completed_time text.
        Direction d = Direction.D;
        if (type != 0) {
            d = Direction.U;
        }
        return queryTasks("uid=? AND direction=?", new String[] {
                uid, d.name()
        }, null, null, "_completed_time DESC", null);
    }

    /**
     * 按用户获取下载任务。
     * 
     * @param uid 用户uid。
     * @return 任务列表。
     */
    public static List<TaskInfo> loadDownloadsByUid(String uid) {
        // No ordering is given, so rows come back in whatever order SQLite returns them.
        return queryTasks("uid=? AND direction=?", new String[] {
                uid, Direction.D.name()
        }, null, null, null, null);
    }

    /**
     * 按用户和id获取指定的任务。
     * 
     * @param id 任务id。
     * @param uid 用户uid。
     * @return 指定的任务。
     */
    public static TaskInfo findById(String id, String uid) {
        // Matches on id and uid only, so when an upload and a download share the id, which one
        // comes first is undefined without an ORDER BY; returns null when nothing matches.
        List<TaskInfo> list = queryTasks("id=? AND uid=?", new String[] {
                id, uid
        }, null, null, null, null);
        if (list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 按用户和id获取指定的任务。
     * 
     * @param id 任务id。
     * @param direction 任务方向。
     * @param uid 用户uid。
     * @return 指定的任务。
     */
    public static TaskInfo findByIdDirectionUid(String id, String direction,
            String uid) {
        // direction is compared as text, so callers pass Direction.D.name() or Direction.U.name();
        // the method returns null when no row matches.
        List<TaskInfo> list = queryTasks("id=? AND direction=? AND uid=?",
                new String[] {
                        id, direction, uid
                }, null, null, null, null);
        if (list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 执行一条Query语句，并返回结果列表。
     * 
     * @param selection 查询条件。
     * @param selectionArgs 查询参数。
     * @param groupBy 分组。
     * @param having 分组过滤。
     * @param orderBy 排序。
     * @param limit 数量限制。
     * @return 任务列表。
     */
    public static List<TaskInfo> queryTasks(String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy,
            String limit) {
        // Reads all columns of task and copies each known one into a fresh TaskInfo; fields
        // without a column, such as reservedInt, done and children, keep the constructor defaults.
        // Every column named below, including those the add* methods create, must exist, because
        // getColumnIndex returns -1 for a missing one.
        Cursor c = dbHelper.query("task", null, selection,
                selectionArgs, groupBy, having, orderBy, limit);
        List<TaskInfo> list = new ArrayList<TaskInfo>();
        while (c.moveToNext()) {
            TaskInfo task = new TaskInfo();
            task.id = c.getString(c.getColumnIndex("id"));
            task.uid = c.getString(c.getColumnIndex("uid"));
            task.direction = c.getString(c
                    .getColumnIndex("direction"));
            task.uploadBaseUrl = c.getString(c
                    .getColumnIndex("upload_base_url"));
            task.uploadName = c.getString(c
                    .getColumnIndex("upload_name"));
            task.remoteUrl = c.getString(c
                    .getColumnIndex("remote_url"));
            task.localPath = c.getString(c
                    .getColumnIndex("local_path"));
            task.rev = c.getString(c.getColumnIndex("rev"));
            task.position = c.getLong(c
                    .getColumnIndex("position"));
            task.length = c.getLong(c
                    .getColumnIndex("length"));
            task.state = c.getInt(c.getColumnIndex("state"));
            task.time = c.getLong(c.getColumnIndex("time"));
            task.error = c.getString(c
                    .getColumnIndex("error"));
            task.neid = c.getInt(c.getColumnIndex("_neid"));
            task.pathType = c.getString(c
                    .getColumnIndex("_path_type"));
            // Stored as an integer flag, so any non-zero value reads back as true.
            task.shareToPersonal = c.getInt(c
                    .getColumnIndex("_share_to_personal")) != 0;
            task.from = c.getString(c
                    .getColumnIndex("_from"));
            task.prefixNeid = c.getString(c
                    .getColumnIndex("_prefix_neid"));
            task.completedTime = c
                    .getString(c
                            .getColumnIndex("_completed_time"));
            task.hash = c.getString(c
                    .getColumnIndex("_hash"));
            task.isFolderTask = c.getInt(c
                    .getColumnIndex("is_folder_task"));
            task.isOldversionDownload = c
                    .getInt(c
                            .getColumnIndex("is_oldversion_download"));
            task.version = c
                    .getString(c
                            .getColumnIndex("version"));
            task.isUrlTask = c.getInt(c
                    .getColumnIndex("is_url_task"));
            task.linkDownloadUrl = c.getString(c
                    .getColumnIndex("link_download_url"));
            task.linkMetadataUrl = c.getString(c
                    .getColumnIndex("link_metadata_url"));
            task.linkDeliveryCode = c.getString(c
                    .getColumnIndex("link_delivery_code"));

            list.add(task);
        }
        // Closed only after all rows are copied; the returned list holds plain objects and stays
        // usable afterwards.
        c.close();
        return list;
    }

    /**
     * 保存一个任务。
     */
    public void save() {
        // Writes every stored column as a new row. A task that is already stored is changed
        // through update(), which finds it by id, direction and uid.
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("uid", uid);
        values.put("direction", direction);
        values.put("upload_base_url", uploadBaseUrl);
        values.put("upload_name", uploadName);
        values.put("remote_url", remoteUrl);
        values.put("local_path", localPath);
        values.put("rev", rev);
        values.put("position", position);
        values.put("length", length);
        values.put("state", state);
        values.put("time", time);
        values.put("error", error);
        values.put("_neid", neid);
        values.put("_path_type", pathType);
        // The boolean is stored as a flag that queryTasks reads back with getInt(...) != 0.
        values.put("_share_to_personal", shareToPersonal);
        values.put("_from", from);
        values.put("_prefix_neid", prefixNeid);
        values.put("_completed_time", completedTime);
        values.put("_hash", hash);
        values.put("is_folder_task", isFolderTask);
        values.put("is_oldversion_download", isOldversionDownload);
        values.put("version", version);
        values.put("is_url_task", isUrlTask);
        values.put("link_download_url", linkDownloadUrl);
        values.put("link_metadata_url", linkMetadataUrl);
        values.put("link_delivery_code", linkDeliveryCode);

        dbHelper.insert("task", values);
    }

    /**
     * 更新任务。
     */
    public void update() {
        // The key columns id, direction and uid form the match and are not rewritten, and time
        // also stays as first saved.
        String whereClause = "id=? AND direction=? AND uid=?";
        String[] whereArgs = new String[] {
                id, direction, uid
        };
        ContentValues values = new ContentValues();
        values.put("upload_base_url", uploadBaseUrl);
        values.put("upload_name", uploadName);
        values.put("remote_url", remoteUrl);
        values.put("local_path", localPath);
        values.put("rev", rev);
        values.put("position", position);
        values.put("length", length);
        values.put("state", state);
        values.put("error", error);
        values.put("_neid", neid);
        values.put("_path_type", pathType);
        values.put("_share_to_personal", shareToPersonal);
        values.put("_from", from);
        values.put("_prefix_neid", prefixNeid);
        values.put("_completed_time", completedTime);
        values.put("_hash", hash);
        values.put("is_folder_task", isFolderTask);
        values.put("is_oldversion_download", isOldversionDownload);
        values.put("version", version);
        values.put("is_url_task", isUrlTask);
        values.put("link_download_url", linkDownloadUrl);
        values.put("link_metadata_url", linkMetadataUrl);
        values.put("link_delivery_code", linkDeliveryCode);

        dbHelper.update("task", values, whereClause,
                whereArgs);
    }

    /**
     * 删除任务。
     */
    public void delete() {
        // direction is not part of the match, so rows of both directions with this id and uid are
        // removed.
        String whereClause = "id=? AND uid=?";
        String[] whereArgs = new String[] {
                id, uid
        };
        dbHelper.delete("task", whereClause, whereArgs);
    }

    /**
     * 删除某用户下载任务。
     * 
     * @param uid 用户uid。
     */
    public static void deleteDownloadsByUid(String uid) {
        // Removes every download row of the user and leaves the uploads.
        String whereClause = "uid=? AND direction=?";
        String[] whereArgs = new String[] {
                uid, Direction.D.name()
        };
        dbHelper.delete("task", whereClause, whereArgs);
    }

    /**
     * Calls this() first so that fields the parcel does not carry get constructor defaults. The
     * reads must follow the exact types and order of writeToParcel; for example, reading a long
     * where an int was written shifts every later field.
     */
    public TaskInfo(Parcel in) {
        this();
        id = in.readString();
        uid = in.readString();
        direction = in.readString();
        uploadBaseUrl = in.readString();
        uploadName = in.readString();
        remoteUrl = in.readString();
        localPath = in.readString();
        rev = in.readString();
        position = in.readLong();
        length = in.readLong();
        state = in.readInt();
        time = in.readLong();
        error = in.readString();
        neid = in.readInt();
        pathType = in.readString();
        // shareToPersonal travels as one byte, with 1 for true.
        shareToPersonal = in.readByte() != 0;
        from = in.readString();
        prefixNeid = in.readString();
        completedTime = in.readString();
        hash = in.readString();
        reservedInt = in.readInt();
        isFolderTask = in.readInt();
        isOldversionDownload = in.readInt();
        version = in.readString();
        isUrlTask = in.readInt();
        linkDownloadUrl = in.readString();
        linkMetadataUrl = in.readString();
        linkDeliveryCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and types here are the contract with the Parcel constructor, so a field added
        // to one must be added at the same position in the other.
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(direction);
        dest.writeString(uploadBaseUrl);
        dest.writeString(uploadName);
        dest.writeString(remoteUrl);
        dest.writeString(localPath);
        dest.writeString(rev);
        dest.writeLong(position);
        dest.writeLong(length);
        dest.writeInt(state);
        dest.writeLong(time);
        dest.writeString(error);
        dest.writeInt(neid);
        dest.writeString(pathType);
        dest.writeByte((byte) (shareToPersonal ? 1 : 0));
        dest.writeString(from);
        dest.writeString(prefixNeid);
        dest.writeString(completedTime);
        dest.writeString(hash);
        dest.writeInt(reservedInt);
        dest.writeInt(isFolderTask);
        dest.writeInt(isOldversionDownload);
        dest.writeString(version);
        dest.writeInt(isUrlTask);
        dest.writeString(linkDownloadUrl);
        dest.writeString(linkMetadataUrl);
        dest.writeString(linkDeliveryCode);
    }

    /**
     * createFromParcel goes through parseTask to the Parcel constructor, and newArray returns an
     * array of the requested size with null slots.
     */
    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {

        public TaskInfo parseTask(Parcel parcel) {
            return new TaskInfo(parcel);
        }

        public TaskInfo[] newTaskArray(int size) {
            return new TaskInfo[size];
        }

        @Override
        public TaskInfo createFromParcel(Parcel parcel) {
            return parseTask(parcel);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return newTaskArray(size);
        }
    };

    /**
     * Schema upgrade steps, each adding columns that queryTasks, save and update read or write.
     * This one and the next three let SQL errors, such as a column that already exists, reach the
     * caller.
     */
    public static void addUploadColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task ADD COLUMN upload_base_url Text");
        db.execSQL("ALTER TABLE task ADD COLUMN upload_name Text");
    }

    public static void addNeidAndSharingColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task ADD COLUMN _neid Integer");
        db.execSQL("ALTER TABLE task ADD COLUMN _path_type Text");
        db.execSQL("ALTER TABLE task ADD COLUMN _share_to_personal Integer");
        db.execSQL("ALTER TABLE task ADD COLUMN _from Integer");
    }

    public static void addPrefixNeidColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task ADD COLUMN _prefix_neid Text");
    }

    public static void addCompletionColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task ADD COLUMN _completed_time Text");
        db.execSQL("ALTER TABLE task ADD COLUMN _hash Text");
    }

    /**
     * This and the following migrations catch and print any error, so running one again on a table
     * that already has the column does not stop the upgrade.
     */
    public static void addOnlineTaskColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE task ADD COLUMN is_online_task Integer");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addFolderTaskColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE task ADD COLUMN is_folder_task Integer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both statements share one try, so if the first fails the second is not run; the same holds
     * for the four statements of addUrlTaskColumns.
     */
    public static void addOldVersionColumns(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE task ADD COLUMN is_oldversion_download Integer");
            db.execSQL("ALTER TABLE task ADD COLUMN version Text");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addUrlTaskColumns(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE task ADD COLUMN is_url_task Integer");
            db.execSQL("ALTER TABLE task ADD COLUMN link_download_url Text");
            db.execSQL("ALTER TABLE task ADD COLUMN link_metadata_url Text");
            db.execSQL("ALTER TABLE task ADD COLUMN link_delivery_code Text");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
