/*
 * Checks the share screens and the about, agreement and help screens in a signed-in session.
 * ShareActivity rows are found by their shown title and clicked. The copy-link results are read
 * back from the system clipboard and compared with the file's delivery code on the server. The
 * about test follows the agreement link into a WebView, and the help test pages to the end and
 * takes the enter button to AuthActivity.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 10 (share a link) and 18 (about, agreement, help). */
public class ShareAndAboutScreensTest extends SignedInScreenTest {

    /**
     * Returns the text of the clipboard's first item, or null when there is no primary clip; an
     * item without text comes back as the string "null".
     */
    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    /** Clicks the share row with the title. */
    private static void clickRow(ListView list, String title) {
        // Each row is inflated fresh with a null convertView and matched by its R.id.name text. A
        // title with no matching row fails the test with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.name);
            if (name != null && title.equals(name.getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void shareCopiesANewLinkAndNeedsOneRight() throws Exception {
        final FileEntity file = uploaded(root, "report.txt", "numbers");
        Activity screen = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra(ShareActivity.FILE_TO_SHARE, file)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.share_list);
        // Download and preview are both clicked before copy-link, which is refused with the
        // select-one-right toast. A second click on download changes the selection so that
        // copy-link goes through.
        clickRow(list, app.getString(R.string.download));
        clickRow(list, app.getString(R.string.preview));
        clickRow(list, app.getString(R.string.copy_link));
        assertEquals(app.getString(R.string.select_one_right), ShadowToast.getTextOfLatestToast());
        clickRow(list, app.getString(R.string.download));
        clickRow(list, app.getString(R.string.copy_link));
        // Waits first for the server to give the file a delivery code and then for the clipboard
        // to fill; the copied text must contain that code.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !onServer(root, "report.txt").deliveryCode.isEmpty(); }
        });
        await(new Callable<Boolean>() {
            public Boolean call() { return clipboard() != null; }
        });
        assertTrue(clipboard().contains(onServer(root, "report.txt").deliveryCode));
    }

    @Test
    public void choseShareWayCopiesTheLink() throws Exception {
        Activity screen = Robolectric.buildActivity(ChoseShareWayActivity.class, new Intent(app, ChoseShareWayActivity.class)
                .putExtra("Object_main", "report").putExtra("linkUrl", server.getBaseUrl() + "/link/abc")).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.share_way_grid);
        // The first grid item copies the link URL exactly as it was passed in the extra.
        grid.performItemClick(null, 0, 0);
        assertEquals(server.getBaseUrl() + "/link/abc", clipboard());
    }

    @Test
    public void aboutOpensTheAgreementAndHelpEntersSignIn() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line starts with the localized current-version prefix.
        assertTrue(((TextView) about.findViewById(R.id.app_version)).getText().toString()
                .startsWith(app.getString(R.string.setting_current_version)));
        about.findViewById(R.id.user_protocol).performClick();
        // The agreement screen is opened with a plain startActivity and then built from that
        // intent.
        Intent next = shadowOf(about).getNextStartedActivity();
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, next).setup().get();
        assertEquals(server.getBaseUrl() + "/agreement.html",
                shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());
        // The agreement page is fetched straight from the server as well, to check its content and
        // not only the URL.
        assertTrue(CloudTestSupport.web(server.getBaseUrl() + "/agreement.html", null).contains("<h3>User agreement</h3><p>"));
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());

        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) help.findViewById(R.id.viewPager);
        // Jumps straight to the last help page; help must not finish merely by reaching it.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertFalse(help.isFinishing());
        // Idling the main looper lets the pager lay out its pages before their buttons are
        // inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the last page shows its enter button.
        android.view.View enter = null;
        // The pager keeps neighbouring pages as children, so the loop picks the one visible enter
        // button among them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View b = pager.getChildAt(i).findViewById(R.id.enter);
            if (b.getVisibility() == android.view.View.VISIBLE) enter = b;
        }
        enter.performClick();
        // Enter starts AuthActivity and closes help.
        assertEquals(AuthActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }
}
