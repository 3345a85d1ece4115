/*
 * Downloads one update package on a DownloadThread and relays its callbacks to the main thread as
 * numbered messages on a ProgressHandler, which drives the Listener. start creates a thread and
 * marks SusState as downloading, and cancel marks it paused and stops the thread. When the thread
 * stops early, onRunningChanged decides under the same lock whether to start a fresh one, so
 * start, cancel and resume never race on the thread field. A finished download sets the state to
 * idle, reports to reportUrl and posts the file path.
 */
package com.lenovo.lps.sus.callback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.lenovo.lps.sus.control.ReportThread;
import com.lenovo.lps.sus.control.SusState;
import com.lenovo.lps.sus.util.NetworkUtils;
import com.lenovo.lps.sus.util.SusLog;

import java.io.File;

/**
 * Runs one package download: hands DownloadThread's callbacks to the main thread (ProgressHandler),
 * which tells the listener; a download that broke off resumes, waiting a second longer each time.
 * Create it on the main thread.
 */
public class UpdateNotifier implements DownloadListener {

	final Listener listener;
	final String downloadId;
	private final ProgressHandler handler;
	private final Context context;
	private final String url;
	private final long fileSize;
	private final File dir;
	private final String reportUrl;
	private DownloadThread thread;
	/**
	 * Counts resumes so far. Each new DownloadThread receives it, and onRunningChanged caps it.
	 */
	private int retries = 0;

	public UpdateNotifier(Context context, Listener listener, String url, long fileSize, File dir,
			String fileName, String reportUrl) {
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.fileSize = fileSize;
		this.dir = dir;
		this.downloadId = fileName;
		this.reportUrl = reportUrl;
		this.handler = new ProgressHandler(this);
	}

	/**
	 * Always builds a new thread, because a DownloadThread is never restarted. onRunningChanged
	 * calls this again for each resume with the raised count.
	 */
	public synchronized void start() {
		SusState.set(SusState.DOWNLOADING);
		thread = new DownloadThread(context, retries, "SUS", url, fileSize, dir, downloadId, reportUrl, this);
		thread.start();
	}

	/**
	 * PAUSED is set before cancelling so that the stopped thread's onRunningChanged sees isPaused
	 * and does not resume.
	 */
	public synchronized void cancel() {
		SusState.set(SusState.PAUSED);
		if (thread != null) {
			thread.cancel();
		}
	}

	@Override
	public void onDownloadStateChanged(long bytesSoFar, long totalBytes, String downloadType, boolean isFirstCall) {
		// Message 1 carries the progress figures in its Bundle to the handler.
		Message msg = handler.obtainMessage(1);
		Bundle data = msg.getData();
		// Gives a whole-number percent, so 512 of 2048 bytes is 25. An unknown or zero total gives
		// 0 instead of dividing by zero, and the product is taken in long before the division.
		data.putInt("progress", totalBytes > 0 ? (int) (bytesSoFar * 100 / totalBytes) : 0);
		data.putLong("filesize", totalBytes);
		data.putLong("downloadsize", bytesSoFar);
		data.putString("downloadType", downloadType);
		msg.sendToTarget();
	}

	@Override
	public void onProgress(String downloadedPath, int downloadedFailNum, long useMillis, long bytesDownload,
			String downloadType, long startSize) {
		// Despite its name this is the completion callback, so the state returns to idle before
		// the report and the path message.
		SusState.set(SusState.IDLE);
		if (reportUrl != null && reportUrl.length() > 0) {
			// The done report adds the fail count, type, elapsed millis and sizes to reportUrl as
			// query parameters. A ReportThread sends it so this callback does not wait on the
			// network.
			new ReportThread(reportUrl + "&act=done&fnum=" + downloadedFailNum + "&dtype=" + downloadType
					+ "&ms=" + useMillis + "&dlsize=" + bytesDownload + "&dlfsize=" + startSize).start();
		}
		// Message 2 carries the downloaded file's path under the key path.
		Message msg = handler.obtainMessage(2);
		msg.getData().putString("path", downloadedPath);
		msg.sendToTarget();
	}

	@Override
	public void onRunningChanged(boolean isCancelled) {
		boolean resume;
		synchronized (this) {
			// Resumes only when the stop was not a cancel, nothing paused it, fewer than four
			// resumes have run and a network is up. With retries starting at 0, that allows four
			// restarts after the first try.
			resume = !isCancelled && !SusState.isPaused() && retries < 4 && NetworkUtils.isNetworkAvailable(context);
			if (resume) {
				retries++;
				start();
			} else {
				// Any other stop leaves the state PAUSED, so further downloading needs an explicit
				// start.
				SusState.set(SusState.PAUSED);
			}
		}
		// Message 3 tells the handler whether a resume began, and it is sent after the lock is
		// released.
		handler.obtainMessage(3, Boolean.valueOf(resume)).sendToTarget();
	}

	/** Shows the download in the status bar; the host may override the detailed calls. */
	public static class Listener {
		/**
		 * One id serves every notification, so the install notice replaces the progress bar and
		 * clearNotification removes either one.
		 */
		private static final int ID = 0x5353;
		private final Context context;
		private final NotificationManager manager;

		public Listener(Context context) {
			this.context = context.getApplicationContext();
			this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				// From API 26 a notification needs a channel. Low importance keeps the progress
				// updates silent.
				manager.createNotificationChannel(new NotificationChannel("sus", "Update", NotificationManager.IMPORTANCE_LOW));
			}
		}

		/**
		 * The title is the app's label, and the channel id matches the one created in the
		 * constructor.
		 */
		private Notification.Builder builder(int icon, String text) {
			Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "sus")
					: new Notification.Builder(context);
			return b.setSmallIcon(icon).setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(text);
		}

		public void notifyProgress(int progress) {
			// An ongoing bar out of 100, which the user cannot swipe away while the download runs.
			manager.notify(ID, builder(android.R.drawable.stat_sys_download, progress + "%")
					.setProgress(100, progress, false).setOngoing(true).build());
		}

		/**
		 * A hook for hosts. By default it only logs the figures.
		 */
		public void notifyProgress(String downloadId, int progress, long fileSize, long downloadSize, String downloadType) {
			SusLog.debug("SUS", downloadId + " " + downloadType + " " + downloadSize + "/" + fileSize + " " + progress + "%");
		}

		public void clearNotification() {
			manager.cancel(ID);
		}

		/** Offers to install the package whose path the message carries. */
		public void showInstallNotification(Message msg) {
			File file = new File(msg.getData().getString("path"));
			// From API 24 a file URI may not leave the app, so FileProvider supplies a content
			// URI. Its authority is the package name plus .FileProvider and must match the
			// provider the app declares.
			Uri uri = Build.VERSION.SDK_INT >= 24
					? FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file)
					: Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			manager.notify(ID, builder(android.R.drawable.stat_sys_download_done, file.getName())
					.setContentIntent(pending).setAutoCancel(true).build());
		}

		public void notifyRunningChanged(boolean downloading) {
			// Only a stop clears the notification, so a resume leaves the progress bar in place.
			if (!downloading) {
				clearNotification();
			}
		}
	}
}
