package com.lenovo.lps.reaper.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Builds one DAO per table from copies of the master's configs and registers each against its
 * entity class.
 */
public final class DaoSession extends a.a.a.c_2 {

    private final a.a.a.b.a_2 eventConfig;
    private final a.a.a.b.a_2 sessionConfig;
    private final a.a.a.b.a_2 sessionVisitConfig;

    private final EventDao eventDao;
    private final SessionDao sessionDao;
    private final PageTable sessionVisitDao;

    public DaoSession(SQLiteDatabase db, a.a.a.a.d type, Map daoConfigMap) {
        super(db);

        // Each config is copied before its type is set, so the master's shared config map stays
        // unchanged.
        eventConfig = ((a.a.a.b.a_2) daoConfigMap.get(EventDao.class)).a();
        eventConfig.a(type);

        sessionConfig = ((a.a.a.b.a_2) daoConfigMap.get(SessionDao.class)).a();
        sessionConfig.a(type);

        sessionVisitConfig = ((a.a.a.b.a_2) daoConfigMap.get(PageTable.class)).a();
        sessionVisitConfig.a(type);

        eventDao = new EventDao(eventConfig, this);
        sessionDao = new SessionDao(sessionConfig, this);
        sessionVisitDao = new PageTable(sessionVisitConfig, this);

        a(Event.class, eventDao);
        a(Session.class, sessionDao);
        // The PageTable DAO is registered for AnalysisRecord entities.
        a(AnalysisRecord.class, sessionVisitDao);
    }
    
    public EventDao getEventDao() {
        return eventDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public PageTable getSessionVisitDao() {
        return sessionVisitDao;
    }

}
