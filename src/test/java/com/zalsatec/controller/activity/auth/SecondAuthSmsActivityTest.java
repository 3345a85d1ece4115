/*
 * Tests the SMS second-factor screen and the SMS auto-fill it shares with SendSmsActivity. setUp
 * signs in through LoginController with a password that the server answers with a second-factor
 * request. The listener records the two-factor id and the mobile number in a shared two-slot
 * array. The screen is then built with the extras AuthActivity passes, and setUp waits until the
 * server records a code sent to that mobile. Tests either type a code into the field or deliver an
 * SMS through the Inbox provider, then check the screen, its result code and AppContext.isLogin.
 */
package com.zalsatec.controller.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.file.LoginController;
import com.zalsatec.model.listener2.LoginListener;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Second-factor sign-in: bob's password is right, then the SMS step opens as AuthActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SecondAuthSmsActivityTest {
    private CloudServer server;
    private SecondAuthSmsActivity screen;
    private EditText codeInput;
    private String mobile;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        // step[0] receives the outcome name, or the two-factor id when onNeedAuth is called.
        // step[1] is set only by onNeedAuth, so a null there means no SMS step was asked for.
        final String[] step = new String[2];
        LoginController login = new LoginController();
        login.setAuthType("auth_type_box");
        login.setListener(new LoginListener() {
            public void onLoginSuccess() { step[0] = "success"; }
            public void onEmailUnchecked() { step[0] = "emailUnchecked"; }
            public void onAccountInvalid() { step[0] = "accountInvalid"; }
            public void onNeedAuth(String authId, String mobile) { step[0] = authId; step[1] = mobile; }
            public void onLoginFailed() { step[0] = "failed"; }
            public void onAgentOutOfDate() { step[0] = "agentOutOfDate"; }
            public void onAutoLoginDisallowed() { step[0] = "autoLoginDisallowed"; }
            public void onDeviceNeedBind(String message) { step[0] = "deviceNeedBind"; }
            public void onPasswordExpired(String token) { step[0] = "passwordExpired"; }
        });
        login.login("bob@example.com", "bob12345", "", "");
        // Waits for any of the listener's callbacks.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return step[0] != null; }
        });
        assertNotNull("the password step asks for the SMS step", step[1]);
        mobile = step[1];
        // Cleared so that the later isLogin checks reflect only the SMS step.
        AppContext.isLogin = false;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondAuthSmsActivity.class);
        intent.putExtra("box_intent_check_tfaid", step[0]);
        intent.putExtra("box_intent_check_sms", mobile);
        intent.putExtra("box_intent_check_username", "bob@example.com");
        intent.putExtra("box_intent_check_password", "bob12345");
        screen = Robolectric.buildActivity(SecondAuthSmsActivity.class, intent).setup().get();
        codeInput = (EditText) screen.findViewById(R.id.et_captcha);
        CloudTestSupport.await(new Callable<Boolean>() {
            // Opening the screen is expected to make the server send a code to the mobile. The
            // tests read that code through lastSent.
            public Boolean call() { return server.lastSent(mobile) != null; }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The phone's SMS inbox as the SMS provider lists it: the newest message only. */
    public static class Inbox extends ContentProvider {
        static String newest;

        public boolean onCreate() { return true; }

        /**
         * Ignores the URI, projection, selection and order, and returns a single row with a "body"
         * column holding newest.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"body"});
            c.addRow(new Object[] {newest});
            return c;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A message arrives as the SMS provider tells it; returns the milliseconds the main thread took for it. */
    private static long smsArrives(String body) {
        Inbox.newest = body;
        long start = System.nanoTime();
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void theCodeOfAnArrivingSmsIsFilledInWithoutHoldingTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Robolectric.setupContentProvider(Inbox.class, "sms");
        final String prefix = screen.getString(R.string.text_captcha_pattern);
        // A message with the prefix but too short to hold a code is passed over.
        assertTrue(smsArrives(prefix + "12") < 1000);
        // Gives any background reading and posted work time to finish before the test checks that
        // the field is still empty.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", codeInput.getText().toString());

        // With the full code after the prefix, the screen fills the field, signs in and finishes
        // without any tap.
        assertTrue(smsArrives(prefix + server.lastSent(mobile)) < 1000);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        assertTrue(AppContext.isLogin);

        // The device-binding SMS screen fills in its code the same way.
        SendSmsActivity binding = Robolectric.buildActivity(SendSmsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendSmsActivity.class).putExtra("box_intent_check_sms", mobile)).setup().get();
        final EditText bindingCode = (EditText) binding.findViewById(R.id.et_captcha);
        assertTrue(smsArrives(prefix + "12") < 1000);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", bindingCode.getText().toString());
        // The binding screen is checked only for filling in "654321", not for submitting it.
        assertTrue(smsArrives(prefix + "654321") < 1000);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return "654321".equals(bindingCode.getText().toString()); }
        });
    }

    @Test
    public void theCodeSentBySmsSignsIn() throws Exception {
        // Only the text is set, and no button is tapped, so the screen has to act on the entered
        // code by itself.
        codeInput.setText(server.lastSent(mobile));
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        assertEquals(701, shadowOf(screen).getResultCode());
        assertTrue(AppContext.isLogin);
        assertEquals("12", AppContext.userId);
    }

    @Test
    public void aMistypedCodeIsRefusedAndTheScreenStays() throws Exception {
        String code = server.lastSent(mobile);
        // Picks a code that differs from the one sent: "111111" if "000000" was sent, otherwise
        // "000000".
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().contains("wrong"); }
        });
        // After the refusal, the screen must stay open and the account must still be signed out.
        assertFalse(screen.isFinishing());
        assertFalse(AppContext.isLogin);
        // the right code still works after the mistake
        codeInput.setText(code);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
    }
}
