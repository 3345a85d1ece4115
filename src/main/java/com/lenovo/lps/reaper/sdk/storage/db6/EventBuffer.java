/*
 * Keeps a capacity-bounded list of events in arrival order, emptied from the front by take.
 */
package com.lenovo.lps.reaper.sdk.storage.db6;

import com.lenovo.lps.reaper.sdk.db.Event;

import java.util.ArrayList;
import java.util.List;

/** Holds up to capacity events in load order. */
public final class EventBuffer {
    private final int capacity;
    private final List<Event> events = new ArrayList<Event>();

    public EventBuffer(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    /** False when full. */
    public boolean add(Event event) {
        return events.size() < capacity && events.add(event);
    }

    public Event[] toArray() {
        return events.toArray(new Event[events.size()]);
    }

    /** Removes and returns the first count events. */
    public Event[] take(int count) {
        // subList is a view, so clearing it removes those events from the list. count is clamped
        // between 0 and size: with 5 events, take(3) returns three and leaves two, take(9) returns
        // all five, and take(-1) returns none.
        List<Event> head = events.subList(0, Math.max(0, Math.min(count, events.size())));
        Event[] taken = head.toArray(new Event[head.size()]);
        head.clear();
        return taken;
    }
}
