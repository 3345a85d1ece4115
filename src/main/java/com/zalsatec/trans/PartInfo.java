/*
 * Maps one row of the "part" table, one byte range of a transfer, through the orman mapper, and
 * lets it travel as a Parcelable. Rows belong to a transfer through the tid and uid pair and are
 * told apart within it by seq. The insert, update, delete and select methods build their queries
 * by hand with those keys. offset and length place the range, and progress counts the bytes done,
 * which isCompleted compares with length.
 */
package com.zalsatec.trans;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

import org.orman.mapper.C;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.mapper.annotation.Column;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.IndexType;

@Entity(table = "part")
public class PartInfo extends Model implements Parcelable, Serializable {
    public static final String COLUMN_HASH = "_hash";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LENGTH = "_length";
    public static final String COLUMN_OFFSET = "_offset";
    public static final String COLUMN_PROGRESS = "_progress";
    public static final String COLUMN_SEQ = "_seq";
    public static final String COLUMN_TID = "_tid";
    public static final String COLUMN_UID = "_uid";
    public static final Parcelable.Creator CREATOR = new PartInfoCreator();
    /**
     * 4194304 bytes is 4 × 1024 × 1024, a 4 MiB block.
     */
    public static final long FILE_BLOCK_SIZE = 4194304;
    public static final String TABLE_NAME = "part";
    @Column(name = COLUMN_PROGRESS, type = "Integer")
    public long progress = 0;
    /**
     * insert leaves this column out, so the database assigns the key. The value here is only
     * carried through the parcel.
     */
    @PrimaryKey(autoIncrement = true)
    @Column(name = COLUMN_ID, type = "Integer")
    public int id = 0;
    @Column(name = COLUMN_TID, type = "Text")
    @Index(name = "index_tid", type = IndexType.BTREE)
    public String tid;
    @Column(name = COLUMN_UID, type = "Text")
    @Index(name = "index_uid", type = IndexType.BTREE)
    public String uid;
    @Column(name = COLUMN_OFFSET, type = "Integer")
    public long offset = 0;
    @Column(name = COLUMN_LENGTH, type = "Integer")
    public long length = 0;
    @Column(name = COLUMN_SEQ, type = "Integer")
    public int seq = 0;
    @Column(name = COLUMN_HASH, type = "Text")
    public String hash;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public PartInfo() {
    }

    public boolean isCompleted() {
        // A part is complete only when length is nonzero and progress equals it exactly. Length
        // 4194304 with progress 4194304 is complete, while a zero-length part never is.
        if (this.length == 0 || this.progress == 0 || this.length != this.progress) {
            return false;
        }
        return true;
    }

    public PartInfo(Parcel parcel) {
        this.id = parcel.readInt();
        this.tid = parcel.readString();
        this.uid = parcel.readString();
        this.offset = parcel.readLong();
        this.length = parcel.readLong();
        this.progress = parcel.readLong();
        this.seq = parcel.readInt();
        this.hash = parcel.readString();
    }

    @Override // org.orman.mapper.Model
    public void insert() {
        ModelQuery insert = ModelQuery.insert().from(PartInfo.class);
        insert.set(PartInfo.class, COLUMN_TID, this.tid);
        insert.set(PartInfo.class, COLUMN_UID, this.uid);
        insert.set(PartInfo.class, COLUMN_OFFSET, Long.valueOf(this.offset));
        insert.set(PartInfo.class, COLUMN_LENGTH, Long.valueOf(this.length));
        insert.set(PartInfo.class, COLUMN_PROGRESS, Long.valueOf(this.progress));
        insert.set(PartInfo.class, COLUMN_SEQ, Integer.valueOf(this.seq));
        insert.set(PartInfo.class, COLUMN_HASH, this.hash);
        execute(insert.getQuery());
    }

    @Override // org.orman.mapper.Model
    public void update() {
        ModelQuery update = ModelQuery.update().from(PartInfo.class);
        update.set(PartInfo.class, COLUMN_OFFSET, Long.valueOf(this.offset));
        update.set(PartInfo.class, COLUMN_LENGTH, Long.valueOf(this.length));
        update.set(PartInfo.class, COLUMN_PROGRESS, Long.valueOf(this.progress));
        update.set(PartInfo.class, COLUMN_HASH, this.hash);
        // Rows are matched on seq, tid and uid rather than on id, and none of those three columns
        // is changed here. Every row sharing the same three values is updated.
        update.where(C.and(C.eq(COLUMN_SEQ, Integer.valueOf(this.seq)), C.and(C.eq(COLUMN_TID, this.tid), C.eq(COLUMN_UID, this.uid))));
        execute(update.getQuery());
    }

    public static void upgradeVersion10(SQLiteDatabase database) {
        // Drops the part table and every stored part with it; nothing in this method recreates the
        // table.
        database.execSQL("DROP TABLE part");
    }

    public static void deleteAll(String tid, String uid) {
        execute(ModelQuery.delete().from(PartInfo.class).where(C.and(C.eq(COLUMN_TID, tid), C.eq(COLUMN_UID, uid))).getQuery());
    }

    public static void deleteAll(String uid) {
        execute(ModelQuery.delete().from(PartInfo.class).where(C.eq(COLUMN_UID, uid)).getQuery());
    }

    public static List selectAll(String tid, String uid) {
        // Rows are sorted on _id, which grows with each insert, so parts come back in the order
        // they were stored.
        return fetchQuery(ModelQuery.select().from(PartInfo.class).where(C.and(C.eq(COLUMN_TID, tid), C.eq(COLUMN_UID, uid))).orderBy("+PartInfo._id").getQuery(), PartInfo.class);
    }

    @Override // org.orman.mapper.Model
    public int countAll() {
        // Counts the rows of every transfer and user, unlike the deletes and selects, which filter
        // on tid and uid.
        return Integer.parseInt(fetchSingleValue(ModelQuery.select().from(PartInfo.class).count().getQuery()).toString());
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Must match the Parcel constructor field for field: id, tid, uid, offset, length,
        // progress, seq, hash.
        parcel.writeInt(this.id);
        parcel.writeString(this.tid);
        parcel.writeString(this.uid);
        parcel.writeLong(this.offset);
        parcel.writeLong(this.length);
        parcel.writeLong(this.progress);
        parcel.writeInt(this.seq);
        parcel.writeString(this.hash);
    }
}
