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
import com.lenovo.lps.reaper.sdk.util.DatabaseNames;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.List;
import java.util.Random;

import a.a.a.c.d;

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
        random = new Random(System.currentTimeMillis());
        dbContext = new DatabasePathContext(context);
        dbContext.setDbDirectory(path);
    }

    public void open() {
        database = new DatabaseHelper(dbContext, DatabaseNames.getDbFileName(), null)
                .getWritableDatabase();
        eventTable = new DaoMaster(this.database);
        daoFactory = eventTable.newSession();
        eventDao = daoFactory.getEventDao();
        sessionDao = daoFactory.getSessionDao();
        pageTable = daoFactory.getSessionVisitDao();
        eventDao.setSessionDao(sessionDao);
    }

    public void queueEvents(List events) {
        eventDao.queueEvents(events);
    }

    public void savePages(AnalysisRecord[] pages) {
        pageTable.insertRecords(pages);
    }

    public void insertEvents(Event[] events) {
        eventDao.insertEvents(events);
    }

    public Event[] loadEventsByLevel(LogLevel level) {
        List events = eventDao.h()
                .a(EventProperties.prio.a(level.ordinal()))
                .a(300).b();
        Event[] eventsArray = new Event[events.size()];
        events.toArray(eventsArray);
        events.clear();
        return eventsArray;
    }

    public int countEventsByLevel(LogLevel level) {
        d queryBuilder = null;

        try {
            queryBuilder = eventDao.h()
                    .a(EventProperties.prio.a(level.ordinal())).c();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.c()) {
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

    public Event[] loadEvents() {
        List events = eventDao.h().a(300).b();
        Event[] eventsArray = new Event[events.size()];
        events.toArray(eventsArray);
        events.clear();
        return eventsArray;
    }

    public int countEvents() {
        d queryBuilder = null;

        try {
            queryBuilder = eventDao.h().c();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.c()) {
                queryBuilder.close();
            }
        }
    }

    public AnalysisRecord[] loadPages() {
        List pages = pageTable.h().a(300).b();
        AnalysisRecord[] pagesArray = new AnalysisRecord[pages.size()];
        pages.toArray(pagesArray);
        pages.clear();
        return pagesArray;
    }

    public int countPages() {
        d queryBuilder = null;

        try {
            queryBuilder = pageTable.h().c();
            return queryBuilder.size();
        } finally {
            if (queryBuilder != null && !queryBuilder.c()) {
                queryBuilder.close();
            }
        }
    }

    public void clearEvents() {
        this.eventDao.initSession();
    }

    public void close() {
        this.eventDao.resetSessionWait();
    }
}
