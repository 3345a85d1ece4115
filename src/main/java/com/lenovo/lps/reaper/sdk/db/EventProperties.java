/*
 * Describes the 23 EVENT columns for greenDAO. Each Property gives the ordinal, Java type, field
 * name, primary-key flag and column name. Ordinals 0 to 22 match the order of createTable, the
 * 1-based bind positions in bindValues and the 0-based cursor offsets in readEntity. A new column
 * must be added to each of these in the same order.
 */
package com.lenovo.lps.reaper.sdk.db;

import de.greenrobot.dao.Property;

/**
 * Properties of entity Event.
 */
public class EventProperties {

    /**
     * Only id is flagged as primary key; it is the TEXT key EventDao reads and returns.
     */
    public final static Property id = new Property(0, String.class, "id", true, "ID");
    public final static Property pkg = new Property(1, String.class, "pkg", false, "PKG");
    public final static Property account = new Property(2, String.class, "account", false, "ACCOUNT");
    public final static Property sessionId = new Property(3, Integer.class, "sessionId", false, "SESSION_ID");
    public final static Property randomVal = new Property(4, Integer.class, "randomVal", false, "RANDOM_VAL");
    public final static Property sessionTimeFirst = new Property(5, Long.class, "sessionTimeFirst", false, "SESSION_TIME_FIRST");
    public final static Property sessionTimePre = new Property(6, Long.class, "sessionTimePre", false, "SESSION_TIME_PRE");
    public final static Property sessionTimeCur = new Property(7, Long.class, "sessionTimeCur", false, "SESSION_TIME_CUR");
    public final static Property visits = new Property(8, Integer.class, "visits", false, "VISITS");
    public final static Property category = new Property(9, String.class, "category", false, "CATEGORY");
    public final static Property action = new Property(10, String.class, "action", false, "ACTION");
    public final static Property label = new Property(11, String.class, "label", false, "LABEL");
    public final static Property value = new Property(12, Double.class, "value", false, "VALUE");
    public final static Property networkStatus = new Property(13, Integer.class, "networkStatus", false, "NETWORK_STATUS");
    public final static Property netSubType = new Property(14, Integer.class, "netSubType", false, "NET_SUB_TYPE");
    public final static Property userId = new Property(15, String.class, "userId", false, "USER_ID");
    public final static Property userIdClass = new Property(16, String.class, "userIdClass", false, "USER_ID_CLASS");
    public final static Property eventTime = new Property(17, Long.class, "eventTime", false, "EVENT_TIME");
    public final static Property appVersionCode = new Property(18, Integer.class, "appVersionCode", false, "APP_VERSION_CODE");
    public final static Property appVersionName = new Property(19, String.class, "appVersionName", false, "APP_VERSION_NAME");
    public final static Property appChannel = new Property(20, String.class, "appChannel", false, "APP_CHANNEL");
    /**
     * Declared as Integer because the column holds the LogLevel ordinal, not the level itself.
     */
    public final static Property prio = new Property(21, Integer.class, "prio", false, "PRIO");
    /**
     * Field param maps to column PARAMMAP, which holds the ParamMap as JSON text.
     */
    public final static Property param = new Property(22, String.class, "param", false, "PARAMMAP");
}
