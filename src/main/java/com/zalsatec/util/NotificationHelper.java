/*
 * Holds the system NotificationManager and builds notifications that open a given PendingIntent.
 * getNotificationManager returns null until init has run. On API 26 and later, init also creates
 * the channel that buildNotification targets.
 */
package com.zalsatec.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.zalsatec.R;

public final class NotificationHelper {

	private static NotificationManager notificationManager;

	public static void init(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(context);
		}
	}

	/**
	 * The channel id "zalsatec" must match the id set in buildNotification, or notifications on
	 * API 26+ go to a channel that was never created.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void createChannel(Context context) {
		// notification channel
		NotificationChannel channel = new NotificationChannel("zalsatec",
				"clouddrive", NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}

	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}

	/**
	 * 创建通知
	 */
	public static Notification buildNotification(Context context, String ticker, String title, String message,
											  PendingIntent pendingIntent) {
		// Auto-cancel removes the notification when the user taps it, and the shown time is the
		// moment the notification is built.
		Notification.Builder builder = new Notification.Builder(context)
				.setAutoCancel(true)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis());
		// setChannelId exists only from API 26, so older versions skip it and use no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("zalsatec");
		}
		return builder.build();
	}
}
