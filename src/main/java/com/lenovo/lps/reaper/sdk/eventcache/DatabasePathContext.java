package com.lenovo.lps.reaper.sdk.eventcache;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A context wrapper that lets the database be placed in a chosen directory.
 */
public final class DatabasePathContext extends ContextWrapper {

    private String dbDirectory;

    public DatabasePathContext(Context base) {
        super(base);
    }

    /**
     * Sets the database directory.
     * @param dbDirectory directory for holding database, or null for default. The default is
     *                    also used while the directory can't hold the database.
     */
    public void setDbDirectory(String dbDirectory) {
        this.dbDirectory = dbDirectory;
    }

    @Override
    public File getDatabasePath(String name) {
        if (dbDirectory == null) {
            // Not using an alternative path, just delegate call
            return super.getDatabasePath(name);
        } else {
            // External storage must be mounted unless the directory lies in
            // the internal app data
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())
                    && !dbDirectory.startsWith("/data/data/")) {
                Log.e("", "");
                return super.getDatabasePath(name);
            }
            File directory = new File(dbDirectory);
            if (!directory.exists()) {
                directory.mkdir();
            }
            String path = dbDirectory + name;
            File database = new File(path);
            boolean exists = true;
            if (!database.exists()) {
                try {
                    exists = database.createNewFile();
                } catch (IOException e) {
                    exists = false;
                }
            }

            if (exists) {
                return database;
            }

            return super.getDatabasePath(name);
        }
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        if (dbDirectory == null) {
            // Not using an alternative path, just delegate call
            return super.openOrCreateDatabase(name, mode, factory);
        } else {
            return SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath(name), null);
        }
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        if (dbDirectory == null) {
            // Not using an alternative path, just delegate call
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);
        } else {
            return SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath(name), null);
        }
    }
}
