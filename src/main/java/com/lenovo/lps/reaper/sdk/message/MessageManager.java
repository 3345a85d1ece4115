/*
 * Singleton that tracks push messages for the app. It loads outgoing messages kept in the private
 * "Msg" preferences, decides when to submit a MessageUploadTask, and routes messages parsed from
 * the server response. Each received value is split into fields and deduplicated by its leading
 * numeric id. A global message becomes a system notification; any other message goes to the app
 * callback. init must run before removal, notification or the timing checks, since it sets prefs,
 * context and lastFetchTime. Retry pacing lives in lastFetchTime and retryIndex: init resets them,
 * a successful upload advances them, and a received message drops the index back to 1.
 */
package com.lenovo.lps.reaper.sdk.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.task.TaskDispatcher;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageManager {

    /**
     * Read as wait thresholds in seconds and indexed by retryIndex; onRetryScheduled never lets
     * the index pass the last entry.
     */
    private static final long[] retryIntervals = {};

    /**
     * Created eagerly, and shared by the manager and the upload task through getInstance.
     */
    private static MessageManager instance = new MessageManager();

    private SharedPreferences prefs;

    private Context context;

    // message callback
    private MessageCallback callback;

    // known message ids

    private ConcurrentLinkedQueue pendingIds = new ConcurrentLinkedQueue();

    // pending messages

    private ConcurrentLinkedQueue pendingMessages = new ConcurrentLinkedQueue();

    // retry

    private int retryIndex = 0;

    /**
     * Elapsed-realtime millis of init or of the last successful upload; both retry checks measure
     * from it.
     */
    private long lastFetchTime;

    public static MessageManager getInstance() {

        return instance;
    }

    /**
     * msgId is autoboxed, so the match is by integer value; ids are never removed from pendingIds,
     * so a repeated id stays ignored for the life of the manager.
     */
    private boolean containsId(int msgId) {

        return this.pendingIds.contains(msgId);
    }

    private boolean isGlobalCategory(String category) {

        return "PushGlobalMessage".equals(category);
    }

    /**
     * Accepts only the two push categories with a non-null value; onMessageReceived drops anything
     * else before touching the backoff.
     */
    private boolean isMessageCategory(String category, String value) {

        return category != null && value != null && ("PushGlobalMessage".equals(category) || "PushAppMessage"
                .equals(category));
    }

    /**
     * Needs at least the id, title and ticker fields; action and url default to empty when they
     * are absent. A non-numeric id or fewer than three fields throws, and onMessageReceived
     * catches it.
     */
    private void showNotificationMessage(String msg) {
        String[] msgs = msg.split("");

        int msgId = Integer.parseInt(msgs[0]);
        String title = msgs[1];
        String ticker = msgs[2];
        String action = msgs.length > 3 ? msgs[3] : "";
        String url = msgs.length > 4 ? msgs[4] : "";

        NotificationMessage notification = new NotificationMessage(this.context, msgId, title, ticker, action,
                url);

        notification.showNotification();
    }

    /**
     * Needs at least four fields (id, head, body, type); exactly five means the fifth is a receive
     * time. Example: fields 7, h, b, t, 42 give a timed AppMessage with time 42, while a fifth
     * field of x is logged and falls back to the untimed form.
     */
    private void dispatchAppMessage(String msg) {
        String[] msgs = msg.split("");

        if (msgs.length <= 3) {

            GatedLog.warnIfEnabled("MsgManager", "message is invalid.");

            return;
        }

        int msgId = Integer.parseInt(msgs[0]);
        String head = msgs[1];
        String body = msgs[2];
        String type = msgs[3];

        AppMessage appMessage = null;

        // Six or more fields are handled like four: the extras are ignored and no time is
        // attached.
        if (msgs.length == 5) {

            try {

                long time = Long.parseLong(msgs[4]);

                appMessage = new AppMessage(this.callback, msgId, head, body, type, time);

            } catch (Exception e) {

                GatedLog.warnIfEnabled("MsgManager", "time of message is invalid.");
                appMessage = null;
            }
        }

        if (appMessage == null) {

            appMessage = new AppMessage(this.callback, msgId, head, body, type);
        }

        appMessage.dispatch();
    }

    /**
     * Moves the backoff to its second step; onRetryScheduled then advances it again from there.
     */
    private void setShortRetry() {

        this.retryIndex = 1;
    }

    /**
     * Elapsed millis are truncated to whole seconds and must strictly exceed the threshold.
     * Example: with a 60 s interval, 61 s passes but 60 s does not, and 60999 ms still counts as
     * 60.
     */
    private boolean isRetryIntervalElapsed() {

        long now = SystemClock.elapsedRealtime();
        long elapsed = (now - this.lastFetchTime) / 1000;
        long interval = retryIntervals[this.retryIndex];

        return elapsed > interval;
    }

    /**
     * Always uses the first threshold, whatever retryIndex is; only forced uploads consult it.
     */
    private boolean isFirstRetryElapsed() {

        long now = SystemClock.elapsedRealtime();
        long elapsed = (now - this.lastFetchTime) / 1000;
        long interval = retryIntervals[0];

        return elapsed > interval;
    }

    /**
     * The begin time from AppInfoProvider is compared on the since-boot elapsed-realtime clock.
     */
    private boolean isAfterSendTime() {
        long now = SystemClock.elapsedRealtime();
        long begin = AppInfoProvider.getInstance().getMessageBeginTime();

        return now >= begin;
    }

    private boolean isUploadAllowed() {

        return AppInfoProvider.getInstance().isMessageUploadAllowed();
    }

    /**
     * Rebuilds the queue from scratch. Each preference key is read as a numeric message id, and
     * each value is split into head and body. A bad key or a short value throws and ends the loop,
     * and the entries read before it stay queued.
     */
    private void loadPendingMessages() {

        try {

            this.pendingMessages.clear();

            Map<String, ?> map = prefs.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {

                String strKey = entry.getKey();

                Integer key = Integer.valueOf(strKey);

                Object objPayload = entry.getValue();
                String payload = objPayload.toString();

                String[] msgs = payload.split("");

                String head = msgs[0];
                String body = msgs[1];

                if (head != null && body != null) {

                    PendingMessage pm = new PendingMessage(key.intValue(), head, body);

                    this.pendingMessages.add(pm);
                }
            }
        } catch (Exception e) {

            GatedLog.warnIfEnabled("MsgManager", e.getMessage());
        }
    }

    /**
     * Starts timing from now at the first backoff step. Pending messages are loaded before the
     * context is stored.
     */
    public void init(Context context) {

        this.lastFetchTime = SystemClock.elapsedRealtime();
        this.retryIndex = 0;
        this.prefs = context.getSharedPreferences("Msg", Context.MODE_PRIVATE);
        loadPendingMessages();

        this.context = context;
    }

    /**
     * Only a callback that implements ErrorMessageCallback sees errors; any other callback is
     * skipped.
     */
    public void notifyError(String msg) {

        if (this.callback instanceof ErrorMessageCallback) {

            ((ErrorMessageCallback)this.callback).onError(msg);
        }
    }

    /**
     * Backoff is shortened before parsing, so a duplicate or malformed value in an accepted
     * category still counts. The id is recorded before the message is handled, so a message whose
     * display or dispatch throws is not handled again.
     */
    public void onMessageReceived(String category, String value) {

        if (!isMessageCategory(category, value)) {

            return;
        }

        setShortRetry();

        GatedLog.infoIfEnabled("MsgManager", "category: " + category);
        GatedLog.infoIfEnabled("MsgManager", "value: " + value);

        try {

            String[] values = value.split("");
            int msgId = Integer.parseInt(values[0]);

            if (containsId(msgId)) {

                return;
            }

            this.pendingIds.add(msgId);

            if (isGlobalCategory(category)) {

                showNotificationMessage(value);
            } else {

                dispatchAppMessage(value);
            }
        } catch (Exception e) {

            GatedLog.warnIfEnabled("MsgManager", "message parse error. " + e.getMessage());
        }
    }

    /**
     * Removes each submitted message from the queue and its id key from preferences, committing
     * per item, and stops at the first failure. Queue removal uses equals, which PendingMessage
     * does not override, so it matches by identity. This works because the list holds the same
     * objects taken from the queue.
     */
    public void removePendingMessages(List messages) {

        try {

            for (int i = 0; i < messages.size(); i++) {

                this.pendingMessages.remove(messages.get(i));

                this.prefs.edit().remove(String.valueOf(((PendingMessage)messages.get(i)).getMessageId())).commit();
            }
        } catch (Exception e) {

            GatedLog.warnIfEnabled("MsgManager", e.getMessage());
        }
    }

    /**
     * Requires a network and upload permission. It then submits when messages are waiting, when a
     * forced call finds the first interval passed, or when a callback exists, the send time has
     * come and the current interval has passed. The task asks for downloads only when a callback
     * is registered.
     */
    public void uploadMessages(boolean force) {

        if (!NetUtil.isNetworkAvailable()) {

            return;
        }

        if (!isUploadAllowed()) {

            return;
        }

        boolean hasCallback = this.callback != null;

        boolean isFirstRetryElapsed = force && isFirstRetryElapsed();
        boolean isRetryElapsed = hasCallback && isAfterSendTime() && isRetryIntervalElapsed();

        if (hasPendingMessages() || isFirstRetryElapsed || isRetryElapsed) {

            TaskDispatcher.getInstance().submit(2, new MessageUploadTask(hasCallback));
            GatedLog.debugIfEnabled("Message", "Message Upload Task!");
        }
    }

    /**
     * Returns the live queue rather than a copy; the upload task iterates it directly.
     */
    public ConcurrentLinkedQueue getPendingMessages() {

        return this.pendingMessages;
    }

    /**
     * Called after a successful upload: restarts the clock and steps the backoff forward, capped
     * at the last index. Example: with three intervals, index 2 stays at 2.
     */
    public void onRetryScheduled() {

        this.lastFetchTime = SystemClock.elapsedRealtime();
        this.retryIndex += 1;
        if (this.retryIndex >= retryIntervals.length) {

            this.retryIndex = (retryIntervals.length - 1);
        }
    }

    public boolean hasPendingMessages() {

        return !this.pendingMessages.isEmpty();
    }
}
