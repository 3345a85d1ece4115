/*
 * Covers the signed-out account flows against a fresh CloudServer, whose seed adds dave, an
 * account with an expired password. Robolectric only records the activities a screen starts. Each
 * test therefore waits for the recorded intent with next, builds that screen from it, and feeds
 * its result code back to the sign-in screen with receiveResult to see where sign-in goes. Codes a
 * user would get by e-mail or SMS are read from server.lastSent, and other makes a typing slip.
 * Web-page flows are played by posting the page's forms with CloudTestSupport.web and calling the
 * screen's JavaScript bridge by reflection.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.activity.auth.PasswordDueActivity;
import com.zalsatec.controller.activity.auth.SendEmailActivity;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.view.AccountEditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3, signed out: e-mail confirmation, expired password, registration, and the sign-up / find-password pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Application app;
    private CloudServer server;
    /**
     * The sign-in screen, built fresh for each test once the server is running.
     */
    private AuthActivity auth;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the seed accounts plus dave, whose password has expired
        String seed = new String(Files.readAllBytes(new File("stubs/cloudserver/seed.json").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"users\": \\[", "\"users\": [{\"id\": 14, \"account_id\": 1, \"email\": \"dave@example.com\", "
                        + "\"mobile\": \"13800000004\", \"user_name\": \"Dave\", \"password\": \"dave1234\", \"role\": \"member\", "
                        + "\"quota\": 5368709120, \"password_expired\": true},");
        File seedFile = File.createTempFile("seed", ".json");
        Files.write(seedFile.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        // A new data directory for each test keeps each test's accounts and files apart.
        server = CloudServer.start(0, Files.createTempDirectory("cloudserver").toFile(), seedFile);
        // From here on, the app's requests go to this server's base URL.
        ServerConfig.getInstance().setServerAddress(server.getBaseUrl());
        // Marks the app as signed out before AuthActivity is built.
        AppContext.isLogin = false;
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Types the account on the sign-in screen, taps sign in, and returns the screen it opens. */
    private Intent signInOnScreen(String user, String password) throws Exception {
        ((AccountEditText) auth.findViewById(R.id.edit_user)).setText(user);
        ((AccountEditText) auth.findViewById(R.id.edit_password)).setText(password);
        auth.findViewById(R.id.btn_login).performClick();
        // Sign-in answers asynchronously, so next waits for the screen that sign-in chooses.
        return next(auth);
    }

    /**
     * Waits until the screen has started another activity, then takes that intent off the recorded
     * list, so a second call waits for a newer start.
     */
    private static Intent next(final Activity screen) throws Exception {
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(screen).peekNextStartedActivity() != null; }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void awaitTrue(Callable<Boolean> c) throws Exception {
        CloudTestSupport.await(c);
    }

    /** The code with its last digit changed: a typing slip. */
    private static String other(String code) {
        // Adds 1 to the last digit, wrapping 9 to 0, so "4829" gives "4820". The code's last
        // character must be a digit.
        int n = code.length() - 1;
        return code.substring(0, n) + (char) ('0' + (code.charAt(n) - '0' + 1) % 10);
    }

    @Test
    public void carolConfirmsHerEmailWithTheMailedCodeAndSignsIn() throws Exception {
        Intent opened = signInOnScreen("carol@example.com", "carol123");
        // An account whose e-mail is not yet confirmed is sent to the confirmation screen instead
        // of being signed in.
        assertEquals(SendEmailActivity.class.getName(), opened.getComponent().getClassName());
        final SendEmailActivity screen = Robolectric.buildActivity(SendEmailActivity.class, opened).setup().get();
        assertEquals("carol@example.com", ((TextView) screen.findViewById(R.id.tv_send_email)).getText().toString());
        // Waits until the server has recorded the mailed code.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return server.lastSent("carol@example.com") != null; }
        });
        String code = server.lastSent("carol@example.com");
        EditText input = (EditText) screen.findViewById(R.id.et_captcha);
        // Entering the code is enough to have it checked, with no button pressed, and a wrong code
        // leaves the screen open.
        input.setText(other(code));
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return "the code is wrong".equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertFalse(screen.isFinishing());

        input.setText(code);
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // The screen closes with 401, and passing that result back to the sign-in screen makes it
        // open the main screen.
        assertEquals(401, shadowOf(screen).getResultCode());
        shadowOf(auth).receiveResult(opened, 401, null);
        assertEquals(MainActivity.class.getName(), next(auth).getComponent().getClassName());
        assertTrue(AppContext.isLogin);
    }

    @Test
    public void expiredPasswordIsChangedAndTheNewOneSignsIn() throws Exception {
        Intent opened = signInOnScreen("dave@example.com", "dave1234");
        assertEquals(PasswordDueActivity.class.getName(), opened.getComponent().getClassName());
        final PasswordDueActivity screen = Robolectric.buildActivity(PasswordDueActivity.class, opened).setup().get();
        ((EditText) screen.findViewById(R.id.et_old_password)).setText("dave1234");
        ((EditText) screen.findViewById(R.id.et_new_password)).setText("davedave");
        ((EditText) screen.findViewById(R.id.et_sure_new_password)).setText("davedave");
        screen.findViewById(R.id.btn_submit).performClick();
        // The letters-only password is refused at once, with no wait for the server.
        assertEquals("letters only is too weak", View.VISIBLE, screen.findViewById(R.id.tv_error_new_password).getVisibility());

        ((EditText) screen.findViewById(R.id.et_new_password)).setText("dave5678");
        ((EditText) screen.findViewById(R.id.et_sure_new_password)).setText("dave5678");
        screen.findViewById(R.id.btn_submit).performClick();
        // The change goes to the server, so the success panel appears asynchronously.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.ll_setting_password_succeed).getVisibility() == View.VISIBLE; }
        });
        screen.findViewById(R.id.btn_relogin).performClick();
        // Relogin closes the screen with 801, and the new password then signs in directly.
        assertEquals(801, shadowOf(screen).getResultCode());
        assertEquals("success", CloudTestSupport.signIn("dave@example.com", "dave5678"));
    }

    @Test
    public void newAccountIsRegisteredWithTheCaptchaAndTheSmsCode() throws Exception {
        final RegisterAccountActivity screen = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        // The private smsToken is read by reflection; it is set once the form has loaded its
        // picture code.
        final Field smsToken = RegisterAccountActivity.class.getDeclaredField("smsToken");
        smsToken.setAccessible(true);
        awaitTrue(new Callable<Boolean>() {   // the form has fetched its picture code
            public Boolean call() throws Exception { return smsToken.get(screen) != null; }
        });
        ((EditText) screen.findViewById(R.id.et_regist_email)).setText("erin@example.com");
        ((EditText) screen.findViewById(R.id.et_regist_mobile)).setText("13900000005");
        // Requests an SMS code for the mobile number, which the server records under that number.
        screen.findViewById(R.id.tv_getCaptcha).performClick();
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return server.lastSent("13900000005") != null; }
        });
        final TextView error = (TextView) screen.findViewById(R.id.tv_regist_verifyerror);
        EditText code = (EditText) screen.findViewById(R.id.et_input_captcha);
        // A wrong code keeps the detail part of the form hidden and shows the error text.
        code.setText(other(server.lastSent("13900000005")));
        screen.findViewById(R.id.tv_regist_nextpage).performClick();
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return "the code is wrong".equals(error.getText().toString()); }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.view_regist_detail).getVisibility());

        // The right code reveals the detail fields for the password and the company.
        code.setText(server.lastSent("13900000005"));
        screen.findViewById(R.id.tv_regist_nextpage).performClick();
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.view_regist_detail).getVisibility() == View.VISIBLE; }
        });
        ((EditText) screen.findViewById(R.id.et_password)).setText("erin1234");
        ((EditText) screen.findViewById(R.id.et_verify_password)).setText("erin1234");
        ((EditText) screen.findViewById(R.id.et_enterprise)).setText("Erin Co");
        ((EditText) screen.findViewById(R.id.et_contact)).setText("Erin");
        screen.findViewById(R.id.tv_begin_play).performClick();
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // The screen closes with 200, and the new account then signs in.
        assertEquals(200, shadowOf(screen).getResultCode());
        assertEquals("success", CloudTestSupport.signIn("erin@example.com", "erin1234"));
    }

    /** Calls what the page's script calls on the bridge the screen put on its web view. */
    private static void pageCalls(WebView web, String bridge, String method, String... args) throws Exception {
        // The object the screen registered on its web view under this name.
        Object js = shadowOf(web).getJavascriptInterface(bridge);
        Class<?>[] types = new Class<?>[args.length];
        // Every argument is a String, so getMethod needs a public method with exactly that many
        // String parameters.
        java.util.Arrays.fill(types, String.class);
        Method m = js.getClass().getMethod(method, types);
        // Allows the call even when the bridge's own class is not public.
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
    }

    @Test
    public void signUpAndFindPasswordPagesCloseWhenThePageSaysSo() throws Exception {
        auth.findViewById(R.id.txt_sign).performClick();
        Intent opened = shadowOf(auth).getNextStartedActivity();
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, opened).setup().get();
        // The sign-up page is loaded from the configured server with from_type=Android.
        assertEquals(server.getBaseUrl() + "/user/reg?from_type=Android", shadowOf(regist.mWebView).getLastLoadedUrl());
        // the page's forms: the picture code it shows, the SMS code, the new account
        Matcher form = Pattern.compile("sms_token value='(\\w+)'.*<b>(\\d+)</b>").matcher(CloudTestSupport.web(shadowOf(regist.mWebView).getLastLoadedUrl(), null));
        assertTrue(form.find());
        // Posts the page's SMS form with the token and the picture code, as the page itself would.
        CloudTestSupport.web(server.getBaseUrl() + "/captcha/sendSMS", "sms_token=" + form.group(1) + "&captcha=" + form.group(2) + "&mobile=13900000006");
        // Registers fay with the code the server sent to that mobile number.
        CloudTestSupport.web(server.getBaseUrl() + "/account/register_ex", "user_slug=fay@example.com&mobile=13900000006&captcha="
                + server.lastSent("13900000006") + "&password=fay12345&user_name=Fay&company=Fay+Co");
        // The page's script reports success with the new account. The screen then closes with 601
        // and a result intent, which the sign-in screen turns into opening the main screen.
        pageCalls(regist.mWebView, "Regist", "registSucceed", "fay@example.com", "fay12345");
        assertEquals(601, shadowOf(regist).getResultCode());
        shadowOf(auth).receiveResult(opened, 601, shadowOf(regist).getResultIntent());
        assertEquals(MainActivity.class.getName(), next(auth).getComponent().getClassName());

        auth.findViewById(R.id.forgot_password).performClick();
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        WebView web = (WebView) find.findViewById(R.id.wv_html5);
        assertEquals(server.getBaseUrl() + "/user/find_password", shadowOf(web).getLastLoadedUrl());
        // The page holds the bridge call that the screen must answer.
        assertTrue(CloudTestSupport.web(shadowOf(web).getLastLoadedUrl(), null).contains("FindPassword.findPasswordSucceed()"));
        // The first post asks for a code. The second sends the code the server last sent to
        // 13800000001, together with the new password.
        CloudTestSupport.web(server.getBaseUrl() + "/user/find_password", "account=alice@example.com");
        CloudTestSupport.web(server.getBaseUrl() + "/user/find_password", "account=alice@example.com&captcha="
                + server.lastSent("13800000001") + "&password=alice456");
        // The bridge call closes the screen, and the new password then signs in.
        pageCalls(web, "FindPassword", "findPasswordSucceed");
        assertTrue(find.isFinishing());
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice456"));
    }
}
