/*
 * Stores favorites per user in the favorite table, one row per path and uid pair. Records are
 * built from FileInfo, FileEntity or rows of the older collection_info table, and saveOrUpdate
 * picks update or insert by looking up that path and uid. A state field records whether the cloud
 * file was deleted or updated and whether that has been viewed. accessMode is read through
 * AccessUtils to derive single permissions and the combined edit and preview modes. Static upgrade
 * methods add the lock column and normalize old values during schema migration.
 */
package com.zalsatec.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.common.AccessUtils;
import com.zalsatec.common.AccountValidator;
import com.zalsatec.util.MimeIconResolver;
import com.zalsatec.util.StorageUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.mapper.annotation.Column;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Exclude;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;
import org.orman.sql.IndexType;

/**
 * 收藏
 */
@Entity(table = Favorite.TABLE_NAME)
public class Favorite extends Model implements Serializable {
    public final static String TABLE_NAME = "favorite";
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_PATH = "_path";
    public final static String COLUMN_REV = "_rev";
    public final static String COLUMN_BYTES = "_bytes";
    public final static String COLUMN_HASH = "_hash";
    public final static String COLUMN_NAME = "_name";
    public final static String COLUMN_UID = "_uid";
    public final static String COLUMN_IS_DIR = "_is_dir";
    public final static String COLUMN_MODIFIED = "_modified";
    public final static String COLUMN_ACCESS_MODE = "_access_mode";
    public final static String COLUMN_DELIVERY_CODE = "_delivery_code";
    public static final String COLUMN_LOCK_UID = "_lock_uid";

    public static final String COLUMN_STATE = "_state";
    //正常状态
    public final static int STATE_NORMAL = 1;
    //云端文件已经被删除
    public final static int STATE_DELETED = 2;
    //查看已删除状态后
    public final static int STATE_DELETED_PRESSED = 4;
    //云端文件已经更新
    public final static int STATE_UPDATED = 3;
    //查看更新状态后
    public final static int STATE_UPDATED_PRESSED = 5;

    /**
     * Values 4 and 5 are the viewed forms of 2 and 3. updateState moves 2 to 4 and 3 to 5,
     * isShowFlag is true only for 2 and 3, and isDeleted and isUpdated accept both forms, so
     * viewing hides the flag but keeps the meaning.
     */
    @Column(name = COLUMN_STATE, type = "Integer")
    private int state = STATE_NORMAL;

    /**
     * insert never sets this column. Every lookup, update and delete here keys on path and uid
     * instead.
     */
    @Column(name = COLUMN_ID, type = "Integer")
    @PrimaryKey(autoIncrement = true)
    private String id;
    @Column(name = COLUMN_NAME, type = "Text")
    private String name;
    @Column(name = COLUMN_PATH, type = "Text")
    @Index(name = "index_path", type = IndexType.BTREE)
    private String path = "";
    @Column(name = COLUMN_REV, type = "Text")
    private String rev = "";
    @Column(name = COLUMN_BYTES, type = "Integer")
    private long bytes = 0;
    @Column(name = COLUMN_HASH, type = "Text")
    private String hash = "";
    @Column(name = COLUMN_ACCESS_MODE, type = "Integer")
    private int accessMode = 0;
    @Column(name = COLUMN_UID, type = "String")
    @Index(name = "index_user_id", type = IndexType.BTREE)
    private String uid = "";
    @Column(name = COLUMN_IS_DIR, type = "Integer")
    private Boolean isDir = false;
    /**
     * "0" means unlocked. isLocked also treats null and "" as unlocked, and upgradeVersion17
     * rewrites those stored values to "0".
     */
    @Column(name = COLUMN_LOCK_UID, type = "Text")
    public String lock_uid = "0";

    @Column(name = COLUMN_DELIVERY_CODE, type = "Text")
    private String deliveryCode;
    @Column(name = COLUMN_MODIFIED, type = "Text")
    private String modified;

    /**
     * Not stored in the table, so it starts false on each new or loaded record.
     */
    @Exclude
    public boolean check = false;

    /**
     * Writes every column except the id, including path and uid, which update leaves alone.
     * saveOrUpdate calls it only after exists() finds no row with this path and uid.
     */
    @Override
    public void insert() {
        ModelQuery q = ModelQuery.insert().from(Favorite.class);
        q.set(Favorite.class, "_name", name);
        q.set(Favorite.class, "_path", path);
        q.set(Favorite.class, "_rev", rev);
        q.set(Favorite.class, "_bytes", bytes);
        q.set(Favorite.class, "_hash", hash);
        q.set(Favorite.class, COLUMN_ACCESS_MODE, accessMode);
        q.set(Favorite.class, COLUMN_UID, uid);
        q.set(Favorite.class, COLUMN_DELIVERY_CODE, deliveryCode);
        q.set(Favorite.class, COLUMN_IS_DIR, isDir);
        q.set(Favorite.class, COLUMN_LOCK_UID, lock_uid);
        q.set(Favorite.class, COLUMN_MODIFIED, modified);

        q.set(Favorite.class, COLUMN_STATE, state);
        execute(q.getQuery());
    }

