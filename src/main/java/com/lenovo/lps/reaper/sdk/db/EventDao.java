/*
 * Stores analytics events in the EVENT table and stamps each one with the current visit session
 * before it is saved. initSession loads or creates the stored Session through the SessionDao given
 * to setSessionDao, then sets sessionReady. prepareEvent blocks until that flag is set or it gives
 * up, copies session, network and config values onto the event, and can insert it. bindValues and
 * readEntity map 23 columns by position, storing the LogLevel as its ordinal and the ParamMap as
 * JSON text.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.LazyList;

public class EventDao extends AbstractDao<Event, String> {

    /** The table and the properties, which greenDAO's DaoConfig looks up by these names. */
    public static final String TABLENAME = "EVENT";

    /**
     * Aliases of the EventProperties descriptors, so queries can name columns as
     * EventDao.Properties.X.
     */
    public static class Properties {
        public final static Property Id = EventProperties.id;
        public final static Property Pkg = EventProperties.pkg;
        public final static Property Account = EventProperties.account;
        public final static Property SessionId = EventProperties.sessionId;
        public final static Property RandomVal = EventProperties.randomVal;
        public final static Property SessionTimeFirst = EventProperties.sessionTimeFirst;
        public final static Property SessionTimePre = EventProperties.sessionTimePre;
        public final static Property SessionTimeCur = EventProperties.sessionTimeCur;
        public final static Property Visits = EventProperties.visits;
        public final static Property Category = EventProperties.category;
        public final static Property Action = EventProperties.action;
        public final static Property Label = EventProperties.label;
        public final static Property Value = EventProperties.value;
        public final static Property NetworkStatus = EventProperties.networkStatus;
        public final static Property NetSubType = EventProperties.netSubType;
        public final static Property UserId = EventProperties.userId;
        public final static Property UserIdClass = EventProperties.userIdClass;
        public final static Property EventTime = EventProperties.eventTime;
        public final static Property AppVersionCode = EventProperties.appVersionCode;
        public final static Property AppVersionName = EventProperties.appVersionName;
        public final static Property AppChannel = EventProperties.appChannel;
        public final static Property Prio = EventProperties.prio;
        public final static Property Param = EventProperties.param;
    }

    /**
     * Seeded with the construction time in milliseconds; gives each prepared event its randomVal.
     */
    private Random random = new Random(System.currentTimeMillis());

    private SessionDao sessionDao;
    /**
     * Copied onto every prepared event; set by initSession, or replaced by a blank Session when
     * prepareEvent stops waiting.
     */
    private Session session;
    /**
     * Counts one-second waits across prepareEvent calls; reset to 0 on give-up or on an interrupt.
     */
    private int waitCount = 0;

    /**
     * Gate for prepareEvent: false until initSession finishes, and false again after
     * resetSessionWait.
     */
    private boolean sessionReady = false;

    /**
     * Later prepareEvent calls block again until another initSession sets the flag or six waits
     * pass.
     */
    public void resetSessionWait() {
        sessionReady = false;
    }

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Reads the JSON that paramsToJson writes. The first five entries of the parallel name and
     * value arrays fill slots 1 to 5, and each extra object adds key to name. For example, name
     * [a,b], value [x,y] and extra [{key:k,name:n}] give slot 1 a=x, slot 2 b=y and extra k=n. On
     * a JSONException the error is logged and whatever was filled so far is returned, never null.
     */
    private ParamMap parseParams(String jsonParamStr) {
        ParamMap result = new ParamMap();
        try {
            JSONObject json = new JSONObject(jsonParamStr);
            JSONArray names = json.getJSONArray("name");
            JSONArray vals = json.getJSONArray("value");
            if(names != null && vals != null) {
                // Seven names give max 5 and two names give max 2. A value array shorter than max
                // throws, which ends parsing at that slot.
                int max = 5 < names.length() ? 5 : names.length();
                for(int i = 1; i <= max; i ++) {
                    result.set(i, names.getString(i-1), vals.getString(i-1));
                }
            }


            // getJSONArray throws when extra is absent; because the slots were filled first, they
            // stay in the returned map.
            JSONArray extras = json.getJSONArray("extra");
            if(extras != null) {
                int length = extras.length();
                for(int i = 0; i < length; i ++) {
                    JSONObject obj = (JSONObject) extras.get(i);
                    result.put(obj.getString("key"), obj.getString("name"));
                }
            }
        } catch (JSONException e) {
            GatedLog.errorWithCause("EVENTDAO", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Only LV1's ordinal gives LV1; every other stored number gives LV0.
     */
    private LogLevel toLevel(int val) {
        if(val == LogLevel.LV1.ordinal()) {
            return LogLevel.LV1;
        } else {
            return LogLevel.LV0;
        }
    }

    /**
     * Writes an object with arrays name, value and extra, the format parseParams reads. Null names
     * or values are skipped, each array on its own. On a JSONException it logs and returns an
     * empty string.
     */
    private String paramsToJson(ParamMap paramMap) {
        JSONObject json = new JSONObject();
        JSONArray names = new JSONArray();
        JSONArray vals = new JSONArray();

        JSONArray extras = new JSONArray();

        // Slots 1 to 5 are the same indexes parseParams passes to set.
        for(int i = 1; i <= 5; i ++) {
            addIfNotNull(names, paramMap.getName(i));
            addIfNotNull(vals, paramMap.getValue(i));
        }

        try {
            json.put("name", names);
            json.put("value", vals);
            // extras is put before it is filled; JSONObject keeps the array itself, so the entries
            // added below still appear in toString.
            json.put("extra", extras);

            Set<Map.Entry<String, String>> entrys = paramMap.getExtras().entrySet();
            for(Map.Entry<String, String> entry : entrys) {
                addEntry(extras, entry);
            }
            return json.toString();
        } catch (JSONException e) {
            GatedLog.errorWithCause("EVENTDAO", e.getMessage(), e);
        }

        return "";
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The column order here fixes the 1-based bind positions in bindValues and the 0-based
        // cursor offsets in readEntity.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" + //
                "'ID' TEXT PRIMARY KEY ," + // 0: id
                "'PKG' TEXT," + // 1: pkg
                "'ACCOUNT' TEXT," + // 2: account
                "'SESSION_ID' INTEGER," + // 3: sessionId
                "'RANDOM_VAL' INTEGER," + // 4: randomVal
                "'SESSION_TIME_FIRST' INTEGER," + // 5: sessionTimeFirst
                "'SESSION_TIME_PRE' INTEGER," + // 6: sessionTimePre
                "'SESSION_TIME_CUR' INTEGER," + // 7: sessionTimeCur
                "'VISITS' INTEGER," + // 8: visits
                "'CATEGORY' TEXT," + // 9: category
                "'ACTION' TEXT," + // 10: action
                "'LABEL' TEXT," + // 11: label
                "'VALUE' REAL," + // 12: value
                "'NETWORK_STATUS' INTEGER," + // 13: networkStatus
                "'NET_SUB_TYPE' INTEGER," + // 14: netSubType
                "'USER_ID' TEXT," + // 15: userId
                "'USER_ID_CLASS' TEXT," + // 16: userIdClass
                "'EVENT_TIME' INTEGER," + // 17: eventTime
                "'APP_VERSION_CODE' INTEGER," + // 18: appVersionCode
                "'APP_VERSION_NAME' TEXT," + // 19: appVersionName
                "'APP_CHANNEL' TEXT," + // 20: appChannel
                "'PRIO' INTEGER," + // 21: prio
                "'PARAMMAP' TEXT);"); // 22: param
    }

    private void addIfNotNull(JSONArray arr, String str) {
        if(str != null) {
            arr.put(str);
        }
    }

    /**
     * Each extra becomes {key: mapKey, name: mapValue}, the shape parseParams reads back.
     */
    private void addEntry(JSONArray arr, Map.Entry<String, String> entry) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", entry.getKey());
        obj.put("name", entry.getValue());
        arr.put(obj);
    }

    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null
                : cursor.getString(offset + 0);
    }

    public String getKey(Event entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * The key is the event's own text id, so the SQLite row id from the insert is ignored.
     */
    protected String updateKeyAfterInsert(Event entity, long rowId) {
        return entity.getId();
    }

    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Clearing first means any field skipped below as null is written as NULL, not as a value
        // still bound from the previous entity.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(2, pkg);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(4, sessionId);
        }
 
        Integer randomVal = entity.getRandomVal();
        if (randomVal != null) {
            stmt.bindLong(5, randomVal);
        }
 
        Long sessionTimeFirst = entity.getSessionTimeFirst();
        if (sessionTimeFirst != null) {
            stmt.bindLong(6, sessionTimeFirst);
        }
 
        Long sessionTimePre = entity.getSessionTimePre();
        if (sessionTimePre != null) {
            stmt.bindLong(7, sessionTimePre);
        }
 
        Long sessionTimeCur = entity.getSessionTimeCur();
        if (sessionTimeCur != null) {
            stmt.bindLong(8, sessionTimeCur);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(9, visits);
        }
 
        // Positions 10 to 12 (CATEGORY, ACTION, LABEL) take the event type, label and extra
        // getters, in that order.
        String category = entity.getEventType();
        if (category != null) {
            stmt.bindString(10, category);
        }
 
        String action = entity.getLabel();
        if (action != null) {
            stmt.bindString(11, action);
        }
 
        String label = entity.getExtra();
        if (label != null) {
            stmt.bindString(12, label);
        }
 
        Double value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(13, value);
        }
 
        Integer networkStatus = entity.getNetworkStatus();
        if (networkStatus != null) {
            stmt.bindLong(14, networkStatus);
        }
 
        Integer netSubType = entity.getNetSubType();
        if (netSubType != null) {
            stmt.bindLong(15, netSubType);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(16, userId);
        }
 
        String userIdClass = entity.getUserIdClass();
        if (userIdClass != null) {
            stmt.bindString(17, userIdClass);
        }
 
        Long eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindLong(18, eventTime);
        }
 
        Integer appVersionCode = entity.getAppVersionCode();
        if (appVersionCode != null) {
            stmt.bindLong(19, appVersionCode);
        }
 
        String appVersionName = entity.getAppVersionName();
        if (appVersionName != null) {
            stmt.bindString(20, appVersionName);
        }
 
        String appChannel = entity.getAppChannel();
        if (appChannel != null) {
            stmt.bindString(21, appChannel);
        }
 
        // toLevel maps this ordinal back on read.
        LogLevel prio = entity.getPrio();
        if (prio != null) {
            stmt.bindLong(22, prio.ordinal());
        }
 
        // If paramsToJson fails, an empty string is bound.
        ParamMap param = entity.getParam();
        if (param != null) {
            stmt.bindString(23, paramsToJson(param));
        }
    }

    /**
     * After six one-second polls (about six seconds) it gives up and uses a blank Session, whose
     * id, sessionId and times are 0 and whose visits is 1. Any exception while filling or
     * inserting is logged and not rethrown, so the caller cannot tell whether the insert happened.
     */
    public void prepareEvent(Event event, boolean willInsert) {
        while (!sessionReady) {
            try {
                GatedLog.infoIfEnabled("EVENTDAO","waiting for session visits update.");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                GatedLog.errorAlways("EVENTDAO","InterruptedException when waiting for session visits update.");
                // An interrupt restarts the count, so the wait can run past six seconds.
                waitCount = 0;
            }
            waitCount++;
            // Giving up also sets sessionReady, so later calls stop waiting until resetSessionWait
            // is called.
            if (waitCount >= 6) {

                waitCount = 0;

                sessionReady = true;

                session = new Session();
                break;
            }
        }


        try {
            // set random val
            event.setRandomVal(random.nextInt(Integer.MAX_VALUE));

            // session is non-null here, because either initSession's finally block or the give-up
            // branch above set it.
            event.setSessionId(session.getSessionId());
            event.setSessionTimeCur(session.getCurrentView());

            event.setSessionTimeFirst(session.getFirstView());
            event.setSessionTimePre(session.getPreviousView());
            event.setVisits(session.getVisits());

            // set network status
            event.setNetworkStatus(NetUtil.getNetworkStatus());

            // set network sub type
            event.setNetSubType(NetUtil.getNetSubType());

            event.setSdkVersion(ReaperConfig.getInstance().getSdkVersion());

            event.setAppVersionCode(ReaperConfig.getInstance().getAppVersionCode());

            event.setSystemScreenSize(ReaperConfig.getInstance().getSystemScreenSize());

            // With willInsert false the event is only stamped; insertInTx relies on this and
            // inserts the whole batch itself.
            if(willInsert) insert(event);
        } catch (Exception e) {
            GatedLog.errorWithCause("EVENTDAO", e.getMessage(), e);
        }
    }

    /**
     * Must come before initSession: with no SessionDao the query there fails, the error is logged,
     * and a blank Session is used.
     */
    public void setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    /**
     * Stamps every event first, each call possibly waiting on the session gate, and only then
     * inserts them all through greenDAO in one transaction.
     */
    @Override
    public void insertInTx(Iterable entities) {
        for (Event entity: (Iterable<Event>) entities) {
            prepareEvent(entity, false);
        }

        super.insertInTx(entities);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Numeric NULLs become 0 (0.00 for value) and text NULLs become null. prio and param stay null
     * when NULL, and otherwise are decoded by toLevel and parseParams.
     */
    public Event readEntity(Cursor cursor, int offset) {
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkg
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // account
            cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3), // sessionId
            cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4), // randomVal
            cursor.isNull(offset + 5) ? 0 : cursor.getLong(offset + 5), // sessionTimeFirst
            cursor.isNull(offset + 6) ? 0 : cursor.getLong(offset + 6), // sessionTimePre
            cursor.isNull(offset + 7) ? 0 : cursor.getLong(offset + 7), // sessionTimeCur
            cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8), // visits
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // category
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // action
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // label
            cursor.isNull(offset + 12) ? 0.00 : cursor.getDouble(offset + 12), // value
            cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13), // networkStatus
            cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14), // netSubType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // userId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // userIdClass
            cursor.isNull(offset + 17) ? 0 : cursor.getLong(offset + 17), // eventTime
            cursor.isNull(offset + 18) ? 0 : cursor.getInt(offset + 18), // appVersionCode
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // appVersionName
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // appChannel
            cursor.isNull(offset + 21) ? null : toLevel(cursor.getInt(offset + 21)), // prio
            cursor.isNull(offset + 22) ? null : parseParams(cursor.getString(offset + 22)) // param
        );
        return entity;
    }

    /**
     * With an existing row it takes the first one returned, moves current to previous, sets
     * current to now and adds a visit (3 becomes 4) before updating it.
     */
    public void initSession() {
        LazyList sessions = null;
        try {
            sessions = sessionDao.queryBuilder().listLazy();
            long now = System.currentTimeMillis();

            if (sessions.size() <= 0) {
                Session created = new Session();
                // The creation time in milliseconds is bound as the INTEGER PRIMARY KEY, so it
                // also becomes the row id.
                created.setId(System.currentTimeMillis());
                // Masking with 0x7FFFFFFF clears the sign bit, keeping the id in 0 to
                // Integer.MAX_VALUE; for example -5 becomes 2147483643.
                created.setSessionId(new SecureRandom().nextInt() & 0x7FFFFFFF);
                created.setFirstView(now);
                created.setPreviousView(now);
                created.setCurrentView(now);
                created.setVisits(1);

                sessionDao.insert(created);
                session = created;
            } else {
                Session item = (Session) sessions.get(0);
                item.setPreviousView(item.getCurrentView());
                item.setCurrentView(now);
                item.setVisits(item.getVisits() + 1);
                sessionDao.update(item);
                session = item;
            }

        } catch (Exception e) {
            GatedLog.errorWithCause("EVENTDAO", e.getMessage(), e);
        } finally {
            // Set even when loading failed, so waiting prepareEvent calls are released.
            sessionReady = true;
            if (sessions != null && !sessions.isClosed()) sessions.close();
            // After this method prepareEvent never reads a null session.
            if (session == null) {
                session = new Session();
            }
        }
    }

    /** Refreshes an entity in place from the row at offset, field by field. */
    protected void readEntity(Cursor cursor, Event entity, int offset) {
        // Reads a fresh Event and uses reflection to copy each non-static field declared in Event
        // onto the given instance. setAccessible lets private fields be written, and an access
        // failure is rethrown unchecked as IllegalStateException.
        Event row = readEntity(cursor, offset);
        for (Field field : Event.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                field.set(entity, field.get(row));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
