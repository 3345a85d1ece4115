/*
 * Keeps, per user, what a downloaded editable file looked like when it was fetched: its path,
 * space, revision and hash, in the "editdata" table keyed by path, path type, neid and user id.
 * fromTask builds a record from a transfer task and save writes it. The findByPath variants read
 * records back through first(). hasChanges hashes the local copy under the owner's download
 * position and compares it with the stored hash, so only current-user records with a hash take
 * part. upgradeFrom18 and upgradeFrom19 add the columns that later reads need.
 */
package com.zalsatec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsatec.AppContext;
import com.zalsatec.model.database.DatabaseManager;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.Serializable;

/**
 * The record of a downloaded file that may be edited on the device ("editdata" table): the hash
 * it had when downloaded, so local and remote changes can be told apart.
 */
public class EditFileInfo implements Serializable {
    private static final String TABLE = "editdata";
    public String uid = "";
    public String fileName = "";
    public String remoteUrl = "";
    public String parentUrl = "";
    public String rev = "";
    public long bytes;
    public String hash = "";
    public int neid;
    public String pathType = "";
    public boolean shareToPersonal = true;
    public String from = "";
    public String prefixNeid = "";

    private static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }

    public static EditFileInfo fromTask(TaskInfo task) {
        EditFileInfo e = new EditFileInfo();
        e.uid = task.uid;
        e.remoteUrl = task.remoteUrl;
        // Splits the remote path at its last slash. "/docs/a.txt" gives the name "a.txt" and the
        // parent "/docs". "/a.txt" (slash at 0) and a path with no slash both give the parent "/".
        int slash = task.remoteUrl.lastIndexOf('/');
        e.fileName = task.remoteUrl.substring(slash + 1);
        e.parentUrl = slash <= 0 ? "/" : task.remoteUrl.substring(0, slash);
        e.rev = task.rev;
        e.bytes = task.length;
        e.hash = task.hash;
        e.neid = task.neid;
        e.pathType = task.pathType;
        e.shareToPersonal = task.shareToPersonal;
        e.from = task.from;
        e.prefixNeid = task.prefixNeid;
        return e;
    }

    /** The record of the path for the current user, or a new one for it. */
    public static EditFileInfo fromPath(String path) {
        EditFileInfo e = findByPath(path);
        // A new record has no hash, pathType "" and neid 0, so isValid and hasChanges stay false
        // until a hash is set.
        if (e == null) {
            e = new EditFileInfo();
            e.uid = AppContext.userId;
            e.remoteUrl = path;
            e.fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        return e;
    }

    public static EditFileInfo findByPath(String path) {
        // Matches only path and user, so a record of the same path with any space or neid can be
        // returned.
        return first("_path=? AND _uid=?", path, AppContext.userId);
    }

    public static EditFileInfo findByPath(String path, String pathType, int neid) {
        return first("_path=? AND _path_type=? AND _neid=? AND _uid=?", path, pathType, String.valueOf(neid), AppContext.userId);
    }

    /**
     * Runs the same query as the variant above, with its arguments in another order.
     */
    public static EditFileInfo findByPath(int neid, String path, String pathType) {
        return findByPath(path, pathType, neid);
    }

    private static EditFileInfo first(String selection, String... args) {
        // Asks for at most one row ("1" is the LIMIT). With no ORDER BY, which of several matches
        // comes back is not fixed. The cursor is closed in finally whether or not a row is found.
        Cursor c = db().query(TABLE, null, selection, args, null, null, null, "1");
        try {
            if (!c.moveToFirst()) return null;
            EditFileInfo e = new EditFileInfo();
            e.uid = c.getString(c.getColumnIndex("_uid"));
            e.fileName = c.getString(c.getColumnIndex("_name"));
            e.remoteUrl = c.getString(c.getColumnIndex("_path"));
            e.parentUrl = c.getString(c.getColumnIndex("_parent_url"));
            e.rev = c.getString(c.getColumnIndex("_rev"));
            e.bytes = c.getLong(c.getColumnIndex("_bytes"));
            e.hash = c.getString(c.getColumnIndex("_hash"));
            e.neid = c.getInt(c.getColumnIndex("_neid"));
            e.pathType = c.getString(c.getColumnIndex("_path_type"));
            // The flag is written as 1 or 0 through ContentValues, and any non-zero value reads
            // back as true.
            e.shareToPersonal = c.getInt(c.getColumnIndex("_share_to_personal")) != 0;
            e.from = c.getString(c.getColumnIndex("_from"));
            e.prefixNeid = c.getString(c.getColumnIndex("_prefix_neid"));
            return e;
        } finally {
            c.close();
        }
    }

    /** A record of the current user that holds the downloaded copy's hash. */
    public boolean isValid() {
        return !TextUtils.isEmpty(hash) && TextUtils.equals(uid, AppContext.userId);
    }

    public boolean isUsable() {
        return isValid();
    }

    public File getLocalFile() {
        // The file sits under the record owner's download position, at pathType followed directly
        // by the remote path.
        return new File(AppPreferences.getInstance().getDownloadPosition(uid), pathType + remoteUrl);
    }

    public boolean isLocalAvailable() {
        return isValid() && getLocalFile().exists();
    }

    /** The local copy was edited since it was downloaded. */
    public boolean hasChanges() {
        File f = getLocalFile();
        // exists() runs before hashing, so a missing file returns false without being hashed;
        // otherwise FileHasher.hashFile runs on every call.
        return isValid() && f.exists() && !hash.equals(FileHasher.hashFile(f));
    }

    /** Drops the record of local changes (the file is gone from the server). */
    public void discard() {
        delete();
    }

    public void remove() {
        delete();
    }

    private ContentValues values() {
        ContentValues v = new ContentValues();
        v.put("_uid", uid);
        v.put("_name", fileName);
        v.put("_path", remoteUrl);
        v.put("_parent_url", parentUrl);
        v.put("_rev", rev);
        v.put("_bytes", bytes);
        v.put("_hash", hash);
        v.put("_neid", neid);
        v.put("_path_type", pathType);
        v.put("_share_to_personal", shareToPersonal);
        v.put("_from", from);
        v.put("_prefix_neid", prefixNeid);
        return v;
    }

    private String[] key() {
        // These are the four values that update, save and delete all match on. uid comes from the
        // record, not from the current user.
        return new String[]{remoteUrl, pathType, String.valueOf(neid), uid};
    }

    public void update() {
        // Changes only an existing row; if no row matches, nothing is written.
        db().update(TABLE, values(), "_path=? AND _path_type=? AND _neid=? AND _uid=?", key());
    }

    public void save() {
        // update returns the number of rows it changed. A result of 0 means no row has this key
        // yet, so the row is inserted instead.
        if (db().update(TABLE, values(), "_path=? AND _path_type=? AND _neid=? AND _uid=?", key()) == 0) {
            db().insert(TABLE, values());
        }
    }

    public void delete() {
        db().delete(TABLE, "_path=? AND _path_type=? AND _neid=? AND _uid=?", key());
    }

    public static void upgradeFrom18(SQLiteDatabase db) {
        // Rows that existed before this step hold NULL in the new columns.
        db.execSQL("ALTER TABLE editdata ADD COLUMN _neid INTEGER");
        db.execSQL("ALTER TABLE editdata ADD COLUMN _path_type TEXT");
        db.execSQL("ALTER TABLE editdata ADD COLUMN _share_to_personal INTEGER");
        db.execSQL("ALTER TABLE editdata ADD COLUMN _from TEXT");
    }

    public static void upgradeFrom19(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE editdata ADD COLUMN _prefix_neid TEXT");
    }
}
