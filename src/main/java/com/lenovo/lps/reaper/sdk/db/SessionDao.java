package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table session.
 */
public class SessionDao extends a.a.a.a_2 {

    public SessionDao(a.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'" + "session" + "' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'SESSION_ID' INTEGER," + // 1: sessionID
                "'FIRST_VIEW' INTEGER," + // 2: firstView
                "'PREVIOUS_VIEW' INTEGER," + // 3: preView
                "'CURRENT_VIEW' INTEGER," + // 4: curView
                "'VISITS' INTEGER);");
    }

    /**
     * Reads the INTEGER PRIMARY KEY from the first column, or null when it is NULL.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    public Long getKey(Session entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Copies the SQLite row id into the entity, replacing any id set before the insert.
     */
    protected Long updateKeyAfterInsert(Session entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    // Untyped entry points of the base DAO, delegating to the typed methods.

    @Override
    public Object a(Object entity) {
        return getKey((Session) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((Session) entity, rowId);
    }

    /**
     * Binding indices 1 to 6 follow the column order in createTable. The getters return
     * primitives, so the null checks never skip a value.
     */
    protected void bindValues(SQLiteStatement stmt, Session entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(2, sessionId);
        }
 
        Long firstView = entity.getFirstView();
        if (firstView != null) {
            stmt.bindLong(3, firstView);
        }
 
        Long previousView = entity.getPreviousView();
        if (previousView != null) {
            stmt.bindLong(4, previousView);
        }
 
        Long currentView = entity.getCurrentView();
        if (currentView != null) {
            stmt.bindLong(5, currentView);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(6, visits);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (Session) entity);
    }

    @Override
    protected boolean a() {
        return true;
    }

    /**
     * NULL columns read as 0, including visits, even though a new Session defaults to 1.
     */
    public Session readEntity(Cursor cursor, int offset) {
        Session entity = new Session( //
            cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1), // sessionID
            cursor.isNull(offset + 2) ? 0 : cursor.getLong(offset + 2), // firstView
            cursor.isNull(offset + 3) ? 0 : cursor.getLong(offset + 3), // previousView
            cursor.isNull(offset + 4) ? 0 : cursor.getLong(offset + 4), // curView
            cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5) // visits
        );
        return entity;
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }
    
}