    @Override
    public void update() {
        // Rewrites every stored column except path, uid and id, state included, so updateState
        // must run before this to persist a viewed state.
        ModelQuery q = ModelQuery.update().from(Favorite.class).where(C.and(C.eq(COLUMN_PATH, path), C.eq(COLUMN_UID, uid)));
        q.set(Favorite.class, COLUMN_NAME, name);
        q.set(Favorite.class, COLUMN_REV, rev);
        q.set(Favorite.class, COLUMN_BYTES, bytes);
        q.set(Favorite.class, COLUMN_HASH, hash);
        q.set(Favorite.class, COLUMN_ACCESS_MODE, accessMode);
        q.set(Favorite.class, COLUMN_DELIVERY_CODE, deliveryCode);
        q.set(Favorite.class, COLUMN_IS_DIR, isDir);
        q.set(Favorite.class, COLUMN_LOCK_UID, lock_uid);
        q.set(Favorite.class, COLUMN_MODIFIED, modified);
        q.set(Favorite.class, COLUMN_STATE, state);

        execute(q.getQuery());
    }

    public boolean isDeleted() {
        return state == STATE_DELETED || state == STATE_DELETED_PRESSED;
    }

    public boolean isUpdated() {
        return state == STATE_UPDATED || state == STATE_UPDATED_PRESSED;
    }

    /**
     * Removes rows by path and uid, not by id, so it also works on records built by fromFileInfo
     * or fromFileEntity, which never carry an id.
     */
    @Override
    public void delete() {
        ModelQuery q = ModelQuery.delete().from(Favorite.class);
        q.where(C.and(C.eq(COLUMN_PATH, path), C.eq(COLUMN_UID, uid)));
        execute(q.getQuery());
    }

    /**
     * Deletes every row of the given uid, whatever its path or state.
     */
    public static void deleteAll(String uid) {
        ModelQuery q = ModelQuery.delete().from(Favorite.class);
        q.where(C.eq(COLUMN_UID, uid));
        execute(q.getQuery());
    }

    public boolean exists() {
        ModelQuery q = ModelQuery.select().from(Favorite.class);
        q.where(C.and(C.eq(COLUMN_PATH, path), C.eq(COLUMN_UID, uid)));
        Favorite ret = (Favorite) fetchSingle(q.getQuery(),
                Favorite.class);
        if (ret == null) {
            return false;
        }
        return true;
    }

    public void saveOrUpdate() {
        if (exists()) {
            update();
        } else {
            insert();
        }
    }

    public static Favorite select(String path, String uid) {
        ModelQuery q = ModelQuery.select().from(Favorite.class);
        q.where(C.and(C.eq(COLUMN_PATH, path), C.eq(COLUMN_UID, uid)));
        return (Favorite) fetchSingle(q.getQuery(), Favorite.class);
    }

    /**
     * Runs the same query as getAll: every favorite of the given uid, returned as a raw list.
     */
    public static List select(String uid) {
        ModelQuery q = ModelQuery.select().from(Favorite.class);
        q.where(C.eq(COLUMN_UID, uid));
        return fetchQuery(q.getQuery(), Favorite.class);
    }

    public static List getAll(String uid) {
        ModelQuery q = ModelQuery.select().from(Favorite.class);
        q.where(C.eq(COLUMN_UID, uid));
        return fetchQuery(q.getQuery(), Favorite.class);
    }

    // 收藏夹图标
    public int iconRes() {
        // Folders get the folder icon. For files the base name of the path is lowercased with the
        // default locale and prefixed with "/" before the extension is taken from it, so if the
        // base name is "Report.PDF" the text checked is "/report.pdf" and the extension is "pdf".
        return isDir ? R.drawable.img_folder : MimeIconResolver.iconForExtension(MimeTypeMap.getFileExtensionFromUrl("/".concat(AccountValidator.baseName(this.path)).toLowerCase(Locale.getDefault())));
    }

    public boolean canPreview() {
        return AccessUtils.canPreview(accessMode);
    }

    public boolean canDownload() {
        return AccessUtils.canDownload(accessMode);
    }

    public boolean canUpload() {
        return AccessUtils.canUpload(accessMode);
    }

    public boolean canUpLink() {
        return AccessUtils.canUpLink(accessMode);
    }

    public boolean canDownLink() {
        return AccessUtils.canDownLink(accessMode);
    }

