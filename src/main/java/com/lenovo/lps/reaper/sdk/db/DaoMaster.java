package com.lenovo.lps.reaper.sdk.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Master of DAO (schema version 14): knows all DAOs.
 */
public final class DaoMaster extends a.a.a.b_2 {

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        EventDao.createTable(db, ifNotExists);
        SessionDao.createTable(db, ifNotExists);
        PageTable.createTable(db, ifNotExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // 14 is the schema version passed to the base master.
        super(db, 14);
        a(EventDao.class);
        a(SessionDao.class);
        a(PageTable.class);
    }

    public DaoSession newSession() {
        return new DaoSession(a_5, a.a.a.a.d.Session, c);
    }

}
