/*
 * Maps an offline copy to and from rows of the offlinefile table. Objects come either from a
 * transfer task (fromTask) or from query, and both end with sync so the alias fields match. save
 * writes the row by local path, updating it or inserting it when absent; markUpdated stores a
 * state set under the alias name. Reads and deletes key on the local path or on the current user's
 * id.
 */
package com.zalsatec.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsatec.AppContext;
import com.zalsatec.model.database.DatabaseManager;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.helper.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An offline copy of a server file ("offlinefile" table): where it lies on the device and its
 * refresh state (0 done, 1 refreshing, 2 failed). Some callers name fields differently
 * (remotePath/path, folder/isFolder/isDir, state/offlineState).
 */
public class CacheManager implements Serializable {
    private static final String TABLE = "offlinefile";
    public String uid = "";
    public String name = "";
    public String path = "";
    public String remotePath = "";
    public String localPath = "";
    public long bytes;
    public String hash = "";
    public String offlineTime = "";
    public String pathType = "";
    /**
     * isFolder and folder mirror isDir; only isDir is stored, and sync copies it into the others.
     */
    public boolean isDir, isFolder, folder;
    public String rev = "";
    public int neid;
    public boolean shareToPersonal = true;
    public String from = "";
    public String prefixNeid = "";
    /**
     * Only offlineState is stored; state is the alias that markUpdated copies back.
     */
    public int offlineState, state;
    /** Download progress in bytes while refreshing (not stored). */
    public long position;
    public boolean checked, selected;

    private static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }

    /**
     * Builds an entry from a finished transfer; it is not saved here.
     */
    public static CacheManager fromTask(TaskInfo t) {
        CacheManager c = new CacheManager();
        c.uid = t.uid;
        c.path = t.remoteUrl;
        // The name is the text after the last '/'; a URL without '/' gives lastIndexOf -1, so the
        // whole URL is used.
        c.name = t.remoteUrl.substring(t.remoteUrl.lastIndexOf('/') + 1);
        // Example: download location "/d", pathType "ent" and URL "/a/b.txt" give
        // "/d/ent/a/b.txt".
        c.localPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + t.pathType + t.remoteUrl;
        c.bytes = t.length;
        c.hash = t.hash;
        c.pathType = t.pathType;
        c.isDir = t.isFolderTask == 1;
        c.rev = t.rev;
        c.neid = t.neid;
        c.shareToPersonal = t.shareToPersonal;
        c.from = t.from;
        c.prefixNeid = t.prefixNeid;
        c.position = t.position;
        // Offline time is stored in whole seconds.
        c.offlineTime = String.valueOf(System.currentTimeMillis() / 1000);
        c.sync();
        return c;
    }

    /**
     * Copies each stored field into its alias names; it must run after the stored fields are set,
     * or the aliases keep their defaults.
     */
    private void sync() {
        remotePath = path;
        isFolder = folder = isDir;
        state = offlineState;
    }

    private static List<CacheManager> query(String selection, String[] args, String limit) {
        // Rows come back newest first by offline time; limit "1" is used for single lookups.
        Cursor c = db().query(TABLE, null, selection, args, null, null, "_offline_time DESC", limit);
        List<CacheManager> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                CacheManager m = new CacheManager();
                m.neid = c.getInt(c.getColumnIndex("_neid"));
                m.uid = c.getString(c.getColumnIndex("_uid"));
                m.name = c.getString(c.getColumnIndex("_name"));
                m.path = c.getString(c.getColumnIndex("_online_path"));
                m.localPath = c.getString(c.getColumnIndex("_offline_path"));
                m.bytes = c.getLong(c.getColumnIndex("_bytes"));
                m.hash = c.getString(c.getColumnIndex("_hash"));
                m.offlineTime = c.getString(c.getColumnIndex("_offline_time"));
                m.pathType = c.getString(c.getColumnIndex("_path_type"));
                m.isDir = c.getInt(c.getColumnIndex("_is_dir")) != 0;
                m.rev = c.getString(c.getColumnIndex("_rev"));
                m.shareToPersonal = c.getInt(c.getColumnIndex("_share_to_personal")) != 0;
                m.from = c.getString(c.getColumnIndex("_from"));
                m.prefixNeid = c.getString(c.getColumnIndex("_prefix_neid"));
                m.offlineState = c.getInt(c.getColumnIndex("_refreshing_state"));
                m.sync();
                list.add(m);
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            c.close();
        }
        return list;
    }

    /** The offline copies of the current user, newest first. */
    public static List<CacheManager> loadAll() {
        return query("_uid=?", new String[]{AppContext.userId}, null);
    }

    /** The entry of the local file at localPath. */
    public static CacheManager findByPath(String localPath) {
        // Not limited to the current user, unlike the other lookups.
        List<CacheManager> l = query("_offline_path=?", new String[]{localPath}, "1");
        return l.isEmpty() ? null : l.get(0);
    }

    public static CacheManager findByPath(int neid, String path, String pathType) {
        List<CacheManager> l = query("_neid=? AND _online_path=? AND _path_type=? AND _uid=?",
                new String[]{String.valueOf(neid), path, pathType, AppContext.userId}, "1");
        return l.isEmpty() ? null : l.get(0);
    }

    public void save() {
        ContentValues v = new ContentValues();
        // The row id is set to neid as well as _neid.
        v.put("_id", neid);
        v.put("_neid", neid);
        v.put("_uid", uid);
        v.put("_name", name);
        v.put("_online_path", path);
        v.put("_offline_path", localPath);
        v.put("_bytes", bytes);
        v.put("_hash", hash);
        v.put("_offline_time", offlineTime);
        v.put("_path_type", pathType);
        // Booleans are put as Boolean values; query reads them back as ints and treats non-zero as
        // true.
        v.put("_is_dir", isDir);
        v.put("_rev", rev);
        v.put("_share_to_personal", shareToPersonal);
        v.put("_from", from);
        v.put("_prefix_neid", prefixNeid);
        v.put("_refreshing_state", offlineState);
        // An update that matches no row on the local path falls back to an insert, so one call
        // both creates and updates.
        if (db().update(TABLE, v, "_offline_path=?", new String[]{localPath}) == 0) {
            db().insert(TABLE, v);
        }
    }

    /** Stores the refresh state set under the name "state". */
    public void markUpdated() {
        // Callers that set state rather than offlineState call this, so the value reaches the
        // stored field before save.
        offlineState = state;
        save();
    }

    public void delete() {
        db().delete(TABLE, "_offline_path=?", new String[]{localPath});
    }

    public void clearOffline() {
        delete();
    }

    public static void clearAll() {
        // Removes only the current user's rows.
        db().delete(TABLE, "_uid=?", new String[]{AppContext.userId});
    }
}