    public boolean canRename() {
        return AccessUtils.canRename(accessMode);
    }

    public boolean canCopy() {
        return AccessUtils.canCopy(accessMode);
    }

    public boolean canMove() {
        return AccessUtils.canMove(accessMode);
    }

    public boolean canDelete() {
        return AccessUtils.canDelete(accessMode);
    }

    public boolean canCreateDir() {
        return AccessUtils.canCreateDir(accessMode);
    }

    // 体系能编辑
    public boolean isEdit() {
        // Reduces to: at least one upload right (upload or uplink) and at least one download right
        // (download or downlink). For example, uplink plus downlink counts as editable.
        return (canUpload() && canDownload()) || (canUpload() && canDownLink()) ||
                (canUpLink() && canDownload()) || (canUpLink() && canDownLink());
    }

    // 体系只能预览
    public boolean isPreview() {
        // True when any read right is present and neither upload right is. A record with only
        // upload rights is neither editable nor preview-only.
        return (canPreview() || canDownload() || canDownLink()) && !canUpLink() && !canUpload();
    }

    // 收藏元数据
    public String desc() {
        // modified must be non-null here, or replaceAll throws. The pattern turns
        // "YYYY-MM-DDTHH:MM:SS+HH:MM" into "YYYY-MM-DD HH:MM:SS", dropping the offset without
        // converting the time. Text that does not match is returned unchanged.
        if (isDir) {
            return modified.replaceAll("(\\d{2,4}\\-\\d{2}\\-\\d{2})T(\\d{2}:\\d{2}:\\d{2})\\+\\d{2}:\\d{2}", "$1 $2");
        } else {
            // Files also get the formatted size, two spaces before the time.
            return StorageUtils.formatSize(bytes) + "  " + modified.replaceAll("(\\d{2,4}\\-\\d{2}\\-\\d{2})T(\\d{2}:\\d{2}:\\d{2})\\+\\d{2}:\\d{2}", "$1 $2");
        }
    }

    private static Favorite fromCursor(Cursor cursor) {
        Favorite favorite = new Favorite();
        // Reads the column names of the old collection_info layout, which differ from this table's
        // own columns.
        favorite.path = cursor
                .getString(cursor.getColumnIndex("mPath"));
        favorite.name = cursor
                .getString(cursor.getColumnIndex("mName"));
        favorite.isDir = cursor
                .getInt(cursor.getColumnIndex("mIsDir")) == 0 ? false : true;
        favorite.bytes = cursor.getLong(cursor
                .getColumnIndex("mBytesSize"));
        String deliveryCode = cursor
                .getString(cursor.getColumnIndex("delivery_code"));
        // 版本升级到12版本的方法处理，传递null时，sql赋值为"null"字符串，需要生成""
        if (!TextUtils.isEmpty(deliveryCode)
                && !deliveryCode.equalsIgnoreCase("null")) {
            favorite.deliveryCode = deliveryCode;
        } else {
            favorite.deliveryCode = "";
        }
        favorite.uid = cursor
                .getString(cursor.getColumnIndex("userId"));
        favorite.modified = cursor.getString(cursor.getColumnIndex("mModifyTime"));
        favorite.hash = cursor.getString(cursor.getColumnIndex("hash"));
        favorite.rev = cursor
                .getString(cursor.getColumnIndex("rev"));
        favorite.accessMode = cursor
                .getInt(cursor.getColumnIndex("access_mode"));
        int hasUpdate = cursor
                .getInt(cursor.getColumnIndex("mHasUpdate"));
        int isDeleted = cursor
                .getInt(cursor.getColumnIndex("isDelete"));
        // Deletion wins over update: a row with isDelete 1 and mHasUpdate 1 becomes STATE_DELETED.
        // Any other isDelete value defers to mHasUpdate, and if neither is 1 the state is normal.
        if (isDeleted == 1) {
            favorite.state = STATE_DELETED;
        } else if (hasUpdate == 1) {
            favorite.state = STATE_UPDATED;
        } else {
            favorite.state = STATE_NORMAL;
        }

        return favorite;
    }

    /**
     * Takes the uid from AppContext.currentUid, not from the FileInfo. isDir and lock_uid are not
     * set, so they stay false and "0", and state stays normal.
     */
    public static Favorite fromFileInfo(FileInfo fi) {
        Favorite favorite = new Favorite();
        favorite.setPath(fi.getPath());
        favorite.setBytes(fi.getSize());
        favorite.setDeliveryCode(fi.getRemoteUrl());
        favorite.setAccessMode(fi.getPermission());
        favorite.setHash(fi.getExtra());
        favorite.setModified(fi.getParentPath());
        favorite.setName(fi.getName());
        favorite.setRev(fi.getOwner());
        favorite.setUid(AppContext.currentUid);
        return favorite;
    }

