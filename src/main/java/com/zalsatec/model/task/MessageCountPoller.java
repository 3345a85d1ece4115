/*
 * Polls a count from the server every five minutes through FileActionController.queryCount and
 * hands each value to the registered CountListeners. run sends a request and schedules pollTask,
 * which calls start again unless stop was called, forming the loop. Each result travels as a
 * Message to CountHandler, so listeners are called on that handler's looper thread, not inside the
 * request callback.
 */
package com.zalsatec.model.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.api.user.CurrentUserTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 定时查询数量并通知监听器
 */
public class MessageCountPoller implements Runnable {

    public interface CountListener {
        void onCount(int count);
    }

    private AtomicBoolean stopped;

    private CountHandler handler = new CountHandler();

    private FileActionController countController;

    private ArrayList<CountListener> listeners = new ArrayList<CountListener>();

    public MessageCountPoller(Activity activity) {
        stopped = new AtomicBoolean(false);
        countController = new FileActionController(activity, null);
    }

    @Override
    public void run() {
        requestCount();
        // 5 * 60 * 1000 = 300000 ms, so five minutes pass between requests; the delay is counted
        // from sending, not from the reply.
        handler.postDelayed(pollTask, 5 * 60 * 1000);
    }

    public void start() {
        stopped.set(false);
        run();
    }

    /**
     * Dropped after stop(), so a reply that arrives late never reaches listeners.
     */
    void notifyListeners(int count) {
        if (stopped.get()) {
            return;
        }
        for (CountListener listener : listeners) {
            listener.onCount(count);
        }
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (stopped.get()) {
                return;
            }
            MessageCountPoller.this.start();
        }
    };

    void requestCount() {
        countController.queryCount(new CurrentUserTask.CurrentCallback() {
            @Override
            public void onResult(int statusCode, JSONObject data) {
                // Non-200 replies send nothing, so listeners keep their last count until the next
                // poll.
                if (statusCode == 200) {
                    int count = data.optInt("num");
                    Message.obtain(handler, MSGWHAT_NEW_COUNT, count).sendToTarget();
                }
            }
        });
    }

    public void stop() {
        stopped.set(true);
        handler.removeCallbacks(pollTask);
    }

    private static final int MSGWHAT_NEW_COUNT = 255;

    class CountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSGWHAT_NEW_COUNT) {
                int count = (Integer) msg.obj;
                notifyListeners(count);
            }
        }
    }

    public void addListener(CountListener listener) {
        // contains uses equals, so adding the same listener again does not cause duplicate
        // notifications.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

}
