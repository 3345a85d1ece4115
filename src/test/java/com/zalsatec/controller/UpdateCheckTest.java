/*
 * Checks the app's update flow with an UpdateServer that offers a chosen version and a 300000-byte
 * package, served through the base class's server. One test lets MainActivity's start-up check
 * offer a newer version, accepts it, and waits for the download to end in an install intent. The
 * other test opens the settings tab and asks for an update, expecting the latest-version message
 * and no download. Both tests run on a tall 360 by 1400 dp screen.
 */
package com.zalsatec.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.AppConstants;
import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.SignedInScreenTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

/** Job 18: the app's own update check against the cloud server stand-in, offering the update server stand-in's release. */
@Config(qualifiers = "w360dp-h1400dp")
public class UpdateCheckTest extends SignedInScreenTest {
    private UpdateServer updates;
    /**
     * Filled with a fixed pattern in updateServer and compared against the downloaded file.
     */
    private final byte[] pkg = new byte[300000];

    @After
    public void stopUpdates() {
        updates.stop();
        // flagM is static, so the value the settings test sets is put back for later tests.
        AppConstants.flagM = false;
    }

    private void updateServer(String version) throws Exception {
        // FileProvider keeps the roots it resolved statically; the sandbox holds an earlier test's app dirs.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Each byte is i*31 cut to 8 bits; for example, i = 9 gives 279, stored as 23. A truncated
        // or shifted download therefore fails the comparison.
        for (int i = 0; i < pkg.length; i++) pkg[i] = (byte) (i * 31);
        updates = UpdateServer.start(0, version, 9, "Faster uploads", pkg);
        server.serveUpdates(updates);
    }

    @Test
    public void newerVersionIsOfferedAtStartAndDownloaded() throws Exception {
        updateServer("9.0");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setExitApp(false);
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
        });
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer names the version on offer.
        assertTrue(shadowOf(offer).getMessage().toString().contains("9.0"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // peekNextStartedActivity leaves the intent in place, so it can be taken once the wait
        // ends.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(main).peekNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction());
            }
        });
        // The progress dialog stands at 100 once the download has completed.
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved package in the upgrade folder holds exactly the bytes that were served.
        assertArrayEquals(pkg, Files.readAllBytes(new File(upgradeDir(), "LenovoBox_9.0.apk").toPath()));
    }

    @Test
    public void settingsCheckSaysTheVersionIsTheLatest() throws Exception {
        // An offered version of 1.0 leads to the latest-version message awaited below.
        updateServer("1.0");
        AppConstants.flagM = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setExitApp(false);
        // The bottom bar's item with id 103 opens the fragment that holds the upgrade button.
        main.findViewById(R.id.bottom_bar).findViewById(103).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.getCurrentFragment().getView().findViewById(R.id.upgrade).performClick();
        final String latest = main.getString(R.string.setting_latest_version);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), latest);
            }
        });
        // Nothing was downloaded into the upgrade folder.
        assertEquals(0, upgradeDir().list().length);
    }

    private static File upgradeDir() {
        return new File(com.zalsatec.util.StorageUtil.getAppDir(), "upgrade");
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (has(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
