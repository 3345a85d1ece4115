/*
 * Represents one chunk of a transfer task for one user, stored as a row of the part SQLite table
 * through the shared DatabaseManager, and passable between components as a Parcelable or
 * Serializable. Rows are grouped by task and user, and each chunk within a group is found by its
 * sequence number. save inserts a new row, and update rewrites offset, length, progress and hash
 * of the row matching seq, task and user. The static helpers read or delete all chunks of one
 * task.
 */
package com.zalsatec.model.trans;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalsatec.model.database.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分块信息
 */
public class PartInfo implements Parcelable, Serializable {

    /**
     * Fetched once when the class is first loaded, then used by every query, insert, update and
     * delete here.
     */
    private static DatabaseManager database = DatabaseManager.getInstance();
    /**
     * 记录id
     */
    public int id;
    /**
     * 任务id
     */
    public String taskId;
    /**
     * 用户id
     */
    public String userId;
    /**
     * 起始位置
     */
    public long offset;
    /**
     * 内容长度
     */
    public long length;
    /**
     * 进度
     */
    public long progress = 0;
    /**
     * 序号
     */
    public int seq;
    /**
     * hash
     */
    public String hash;

    public PartInfo() {
    }

    /**
     * Field order must match writeToParcel exactly, or values land in the wrong fields.
     */
    public PartInfo(Parcel in) {
        this.id = in.readInt();
        this.taskId = in.readString();
        this.userId = in.readString();
        this.offset = in.readLong();
        this.length = in.readLong();
        this.progress = in.readLong();
        this.seq = in.readInt();
        this.hash = in.readString();
    }

    public static List<PartInfo> findByTaskAndUser(String taskId, String userId) {
        // Arguments go user first, then task, to match the placeholder order; rows come back
        // ordered by _id.
        return PartInfo.query("_uid=? AND _tid=?", new String[] { userId, taskId }, null, null, "_id", null);
    }

    /**
     * Maps each cursor row to a new PartInfo by column name and closes the cursor after the last
     * row; when nothing matches, the result is an empty list.
     */
    public static List<PartInfo> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query("part", null, selection, selectionArgs, groupBy, having, orderBy, limit);
        List<PartInfo> list = new ArrayList<PartInfo>();
        PartInfo partInfo;
        while (cursor.moveToNext()) {
            partInfo = new PartInfo();
            partInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
            partInfo.taskId = cursor.getString(cursor.getColumnIndex("_tid"));
            partInfo.userId = cursor.getString(cursor.getColumnIndex("_uid"));
            partInfo.offset = cursor.getLong(cursor.getColumnIndex("_offset"));
            partInfo.length = cursor.getLong(cursor.getColumnIndex("_length"));
            partInfo.progress = cursor.getLong(cursor.getColumnIndex("_progress"));
            partInfo.seq = cursor.getInt(cursor.getColumnIndex("_seq"));
            partInfo.hash = cursor.getString(cursor.getColumnIndex("_hash"));
            list.add(partInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * id is not among the inserted values, and this object's id field is left as it was.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("_tid", this.taskId);
        values.put("_uid", this.userId);
        values.put("_offset", this.offset);
        values.put("_length", this.length);
        values.put("_progress", this.progress);
        values.put("_seq", this.seq);
        values.put("_hash", this.hash);
        database.insert("part", values);
    }

    public void update() {
        // Argument order follows the where clause: seq, then task, then user. seq, task and user
        // are only matched, never changed by the update.
        String[] args = { Integer.toString(this.seq), this.taskId, this.userId };
        ContentValues values = new ContentValues();
        values.put("_offset", this.offset);
        values.put("_length", this.length);
        values.put("_progress", this.progress);
        values.put("_hash", this.hash);
        database.update("part", values, "_seq=? AND _tid=? AND _uid=?", args);
    }

    public static void deleteByTaskAndUser(String taskId, String userId) {
        String[] args = { userId, taskId };
        database.delete("part", "_uid=? AND _tid=?", args);
    }

    /**
     * part是否完成
     */
    public boolean isComplete() {
        // Example: length 1024 with progress 1024 is complete; a zero length never counts, even
        // when progress is also zero.
        return this.length != 0 && this.progress != 0 && this.length == this.progress;
    }

    public static final Creator<PartInfo> CREATOR = new Creator<PartInfo>() {
        public PartInfo createFromParcel(Parcel parcel) {
            return new PartInfo(parcel);
        }

        public PartInfo[] newArray(int size) {
            return new PartInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.taskId);
        parcel.writeString(this.userId);
        parcel.writeLong(this.offset);
        parcel.writeLong(this.length);
        parcel.writeLong(this.progress);
        parcel.writeInt(this.seq);
        parcel.writeString(this.hash);
    }

    /**
     * Acts on the SQLiteDatabase passed in rather than the shared DatabaseManager.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE part");
    }
}
