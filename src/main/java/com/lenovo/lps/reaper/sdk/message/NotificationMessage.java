/*
 * Shows one pushed message as a system notification that opens a link when tapped. MessageManager
 * builds it from the split message fields and calls showNotification once. The message id is also
 * the notification id, so posting the same id again replaces the earlier notification.
 */
package com.lenovo.lps.reaper.sdk.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class NotificationMessage {

    private Context context;

    private int notificationId;

    private String title;

    private String ticker;

    private String action;

    private String url;

    public NotificationMessage(Context context, int notificationId, String title, String ticker, String action,
            String url) {

        this.context = context;
        this.notificationId = notificationId;
        this.title = title;
        this.ticker = ticker;
        this.action = action;
        this.url = url;
    }

    /**
     * Only the "View" action opens the given url; any other action, including the default, gets a
     * view intent with the fixed fallback uri.
     */
    private Intent buildIntent(String action, String url) {

        if ("View".equals(action)) {

            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(""));
    }

    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager)this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the host app's own icon as the small icon.
        int smallIcon = this.context.getApplicationInfo().icon;

        Intent actionIntent = buildIntent(this.action, this.url);

        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, actionIntent, 0);

        Notification.Builder mBuilder = new Notification.Builder(this.context);
        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setTicker(this.ticker);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(this.title);
        // The title doubles as the body text.
        mBuilder.setContentText(this.title);
        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.build();
        // Assignment replaces any flags the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(this.notificationId, notification);

    }
}
