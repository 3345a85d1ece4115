/*
 * Walks the app from its launcher activity the way a user starting it would, printing each screen
 * Robolectric reaches. With a start.account property of the form user/password, the in-process
 * server is started and that account signs in before any screen opens. Every permission the
 * manifest requests is then granted. Each screen is built and its main looper run forward, and the
 * next activity it started becomes the following hop, for at most four hops.
 */
package com.zalsatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: launches the manifest's launcher activity under Robolectric and prints the screens it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartProgramTest {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Kept before the loop, because the loop reassigns intent.
        String name = intent.getComponent().getClassName();
        System.out.println("application: " + app.getClass().getName());
        // -Dstart.account=user/password: the cloud server stand-in runs in-process, the server setting
        // points at it and the account signs in first, as a returning user.
        String account = System.getProperty("start.account");
        if (account != null && account.contains("/")) {
            CloudTestSupport.startServer();
            // Only the first two slash-separated parts are used, as user and password.
            System.out.println("sign-in " + account.split("/")[0] + ": "
                    + CloudTestSupport.signIn(account.split("/")[0], account.split("/")[1]));
        }
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (int hop = 0; intent != null && hop < 4; hop++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // A screen missing from the build ends the run without failing it.
                System.out.println("screen " + intent.getComponent().getClassName() + " is not in the build yet");
                return;
            }
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Advancing the looper clock by five seconds lets delayed posts run, so a screen that
            // moves on after a timer has already started its next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            System.out.println("screen reached: " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component names no class to build, so the walk ends there.
            if (intent != null && intent.getComponent() == null) intent = null;
        }
        if (name == null) throw new AssertionError("no launcher activity");
    }
}
