/*
 * Simulates the push service by broadcasting a push message to the app's own package, then checks
 * what the app does with it. A message for the signed-in user becomes a notification, a message
 * for another user produces nothing, and an offline notice signs the account out. A third test
 * creates a comment on the server and runs MessageCountPoller until it reports the unread count
 * once. The signed-in setup, root and await come from the base class.
 */
package com.zalsatec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.NewMessageActivity;
import com.zalsatec.controller.activity.SignedInScreenTest;
import com.zalsatec.model.task.MessageCountPoller;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.helper.AppPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: a message pushed to the device becomes a notification that opens the messages; the unread count poller. */
public class PushMessageTest extends SignedInScreenTest {

    @Test
    public void pushedMessageIsNotifiedAndOpensTheMessages() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A message meant for another account on this device is dropped.
        push("{\"type\":\"msg\",\"uid\":\"someone-else\"}");
        // The uid in the content differs from AppContext.userId, so no notification is posted.
        assertEquals(0, shadowOf(nm).size());

        push("{\"type\":\"msg\",\"uid\":\"" + AppContext.userId + "\"}");
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // The broadcast's title extra becomes the notification text, while the notification title
        // is the app name.
        assertEquals("New comment", n.extras.getString(Notification.EXTRA_TEXT));
        // Firing the content intent and draining the looper records the started activity on the
        // application's shadow.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewMessageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedOfflineSignsOutWithNotificationsOff() throws Exception {
        // Push is turned off for this user, yet the offline notice still signs the account out.
        AppPreferences.getInstance().setReceivePush(AppContext.userId, false);
        push("{\"action\":\"offline_notice\",\"info\":\"signed in elsewhere\",\"uid\":\"" + AppContext.userId + "\"}");
        assertFalse(AppContext.isLogin);
        assertEquals("", AppContext.userId);
    }

    @Test
    public void pollerReportsTheUnreadCount() throws Exception {
        // A comment on the root folder that names the signed-in user gives that user one unread
        // message.
        new ApiRequestClient().createComment(root.neid, "see the figures", "[" + AppContext.userId + "]", -1, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCountPoller poller = new MessageCountPoller(host);
        // -1 marks that no report has arrived, so the wait ends on the first count, even a count
        // of zero.
        final AtomicInteger count = new AtomicInteger(-1);
        poller.addListener(new MessageCountPoller.CountListener() {
            public void onCount(int c) { count.set(c); }
        });
        poller.start();
        await(new Callable<Boolean>() {
            public Boolean call() { return count.get() >= 0; }
        });
        // Stopped once the first report is in.
        poller.stop();
        assertEquals(1, count.get());
    }

    /** What the push service does with a message for this device. */
    private void push(String content) {
        // setPackage keeps the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "New comment").putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content));
        // Delivers the broadcast, and whatever its receiver posts, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
