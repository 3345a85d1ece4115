/*
 * Maps one transfer record in the "task" table through the orman mapper, and lets it travel as a
 * Parcelable. A task is identified by the pair id and uid, and update, delete, select and countAll
 * all filter on uid. delete also removes the PartInfo rows whose tid equals this id. position and
 * length track bytes moved, state and error hold the outcome, and time, set when the object is
 * built, orders selectAll. The class also derives the download URL from remote_path and rev, and
 * the file name from upload_name and id.
 */
package com.zalsatec.trans;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalsatec.c.AccountValidator;
import com.zalsatec.d.FileTypeUtils;
import com.zalsatec.d.ServerConfig;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.orman.mapper.C;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.mapper.annotation.Column;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.sql.IndexType;

@Entity(table = "task")
public final class TaskInfo extends Model implements Parcelable, Serializable {
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_ERROR = "error";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_LOCAL_PATH = "local_path";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_REMOTE_PATH = "remote_url";
    public static final String COLUMN_REV = "rev";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_UPLOAD_BASE_URL = "upload_base_url";
    public static final String COLUMN_UPLOAD_NAME = "upload_name";
    public static final Parcelable.Creator CREATOR = new TaskInfoCreator();
    public static final int PROGRESS_CHANGED = 2;
    public static final int STATE_CHANGED = 1;
    public static final String TABLE_NAME = "task";
    @Column(name = COLUMN_ID, type = "Text")
    @Index(name = "index_id", type = IndexType.BTREE)
    public String id;
    @Column(name = COLUMN_UID, type = "Text")
    @Index(name = "index_uid", type = IndexType.BTREE)
    public String uid;
    @Column(name = COLUMN_DIRECTION, type = "Text")
    public String direction;
    /**
     * This column and upload_name are added by upgradeVersion11. Rows that existed before that
     * migration hold NULL in them, not the empty-string defaults.
     */
    @Column(name = COLUMN_UPLOAD_BASE_URL, type = "Text")
    public String upload_base_url = "";
    @Column(name = COLUMN_UPLOAD_NAME, type = "Text")
    public String upload_name = "";
    @Column(name = COLUMN_REMOTE_PATH, type = "Text")
    public String remote_path = "";
    @Column(name = COLUMN_LOCAL_PATH, type = "Text")
    public String local_path = "";
    @Column(name = COLUMN_REV, type = "Text")
    public String rev = "";
    @Column(name = COLUMN_POSITION, type = "Integer")
    public long position = 0;
    @Column(name = COLUMN_LENGTH, type = "Integer")
    public long length = 0;
    @Column(name = COLUMN_STATE, type = "Integer")
    public int state = 1;
    /**
     * Set when the object is constructed. insert stores it and update never rewrites it, so a task
     * keeps its first place in selectAll's order.
     */
    @Column(name = COLUMN_TIME, type = "Integer")
    public long time = System.currentTimeMillis();
    /**
     * Neither the parcel nor deepCopy carries this field, so copies made either way start with an
     * empty error.
     */
    @Column(name = COLUMN_ERROR, type = "Text")
    public String error = "";

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public TaskInfo() {
    }

    public boolean isCompleted() {
        // Same rule as PartInfo.isCompleted: a task is done only when length is nonzero and
        // position has reached exactly that value.
        if (this.length == 0 || this.position == 0 || this.length != this.position) {
            return false;
        }
        return true;
    }

    public TaskInfo(Parcel parcel) {
        this.id = parcel.readString();
        this.uid = parcel.readString();
        this.direction = parcel.readString();
        this.upload_base_url = parcel.readString();
        this.upload_name = parcel.readString();
        this.remote_path = parcel.readString();
        this.local_path = parcel.readString();
        this.rev = parcel.readString();
        this.position = parcel.readLong();
        this.length = parcel.readLong();
        this.state = parcel.readInt();
        this.time = parcel.readLong();
    }

    public String downloadFullUrl() {
        // Joins the base URL, "/dl_router/databox/", the encoded remote_path, "?rev=" and rev.
        // With rev "7" the URL ends in "?rev=7", and an empty rev still leaves "?rev=" on the end.
        return "" + ServerConfig.getInstance().getBaseUrl() + "/dl_router/databox/" + AccountValidator.encodePath(this.remote_path) + "?rev=" + this.rev;
    }

    public String getFullFileName() {
        String name;
        if (TextUtils.isEmpty(this.upload_name)) {
            // Without an upload name, the name comes from id through AccountValidator.getFileName.
            return AccountValidator.getFileName(this.id);
        }
        String extension = FileTypeUtils.getExtension(this.id);
        if (TextUtils.isEmpty(extension)) {
            name = this.upload_name;
        } else {
            // The format adds the dot itself, so upload_name "report" with extension "pdf" gives
            // "report.pdf". An empty extension leaves "report" unchanged.
            name = String.format("%1$s.%2$s", this.upload_name, extension);
        }
        return name;
    }

