/*
 * Checks sign-in, the gesture lock and the dynamic-token screen without the signed-in base class,
 * because signing in is itself under test here. Each test starts its own server, grants every
 * requested permission and clears the login flag first. draw turns pattern points into touch
 * events on the newest GestureView. The token test signs in through the support helper and waits
 * for the device to be bound before it opens DynamicTokenActivity.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudserver.CloudServer;

import cn.keyou.api.key.KeyDecoder;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.view.AccountEditText;
import com.zalsatec.view.gesture.GestureView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: signing in on the sign-in screen, the gesture lock, and the dynamic token screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInLockTokenTest {
    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // Every permission the manifest requests is granted, so screens never stop at a permission
        // prompt.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = CloudTestSupport.startServer();
        AppContext.isLogin = false;   // a fresh start: the app's statics outlive a test in the same sandbox
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server that setUp started for this test.
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // setup runs the full create-start-resume lifecycle, so the views can be used at once.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Draws a pattern (points 1-9, rows from the top) with a finger on the screen's newest gesture view. */
    private static void draw(Activity screen, int... points) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // a frame: new views get laid out
        ViewGroup frame = (ViewGroup) screen.findViewById(R.id.framelayout);
        // Screens add their gesture view to framelayout, and the last child is the one in use.
        GestureView v = (GestureView) frame.getChildAt(frame.getChildCount() - 1);
        // A cell is a third of the view's shorter side; a view not yet laid out gives 0 and fails
        // the assert.
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        assertTrue("gesture view laid out", cell > 0);
        for (int i = 0; i < points.length; i++) {
            int p = points[i] - 1;
            // The 3x3 grid is centred in the view; for a 300x600 view the cell is 100, and point 6
            // (p=5, column 2, row 1) lands at x=250, y=450.
            float x = (v.getWidth() - 3 * cell) / 2 + cell * (p % 3 + 0.5f), y = (v.getHeight() - 3 * cell) / 2 + cell * (p / 3 + 0.5f);
            // The first point presses down, later points move, and the last also lifts; a single
            // point becomes a down followed by an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            if (i == points.length - 1) v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void aliceSignsInAndTheMainScreenOpens() throws Exception {
        final AuthActivity auth = open(AuthActivity.class);
        AccountEditText user = (AccountEditText) auth.findViewById(R.id.edit_user);
        AccountEditText password = (AccountEditText) auth.findViewById(R.id.edit_password);
        password.setText("alice123");
        // The button stays disabled while the account field is empty and enables once both fields
        // are filled.
        assertFalse("no sign-in with an empty account", auth.findViewById(R.id.btn_login).isEnabled());
        user.setText("alice@example.com");
        assertTrue(auth.findViewById(R.id.btn_login).isEnabled());
        auth.findViewById(R.id.btn_login).performClick();
        // Sign-in runs asynchronously, so the test waits until the screen has started its next
        // activity; getNextStartedActivity then consumes it.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(auth).peekNextStartedActivity() != null; }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppContext.isLogin);
    }

    @Test
    public void patternIsSetThenUnlocksAndAWrongOneIsRefused() {
        GuestureLockActivity setup = open(GuestureLockActivity.class);
        // With no pattern stored the screen sets one: drawing the same pattern twice confirms it,
        // and it is stored as the digit string 1236.
        draw(setup, 1, 2, 3, 6);
        draw(setup, 1, 2, 3, 6);
        assertTrue(setup.isFinishing());
        assertEquals("1236", AppPreferences.getInstance().getGesturePassword());

        GuestureLockActivity lock = open(GuestureLockActivity.class);
        // A wrong pattern shows the error text formatted with 4 and keeps the lock open.
        draw(lock, 7, 8, 9);
        TextView error = (TextView) lock.findViewById(R.id.error_msg);
        assertEquals(lock.getString(R.string.error_guesture_code, 4), error.getText().toString());
        assertFalse(lock.isFinishing());
        // The right pattern unlocks and moves on to the sign-in screen.
        draw(lock, 1, 2, 3, 6);
        assertEquals(AuthActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        // The check-gesture extra opens the screen in check mode. A wrong pattern shows the
        // failure toast and keeps the stored pattern; the right one clears it to an empty string.
        Intent check = new Intent(app, ResetGuesturePasswordActivity.class).putExtra("box_intent_check_guesture", true);
        ResetGuesturePasswordActivity off = Robolectric.buildActivity(ResetGuesturePasswordActivity.class, check).setup().get();
        draw(off, 1, 2, 3);
        assertEquals(off.getString(R.string.check_guesture_code_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("1236", AppPreferences.getInstance().getGesturePassword());
        draw(off, 1, 2, 3, 6);
        assertTrue(off.isFinishing());
        assertEquals("", AppPreferences.getInstance().getGesturePassword());
    }

    @Test
    public void tokenScreenShowsTheCodeOfTheSecretBoundAtSignIn() throws Exception {
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        // the app polls for the push token every 100 ms before it registers the device: let the clock run
        for (long end = System.currentTimeMillis() + 20000; AppContext.getInstance().generateOTP() == null; Thread.sleep(20)) {
            assertTrue("device bound", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // the server hands the same device its secret again
        String secret = new ApiRequestClient().registerTfa(AppPreferences.getInstance().getAndroidId(), AppContext.userId,
                AppContext.getInstance().getToken()).optString("secret");
        // The code is decoded just before the screen opens.
        String before = new KeyDecoder(secret).decode();
        DynamicTokenActivity screen = open(DynamicTokenActivity.class);
        String shown = ((TextView) screen.findViewById(R.id.dynamic_token)).getText().toString();
        // The shown code may match the code decoded before or after opening, so a change of code
        // between the two reads does not fail the test.
        assertTrue(shown, shown.equals(before) || shown.equals(new KeyDecoder(secret).decode()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time the countdown reads 59 s.
        assertEquals("59 s", ((TextView) screen.findViewById(R.id.valid_time)).getText().toString());
    }
}
