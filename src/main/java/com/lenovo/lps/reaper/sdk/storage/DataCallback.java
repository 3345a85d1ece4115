/*
 * Lazily opens one read-write SQLiteDatabase handle for the path and caches it.
 */
package com.lenovo.lps.reaper.sdk.storage;

import android.database.sqlite.SQLiteDatabase;

/** Opens the database file that an older SDK version of another app left, given by its path. */
public class DataCallback {
    private final String path;
    private SQLiteDatabase db;

    public DataCallback(String path) {
        this.path = path;
    }

    public synchronized SQLiteDatabase open() {
        // Reopens when the cached handle is missing or was closed elsewhere. openDatabase throws
        // if the file cannot be opened, and db then keeps its earlier value.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    public String getPath() {
        return path;
    }
}
