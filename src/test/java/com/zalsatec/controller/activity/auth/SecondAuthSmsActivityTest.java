/*
 * Tests the SMS step of two-factor sign-in against a local CloudServer. setUp first runs the
 * password step through LoginController and records which LoginListener callback fires; only
 * onNeedAuth fills step[1], so a non-null mobile proves the server asked for the SMS step. It then
 * opens SecondAuthSmsActivity with the extras that step returned and waits until the server has
 * recorded the code it sent, which the tests read back with lastSent.
 */
package com.zalsatec.controller.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        // step[0] holds the outcome, the auth id from onNeedAuth or a label naming any other
        // callback; step[1] gets the mobile number only from onNeedAuth.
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
        // The login runs asynchronously and reports through the listener, so the wait below ends
        // at whichever callback fires first.
        login.login("bob@example.com", "bob12345", "", "");
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return step[0] != null; }
        });
        assertNotNull("the password step asks for the SMS step", step[1]);
        mobile = step[1];
        // Clears the process-wide sign-in flag, so the assertions below see it set only by the SMS
        // screen.
        AppContext.isLogin = false;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondAuthSmsActivity.class);
        intent.putExtra("box_intent_check_tfaid", step[0]);
        intent.putExtra("box_intent_check_sms", mobile);
        intent.putExtra("box_intent_check_username", "bob@example.com");
        intent.putExtra("box_intent_check_password", "bob12345");
        // Opening the screen sends the code; the wait below holds until the server has a code
        // recorded for that number.
        screen = Robolectric.buildActivity(SecondAuthSmsActivity.class, intent).setup().get();
        codeInput = (EditText) screen.findViewById(R.id.et_captcha);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return server.lastSent(mobile) != null; }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theCodeSentBySmsSignsIn() throws Exception {
        // Typing the code is enough: no button is pressed, and the screen verifies it and finishes
        // with result code 701, setting the sign-in flag and the user id.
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
        // Picks a code sure to differ from the sent one: "111111" when the sent code is "000000",
        // otherwise "000000".
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().contains("wrong"); }
        });
        // After the refusal the screen stays open and the user is not signed in.
        assertFalse(screen.isFinishing());
        assertFalse(AppContext.isLogin);
        // the right code still works after the mistake
        codeInput.setText(code);
        // The same screen still accepts the right code afterwards, so a wrong entry does not use
        // up the sent code.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
    }
}
