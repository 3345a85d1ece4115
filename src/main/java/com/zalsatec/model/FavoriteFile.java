/*
 * Stores the user's favorite and recently browsed files as rows of a local "favorite" table, and
 * builds those records from file entities, server JSON and old database cursors. Records enter
 * through fromFileEntity, copyFromEntity, fromJson or the cursor readers. They are written with
 * saveOrUpdate, which uses existsInDb to choose insert or update. update and delete key a row by
 * neid and user, or by name and user when recentFileType is 1. One row carries both flags:
 * collection for favorites and recentBrowse for the recent list. The ALTER TABLE helpers add the
 * columns that queryFavorites reads, and sendOperation passes favorite actions to BatchQueryTask
 * on AsyncOperationEngine.
 */
package com.zalsatec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.api.file.BatchQueryTask;
import com.zalsatec.model.database.DatabaseManager;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and are read and written directly by the static helpers; their initial values
 * are what a record keeps for any column its source does not set.
 */
public class FavoriteFile implements Serializable {
    /**
     * Single DatabaseManager shared by every query, insert, update and delete on the "favorite"
     * table; being static, it is not part of a serialized instance.
     */
    private static DatabaseManager database = DatabaseManager.getInstance();
    public int fileType;
    /**
     * Its toString() result is the ORDER BY clause that listByBrowseType uses for both favorites
     * and the recent list.
     */
    public static final FileEntity.FileSortOrder latestTimeKey = new FileEntity.FileSortOrder("_latest_time", false);
    public static final FileEntity.FileSortOrder ctimeKey = new FileEntity.FileSortOrder("_ctime", false);
    /**
     * Picks the icon variant in getIconResId: 0, 1, 2 or 3, and 4 have their own drawables, and
     * any other value falls back to the base icon.
     */
    public int folderDcType;
    /**
     * Filled only by fromCursor from the _id column; fixNullDeliveryCodes uses it to target one
     * row.
     */
    public String localId;
    public String name;
    public String path = "";
    public String rev = "";
    public long bytes = 0L;
    public String hash = "";
    public int accessMode = 0;
    public String userId = "";
    public String deliveryCode;
    public Boolean isDir = false;
    /**
     * isLocked treats null, "" and "0" as unlocked.
     */
    public String lockUid = "0";
    public String modifyTime;
    /**
     * fromRecentCursor sets 1, 2 or 3, markSynced moves 2 to 4 and 3 to 5, and hasUpdate is true
     * only for 2 and 3.
     */
    public int state = 1;
    /**
     * Part of the row key in update and delete when recentFileType is not 1; -1 marks a record
     * whose source gave no neid.
     */
    public int neid = -1;
    public String pathType = "";
    public Boolean shareToPersonal = true;
    public String from = "";
    public String prefixNeid = "";
    /**
     * 1 marks a favorite; removeRecord keeps the row while this is 1.
     */
    public int collection = 0;
    /**
     * 1 marks an entry of the recent list; insert caps how many rows carry it.
     */
    public int recentBrowse = 0;
    /**
     * Set by markRecentlyBrowsed and used as the sort key of listByBrowseType.
     */
    public String latestTime = "";
    public String ctime = "";
    public int onlineId = -1;
    public String title = "";
    public Boolean isTeam = false;
    public Boolean isShared = false;
    public boolean isFlagged = false;
    public boolean isDelete = false;
    public String version;
    public int accessRestriction = 0;
    public String linkDate = "";
    public String linkPerson = "";
    public boolean isVirus = false;
    /**
     * A value of 1 switches the row key from neid and user to name and user in existsInDb, update
     * and delete, and sends action 7 with a path from sendFavoriteOperation.
     */
    public int recentFileType = 0;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRev() {
        return this.rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public long getBytes() {
        return this.bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getAccessMode() {
        return this.accessMode;
    }

    public void setAccessMode(int accessMode) {
        this.accessMode = accessMode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLockUid(String uid) {
        this.lockUid = uid;
    }

    public String getLockUid() {
        return this.lockUid;
    }

    public void setDeliveryCode(String code) {
        this.deliveryCode = code;
    }

    public String getDeliveryCode() {
        return this.deliveryCode;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Boolean getIsDir() {
        return this.isDir;
    }

    public void setIsDir(Boolean isDir) {
        this.isDir = isDir;
    }

    public String getModifyTime() {
        return this.modifyTime;
    }

    /**
     * True for states 2 and 3, the values fromRecentCursor gives to deleted and changed rows.
     */
    public boolean hasUpdate() {
        return this.state == 2 || this.state == 3;
    }

    /**
     * Any state other than 2 or 3 is left as it is; for example, 2 becomes 4 and 1 stays 1.
     */
    public void markSynced() {
        if (this.state == 2) {
            this.state = 4;
        } else if (this.state == 3) {
            this.state = 5;
        }
    }

    /**
     * A collectionFlag of 2 shows the reformatted bookmark time, and for a directory that time
     * alone; any other flag shows the size and latestTime unchanged.
     */
    public String getDisplayInfo(int collectionFlag) {
        String size = StorageUtil.formatSize(this.bytes);
        String time;
        if (collectionFlag == 2) {
            // Turns "YYYY-MM-DDThh:mm:ss+hhmm" into "YYYY-MM-DD hh:mm", dropping the seconds and a
            // plus-sign offset written without a colon; any other form is left unchanged.
            time = this.ctime.replaceAll("(\\d{2,4}\\-\\d{2}\\-\\d{2})T(\\d{2}:\\d{2}):\\d{2}\\+\\d{2}\\d{2}", "$1 $2");
            if (this.isDir) {
                return time;
            }
        } else {
            time = this.latestTime;
        }
        return size + "  " + time;
    }

    public boolean hasDeliveryCode() {
        return !TextUtils.isEmpty(this.deliveryCode);
    }

    /**
     * Only a non-empty lockUid other than "0" counts as locked.
     */
    public boolean isLocked() {
        if(this.lockUid == null || this.lockUid.equals("")){
            return false;
        }
        // this.lockUid 不为null、空
        return ! "0".equals(this.lockUid);
    }

    /**
     * Folders get a team, shared or plain icon family, and each family then picks a variant by
     * folderDcType. Files get their icon from the path's extension.
     */
    public int getIconResId() {
        int iconResId;
        if (this.isDir) {
            // The team check comes first, so a folder that is both team and shared gets a team
            // icon. With a null isTeam neither of the first two branches applies, and the plain
            // folder icon is used.
            if (this.isTeam != null && this.isTeam) {
                if (folderDcType == 0) {
                    iconResId = R.drawable.img_team;
                } else if (folderDcType == 1) {
                    iconResId = R.drawable.img_team_native;
                } else if (folderDcType == 2 || folderDcType == 3) {
                    iconResId = R.drawable.img_team_outside;
                } else if (folderDcType == 4) {
                    // Variant 4 uses the same team drawable in all three families.
                    iconResId = R.drawable.img_team_ronghe;
                } else {
                    iconResId = R.drawable.img_team;
                }
            } else if (this.isTeam != null && this.isShared != null && this.isShared && !this.isTeam) {
                if (folderDcType == 0) {
                    iconResId = R.drawable.img_shared;
                } else if (folderDcType == 1) {
                    iconResId = R.drawable.img_shared_native;
                } else if (folderDcType == 2 || folderDcType == 3) {
                    iconResId = R.drawable.img_shared_outside;
                } else if (folderDcType == 4) {
                    iconResId = R.drawable.img_team_ronghe;
                } else {
                    iconResId = R.drawable.img_shared;
                }
            } else {
                if (folderDcType == 0) {
                    iconResId = R.drawable.img_folder;
                } else if (folderDcType == 1) {
                    iconResId = R.drawable.img_folder_native;
                } else if (folderDcType == 2 || folderDcType == 3) {
                    iconResId = R.drawable.img_folder_outside;
                } else if (folderDcType == 4) {
                    iconResId = R.drawable.img_team_ronghe;
                } else {
                    iconResId = R.drawable.img_folder;
                }
            }
        } else {
            // The lower-cased, encoded path gets a leading slash so MimeTypeMap can read the
            // extension after its last dot as if from a URL.
            String extension = MimeTypeMap.getFileExtensionFromUrl(("/" + StringUtils.encodePath(path)).toLowerCase(Locale.getDefault()));
            // A purely numeric "extension" is not a real one, so the full path is used instead
            if (Pattern.compile("^[1-9]\\d*").matcher(extension).matches()) {
                // For example, "backup.123" yields "123", which matches, so the full path is used;
                // "0" or "012" does not match, because the first digit must be 1 to 9.
                iconResId = FileUtils.getIconByExtension("/" + StringUtils.encodePath(path));
            } else {
                iconResId = FileUtils.getIconByExtension(extension);
            }
        }

        return iconResId;
    }

    /**
     * Tests the same accessMode bit as isPreviewable.
     */
    public boolean hasEditAccess() {
        return BitFlags.isBit1(this.accessMode);
    }

    /**
     * Tests the same accessMode bit as isDownloadable.
     */
    public boolean hasShareAccess() {
        return BitFlags.isBit4(this.accessMode);
    }

    /**
     * The current time in whole seconds, as a string, is formatted by CommonUtils and stored as
     * latestTime, and the row is then inserted or updated.
     */
    public static void markRecentlyBrowsed(FavoriteFile f) {
        f.recentBrowse = 1;
        f.latestTime = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000), "");
        f.saveOrUpdate();
    }

    /**
     * Alias of markRecentlyBrowsed.
     */
    public static void markRecentBrowse(FavoriteFile f) {
        markRecentlyBrowsed(f);
    }

    /** Records an opened file in the recent list, keeping what is stored about it. */
    public static void addToRecent(FileEntity e) {
        // Looks the file up by neid for the current user, so a stored row keeps its favorite flag,
        // online id and link fields while its file data is refreshed.
        FavoriteFile f = FavoriteFile.findByNeid(e.neid, AppContext.userId);
        if (f == null) {
            f = FavoriteFile.fromFileEntity(e);
            // For a new row, the entity's bookmark flag overrides the collection value that
            // fromFileEntity derived from onlineId.
            f.collection = e.isBookmark ? 1 : 0;
        } else {
            f.copyFromEntity(e);
        }
        markRecentlyBrowsed(f);
    }

    /**
     * Alias of markRecentlyBrowsed for a record that is already built.
     */
    public static void addToRecent(FavoriteFile f) {
        markRecentlyBrowsed(f);
    }

    /**
     * Alias of addToRecent(FileEntity).
     */
    public static void add(FileEntity e) {
        addToRecent(e);
    }

    /**
     * Alias of addToRecent(FileEntity).
     */
    public static void record(FileEntity e) {
        addToRecent(e);
    }

    /** Takes it off the recent list; a row that is no favorite either is deleted. */
    public void removeRecord() {
        // Cleared first, so a favorite row that is kept is written back without its recent mark.
        this.recentBrowse = 0;
        if (this.collection == 1) {
            this.update();
        } else {
            this.delete();
        }
    }

    /**
     * Alias of copyFromEntity.
     */
    public void updateFrom(FileEntity e) {
        copyFromEntity(e);
    }

    /**
     * Alias of copyFrom.
     */
    public void mergeFrom(FavoriteFile f) {
        copyFrom(f);
    }

    /**
     * Null-safe form of isDir; a null value counts as not a directory.
     */
    public boolean isDir() {
        return this.isDir != null && this.isDir;
    }

    public boolean isFolder() {
        return isDir();
    }

    public int getPermission() {
        return this.accessMode;
    }

    /**
     * Needs both the accessMode bit and a name that FileTypeUtils accepts as previewable.
     */
    public boolean isPreviewable() {
        return BitFlags.isBit1(this.accessMode) && FileTypeUtils.isPreviewable(this.name);
    }

    public boolean isDownloadable() {
        return BitFlags.isBit4(this.accessMode);
    }

    /**
     * The record built here is only sent to the server and is never saved to the table.
     */
    public static void sendFromEntity(FileEntity e) {
        FavoriteFile favorite = FavoriteFile.fromFileEntity(e);
        sendFavoriteOperation(favorite);
    }

    /**
     * Picks the action: 7 with the record's path, an empty path type and no neids when
     * recentFileType is 1; otherwise 4 when FileTypeUtils sees the name as a directory name;
     * otherwise 1, all with the single neid.
     */
    public static void sendFavoriteOperation(FavoriteFile f) {
        int action = 1;
        // The int neid is widened into a one-element long array.
        long[] neid = new long[]{ f.neid };
        String batchPathType = null;
        String batchPath = null;

        if ( f.recentFileType == 1) {
            action = 7;
            batchPath = f.path;
            batchPathType = "";
            neid = null;
        } else if (FileTypeUtils.isDirectoryName(f.name)) {
            action = 4;
        }
        sendOperation(action, neid, batchPath, batchPathType);
    }

    /**
     * Always sends action 4 with the neids in the collection's iteration order; an empty
     * collection gives a zero-length array.
     */
    public static void submitBatch(Collection<FileEntity> fs) {
        long[] files = new long[fs.size()];
        int i = 0;
        for (FileEntity e : fs) {
            files[i++] = e.neid;
        }
        sendOperation(4, files, null, null);
    }

    /**
     * The callback ignores its result, so callers learn nothing about success or failure, and the
     * task runs on AsyncOperationEngine.
     */
    private static void sendOperation(int action, long[] neids, String path, String pathType) {
        BatchQueryTask task = new BatchQueryTask(action, neids, path, pathType, new BatchQueryTask.BatchCallback() {
            @Override
            public void onResult(int ret, JSONObject data) {
            }
        });
        AsyncOperationEngine.execute(task);
    }

    /**
     * Builds a new record for the current user, not the entity's owner. recentBrowse, latestTime
     * and ctime keep their defaults.
     */
    public static FavoriteFile fromFileEntity(FileEntity e) {
        FavoriteFile favorite = new FavoriteFile();
        favorite.setPath(e.path);
        favorite.setBytes(e.bytes);
        favorite.setDeliveryCode(e.deliveryCode);
        favorite.setAccessMode(e.accessMode);
        favorite.setHash(e.hash);
        favorite.setModifyTime(e.modifyTime);
        favorite.setName(e.name);
        favorite.setRev(e.rev);
        favorite.setLockUid(e.lockUid);
        favorite.setUserId(AppContext.userId);
        favorite.setIsDir(e.isDir);
        favorite.neid = e.neid;
        favorite.pathType = e.pathType;
        favorite.from = e.from;
        favorite.shareToPersonal = e.shareToPersonal;
        favorite.isShared = e.isShared;
        favorite.isTeam = e.isTeam;
        favorite.prefixNeid = e.prefixNeid;
        favorite.version = e.version;
        favorite.folderDcType = e.folderDcType;
        favorite.onlineId = e.onlineId;
        // Any non-zero onlineId counts as a favorite: an entity onlineId of 0 gives collection 0,
        // while 5 or -1 gives 1.
        favorite.collection = e.onlineId != 0 ? 1 : 0;
        favorite.isVirus = e.isVirus;
        return favorite;
    }

    /**
     * Copies the same file data as fromFileEntity but leaves collection, onlineId, recentBrowse,
     * latestTime, ctime and the link fields alone, so a stored row keeps its favorite and recent
     * status.
     */
    public void copyFromEntity(FileEntity e) {
        this.setPath(e.path);
        this.setBytes(e.bytes);
        this.setDeliveryCode(e.deliveryCode);
        this.setAccessMode(e.accessMode);
        this.setHash(e.hash);
        this.setModifyTime(e.modifyTime);
        this.setName(e.name);
        this.setRev(e.rev);
        this.setLockUid(e.lockUid);
        this.setUserId(AppContext.userId);
        this.setIsDir(e.isDir);
        this.neid = e.neid;
        this.pathType = e.pathType;
        this.from = e.from;
        this.shareToPersonal = e.shareToPersonal;
        this.isShared = e.isShared;
        this.isTeam = e.isTeam;
        this.prefixNeid = e.prefixNeid;
        this.version = e.version;
        this.folderDcType = e.folderDcType;
        this.isVirus = e.isVirus;
    }

    /**
     * Copies file data and favorite state from another record, but not recentBrowse, ctime, title,
     * fileType, recentFileType, state or localId; userId is always set to the current user.
     */
    public void copyFrom(FavoriteFile f) {
        this.setPath(f.path);
        this.setBytes(f.bytes);
        this.setDeliveryCode(f.deliveryCode);
        this.setAccessMode(f.accessMode);
        this.setHash(f.hash);
        this.setModifyTime(f.modifyTime);
        this.setName(f.name);
        this.setRev(f.rev);
        this.setLockUid(f.lockUid);
        this.setUserId(AppContext.userId);
        this.setIsDir(f.isDir);
        this.neid = f.neid;
        this.pathType = f.pathType;
        this.from = f.from;
        this.shareToPersonal = f.shareToPersonal;
        this.isShared = f.isShared;
        this.isTeam = f.isTeam;
        this.prefixNeid = f.prefixNeid;
        this.version = f.version;
        this.folderDcType = f.folderDcType;
        this.collection = f.collection;
        this.onlineId = f.onlineId;
        this.linkDate = f.linkDate;
        this.linkPerson = f.linkPerson;
        this.latestTime = f.latestTime;
        this.isVirus = f.isVirus;
        this.isDelete = f.isDelete;
    }

    /**
     * Builds a favorite from one server item; missing keys give optInt's 0, optBoolean's false and
     * optString's empty string, and collection is always set to 1.
     */
    public static FavoriteFile fromJson(JSONObject json) {
        FavoriteFile favorite = new FavoriteFile();
        favorite.userId = AppContext.userId;
        favorite.accessMode = json.optInt("access_mode");
        favorite.ctime = json.optString("bookmark_createtime");
        // The bookmark id becomes onlineId, and a missing id gives 0.
        favorite.onlineId = json.optInt("bookmark_id");
        favorite.neid = json.optInt("neid");
        favorite.bytes = json.optLong("bytes");
        favorite.deliveryCode = json.optString("delivery_code");
        // optString turns a JSON null into the text "null", which is cleared to "" here and again
        // for hash and pathType.
        if (favorite.deliveryCode != null && favorite.deliveryCode.equalsIgnoreCase("null")) {
            favorite.deliveryCode = "";
        }
        favorite.hash = json.optString("hash");
        if (favorite.hash != null && favorite.hash.equalsIgnoreCase("null")) {
            favorite.hash = "";
        }
        favorite.isDir = json.optBoolean("is_dir");

        String modifyTime = json.optString("modified");
        if (TextUtils.isEmpty(modifyTime)) {
            modifyTime = "";
        } else {
            // The value is rebuilt as group 1 and group 2 joined by a space, first trying
            // FileEntity.DATE_TIME_PATTERN and then DATE_PATTERN; if neither matches, the raw text
            // is kept.
            Matcher dateTimeMatcher = FileEntity.DATE_TIME_PATTERN.matcher(modifyTime);
            if (dateTimeMatcher.matches()) {
                modifyTime = dateTimeMatcher.group(1) + " " + dateTimeMatcher.group(2);
            } else {
                Matcher dateMatcher = FileEntity.DATE_PATTERN.matcher(modifyTime);
                if (dateMatcher.matches()) {
                    modifyTime = dateMatcher.group(1) + " " + dateMatcher.group(2);
                }
            }
        }
        favorite.modifyTime = modifyTime;
        favorite.path = json.optString("path");
        favorite.rev = json.optString("rev");
        // lock_uid is read as an int, so a missing key gives "0", which isLocked treats as
        // unlocked.
        favorite.lockUid = json.optInt("lock_uid") + "";
        favorite.from = json.optString("from");
        favorite.pathType = json.optString("path_type");
        if (favorite.pathType != null && favorite.pathType.equalsIgnoreCase("null")) {
            favorite.pathType = "";
        }
        favorite.prefixNeid = json.optString("prefix_neid");
        // The name is the part after the last slash: "/a/b/report.doc" gives "report.doc", and a
        // path without a slash is used whole.
        favorite.name = favorite.path.substring(favorite.path.lastIndexOf("/") + 1);
        favorite.collection = 1;
        favorite.isShared = json.optBoolean("is_shared");
        favorite.isTeam = json.optBoolean("is_team");
        favorite.version = json.optString("rev_index");
        favorite.isDelete = json.optBoolean("is_deleted");
        favorite.accessRestriction = json.optInt("access_restriction");
        favorite.folderDcType = json.optInt("folder_dc_type");
        favorite.isVirus = json.optBoolean("isvirus");
        return favorite;
    }

    /**
     * Drops any item whose access_restriction is non-zero. A JSONException skips only that
     * element, so the list can be shorter than the array.
     */
    public static List<FavoriteFile> listFromJson(JSONArray result) {
        List<FavoriteFile> items = new ArrayList<FavoriteFile>();
        for (int i = 0; i < result.length(); ++i) {
            try {
                JSONObject object = (JSONObject) result.get(i);
                FavoriteFile entity = FavoriteFile.fromJson(object);
                if (entity != null && entity.accessRestriction == 0) {
                    items.add(entity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Reads one row of collection.db's collection_info table. neid, pathType, collection and
     * recentBrowse keep their defaults, so the row is matched and stored with neid -1 and an empty
     * path type.
     */
    private static FavoriteFile fromRecentCursor(Cursor c) {
        FavoriteFile file = new FavoriteFile();
        file.path = c.getString(c.getColumnIndex("mPath"));
        file.name = c.getString(c.getColumnIndex("mName"));
        file.isDir = c.getInt(c.getColumnIndex("mIsDir")) != 0;
        file.bytes = c.getLong(c.getColumnIndex("mBytesSize"));
        String deliveryCode = c.getString(c.getColumnIndex("delivery_code"));
        // An empty delivery code or the text "null" is stored as "".
        if (TextUtils.isEmpty(deliveryCode) || deliveryCode.equalsIgnoreCase("null")) {
            deliveryCode = "";
        }
        file.deliveryCode = deliveryCode;
        file.userId = c.getString(c.getColumnIndex("userId"));
        file.modifyTime = c.getString(c.getColumnIndex("mModifyTime"));
        file.hash = c.getString(c.getColumnIndex("hash"));
        file.rev = c.getString(c.getColumnIndex("rev"));
        file.accessMode = c.getInt(c.getColumnIndex("access_mode"));
        int hasUpdate = c.getInt(c.getColumnIndex("mHasUpdate"));
        int isDelete = c.getInt(c.getColumnIndex("isDelete"));
        // Deletion is checked first, so a row flagged as both deleted and changed gets state 2,
        // not 3.
        if (isDelete == 1) {
            file.state = 2;
        } else if (hasUpdate == 1) {
            file.state = 3;
        } else {
            file.state = 1;
        }
        return file;
    }

    /**
     * Reads only the basic columns plus _id into localId; fixNullDeliveryCodes needs nothing more.
     */
    private static FavoriteFile fromCursor(Cursor c) {
        FavoriteFile file = new FavoriteFile();
        file.localId = c.getString(c.getColumnIndex("_id"));
        file.name = c.getString(c.getColumnIndex("_name"));
        file.path = c.getString(c.getColumnIndex("_path"));
        file.rev = c.getString(c.getColumnIndex("_rev"));
        file.bytes = c.getLong(c.getColumnIndex("_bytes"));
        file.hash = c.getString(c.getColumnIndex("_hash"));
        file.accessMode = c.getInt(c.getColumnIndex("_access_mode"));
        file.userId = c.getString(c.getColumnIndex("_uid"));
        file.deliveryCode = c.getString(c.getColumnIndex("_delivery_code"));
        file.isDir = c.getInt(c.getColumnIndex("_is_dir")) != 0;
        file.modifyTime = c.getString(c.getColumnIndex("_modified"));
        file.state = c.getInt(c.getColumnIndex("_state"));
        return file;
    }

    /**
     * Same query as listByUserId; rows come in the order SQLite returns them.
     */
    public static List<FavoriteFile> listByUser(String userId) {
        return FavoriteFile.queryFavorites("_uid=?", new String[]{userId}, null, null, null, null);
    }

    /**
     * Returns the first matching row, or null when none match.
     */
    public static FavoriteFile findByNeid(int neid, String userId) {
        String[] params = new String[]{Integer.toString(neid), userId};
        List<FavoriteFile> files = FavoriteFile.queryFavorites("_neid=? AND _uid=?", params, null, null, null, null);
        if (files.size() == 0) {
            return null;
        }
        return files.get(0);
    }

    public static FavoriteFile findByName(String name, String userId) {
        String[] params = new String[]{name, userId};
        List<FavoriteFile> files = FavoriteFile.queryFavorites("_name=? AND _uid=?", params, null, null, null, null);
        if (files.size() == 0) {
            return null;
        }
        return files.get(0);
    }

    /**
     * Unlike findByPathAndUser, this does not filter by user, so it can return another user's row.
     */
    public static FavoriteFile findByPath(String path, String pathType, int neid) {
        String[] params = new String[]{path, pathType, Integer.toString(neid)};
        List<FavoriteFile> files = FavoriteFile.queryFavorites("_path=? AND _path_type=? AND _neid=?", params, null, null, null, null);
        if (files.size() == 0) {
            return null;
        }
        return files.get(0);
    }

    public static FavoriteFile findByPathAndUser(String path, String pathType, int neid, String userId) {
        String[] params = new String[]{path, pathType, Integer.toString(neid), userId};
        List<FavoriteFile> files = FavoriteFile.queryFavorites("_path=? AND _path_type=? AND _neid=? AND _uid=?", params, null, null, null, null);
        if (files.size() == 0) {
            return null;
        }
        return files.get(0);
    }

    public static List<FavoriteFile> listByUserId(String userId) {
        return FavoriteFile.queryFavorites("_uid=?", new String[]{userId}, null, null, null, null);
    }

    /**
     * A type of 2 selects favorites and any other value selects the recent list; both match the
     * flag value 1 and sort by latestTimeKey.
     */
    public static List<FavoriteFile> listByBrowseType(String userId, int type) {
        String selection;
        if (type == 2) {
            selection = "_uid=? AND _collection=?";
        } else {
            selection = "_uid=? AND _recent_browse=?";
        }
        return FavoriteFile.queryFavorites(selection, new String[]{userId, Integer.toString(1)}, null, null, latestTimeKey.toString(), null);
    }

    /**
     * Uses the same key as update and delete when recentFileType is 1. Otherwise it matches path,
     * path type, neid and user, while update matches only neid and user.
     */
    public boolean existsInDb() {
        FavoriteFile db = null;
        if (this.recentFileType == 1) {
            db = FavoriteFile.findByName(this.name, this.userId);
        } else {
            db = FavoriteFile.findByPathAndUser(this.path, this.pathType, this.neid, this.userId);
        }
        return db != null;
    }

    /**
     * existsInDb decides between update and insert; insert also falls back to update when the
     * database returns -1.
     */
    public void saveOrUpdate() {
        if (this.existsInDb()) {
            this.update();
        } else {
            this.insert();
        }
    }

    /**
     * Reads every row of "favorite" that the SQL clauses select. getColumnIndex needs each named
     * column to exist, so all the column-adding helpers below must already have run. SQLite NULL
     * reads back as 0 through getInt, so a NULL flag column becomes false or 0.
     */
    public static List<FavoriteFile> queryFavorites(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query("favorite", null, selection, selectionArgs, groupBy, having, orderBy, limit);
        List<FavoriteFile> favorites = new ArrayList<>();
        while (cursor.moveToNext()) {
            FavoriteFile favorite = new FavoriteFile();
            favorite.name = cursor.getString(cursor.getColumnIndex("_name"));
            favorite.path = cursor.getString(cursor.getColumnIndex("_path"));
            favorite.rev = cursor.getString(cursor.getColumnIndex("_rev"));
            favorite.bytes = cursor.getLong(cursor.getColumnIndex("_bytes"));
            favorite.hash = cursor.getString(cursor.getColumnIndex("_hash"));
            favorite.accessMode = cursor.getInt(cursor.getColumnIndex("_access_mode"));
            favorite.userId = cursor.getString(cursor.getColumnIndex("_uid"));
            favorite.deliveryCode = cursor.getString(cursor.getColumnIndex("_delivery_code"));
            favorite.isDir = cursor.getInt(cursor.getColumnIndex("_is_dir")) != 0;
            favorite.lockUid = cursor.getString(cursor.getColumnIndex("_lock_uid"));
            favorite.modifyTime = cursor.getString(cursor.getColumnIndex("_modified"));
            favorite.state = cursor.getInt(cursor.getColumnIndex("_state"));
            favorite.neid = cursor.getInt(cursor.getColumnIndex("_neid"));
            favorite.pathType = cursor.getString(cursor.getColumnIndex("_path_type"));
            favorite.shareToPersonal = cursor.getInt(cursor.getColumnIndex("_share_to_personal")) != 0;
            favorite.from = cursor.getString(cursor.getColumnIndex("_from"));
            favorite.prefixNeid = cursor.getString(cursor.getColumnIndex("_prefix_neid"));
            favorite.collection = cursor.getInt(cursor.getColumnIndex("_collection"));
            favorite.recentBrowse = cursor.getInt(cursor.getColumnIndex("_recent_browse"));
            favorite.latestTime = cursor.getString(cursor.getColumnIndex("_latest_time"));
            favorite.ctime = cursor.getString(cursor.getColumnIndex("_ctime"));
            favorite.onlineId = cursor.getInt(cursor.getColumnIndex("_online_id"));
            favorite.title = cursor.getString(cursor.getColumnIndex("_title"));
            favorite.linkDate = cursor.getString(cursor.getColumnIndex("column_favorite_link_date"));
            favorite.linkPerson = cursor.getString(cursor.getColumnIndex("column_favorite_link_persion"));
            favorite.fileType = cursor.getInt(cursor.getColumnIndex("_type"));
            favorite.isTeam = cursor.getInt(cursor.getColumnIndex("_is_team")) != 0;
            favorite.isDelete = cursor.getInt(cursor.getColumnIndex("_is_delete")) != 0;
            favorite.isShared = cursor.getInt(cursor.getColumnIndex("_is_shared")) != 0;
            favorite.version = cursor.getString(cursor.getColumnIndex("_version"));
            int folderDcType = cursor.getInt(cursor.getColumnIndex("_folder_dc_type"));
            favorite.folderDcType = folderDcType;
            favorite.recentFileType = cursor.getInt(cursor.getColumnIndex("_recent_file_type"));
            favorites.add(favorite);
        }
        // Closed only after all rows have been copied into new records.
        cursor.close();
        return favorites;
    }

    /**
     * Writes a new row from the record's fields; localId is not written, and _id is left to the
     * database.
     */
    public void insert() {
        ContentValues values = new ContentValues();
        values.put("_name", this.name);
        values.put("_path", this.path);
        values.put("_rev", this.rev);
        values.put("_bytes", this.bytes);
        values.put("_hash", this.hash);
        values.put("_access_mode", this.accessMode);
        values.put("_uid", this.userId);
        values.put("_delivery_code", this.deliveryCode);
        values.put("_is_dir", this.isDir);
        values.put("_lock_uid", this.lockUid);
        values.put("_modified", this.modifyTime);
        values.put("_state", this.state);
        values.put("_neid", this.neid);
        values.put("_path_type", this.pathType);
        values.put("_share_to_personal", this.shareToPersonal);
        values.put("_from", this.from);
        values.put("_prefix_neid", this.prefixNeid);
        values.put("_collection", this.collection);
        values.put("_recent_browse", this.recentBrowse);
        values.put("_ctime", this.ctime);
        values.put("_online_id", this.onlineId);
        values.put("_title", this.title);
        values.put("_type", this.fileType);
        // The trimming runs before this row is inserted, so the recent list is back at 30
        // afterwards. It counts rows of AppContext.userId, not this.userId, and the check is for
        // exactly 30.
        if (this.recentBrowse == 1) {
            // Once the recent list holds 30 entries, its last entry is dropped from it
            List<FavoriteFile> recentFiles = FavoriteFile.listByBrowseType(AppContext.userId, 0);
            if (recentFiles.size() == 30) {
                FavoriteFile oldFile = recentFiles.get(recentFiles.size() - 1);
                oldFile.recentBrowse = 0;
                oldFile.update();
            }
        }
        values.put("_latest_time", this.latestTime);
        values.put("_is_shared", this.isShared);
        values.put("_is_team", this.isTeam);
        values.put("_is_delete", this.isDelete);
        values.put("_version", this.version);
        values.put("_folder_dc_type", this.folderDcType);
        values.put("_recent_file_type", this.recentFileType);
        values.put("column_favorite_link_date", this.linkDate);
        values.put("column_favorite_link_persion", this.linkPerson);
        // A result of -1 is treated as a failed insert, and the same record is then written
        // through update.
        long row = database.insert("favorite", values);
        if (row == -1) {
            this.update();
        }
    }

    /**
     * Rewrites every stored column except _path and _uid on the rows matching the record's key, so
     * a changed path is not saved by update.
     */
    public void update() {
        String whereClause;
        String[] whereArgs;
        ContentValues values;
        // Keyed by name, the neid is rewritten; keyed by neid, the name is rewritten.
        if (this.recentFileType == 1) {
            whereClause = "_name=? AND _uid=?";
            whereArgs = new String[]{this.name, this.userId};
            values = new ContentValues();
            values.put("_neid", this.neid);
        } else {
            whereClause = "_neid=? AND _uid=?";
            whereArgs = new String[]{Integer.toString(this.neid), this.userId};
            values = new ContentValues();
            values.put("_name", this.name);
        }

        values.put("_rev", this.rev);
        values.put("_bytes", this.bytes);
        values.put("_hash", this.hash);
        values.put("_access_mode", this.accessMode);
        values.put("_delivery_code", this.deliveryCode);
        values.put("_is_dir", this.isDir);
        values.put("_lock_uid", this.lockUid);
        values.put("_modified", this.modifyTime);
        values.put("_state", this.state);
        values.put("_neid", this.neid);
        values.put("_path_type", this.pathType);
        values.put("_share_to_personal", this.shareToPersonal);
        values.put("_from", this.from);
        values.put("_prefix_neid", this.prefixNeid);
        values.put("_collection", this.collection);
        values.put("_recent_browse", this.recentBrowse);
        values.put("_latest_time", this.latestTime);
        values.put("_ctime", this.ctime);
        values.put("_online_id", this.onlineId);
        values.put("_title", this.title);
        values.put("_type", this.fileType);
        values.put("_is_shared", this.isShared);
        values.put("_is_team", this.isTeam);
        values.put("_is_delete", this.isDelete);
        values.put("_version", this.version);
        values.put("_folder_dc_type", this.folderDcType);
        values.put("_recent_file_type", this.recentFileType);
        values.put("column_favorite_link_date", this.linkDate);
        values.put("column_favorite_link_persion", this.linkPerson);
        // A key that matches no row changes nothing and adds nothing.
        database.update("favorite", values, whereClause, whereArgs);
    }

    /**
     * Uses the same key choice as update: name and user when recentFileType is 1, otherwise neid
     * and user.
     */
    public void delete() {
        if (this.recentFileType == 1) {
            String[] conditions = new String[]{this.name, this.userId};
            database.delete("favorite", "_name=? AND _uid=?", conditions);
        } else {
            String[] conditions = new String[]{Integer.toString(this.neid), this.userId};
            database.delete("favorite", "_neid=? AND _uid=?", conditions);
        }
    }

    /**
     * Copies every row of collection_info in collection.db into this table, skipping rows already
     * present, so running it twice does not add duplicates.
     */
    public static void importFromCollectionDb(Context context) {
        // Opens collection.db through CollectionDbHelper, whose empty onCreate and onUpgrade leave
        // the existing tables unchanged.
        SQLiteOpenHelper helper = new CollectionDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            return;
        }
        String sql = "SELECT * FROM collection_info";
        // Each row goes through fromRecentCursor and existsInDb; these rows have recentBrowse 0,
        // so insert never trims the recent list during the import.
        Cursor c = db.rawQuery(sql, new String[0]);
        if (c != null && c.moveToFirst()) {
            do {
                FavoriteFile file = FavoriteFile.fromRecentCursor(c);
                if (!file.existsInDb()) {
                    file.insert();
                }
            } while (c.moveToNext());
        }
        helper.close();
    }

    /**
     * Finds rows whose _delivery_code holds the literal text "null" and sets each to "" by its
     * _id, reading through getReadableDb and writing through database.update.
     */
    public static void fixNullDeliveryCodes() {
        SQLiteDatabase db = database.getReadableDb();
        String sql = "SELECT * FROM favorite WHERE _delivery_code=?";
        Cursor cursor = db.rawQuery(sql, new String[]{"null"});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FavoriteFile file = FavoriteFile.fromCursor(cursor);
                ContentValues values = new ContentValues();
                values.put("_delivery_code", "");
                database.update("favorite", values, "_id=?", new String[]{file.localId});
            } while (cursor.moveToNext());
        }
    }

    /**
     * Each column-adding helper may run only once per database, because SQLite refuses to add a
     * column that already exists.
     */
    public static void addLockUidColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _lock_uid Text");
    }

    /**
     * _from is declared Integer, and SQLite's type affinity stores non-numeric text from the from
     * field as TEXT.
     */
    public static void addNeidColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _neid Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _path_type Text");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _share_to_personal Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _from Integer");
    }

    public static void addPrefixNeidColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _prefix_neid Text");
    }

