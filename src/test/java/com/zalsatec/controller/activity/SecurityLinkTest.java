/*
 * Drives the security-link screens against the running test server and then checks what the server
 * stored. A fresh file is uploaded before each test, after the base class has signed in. The
 * settings test opens each child screen from ShareSecurityLinkActivity with open, edits it, lets
 * it finish and passes its result back with back. Only after that does it create the link and read
 * the delivery history and security info from the server. The history tests create a link through
 * the API client, wait for LinkHistoryActivity's list to fill, and delete through the row's button
 * and confirmation dialog. The last test loads a link page in ShowLinkActivity and calls its
 * JavaScript bridge by reflection to start a download.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.link.DownloadTimesActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ReadTimeLongActivity;
import com.zalsatec.controller.activity.link.ReadWatermarkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the security link and its settings screens, link history delete, a link opened in the app. */
public class SecurityLinkTest extends SignedInScreenTest {
    /**
     * Set anew for every test by aFile, so each test works on its own freshly uploaded file.
     */
    private FileEntity file;

    @Before
    public void aFile() throws Exception {
        // JUnit runs the superclass @Before first, so root and the signed-in session exist here;
        // uploaded returns only once the server lists the file.
        file = uploaded(root, "budget.txt", "2027 budget");
    }

    /** Clicks the row of the settings screen and opens the screen it starts. */
    private static <T extends Activity> T open(Activity parent, int row, Class<T> type) {
        // The row has to start its screen with startActivityForResult, because the intent is taken
        // from the parent's queue of for-result starts; the class check fails early if the row
        // opens some other screen.
        parent.findViewById(row).performClick();
        Intent next = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building the child from the exact intent the parent started keeps the parent's extras,
        // and back later uses the same intent to find the pending request.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the finished child's result back to the parent, as the system does. */
    private static void back(Activity parent, Activity child) {
        // A child that refused to close, for example over an invalid value, has no result to
        // deliver, so the test stops here instead of feeding the parent nothing.
        assertTrue(child.isFinishing());
        // receiveResult matches the result to the parent's request through the child's starting
        // intent, which is why open builds the child from that intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private String createLink() {
        // Creates the link on the server directly, bypassing the screens; optString yields an
        // empty string when the reply has no code.
        return new ApiRequestClient().createDelivery("r", "", "-1", file).optString("code");
    }

    @Test
    public void securitySettingsReachTheServer() throws Exception {
        // The screen gets the uploaded file and the new-link flag, the same extras the share flow
        // passes.
        final ShareSecurityLinkActivity screen = Robolectric.buildActivity(ShareSecurityLinkActivity.class,
                new Intent(app, ShareSecurityLinkActivity.class).putExtra("FileToShare", file)
                        .putExtra("box_intent_link_new_link", true)).setup().get();
        DownloadTimesActivity downloads = open(screen, R.id.rel_download_times, DownloadTimesActivity.class);
        // On each limit screen tv_password is clicked before the number is typed; the same
        // click-then-type order is used for the read limit.
        downloads.findViewById(R.id.tv_password).performClick();
        ((EditText) downloads.findViewById(R.id.et_password)).setText("0");
        // A limit of 0 is refused: the back press shows the greater-than-zero toast and the screen
        // stays open, so the parent gets no result.
        downloads.onBackPressed();
        assertEquals(app.getString(R.string.link_limit_times_greater_than_0), ShadowToast.getTextOfLatestToast());
        assertFalse(downloads.isFinishing());
        ((EditText) downloads.findViewById(R.id.et_password)).setText("3");
        // With 3 the back press is accepted and the screen finishes; on the server this shows up
        // as rest_dl 3.
        downloads.onBackPressed();
        back(screen, downloads);

        // The read limit reuses DownloadTimesActivity, opened from a different row; the 5 typed
        // here comes back as reading_num.
        DownloadTimesActivity reads = open(screen, R.id.rel_read_times, DownloadTimesActivity.class);
        reads.findViewById(R.id.tv_password).performClick();
        ((EditText) reads.findViewById(R.id.et_password)).setText("5");
        reads.onBackPressed();
        back(screen, reads);

        // The 10 typed here is checked later as reading_time 10 in the server's security info.
        ReadTimeLongActivity duration = open(screen, R.id.rel_read_timelong, ReadTimeLongActivity.class);
        duration.findViewById(R.id.tv_read_time_long).performClick();
        ((EditText) duration.findViewById(R.id.et_read_time_long)).setText("10");
        duration.onBackPressed();
        back(screen, duration);

        ReadWatermarkActivity watermark = open(screen, R.id.rel_watermark, ReadWatermarkActivity.class);
        ((EditText) watermark.findViewById(R.id.et_read_water_mark)).setText("for Bob only");
        // The watermark screen saves through its own button instead of a back press; the parent
        // then shows the text, which the next assert checks.
        watermark.findViewById(R.id.tv_save).performClick();
        back(screen, watermark);
        assertEquals("for Bob only", ((TextView) screen.findViewById(R.id.tv_watermark)).getText().toString());

        screen.findViewById(R.id.tv_create_link).performClick();
        // The link is created asynchronously, and the screen finishes only after the server has
        // replied.
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // The finished screen returns the created LinkInfo as a serializable extra.
        LinkInfo link = (LinkInfo) shadowOf(screen).getResultIntent().getSerializableExtra("box_intent_link_share_link_info");
        // The file is fresh, so the newest history entry (index 0 of the first page of 20) can
        // only be the link just created.
        JSONObject made = new ApiRequestClient().getDeliveryHistory(file.neid, 0, 20).optJSONArray("result").getJSONObject(0);
        assertEquals(link.code, made.optString("code"));
        assertEquals(1, made.optInt("security"));
        assertEquals(3, made.optInt("rest_dl"));
        // The limits from the read, duration and watermark screens live in the link's security
        // info, not in the history entry.
        JSONObject security = new ApiRequestClient().getDeliverySecurityInfo(link.code);
        assertEquals(5, security.optInt("reading_num"));
        assertEquals(10, security.optInt("reading_time"));
        assertEquals(1, security.optInt("water_mark"));
        assertEquals("for Bob only", security.optString("water_mark_txt"));
    }

    @Test
    public void aDateRefusedAsPastTheLimitIsNotSaved() throws Exception {
        // The server allows links of at most 30 days (seed: delivery_max_valid); the user's default is 60.
        AppPreferences.getInstance().setLinkDefaultExpiration(60);
        final ShareSecurityLinkActivity screen = Robolectric.buildActivity(ShareSecurityLinkActivity.class,
                new Intent(app, ShareSecurityLinkActivity.class).putExtra("FileToShare", file)
                        .putExtra("box_intent_link_new_link", true)).setup().get();
        // Waiting for the stored default to drop from 60 to 30 proves the screen has fetched the
        // server's limit before a date is picked.
        await(new Callable<Boolean>() {
            public Boolean call() { return AppPreferences.getInstance().getLinkDefaultExpiration() == 30; }
        });
        Calendar in60Days = Calendar.getInstance();
        // 60 days ahead is past the 30-day limit, so the picker must refuse it.
        in60Days.add(Calendar.DAY_OF_MONTH, 60);
        screen.findViewById(R.id.rel_expiration).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The base class's find locates the DatePicker in the dialog; Calendar.MONTH is
        // zero-based, as updateDate expects.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(in60Days.get(Calendar.YEAR),
                in60Days.get(Calendar.MONTH), in60Days.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.positiveButton).performClick();
        assertTrue(picker.isShowing()); // refused, with the warning
        // Cancelling leaves the expiration at the default, which is now the server's 30 days.
        picker.findViewById(R.id.negativeButton).performClick();

        screen.findViewById(R.id.tv_create_link).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        Calendar in30Days = Calendar.getInstance();
        in30Days.add(Calendar.DAY_OF_MONTH, 30);
        // Locale.US keeps the formatted digits ASCII to match the server's text; startsWith
        // ignores any time part after the day.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in30Days.getTime());
        String saved = new ApiRequestClient().getDeliveryHistory(file.neid, 0, 20).optJSONArray("result").getJSONObject(0).optString("expiration");
        assertTrue(saved + " is not " + day, saved.startsWith(day));
    }

