/*
 * Runs the update SDK against an in-process update server that offers a given version and a fixed
 * package, recording each listener call as one line in calls. A test begins the check with start,
 * then pumps the main looper with await until the awaited call appears, since the SDK delivers its
 * listener calls there. After each test, finish shuts the SDK down and stops the server.
 */
package com.lenovo.lps.sus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import com.lenovo.lps.sus.callback.UpdateNotifier;
import com.lenovo.lps.sus.control.SusState;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import updateserver.UpdateServer;

/** The update SDK against the update server stand-in: version check, download with progress, reports. */
@RunWith(RobolectricTestRunner.class)
public class SusFlowTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final byte[] pkg = new byte[300000];
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Declared after app, so app is already set when this anonymous listener is built.
	 */
	private final UpdateNotifier.Listener listener = new UpdateNotifier.Listener(app) {
		@Override
		public void notifyProgress(String id, int p, long fileSize, long downloadSize, String type) {
			calls.add("progress " + p);
		}

		@Override
		public void showInstallNotification(Message msg) {
			calls.add("install " + msg.getData().getString("path"));
		}

		@Override
		public void notifyRunningChanged(boolean downloading) {
			calls.add("running " + downloading);
		}
	};
	private UpdateServer server;

	private void start(String version, int code) throws Exception {
		// A fixed seed fills the package with the same bytes on every run, so the downloaded file
		// can be compared with it.
		new Random(1).nextBytes(pkg);
		server = UpdateServer.start(0, version, code, "test", pkg);
		SUS.setUpdateServer(server.getBaseUrl());
		SUS.versionUpdate(app, listener);
	}

	private String last() {
		return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	private static void await(BooleanSupplier done) throws Exception {
		// At most 400 rounds of 50 ms, 20 s in all; a timeout returns without failing, and the
		// asserts that follow report it.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean mainLooperHolds(String name) {
		StringBuilder queue = new StringBuilder();
		Looper.getMainLooper().dump(queue::append, "");
		return queue.indexOf(name) >= 0;
	}

	@After
	public void finish() {
		SUS.finish();
		server.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndReported() throws Exception {
		start("99.0", Integer.MAX_VALUE);
		await(() -> last().startsWith("install"));
		// substring(8) strips "install " from the recorded line, leaving the path of the
		// downloaded file.
		assertArrayEquals(pkg, Files.readAllBytes(new File(last().substring(8)).toPath()));
		// The call before install must be a progress line; substring(9) strips "progress ", and
		// the remaining value must exceed 90.
		assertTrue(calls.toString(), Integer.parseInt(calls.get(calls.size() - 2).substring(9)) > 90);
		await(() -> server.reports().size() == 2);
		assertTrue(server.reports().toString(), server.reports().get(1).contains("&act=done&fnum=0&dtype=FIRSTDL"));
	}

	@Test
	public void sameVersionIsNoUpdate() throws Exception {
		start("1.0", 1); // the manifest's versionCode
		await(() -> !SusState.isRunning());
		// The extra wait and idle give any late listener call or report time to land before the
		// test asserts there were none.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", calls.toString());
		assertEquals("[]", server.reports().toString());
	}

	@Test
	public void failedDownloadReachesListener() throws Exception {
		start("98.0", Integer.MAX_VALUE);
		// the version answer is in (its download start waits on the main looper, beside the app's own
		// messages such as the ANR watchdog's tick); then the server and network go
		for (int i = 0; i < 400 && !mainLooperHolds(SUS.class.getName()); i++) {
			Thread.sleep(50);
		}
		server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		await(() -> last().startsWith("running"));
		assertEquals("running false", last());
	}
}
