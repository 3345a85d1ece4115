/*
 * Thin wrapper over the default EventBus instance for registering subscribers and posting events.
 */
package com.zalsatec.util;

import org.greenrobot.eventbus.EventBus;

/** Hands events (e.g. task counts from the transfer service) to the screens that registered. */
public final class ActivityTracker {
    public static void register(Object subscriber) {
        // EventBus throws when an object registers twice, so a repeated call is skipped.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
