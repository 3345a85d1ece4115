/*
 * Runs one update check at a time. versionUpdate marks SusState as running and asks the server on
 * a background thread whether a higher version code exists; if one does, it starts an
 * UpdateNotifier on the main thread. finish cancels that notifier, or resets the state when there
 * is none yet. serverUrl and notifier are static, and versionUpdate, finish and the main-thread
 * step all lock SUS.class.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.lps.sus.callback.UpdateNotifier;
import com.lenovo.lps.sus.control.SusState;
import com.lenovo.lps.sus.util.DeviceIdentity;
import com.lenovo.lps.sus.util.NetworkUtils;
import com.lenovo.lps.sus.util.StorageUtil;
import com.lenovo.lps.sus.util.SusLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Entry of the update SDK: asks the update server for the host app's newest version and downloads
 * it with progress (UpdateNotifier); finish() stops it.
 */
public final class SUS {

	private static String serverUrl;
	private static UpdateNotifier notifier;

	private SUS() {
	}

	/** The update server's base URL (a setting; the tests point it at the loopback stand-in). */
	public static void setUpdateServer(String url) {
		serverUrl = url;
	}

	/** Call on the main thread; does nothing without a server or while a check or download runs. */
	public static synchronized void versionUpdate(Context context, final UpdateNotifier.Listener listener) {
		if (serverUrl == null || SusState.isRunning() || notifier != null) {
			return;
		}
		// The background thread and the notifier keep the application context, not the caller's.
		final Context app = context.getApplicationContext();
		NetworkUtils.init(app);
		try {
			DeviceIdentity.init(app);
		} catch (RuntimeException e) {
			// no permission to read the phone or Wi-Fi id: the default id stays
			SusLog.error("SUS", e.toString());
		}
		// Set before the thread starts, so a second call returns at once even while the query is
		// still under way.
		SusState.set(SusState.RUNNING);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					String pkg = app.getPackageName();
					int versionCode = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
					final JSONObject answer = new JSONObject(read(serverUrl + "/sus/version?pkg=" + pkg + "&vc="
							+ versionCode + "&id=" + URLEncoder.encode(DeviceIdentity.getDeviceId(), "UTF-8")
							+ "&idt=" + DeviceIdentity.getIdSource()));
					// A missing code reads as 0. With version code 12 installed, code 12 or a
					// missing code ends idle, and code 13 starts the download.
					if (answer.optInt("code") <= versionCode) {
						SusState.set(SusState.IDLE);
						return;
					}
					// The file goes under StorageUtil's path when storage is available and that
					// path is not null, otherwise under the app's files directory. It sits in a
					// sus folder, named package_version.apk.
					String base = StorageUtil.isStorageAvailable() ? StorageUtil.getStoragePath() : null;
					final File dir = new File(base != null ? base : app.getFilesDir().getPath(), "sus");
					dir.mkdirs();
					final String fileName = pkg + "_" + answer.optString("version") + ".apk";
					main.post(new Runnable() {
						@Override
						public void run() {
							// Sharing finish's lock means finish runs either before this block,
							// leaving the state idle so no notifier starts, or after it, when it
							// cancels the new notifier.
							synchronized (SUS.class) {
								// finish() came first
								if (!SusState.isRunning()) {
									return;
								}
								notifier = new UpdateNotifier(app, listener, answer.optString("url"),
										answer.optLong("size"), dir, fileName, answer.optString("report"));
								notifier.start();
							}
						}
					});
				} catch (Exception e) {
					SusLog.error("SUS", "version query failed: " + e);
					// Any failure, a non-200 answer from read included, returns to idle so a later
					// call can check again.
					SusState.set(SusState.IDLE);
				}
			}
		}.start();
	}

	private static String read(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Timeouts are 10 seconds each. A status other than 200 throws, so no error body is
			// parsed, and finally disconnects either way.
			if (connection.getResponseCode() != 200) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Stops the download and the SDK's receiver; the host calls it when its main screen ends. */
	public static synchronized void finish() {
		// Without a notifier, setting IDLE keeps a check still under way from starting one,
		// because the main-thread step tests isRunning first.
		if (notifier != null) {
			notifier.cancel();
			notifier = null;
		} else {
			SusState.set(SusState.IDLE);
		}
		DeviceIdentity.unregisterWifiReceiver();
	}
}