    /**
     * These columns hold the favorite flag, the recent flag and the recent sort key.
     */
    public static void addCollectionColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _collection Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _recent_browse Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _latest_time Text");
    }

    /**
     * These columns back the ctime, onlineId, title, fileType, isShared and isTeam fields read by
     * queryFavorites.
     */
    public static void addCtimeColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _ctime Text");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _online_id Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _title Text");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _type Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _is_shared Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN _is_team Integer");
    }

    public static void addVersionColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _version Text");
    }

    public static void addFolderDcTypeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _folder_dc_type Integer");
    }

    public static void addIsDeleteColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _is_delete Integer");
    }

    /**
     * The link columns use the same names, including their spelling, that queryFavorites, insert
     * and update read and write.
     */
    public static void addRecentFileTypeColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE favorite ADD COLUMN _recent_file_type Integer");
        db.execSQL("ALTER TABLE favorite ADD COLUMN column_favorite_link_date Text");
        db.execSQL("ALTER TABLE favorite ADD COLUMN column_favorite_link_persion Text");
    }

    /**
     * Opens collection.db at version 1 without creating or upgrading anything, because both
     * callbacks are empty; it is used only by importFromCollectionDb.
     */
    static class CollectionDbHelper extends SQLiteOpenHelper {
        public CollectionDbHelper(Context context) {
            super(context, "collection.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
