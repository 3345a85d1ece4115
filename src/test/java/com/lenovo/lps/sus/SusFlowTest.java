package com.lenovo.lps.sus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import com.lenovo.lps.sus.callback.UpdateNotifier;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import updateserver.UpdateServer;

/** The update SDK against the update server stand-in: version query, download with progress, reports. */
@RunWith(RobolectricTestRunner.class)
public class SusFlowTest {
	@Test
	public void downloadsAndReports() throws Exception {
		byte[] pkg = new byte[300000];
		new Random(1).nextBytes(pkg);
		UpdateServer server = UpdateServer.start(0, "99.0", Integer.MAX_VALUE, "test", pkg);
		Context app = RuntimeEnvironment.getApplication();
		final String[] done = new String[1];
		final int[] progress = {0};
		SUS.setUpdateServer(server.getBaseUrl());
		SUS.versionUpdate(app, new UpdateNotifier.Listener(app) {
			@Override
			public void notifyProgress(String id, int p, long fileSize, long downloadSize, String type) {
				progress[0] = p;
			}

			@Override
			public void showInstallNotification(Message msg) {
				done[0] = msg.getData().getString("path");
			}
		});
		for (int i = 0; i < 400 && done[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertArrayEquals(pkg, Files.readAllBytes(new File(done[0]).toPath()));
		assertTrue(progress[0] > 90);
		Thread.sleep(500);
		assertTrue(server.reports().toString(), server.reports().get(1).contains("&act=done&fnum=0&dtype=FIRSTDL"));
		SUS.finish();
		server.stop();
	}
}