    @Override // org.orman.mapper.Model
    public void insert() {
        ModelQuery insert = ModelQuery.insert().from(TaskInfo.class);
        insert.set(TaskInfo.class, COLUMN_ID, this.id);
        insert.set(TaskInfo.class, COLUMN_UID, this.uid);
        insert.set(TaskInfo.class, COLUMN_DIRECTION, this.direction);
        insert.set(TaskInfo.class, COLUMN_UPLOAD_BASE_URL, this.upload_base_url);
        insert.set(TaskInfo.class, COLUMN_UPLOAD_NAME, this.upload_name);
        insert.set(TaskInfo.class, COLUMN_REMOTE_PATH, this.remote_path);
        insert.set(TaskInfo.class, COLUMN_LOCAL_PATH, this.local_path);
        insert.set(TaskInfo.class, COLUMN_REV, this.rev);
        insert.set(TaskInfo.class, COLUMN_POSITION, Long.valueOf(this.position));
        insert.set(TaskInfo.class, COLUMN_LENGTH, Long.valueOf(this.length));
        insert.set(TaskInfo.class, COLUMN_STATE, Integer.valueOf(this.state));
        // time is written from the field, so a task rebuilt from a parcel keeps its original
        // creation time.
        insert.set(TaskInfo.class, COLUMN_TIME, Long.valueOf(this.time));
        insert.set(TaskInfo.class, COLUMN_ERROR, this.error);
        execute(insert.getQuery());
    }

    @Override // org.orman.mapper.Model
    public void update() {
        // id and uid form the WHERE key and are not themselves updated.
        ModelQuery update = ModelQuery.update().from(TaskInfo.class).where(C.and(C.eq(COLUMN_ID, this.id), C.eq(COLUMN_UID, this.uid)));
        update.set(TaskInfo.class, COLUMN_DIRECTION, this.direction);
        update.set(TaskInfo.class, COLUMN_UPLOAD_BASE_URL, this.upload_base_url);
        update.set(TaskInfo.class, COLUMN_UPLOAD_NAME, this.upload_name);
        update.set(TaskInfo.class, COLUMN_REMOTE_PATH, this.remote_path);
        update.set(TaskInfo.class, COLUMN_LOCAL_PATH, this.local_path);
        update.set(TaskInfo.class, COLUMN_REV, this.rev);
        update.set(TaskInfo.class, COLUMN_POSITION, Long.valueOf(this.position));
        update.set(TaskInfo.class, COLUMN_LENGTH, Long.valueOf(this.length));
        update.set(TaskInfo.class, COLUMN_STATE, Integer.valueOf(this.state));
        update.set(TaskInfo.class, COLUMN_ERROR, this.error);
        execute(update.getQuery());
    }

    @Override // org.orman.mapper.Model
    public void delete() {
        execute(ModelQuery.delete().from(TaskInfo.class).where(C.and(C.eq(COLUMN_ID, this.id), C.eq(COLUMN_UID, this.uid))).getQuery());
        // The task row is removed first, then its parts, matched by tid equal to this id and the
        // same uid.
        PartInfo.deleteAll(this.id, this.uid);
    }

    public void delete(boolean deleteFile) {
        if (deleteFile) {
            // The file is removed before the rows. File.delete's result is ignored, so the rows
            // are deleted even if the file remains.
            File file = new File(this.local_path);
            if (file.exists()) {
                file.delete();
            }
        }
        delete();
    }

    public TaskInfo deepCopy() {
        // Copies every field except error, which keeps its empty default.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.id = this.id;
        taskInfo.direction = this.direction;
        taskInfo.upload_base_url = this.upload_base_url;
        taskInfo.upload_name = this.upload_name;
        taskInfo.remote_path = this.remote_path;
        taskInfo.local_path = this.local_path;
        taskInfo.rev = this.rev;
        taskInfo.position = this.position;
        taskInfo.length = this.length;
        taskInfo.state = this.state;
        taskInfo.time = this.time;
        taskInfo.uid = this.uid;
        return taskInfo;
    }

    public static void upgradeVersion11(SQLiteDatabase database) {
        // Both columns are added with no default, so existing rows read NULL for them.
        // getFullFileName's TextUtils.isEmpty check treats that NULL as empty.
        database.execSQL("ALTER TABLE task ADD COLUMN upload_base_url Text");
        database.execSQL("ALTER TABLE task ADD COLUMN upload_name Text");
    }

    public static void deleteAll(String uid) {
        execute(ModelQuery.delete().from(TaskInfo.class).where(C.eq(COLUMN_UID, uid)).getQuery());
    }

    public static List selectAll(String uid) {
        return fetchQuery(ModelQuery.select().from(TaskInfo.class).where(C.eq(COLUMN_UID, uid)).orderBy("+TaskInfo.time").getQuery(), TaskInfo.class);
    }

    public static TaskInfo select(String id, String uid) {
        return (TaskInfo) fetchSingle(ModelQuery.select().from(TaskInfo.class).where(C.and(C.eq(COLUMN_ID, id), C.eq(COLUMN_UID, uid))).getQuery(), TaskInfo.class);
    }

    @Override // org.orman.mapper.Model
    public int countAll() {
        // Counts only the rows that share this object's uid.
        return Integer.parseInt(fetchSingleValue(ModelQuery.select().from(TaskInfo.class).where(C.eq(COLUMN_UID, this.uid)).count().getQuery()).toString());
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Must match the Parcel constructor's read order; error is neither written nor read.
        parcel.writeString(this.id);
        parcel.writeString(this.uid);
        parcel.writeString(this.direction);
        parcel.writeString(this.upload_base_url);
        parcel.writeString(this.upload_name);
        parcel.writeString(this.remote_path);
        parcel.writeString(this.local_path);
        parcel.writeString(this.rev);
        parcel.writeLong(this.position);
        parcel.writeLong(this.length);
        parcel.writeInt(this.state);
        parcel.writeLong(this.time);
    }
}
