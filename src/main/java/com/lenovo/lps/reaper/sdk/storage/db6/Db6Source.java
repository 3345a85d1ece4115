/*
 * Treats the whole table as one queue. load copies as many rows as the buffer holds into an
 * EventBuffer, getEvents shows them, and markReported drops the first ones from both the buffer
 * and the table. setCallback must come before load.
 */
package com.lenovo.lps.reaper.sdk.storage.db6;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.storage.DataCallback;
import com.lenovo.lps.reaper.sdk.storage.Db14Source;

/**
 * A version 6 database file: its events have no levels, so load() reads them in one go into the
 * buffer, and markReported(n) removes the first n of them from the file once reported.
 */
public class Db6Source extends Db14Source {
    private EventBuffer buffer = new EventBuffer(1000);

    public void setBuffer(EventBuffer buffer) {
        this.buffer = buffer;
    }

    public void setCallback(DataCallback callback) {
        addCallback(callback);
    }

    public void load() {
        // The LIMIT is the buffer's capacity, 1000 unless setBuffer changed it. Rows that meet a
        // full buffer are dropped, because add returns false.
        Cursor c = db().query(table(), null, null, null, null, null, null, String.valueOf(buffer.capacity()));
        for (Event event : readAll(c)) {
            buffer.add(event);
        }
    }

    public int count() {
        // Counts every row in the table, not just those in the buffer.
        SQLiteStatement statement = db().compileStatement("SELECT COUNT(*) FROM " + table());
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public Event[] getEvents() {
        return buffer.toArray();
    }

    public void markReported(int count) {
        // The events leave the buffer first and are then deleted by ID; take clamps count to what
        // the buffer holds.
        Event[] reported = buffer.take(count);
        SQLiteDatabase db = db();
        deleteFirst(db, table(), reported, reported.length);
    }
}
