/*
 * Logs to logcat and also appends warnings and errors to a daily text file on external storage.
 * warn and error write to logcat first. Then, if the level passes the calling thread's threshold,
 * they capture the pid and thread id into a LogEntry and post it to a background file-logger
 * HandlerThread, which formats the entry and appends it to that day's file. debug goes to logcat
 * only. The thread and handler are created at class load and recreated on demand when the thread
 * is not alive.
 */
package com.zalsatec.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

	public enum LogLevel {
		V, D, I, W, E;

	}

	private static HandlerThread logThread;
	private static FileLogHandler logHandler;
	/**
	 * Minimum level for each thread; a thread with no value set uses defaultLevel.
	 */
	private static ThreadLocal<LogLevel> threadLevel = new ThreadLocal<LogLevel>();
	private static final LogLevel defaultLevel = LogLevel.W;

	static {
		startLogThread();
	}

	public static final void debug(final String tag, final String msg) {
		String message = TextUtils.isEmpty(msg) ? "" : msg;
		Log.d(tag, message);
	}

	public static final void warn(final String tag, final String msg) {
		String message = TextUtils.isEmpty(msg) ? "" : msg;
		Log.w(tag, message);
		if (isLoggable(LogLevel.W)) {
			writeLog(LogLevel.W, tag, message);
		}
	}

	public static final void warn(final String tag, final String msg, final Throwable tr) {
		String message = TextUtils.isEmpty(msg) ? "" : msg;
		Log.w(tag, message, tr);
		if (isLoggable(LogLevel.W)) {
			writeLog(LogLevel.W, tag, message, tr);
		}

	}

	public static final void error(final String tag, final String msg) {
		String message = TextUtils.isEmpty(msg) ? "" : msg;
		Log.e(tag, message);
		if (isLoggable(LogLevel.E)) {
			writeLog(LogLevel.W, tag, message);
		}
	}

	public static final void error(final String tag, final String msg, final Throwable tr) {
		String message = TextUtils.isEmpty(msg) ? "" : msg;
		Log.e(tag, message, tr);
		if (isLoggable(LogLevel.E)) {
			writeLog(LogLevel.W, tag, message, tr);
		}
	}

	static void writeLog(final LogLevel level, final String tag, final String msg) {
		writeLog(level, tag, msg, null);
	}

	// Queues an entry for the file-logger thread, restarting the thread if needed
	static void writeLog(final LogLevel level, final String tag, final String msg, final Throwable tr) {
		// Any failure while queueing is caught and sent to logcat, so a logging call never throws
		// to its caller.
		try {
			if (null == logThread || !logThread.isAlive()) {
				startLogThread();
			}
			// The pid and thread id are taken here on the calling thread. Taken on the handler
			// thread, they would name the logger thread instead.
			Message.obtain(logHandler, 0, new LogEntry(level, tag, Process.myPid(), Process.myTid(), msg, tr))
					.sendToTarget();
		} catch (Exception e) {
			Log.w("CloudDrive", e.getMessage(), e);
		}

	}

	static void startLogThread() {
		if (null == logThread) {
			logThread = new HandlerThread("file-logger", Process.THREAD_PRIORITY_BACKGROUND);
		}
		if (!logThread.isAlive()) {
			logThread.start();
			logHandler = new FileLogHandler(logThread.getLooper());
		} else if (null == logHandler) {
			logHandler = new FileLogHandler(logThread.getLooper());
		}
	}

	static boolean isLoggable(final LogLevel level) {
		LogLevel currentLevel = threadLevel.get();
		currentLevel = currentLevel == null ? defaultLevel : currentLevel;
		return level.ordinal() >= currentLevel.ordinal();
	}

	static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	static File getLogDir() {
		return new File(StorageUtil.getAppDir(), "logs");
	}

	static String getLogFileName() {
		String datePattern = "yyyyMMdd";
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
		// The name holds the current date as yyyyMMdd, so each day gets its own file and entries
		// written after midnight start a new one.
		return String.format("log.%1$s.log", sdf.format(new Date()));
	}

	static class LogEntry {

		final LogLevel level;
		final String tag;
		final int pid;
		final long threadId;
		final String message;
		final Throwable throwable;

		LogEntry(final LogLevel level, final String tag, final int pid, final long threadId, final String message,
				final Throwable throwable) {
			this.level = level;
			this.tag = tag;
			this.pid = pid;
			this.threadId = threadId;
			this.message = message;
			this.throwable = throwable;
		}

		@Override
		public String toString() {
			// The timestamp is taken when the handler formats the entry, not when the caller
			// logged it, so it can lag behind if the queue backs up.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
			StringBuilder builder = new StringBuilder();
			builder.append(sdf.format(new Date())).append(" ").append(level.name()).append("/").append(tag)
					.append(" ").append('(').append(pid).append(" ").append(threadId).append(')')
					.append(":").append(" ").append(message);
			if (throwable != null) {
				// A throwable adds its full stack trace on the lines after the message.
				builder.append("\n").append(Log.getStackTraceString(throwable));
			}
			builder.append("\n");
			return builder.toString();
		}
	}

	static class FileLogHandler extends Handler {
		private FileLogHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message logEntry) {
			if (null == logEntry.obj) {
				return;
			}
			// Entries that arrive while storage is not mounted are dropped after a logcat warning.
			if (isExternalStorageMounted()) {
				write((LogEntry) logEntry.obj);
			} else {
				Log.w("CloudDrive", "device not ready!!!");
			}

		}

		void write(final LogEntry entry) {
			if (!StorageUtil.isStorageReady()) {
				Log.e("CloudDrive", "the external storage can not write!");
				return;
			}
			File logDir = Logger.getLogDir();
			if (!logDir.exists() && !logDir.mkdirs()) {
				Log.e("CloudDrive", "the external storage can not write!");
				return;
			}
			File logFile = new File(getLogDir(), Logger.getLogFileName());
			OutputStreamWriter out = null;
			try {
				// The file is opened in append mode and closed after each entry, so no file stays
				// open between messages.
				out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
				out.append(entry.toString());
				out.flush();
			} catch (Exception e) {
				Log.w("CloudDrive", e.getMessage(), e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}
			}
		}
	}
}