    /**
     * Same mapping idea as fromFileInfo, but it also copies lock_uid. isDir is still not copied
     * and stays false.
     */
    public static Favorite fromFileEntity(FileEntity fi) {
        Favorite favorite = new Favorite();
        favorite.setPath(fi.path);
        favorite.setBytes(fi.bytes);
        favorite.setDeliveryCode(fi.deliveryCode);
        favorite.setAccessMode(fi.accessMode);
        favorite.setHash(fi.hash);
        favorite.setModified(fi.modified);
        favorite.setName(fi.name);
        favorite.setRev(fi.rev);
        favorite.setLockUid(fi.lock_uid);
        favorite.setUid(AppContext.currentUid);
        return favorite;
    }

    public int getAccessMode() {
        return accessMode;
    }

    public long getBytes() {
        return bytes;
    }

    public String getDeliveryCode() {
        return deliveryCode;
    }

    public String getHash() {
        return hash;
    }

    public String getId() {
        return id;
    }

    public Boolean getIsDir() {
        return isDir;
    }

    public String getLockUid() {
        return lock_uid;
    }

    public String getModified() {
        return modified;
    }


    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    public int getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public boolean hasLink() {
        // An empty or null delivery code means no link; fromCursor and upgradeVersion15 store ""
        // in place of the text "null", so that case also reads as no link.
        return !TextUtils.isEmpty(deliveryCode);
    }

    public boolean isLocked() {
        // Unlocked for null, "" and "0"; any other value, such as a user id, counts as locked.
        return lock_uid != null && !lock_uid.equals("") && !"0".equals(lock_uid);
    }

    public boolean isSelfLocked() {
        // AppContext.currentUid must be non-null; a null lock_uid just yields false.
        return AppContext.currentUid.equals(lock_uid);
    }

    public boolean isShowFlag() {
        // True only for the states not yet viewed, so the flag disappears once updateState has
        // run.
        return state == STATE_DELETED || state == STATE_UPDATED;
    }

    public void setAccessMode(int accessMode) {
        this.accessMode = accessMode;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public void setDeliveryCode(String deliveryCode) {
        this.deliveryCode = deliveryCode;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsDir(Boolean isDir) {
        this.isDir = isDir;
    }

    public void setLockUid(String uid) {
        this.lock_uid = uid;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Only the two unviewed states change; normal and already-viewed states stay as they are, so
     * calling it twice has no further effect.
     */
    public void updateState() {
        if (state == STATE_DELETED) {
            state = STATE_DELETED_PRESSED;
        } else if (state == STATE_UPDATED) {
            state = STATE_UPDATED_PRESSED;
        }
    }

    /**
     * Needs the _lock_uid column, so upgradeVersionTo17 must have run on the database first. Rows
     * holding "" or null are set to "0".
     */
    public static void upgradeVersion17() {
        ModelQuery q = ModelQuery.update()
                .from(Favorite.class)
                .where(C.or(C.eq(COLUMN_LOCK_UID, ""), C.eq(COLUMN_LOCK_UID, null)));
        q.set(Favorite.class, COLUMN_LOCK_UID, "0");
        Model.execute(q.getQuery());
    }


    public static void upgradeVersionTo17(SQLiteDatabase db) {
        // Adds the column with no default, so existing rows hold null until upgradeVersion17
        // rewrites them.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LOCK_UID + " Text");
    }

    /**
     * Rewrites the literal text "null" to "", the same cleanup fromCursor applies while reading
     * old rows.
     */
    public static void upgradeVersion15() {
        ModelQuery q = ModelQuery.update()
                .from(Favorite.class)
                .where(C.eq(COLUMN_DELIVERY_CODE, "null"));
        q.set(Favorite.class, COLUMN_DELIVERY_CODE, "");
        Model.execute(q.getQuery());
    }

    public static void upgradeVersion12(Context context) {
        SQLiteOpenHelper helper = new OldDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db != null) {
            // Copies every row of the old collection_info table; an empty table makes moveToFirst
            // false, so nothing is saved.
            Cursor cursor = db.rawQuery("SELECT * FROM collection_info", new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Favorite favorite = fromCursor(cursor);
                    // saveOrUpdate keys on path and uid, so running the migration again updates
                    // the same rows rather than inserting new ones.
                    favorite.saveOrUpdate();
                } while (cursor.moveToNext());
            }
            helper.close();
        }
    }

    @Override
    public int countAll() {
        // Counts every favorite row for all users, not only the current uid; the single value is
        // turned into text and parsed as an int.
        ModelQuery q = ModelQuery.select()
                .from(Favorite.class).count();
        return Integer.parseInt(fetchSingleValue(
                q.getQuery()).toString());
    }
}
