/*
 * Holds one DAO per entity for a single session. It clones each DAO config from the master's map
 * and gives the clone the requested identity scope. It then builds EventDao, SessionDao and
 * PageTable on those clones and registers them for Event, Session and AnalysisRecord entities, so
 * greenDAO can route an entity to its DAO.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public final class DaoSession extends AbstractDaoSession {

    private final DaoConfig eventConfig;
    private final DaoConfig sessionConfig;
    private final DaoConfig sessionVisitConfig;

    private final EventDao eventDao;
    private final SessionDao sessionDao;
    private final PageTable sessionVisitDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set here private to this session, and the master's map
        // stays unchanged for later sessions. A class missing from the map would fail here with a
        // NullPointerException.
        eventConfig = ((DaoConfig) daoConfigMap.get(EventDao.class)).clone();
        eventConfig.initIdentityScope(type);

        sessionConfig = ((DaoConfig) daoConfigMap.get(SessionDao.class)).clone();
        sessionConfig.initIdentityScope(type);

        sessionVisitConfig = ((DaoConfig) daoConfigMap.get(PageTable.class)).clone();
        sessionVisitConfig.initIdentityScope(type);

        eventDao = new EventDao(eventConfig, this);
        sessionDao = new SessionDao(sessionConfig, this);
        sessionVisitDao = new PageTable(sessionVisitConfig, this);

        registerDao(Event.class, eventDao);
        registerDao(Session.class, sessionDao);
        registerDao(AnalysisRecord.class, sessionVisitDao);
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
