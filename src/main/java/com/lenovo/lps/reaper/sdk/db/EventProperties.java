package com.lenovo.lps.reaper.sdk.db;

/**
 * Properties of entity Event.
 */
public class EventProperties {

    /**
     * Index order and column names must agree with EventDao.createTable and the offsets in
     * readEntity. The fourth argument is true only for the primary key.
     */
    public final static a.a.a.g id = new a.a.a.g(0, String.class, "id", true, "ID");
    public final static a.a.a.g pkg = new a.a.a.g(1, String.class, "pkg", false, "PKG");
    public final static a.a.a.g account = new a.a.a.g(2, String.class, "account", false, "ACCOUNT");
    public final static a.a.a.g sessionId = new a.a.a.g(3, Integer.class, "sessionId", false, "SESSION_ID");
    public final static a.a.a.g randomVal = new a.a.a.g(4, Integer.class, "randomVal", false, "RANDOM_VAL");
    public final static a.a.a.g sessionTimeFirst = new a.a.a.g(5, Long.class, "sessionTimeFirst", false, "SESSION_TIME_FIRST");
    public final static a.a.a.g sessionTimePre = new a.a.a.g(6, Long.class, "sessionTimePre", false, "SESSION_TIME_PRE");
    public final static a.a.a.g sessionTimeCur = new a.a.a.g(7, Long.class, "sessionTimeCur", false, "SESSION_TIME_CUR");
    public final static a.a.a.g visits = new a.a.a.g(8, Integer.class, "visits", false, "VISITS");
    public final static a.a.a.g category = new a.a.a.g(9, String.class, "category", false, "CATEGORY");
    public final static a.a.a.g action = new a.a.a.g(10, String.class, "action", false, "ACTION");
    public final static a.a.a.g label = new a.a.a.g(11, String.class, "label", false, "LABEL");
    public final static a.a.a.g value = new a.a.a.g(12, Double.class, "value", false, "VALUE");
    public final static a.a.a.g networkStatus = new a.a.a.g(13, Integer.class, "networkStatus", false, "NETWORK_STATUS");
    public final static a.a.a.g netSubType = new a.a.a.g(14, Integer.class, "netSubType", false, "NET_SUB_TYPE");
    public final static a.a.a.g userId = new a.a.a.g(15, String.class, "userId", false, "USER_ID");
    public final static a.a.a.g userIdClass = new a.a.a.g(16, String.class, "userIdClass", false, "USER_ID_CLASS");
    public final static a.a.a.g eventTime = new a.a.a.g(17, Long.class, "eventTime", false, "EVENT_TIME");
    public final static a.a.a.g appVersionCode = new a.a.a.g(18, Integer.class, "appVersionCode", false, "APP_VERSION_CODE");
    public final static a.a.a.g appVersionName = new a.a.a.g(19, String.class, "appVersionName", false, "APP_VERSION_NAME");
    public final static a.a.a.g appChannel = new a.a.a.g(20, String.class, "appChannel", false, "APP_CHANNEL");
    /**
     * prio is declared Integer because it is stored as the LogLevel ordinal.
     */
    public final static a.a.a.g prio = new a.a.a.g(21, Integer.class, "prio", false, "PRIO");
    /**
     * param maps to column PARAMMAP, which holds the JSON text made by EventDao.
     */
    public final static a.a.a.g param = new a.a.a.g(22, String.class, "param", false, "PARAMMAP");
}
