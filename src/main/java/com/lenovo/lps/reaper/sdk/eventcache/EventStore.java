/*
 * Stores and reads analytics rows through greenDAO over a SQLite database opened via
 * DatabasePathContext, so the file can sit in a chosen directory or the default one. open() must
 * run first: it builds the writable database, the DAO session and the event, session and page
 * DAOs, and links the event DAO to the session DAO, and the other methods use those fields. Load
 * methods return at most 300 rows as arrays, count methods size a lazy query and close it, and the
 * remaining writers delete the rows passed in.
 */
package com.lenovo.lps.reaper.sdk.eventcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.db.AnalysisRecord;
import com.lenovo.lps.reaper.sdk.db.DaoMaster;
import com.lenovo.lps.reaper.sdk.db.DaoSession;
import com.lenovo.lps.reaper.sdk.db.DatabaseHelper;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.EventDao;
import com.lenovo.lps.reaper.sdk.db.EventProperties;
import com.lenovo.lps.reaper.sdk.db.PageTable;
import com.lenovo.lps.reaper.sdk.db.SessionDao;
import com.lenovo.lps.reaper.sdk.util.DbFileName;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.List;
import java.util.Random;

import de.greenrobot.dao.query.LazyList;

public final class EventStore {
    private DaoMaster eventTable;
    private DaoSession daoFactory;
    private SQLiteDatabase database;

    private EventDao eventDao;
    private PageTable pageTable;
    private SessionDao sessionDao;
    private Random random;
    private DatabasePathContext dbContext;

    public EventStore() {
        random = new Random(System.currentTimeMillis());
    }

    public EventStore(Context context) {
        this(context, null);
    }

    /**
     * Creates a store manager that can be used to access the record store.
     * @param path directory for the database, or null for the default location.
     */
    public EventStore(Context context, String path) {
        // Only the context-taking constructors set dbContext; a null path keeps the platform's
        // default database location.
        random = new Random(System.currentTimeMillis());
        dbContext = new DatabasePathContext(context);
        dbContext.setDbDirectory(path);
    }

    public void open() {
        database = new DatabaseHelper(dbContext, DbFileName.getDbFileName(), null)
                .getWritableDatabase();
        eventTable = new DaoMaster(this.database);
        daoFactory = eventTable.newSession();
        eventDao = daoFactory.getEventDao();
        sessionDao = daoFactory.getSessionDao();
        pageTable = daoFactory.getSessionVisitDao();
        eventDao.setSessionDao(sessionDao);
    }

    /**
     * Deletes the given events from the event table in one transaction.
     */
    public void queueEvents(List events) {
        eventDao.deleteInTx(events);
    }

    /**
     * Deletes the given page records in one transaction.
     */
    public void savePages(AnalysisRecord[] pages) {
        pageTable.deleteInTx(pages);
    }

    /**
     * Deletes the given events in one transaction, taking an array instead of a list.
     */
    public void insertEvents(Event[] events) {
        eventDao.deleteInTx(events);
    }

    /**
     * Matches rows whose prio column equals the level's ordinal, capped at 300; the list is copied
     * into an array and then cleared.
     */
    public Event[] loadEventsByLevel(LogLevel level) {
        List events = eventDao.queryBuilder()
                .where(EventProperties.prio.eq(level.ordinal()))
                .limit(300).list();
        Event[] eventsArray = new Event[events.size()];
        events.toArray(eventsArray);
        events.clear();
        return eventsArray;
    }

    public int countEventsByLevel(LogLevel level) {
        LazyList queryBuilder = null;

        try {
            // A lazy list is used only to read the row count, and the finally block closes it so
            // its cursor is released even if size() throws.
            queryBuilder = eventDao.queryBuilder()
                    .where(EventProperties.prio.eq(level.ordinal())).listLazy();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.isClosed()) {
                queryBuilder.close();
            }
        }
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public PageTable getPageTable() {
        return pageTable;
    }

    /**
     * Returns at most 300 events of any level, in the order the query yields them.
     */
    public Event[] loadEvents() {
        List events = eventDao.queryBuilder().limit(300).list();
        Event[] eventsArray = new Event[events.size()];
        events.toArray(eventsArray);
        events.clear();
        return eventsArray;
    }

    public int countEvents() {
        LazyList queryBuilder = null;

        try {
            queryBuilder = eventDao.queryBuilder().listLazy();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.isClosed()) {
                queryBuilder.close();
            }
        }
    }

    /**
     * Returns at most 300 page records, copied into an array like the event loaders.
     */
    public AnalysisRecord[] loadPages() {
        List pages = pageTable.queryBuilder().limit(300).list();
        AnalysisRecord[] pagesArray = new AnalysisRecord[pages.size()];
        pages.toArray(pagesArray);
        pages.clear();
        return pagesArray;
    }

    public int countPages() {
        LazyList queryBuilder = null;

        try {
            queryBuilder = pageTable.queryBuilder().listLazy();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.isClosed()) {
                queryBuilder.close();
            }
        }
    }

    /**
     * The event DAO's initSession does the work; this method touches no rows itself.
     */
    public void clearEvents() {
        this.eventDao.initSession();
    }

    /**
     * Only the event DAO's resetSessionWait runs here; the database handle held in this store is
     * not closed.
     */
    public void close() {
        this.eventDao.resetSessionWait();
    }
}
