/*
 * An immutable pair of an int event type and data of any type, both fixed at construction.
 */
package com.zalsatec.model;

/** An event on the event bus: a type (1: new notice count) and its data. */
public class EventMessage<T> {
    private final int type;
    private final T data;

    public EventMessage(int type, T data) {
        this.type = type;
        this.data = data;
    }

    public int getType() { return type; }
    public T getData() { return data; }
}
