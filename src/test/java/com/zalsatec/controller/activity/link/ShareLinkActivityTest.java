/*
 * Tests making a common link for a folder on ShareLinkActivity and reading it back in
 * LinkHistoryActivity, with a local CloudServer started and a folder created for every test. The
 * password is set on PasswordSettingActivity, whose result is handed to the link screen by hand,
 * and the expiry through the date picker dialog the screen shows. After the link is created, a
 * fresh history screen loads it from the server, so the password and expiry checked are the saved
 * ones.
 */
package com.zalsatec.controller.activity.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A common link with a password and an expiry, made on the link settings screen and read back in the link history. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkActivityTest {
    private CloudServer server;
    private FileEntity folder;
    private ShareLinkActivity screen;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        CloudTestSupport.signIn("alice@example.com", "alice123");
        folder = CloudTestSupport.createFolder("Reports");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareLinkActivity.class);
        // This flag opens the screen in its new-link mode, with the folder to share as the other
        // extra.
        intent.putExtra("box_intent_link_new_link", true);
        intent.putExtra("FileToShare", folder);
        screen = Robolectric.buildActivity(ShareLinkActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aLinkWithPasswordAndExpiryIsCreatedAndReadBack() throws Exception {
        PasswordSettingActivity password = openPasswordSetting();
        ((EditText) password.findViewById(R.id.et_password)).setText("s3cret");
        // Back returns the typed password as the result; it is delivered to the link screen with
        // the password screen's own launch intent as the request.
        password.onBackPressed();
        shadowOf(screen).receiveResult(password.getIntent(), shadowOf(password).getResultCode(),
                shadowOf(password).getResultIntent());

        // The date is taken once and reused for both the picker and the expected day, so the check
        // at the end compares the same day.
        Calendar in10Days = Calendar.getInstance();
        in10Days.add(Calendar.DAY_OF_MONTH, 10);
        screen.findViewById(R.id.rel_expiration).performClick();
        // Clicking the expiry row shows a DatePickerDialog, which is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(in10Days.get(Calendar.YEAR), in10Days.get(Calendar.MONTH), in10Days.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Lets the work posted by the dialog's OK button run before create is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tv_create_link).performClick();
        // Creating the link is a server call; the screen finishes only after it returns.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkHistoryActivity.class);
        intent.putExtra("box_intent_link_history_file", folder);
        LinkHistoryActivity history = Robolectric.buildActivity(LinkHistoryActivity.class, intent).setup().get();
        final ListView links = (ListView) history.findViewById(R.id.listview_link_history);
        // The history list loads from the server in the background; exactly one link is expected
        // for the new folder.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return links.getAdapter().getCount() == 1; }
        });
        LinkInfo link = (LinkInfo) links.getAdapter().getItem(0);
        assertEquals("s3cret", link.password);
        // Locale.US keeps the digits and separators fixed; the server's expiry only has to begin
        // with that day, so any time part after it is ignored.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in10Days.getTime());
        assertTrue(link.expiration + " is not " + day, link.expiration.startsWith(day));
    }

    @Test
    public void anEmptyPasswordIsNotTakenAndTheScreenStays() throws Exception {
        PasswordSettingActivity password = openPasswordSetting();
        ((EditText) password.findViewById(R.id.et_password)).setText("");
        // An empty password is refused on back: the screen stays with a toast instead of returning
        // a result.
        password.onBackPressed();
        assertFalse(password.isFinishing());
        assertEquals(password.getString(R.string.password_cant_be_null), ShadowToast.getTextOfLatestToast());
    }

    private PasswordSettingActivity openPasswordSetting() {
        // The password row starts the password screen; its intent is read from the shadow and
        // opened by hand.
        screen.findViewById(R.id.rel_password).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(PasswordSettingActivity.class, intent).setup().get();
    }
}
