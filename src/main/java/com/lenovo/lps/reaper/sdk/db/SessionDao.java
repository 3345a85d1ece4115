/*
 * Maps Session objects to the six-column session table keyed by a long id. bindValues writes
 * fields at 1-based positions 1 to 6, and readEntity reads them back at 0-based offsets from the
 * cursor. updateKeyAfterInsert copies the SQLite row id onto the entity after an insert.
 * EventDao.initSession is the shown caller that inserts and updates rows through this DAO.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table session.
 */
public class SessionDao extends AbstractDao<Session, Long> {

    /** The table and the properties, which greenDAO's DaoConfig looks up by these names. */
    public static final String TABLENAME = "session";

    public static class Properties {
        /**
         * Ordinals 0 to 5 match the createTable column order and the readEntity offsets; only Id
         * is the primary key.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "ID");
        public final static Property SessionId = new Property(1, int.class, "sessionId", false, "SESSION_ID");
        public final static Property FirstView = new Property(2, long.class, "firstView", false, "FIRST_VIEW");
        public final static Property PreviousView = new Property(3, long.class, "previousView", false, "PREVIOUS_VIEW");
        public final static Property CurrentView = new Property(4, long.class, "currentView", false, "CURRENT_VIEW");
        public final static Property Visits = new Property(5, int.class, "visits", false, "VISITS");
    }

    public SessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is an INTEGER PRIMARY KEY, which in SQLite is the row id itself, so an explicitly
        // bound id becomes the row id.
        db.execSQL("CREATE TABLE " + constraint + "'" + "session" + "' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'SESSION_ID' INTEGER," + // 1: sessionID
                "'FIRST_VIEW' INTEGER," + // 2: firstView
                "'PREVIOUS_VIEW' INTEGER," + // 3: preView
                "'CURRENT_VIEW' INTEGER," + // 4: curView
                "'VISITS' INTEGER);");
    }

    /**
     * NULL in the key column reads as a null key, otherwise as the long value.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /**
     * A null entity yields a null key instead of throwing.
     */
    public Long getKey(Session entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * After an insert the entity's id equals the stored row key.
     */
    protected Long updateKeyAfterInsert(Session entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    protected void bindValues(SQLiteStatement stmt, Session entity) {
        // Clearing keeps bindings from a previous entity out of this row.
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
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Every NULL column becomes 0, including visits, so a row with NULL visits reads as 0 rather
     * than the no-arg default of 1.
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

    /** Refreshes an entity in place from the row at offset. */
    protected void readEntity(Cursor cursor, Session entity, int offset) {
        // Refreshes in place by reading a new Session and copying all six fields onto the given
        // one, so references held elsewhere see the stored values.
        Session row = readEntity(cursor, offset);
        entity.setId(row.getId());
        entity.setSessionId(row.getSessionId());
        entity.setFirstView(row.getFirstView());
        entity.setPreviousView(row.getPreviousView());
        entity.setCurrentView(row.getCurrentView());
        entity.setVisits(row.getVisits());
    }
    
}
