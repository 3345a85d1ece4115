/*
 * Wraps a running-transfer count as an EventMessage, handing the given type and count to its
 * constructor.
 */
package com.zalsatec.model;

/** Posted when the number of running transfers changes: type 1 and the count. */
public class TaskCountEvent<T> extends EventMessage<T> {
    public TaskCountEvent(int type, T count) {
        super(type, count);
    }
}
