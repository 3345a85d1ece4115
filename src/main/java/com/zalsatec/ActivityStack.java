/*
 * Process-wide registry of pushed activities, held through weak references so it never keeps a
 * finished activity from being collected. exitApp finishes every activity still reachable and not
 * already finishing, then kills the current process.
 */
package com.zalsatec;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityStack {
    private static Stack<WeakReference<Activity>> activities;
    private static ActivityStack instance;

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void push(Activity act) {
        if (activities == null) {
            activities = new Stack<>();
        }
        // Duplicates are not checked, so pushing the same activity twice stores two references.
        activities.add(new WeakReference<>(act));
    }

    /** Finishes every activity still alive, then ends the process. */
    public void exitApp(Context context) {
        if (activities != null) {
            for (WeakReference<Activity> ref : activities) {
                Activity act = ref.get();
                if (act != null && !act.isFinishing()) act.finish();
            }
            activities.clear();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
