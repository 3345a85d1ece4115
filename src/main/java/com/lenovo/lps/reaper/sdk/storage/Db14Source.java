/*
 * Reads one priority's events from the table named by table(), through the database its
 * DataCallback opens, so addCallback must come before any query. queryByPriority keeps each
 * returned batch per priority in queried. insert then deletes the first count of that batch by ID
 * and reports the numbers to the listener. Subclasses reuse the static readAll, deleteFirst and
 * readRow helpers.
 */
package com.lenovo.lps.reaper.sdk.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.event.EventStorage;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * The EVENT table of a version 14 database file. queryByPriority keeps what it returned, so that
 * insert(count, priority) can remove the first count of those once they are reported.
 */
public class Db14Source implements EventStorage {
    private final Map<LogLevel, Event[]> queried = new EnumMap<LogLevel, Event[]>(LogLevel.class);
    private DataCallback callback;
    private DataListener listener = new DataListener();

    protected String table() {
        return "EVENT";
    }

    protected SQLiteDatabase db() {
        return callback.open();
    }

    @Override
    public void addCallback(DataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void addListener(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public void clear() {
        queried.clear();
    }

    @Override
    public int countByPriority(LogLevel priority) {
        // PRIO holds the enum's ordinal. An empty result gives 0, and the finally block closes the
        // cursor even when reading fails.
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table() + " WHERE PRIO=?",
                new String[] {String.valueOf(priority.ordinal())});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public Event[] queryByPriority(LogLevel priority) {
        // The last argument caps the result at 300 rows; with no order given, which rows come back
        // is not fixed. The batch replaces any earlier one kept for this priority.
        Cursor c = db().query(table(), null, "PRIO=?", new String[] {String.valueOf(priority.ordinal())}, null, null, null, "300");
        Event[] events = readAll(c);
        queried.put(priority, events);
        listener.onRead(events.length);
        return events;
    }

    @Override
    public boolean insert(int count, LogLevel priority) {
        // The kept batch is taken out before the checks, so it is used at most once. A second
        // call, or a call with count 0 or less, returns false, and the batch is gone until the
        // next query.
        Event[] events = queried.remove(priority);
        if (events == null || count <= 0) {
            return false;
        }
        int removed = deleteFirst(db(), table(), events, count);
        listener.onRemoved(removed);
        return removed > 0;
    }

    protected static Event[] readAll(Cursor c) {
        try {
            Event[] events = new Event[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                events[i] = readRow(c);
            }
            return events;
        } finally {
            c.close();
        }
    }

    protected static int deleteFirst(SQLiteDatabase db, String table, Event[] events, int count) {
        int removed = 0;
        // Deletes at most the smaller of count and the array length, from the front of the array,
        // one row per ID: count 5 with 3 events deletes 3 rows. The result adds up the rows each
        // delete reported.
        for (int i = 0; i < Math.min(count, events.length); i++) {
            removed += db.delete(table, "ID=?", new String[] {events[i].getKey()});
        }
        return removed;
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column (index -1) or an SQL NULL gives null here and 0 in number(), so a file
        // lacking a column still loads.
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    /** One row by column names; a column the file lacks reads as null or 0. */
    static Event readRow(Cursor c) {
        int value = c.getColumnIndex("VALUE");
        // Integer columns are narrowed from long by an int cast. PRIO maps to LV1 only when it
        // equals LV1's ordinal; any other stored value reads as LV0.
        return new Event(text(c, "ID"), text(c, "PKG"), text(c, "ACCOUNT"), (int) number(c, "SESSION_ID"),
                (int) number(c, "RANDOM_VAL"), number(c, "SESSION_TIME_FIRST"), number(c, "SESSION_TIME_PRE"),
                number(c, "SESSION_TIME_CUR"), (int) number(c, "VISITS"), text(c, "CATEGORY"), text(c, "ACTION"),
                text(c, "LABEL"), value < 0 || c.isNull(value) ? 0 : c.getDouble(value), (int) number(c, "NETWORK_STATUS"),
                (int) number(c, "NET_SUB_TYPE"), text(c, "USER_ID"), text(c, "USER_ID_CLASS"), number(c, "EVENT_TIME"),
                (int) number(c, "APP_VERSION_CODE"), text(c, "APP_VERSION_NAME"), text(c, "APP_CHANNEL"),
                number(c, "PRIO") == LogLevel.LV1.ordinal() ? LogLevel.LV1 : LogLevel.LV0, null);
    }
}