    /** The link history of the file, its list filled. */
    private ListView history(final int links) throws Exception {
        // Opens the file's link history and blocks until the adapter holds exactly links rows, so
        // callers start from a filled list.
        Activity history = Robolectric.buildActivity(LinkHistoryActivity.class,
                new Intent(app, LinkHistoryActivity.class).putExtra("box_intent_link_history_file", file)).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.listview_link_history);
        await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == links; }
        });
        return list;
    }

    /** Deletes the first row through its delete button and the confirmation. */
    private static void delete(ListView list) {
        // getView with a null convertView inflates a new row for position 0; clicking its delete
        // button works only because the adapter attaches the listener there.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_link_delete).performClick();
        // Looks up the button of the latest dialog by its localized delete label.
        View ok = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getContext().getString(R.string.delete));
        while (!ok.isClickable()) ok = (View) ok.getParent();
        ok.performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; contentEquals
     * also compares styled text. Returns null when nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void aLinkDeletedFromTheHistoryIsGone() throws Exception {
        // One link on the server, so the history list must hold exactly one row.
        createLink();
        final ListView list = history(1);
        delete(list);
        await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 0; }
        });
        // Success is shown only after the list is empty and the server history is checked to hold
        // no entries.
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ApiRequestClient().getDeliveryHistory(file.neid, 0, 20).optJSONArray("result").length());
    }

    @Test
    public void aLinkAlreadyDeletedElsewhereStaysListedWithTheServersMessage() throws Exception {
        String code = createLink();
        ListView list = history(1);
        // Removes the link on the server while the list still shows it, so the screen's delete
        // meets a link that is already gone.
        new ApiRequestClient().deleteDelivery(code);
        // The reset clears older toasts, so the await below sees only the toast caused by this
        // delete.
        ShadowToast.reset();
        delete(list);
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getLatestToast() != null; }
        });
        assertFalse(app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete leaves the row in place.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aLinkOpenedInTheAppDownloadsItsFile() throws Exception {
        // The app opens the link by the same URL a recipient would get.
        String url = server.getBaseUrl() + "/link/" + createLink();
        Activity show = Robolectric.buildActivity(ShowLinkActivity.class, new Intent(app, ShowLinkActivity.class)
                .putExtra("box_intent_link_save", url).putExtra("box_intent_link_filename", "budget.txt")).setup().get();
        WebView web = (WebView) show.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The screen has to set the is_login cookie for the link URL before the page loads.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("is_login=true"));
        // The page lists the link's files; a tap on one hands its entry to the app.
        InputStream in = new URL(url).openStream();
        // With the delimiter \A the Scanner returns the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Captures the data-f attribute of the entry whose visible name is budget.txt.
        Matcher entry = Pattern.compile("data-f=\"([^\"]*)\">budget.txt<").matcher(page);
        assertTrue(page, entry.find());
        // &amp; is decoded last so escaped entities survive: &amp;lt; is left alone by the &lt;
        // step and ends as &lt;, not <.
        String json = entry.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
        // The bridge object registered under the name BoxMessage; its method is looked up by name,
        // and setAccessible allows the call even when the declaring class is not public.
        Object js = shadowOf(web).getJavascriptInterface("BoxMessage");
        Method download = js.getClass().getMethod("deliveryFileDownload", String.class);
        download.setAccessible(true);
        // A garbled entry from the page queues nothing and does no harm.
        int queued = com.zalsatec.model.trans.TaskInfo.loadByUidAndDirection(AppContext.userId, 0).size();
        download.invoke(js, "{path");
        assertEquals(queued, com.zalsatec.model.trans.TaskInfo.loadByUidAndDirection(AppContext.userId, 0).size());
        download.invoke(js, json);
        // The download lands under the user's download position in a Link folder; the await checks
        // the content as well, so a file still being written does not pass.
        final File saved = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/Link/budget.txt");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return saved.exists() && "2027 budget".equals(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            }
        });
    }
}
