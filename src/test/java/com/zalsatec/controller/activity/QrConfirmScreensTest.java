/*
 * Confirms a web sign-in from the phone in two ways: scanning a QR payload from the invalid-code
 * screen, and receiving a pushed login broadcast. Before each test the device must hold an OTP
 * secret. Then the web side asks the server for a new QR session, whose sid and challenge every
 * test reuses. The web side is played by plain URL requests carrying no phone session, and the
 * sid's state is polled until it reads scanned or confirmed. The last test checks the main
 * screen's scanner button instead.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a web sign-in confirmed from the phone (scanned QR code or pushed request), and the scanner without second auth. */
public class QrConfirmScreensTest extends SignedInScreenTest {
    /**
     * Session id and challenge from the QR session made in webAsksToSignIn, fed into the scan
     * payload or the push extras.
     */
    private String sid, challenge;

    @Before
    public void webAsksToSignIn() throws Exception {
        // the device gets its OTP secret after sign-in (the app polls for the push token first)
        for (long end = System.currentTimeMillis() + 20000; AppContext.getInstance().generateOTP() == null; Thread.sleep(20)) {
            assertTrue("device bound", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The new QR session's reply carries the tfa_sid and challenge that the phone must send
        // back.
        JSONObject qr = web("/tfa/qrcode/new");
        sid = qr.getString("tfa_sid");
        challenge = qr.getString("challenge");
    }

    /** What the web page asks the server (no session of the phone). */
    private JSONObject web(String path) throws Exception {
        // A fresh connection with no phone session; the finally block closes the stream even when
        // the body is not valid JSON.
        InputStream in = new URL(server.getBaseUrl() + path).openStream();
        try {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    private void awaitState(final String state) throws Exception {
        await(new Callable<Boolean>() {
            // optString gives an empty string when the reply has no state, which never equals the
            // awaited state, so the wait goes on.
            public Boolean call() throws Exception { return state.equals(web("/tfa/qrcode/state?sid=" + sid).optString("state")); }
        });
    }

    /**
     * Presses scan again, checks that the camera screen was started, then returns the camera's
     * result with the text in scan_result. It returns whatever the screen starts in response, or
     * null if it starts nothing.
     */
    private static Intent scan(Activity screen, String text) {
        screen.findViewById(R.id.scan_again).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scan_result", text));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void scanAgainFromTheInvalidCodeScreenConfirmsTheWebSignIn() throws Exception {
        InvalidQRCodeActivity invalid = Robolectric.buildActivity(InvalidQRCodeActivity.class).setup().get();
        // Plain text that is not a sign-in request is ignored, and the screen stays open.
        assertNull("a code that is no sign-in request opens nothing", scan(invalid, "hello"));
        assertFalse(invalid.isFinishing());

        // A JSON payload with tfa_sid and challenge opens the confirm screen in mode modeS and
        // closes the invalid-code screen.
        Intent confirm = scan(invalid, new JSONObject().put("tfa_sid", sid).put("challenge", challenge).toString());
        assertEquals(ConfirmLoginActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(AppConstants.modeS, confirm.getIntExtra("authType", 0));
        assertTrue(invalid.isFinishing());

        ConfirmLoginActivity screen = Robolectric.buildActivity(ConfirmLoginActivity.class, confirm).setup().get();
        // Building the confirm screen must mark the session scanned on the server before the user
        // confirms.
        awaitState("scanned");
        screen.findViewById(R.id.confirm_login).performClick();
        assertTrue(screen.isFinishing());
        awaitState("confirmed");
        // After confirming, the state reply also carries a non-empty session id for the web page.
        assertFalse("the web page gets a session", web("/tfa/qrcode/state?sid=" + sid).optString("X-LENOVO-SESS-ID").isEmpty());
    }

    @Test
    public void pushedSignInRequestIsConfirmedOnlyOnce() throws Exception {
        // The push is a broadcast limited to the app's package, with action login plus the web
        // session's sid and challenge; idling the main looper delivers it.
        app.sendBroadcast(new Intent("android.intent.action.receivepush").setPackage(app.getPackageName())
                .putExtra("action", "login").putExtra("sid", sid).putExtra("challenge", challenge));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the confirm screen from the application, so the intent is read from
        // the application's shadow.
        final Intent pushed = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmLoginActivity.class.getName(), pushed.getComponent().getClassName());

        Robolectric.buildActivity(ConfirmLoginActivity.class, pushed).setup().get().findViewById(R.id.confirm_login).performClick();
        awaitToast(app.getString(R.string.confirm_login_success));
        awaitState("confirmed");
        // the same request again (a repeated push) is refused by the server
        Robolectric.buildActivity(ConfirmLoginActivity.class, pushed).setup().get().findViewById(R.id.confirm_login).performClick();
        awaitToast(app.getString(R.string.confirm_login_failed));
    }

    @Test
    public void pushedSignInRequestIsConfirmedAfterTheAppRestarts() throws Exception {
        AppContext.userId = ""; // a new process: the push comes before any screen signs in
        app.sendBroadcast(new Intent("android.intent.action.receivepush").setPackage(app.getPackageName())
                .putExtra("action", "login").putExtra("sid", sid).putExtra("challenge", challenge));
        shadowOf(Looper.getMainLooper()).idle();
        Intent pushed = shadowOf(app).getNextStartedActivity();
        // Even with userId blank, confirming the pushed request must succeed and reach the
        // confirmed state.
        Robolectric.buildActivity(ConfirmLoginActivity.class, pushed).setup().get().findViewById(R.id.confirm_login).performClick();
        awaitToast(app.getString(R.string.confirm_login_success));
        awaitState("confirmed");
    }

    /**
     * Waits until the latest toast reads exactly text.
     */
    private static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    @Test
    public void scannerWithoutSecondAuthSaysTheServiceIsNotSupported() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the main screen finish its queued start-up work before the scanner button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.scanner).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceNotSupportActivity.class.getName(), next.getComponent().getClassName());
        // The not-supported screen must stay open after setup.
        assertFalse(Robolectric.buildActivity(ServiceNotSupportActivity.class, next).setup().get().isFinishing());
    }
}
