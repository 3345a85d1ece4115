/*
 * Drives the contacts and sharing screens through Robolectric against the test server the
 * signed-in base class talks to, checking what each screen shows and the intents it hands on. The
 * contact tests look up the "ent" root's neid through the API, open the list or search screen on
 * it, and relay results by hand with receiveResult, because Robolectric does not deliver them
 * itself. The share-into-space tests build the incoming share intent with shareToBox and check the
 * next started screen or the latest toast. The link tests register packages with the shadow
 * package manager, open the link menu with shareMenu, find grid items by label with way, and count
 * the file's links on the server with links.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsatec.R;
import com.zalsatec.controller.activity.menu.SharelinkMenuActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.comment.Member;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.view.RefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 10: contacts screens and sharing into a space. */
public class ContactsAndShareTest extends SignedInScreenTest {

    /** Opens the contact search of the enterprise space's root (every member may see it) and types the keyword. */
    private ContactsSearchingActivity search(Intent intent, String keyword) throws Exception {
        // setup() takes the screen through create, start and resume, so its search field exists
        // before the keyword is typed.
        final ContactsSearchingActivity s = Robolectric.buildActivity(ContactsSearchingActivity.class, intent).setup().get();
        ((EditText) s.findViewById(R.id.SearchEditText).findViewById(R.id.edt_input)).setText(keyword);
        // Advances the paused main looper's clock by 600 ms, so any work the text change posts
        // with a delay within that span runs before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The two visibilities are compared with !=, so the wait ends only when exactly one view
        // is visible, whichever one the answer picked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The answer shows either the list or the empty view (both show before it).
                return (s.findViewById(R.id.searched_contacts_list).getVisibility() == View.VISIBLE)
                        != (s.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
            }
        });
        // The screen comes back with its answer already shown, so callers can assert on the list
        // or the empty view at once.
        return s;
    }

    @Test
    public void aContactSearchedFromTheListIsReturnedToTheCaller() throws Exception {
        // Only the root's neid is passed on; it is read straight from the API listing of "/" with
        // path type "ent".
        int ent = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "ent", 0, 100, null, null, false)).neid;
        Activity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(app, ContactsListActivity.class).putExtra("FileNeid", ent)).setup().get();
        // The RefreshListView wraps the ListView; the inner view returned here is the one whose
        // adapter holds the rows.
        final ListView rows = ((RefreshListView) list.findViewById(R.id.contacts_list)).getRefreshableView();
        // Bob and Carol; the signed-in Alice is left out. Row 0 is the search header.
        await(new Callable<Boolean>() {
            // Polling the adapter count, not a fixed delay, lets the contacts load finish in its
            // own time.
            public Boolean call() { return rows.getAdapter().getCount() == 3; }
        });
        // The header row is built through the adapter rather than taken from the drawn children,
        // so the click works even if the list was never laid out.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ll_listview_search).performClick();
        // This intent is also the request key that receiveResult needs further down.
        Intent searching = shadowOf(list).getNextStartedActivity();
        ContactsSearchingActivity s = search(searching, "bob");
        ListView found = (ListView) s.findViewById(R.id.searched_contacts_list);
        // The keyword matches a single contact.
        assertEquals(1, found.getAdapter().getCount());
        // Picking the only row must finish the search screen and leave the chosen contact in its
        // result intent.
        found.performItemClick(null, 0, 0);
        assertTrue(s.isFinishing());
        Intent picked = shadowOf(s).getResultIntent();
        // Hands the search screen's result to the list as its onActivityResult; the list then
        // finishes and passes the contact on.
        shadowOf(list).receiveResult(searching, Activity.RESULT_OK, picked);
        assertTrue(list.isFinishing());
        // The contact reaches the list's own caller as a serialized Member under
        // "concerned_contact".
        assertEquals(12, ((Member) shadowOf(list).getResultIntent().getSerializableExtra("concerned_contact")).userId);
    }

    @Test
    public void aSearchWithoutMatchShowsTheEmptyView() throws Exception {
        int ent = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "ent", 0, 100, null, null, false)).neid;
        // The search screen also opens directly on the neid, without going through the list.
        ContactsSearchingActivity s = search(new Intent(app, ContactsSearchingActivity.class).putExtra("FileNeid", ent), "nobody");
        assertEquals(View.VISIBLE, s.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.searched_contacts_list).getVisibility());
        // An answer with no match keeps the screen open, unlike a pick.
        assertTrue(!s.isFinishing());
    }

    /**
     * Builds the intent an outside share into the app carries: the flag set to true and the paths
     * as a string list. The varargs are copied into an ArrayList because putStringArrayListExtra
     * takes that type.
     */
    private Intent shareToBox(String... paths) {
        return new Intent(app, ChoseShareFileSpaceActivity.class).putExtra("box.intent.share.to.box", true)
                .putStringArrayListExtra("box.intent.share.to.box.paths", new ArrayList<String>(Arrays.asList(paths)));
    }

    @Test
    public void filesSharedToTheAppGoToTheChosenSpace() throws Exception {
        File f = onPhone("photo.txt", "sunset");
        Activity spaces = Robolectric.buildActivity(ChoseShareFileSpaceActivity.class, shareToBox(f.getPath())).setup().get();
        // This choice leads to the "ent" space, as the PATH_TYPE check below shows.
        spaces.findViewById(R.id.chose_disk).performClick();
        Intent next = shadowOf(spaces).getNextStartedActivity();
        assertEquals(ShareUploadPositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ent", next.getStringExtra("com.zalsatec.intent.extra.PATH_TYPE"));
        // The shared paths pass to the next screen unchanged.
        assertEquals(Arrays.asList(f.getPath()), next.getStringArrayListExtra("box.intent.share.to.box.paths"));
        // The chooser ends itself once it has started the next screen.
        assertTrue(spaces.isFinishing());
    }

    @Test
    public void aFileOfTheAppItselfIsNotTaken() throws Exception {
        // A file inside the app's own data directory; mkdirs covers a directory that does not yet
        // exist, and createNewFile leaves an empty file.
        File own = new File(app.getApplicationInfo().dataDir, "secret.txt");
        own.getParentFile().mkdirs();
        own.createNewFile();
        Activity spaces = Robolectric.buildActivity(ChoseShareFileSpaceActivity.class, shareToBox(own.getPath())).setup().get();
        // The message is formatted with the app's name, so the expected text is built from the
        // same resources rather than written out.
        assertEquals(app.getString(R.string.share_receive_nosupport, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(spaces.isFinishing());
    }

    /** The share menu of a new common link for the file, its grid laid out. */
    private SharelinkMenuActivity shareMenu(FileEntity file) {
        // The file travels as a serialized extra; idling the main looper afterwards runs the
        // posted work that lays out the share grid.
        SharelinkMenuActivity menu = Robolectric.buildActivity(SharelinkMenuActivity.class, new Intent(app, SharelinkMenuActivity.class)
                .putExtra("box_intent_fileentity", file).putExtra("box_intent_create_link_type", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** The grid item with the label, or null. */
    private static View way(Activity menu, int label) {
        // Only the RecyclerView's attached children are searched, so an item has to be laid out to
        // be found.
        RecyclerView ways = (RecyclerView) menu.findViewById(R.id.recy_share_the_way);
        for (int i = 0; i < ways.getChildCount(); i++)
            if (menu.getString(label).contentEquals(((TextView) ways.getChildAt(i).findViewById(R.id.tv_share_the_way)).getText()))
                return ways.getChildAt(i);
        // Null means the menu offers no item with that label, which the last test relies on.
        return null;
    }

    private int links(FileEntity file) {
        // Counts the entries in the "result" array of the first page, offset 0 and up to 20, of
        // the file's delivery history.
        return new ApiRequestClient().getDeliveryHistory(file.neid, 0, 20).optJSONArray("result").length();
    }

    @Test
    public void wechatQqAndDingTalkShareANewLink() throws Exception {
        final FileEntity file = uploaded(root, "plan.txt", "q3 plan");
        // The share targets as the phone lists them (the SDKs' stand-ins answer that the app is not installed).
        for (String target : new String[] {"com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI",
                "com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity",
                "com.alibaba.android.rimet/com.alibaba.android.rimet.biz.BokuiActivity"}) {
            // Each target gets an activity that answers ACTION_SEND of text/plain in the default
            // category, the kind of query a share chooser makes.
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.addDataType("text/plain");
            ComponentName c = ComponentName.unflattenFromString(target);
            android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
            p.packageName = c.getPackageName();
            p.applicationInfo = new android.content.pm.ApplicationInfo();
            p.applicationInfo.packageName = p.packageName;
            // The package is installed with a one-entry signature array, so lookups of it return
            // signatures instead of none.
            p.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(new byte[] {1, 2, 3})};
            shadowOf(app.getPackageManager()).installPackage(p);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, send);
        }
        // The labels follow the same order as the targets above.
        int[] labels = {R.string.link_wechat, R.string.link_qq, R.string.link_ding_ding};
        for (int i = 0; i < labels.length; i++) {
            // A fresh menu for each target, because a click finishes the menu it was made on.
            final SharelinkMenuActivity menu = shareMenu(file);
            way(menu, labels[i]).performClick();
            // Each click adds one link and none are removed, so after click i the file has i + 1
            // links: 1, 2, then 3.
            final int made = i + 1;
            try {
                await(new Callable<Boolean>() {
                    public Boolean call() { return menu.isFinishing() && links(file) == made; }
                });
            } catch (AssertionError e) {
                throw new AssertionError(menu.getString(labels[i]) + ": finishing " + menu.isFinishing() + ", links " + links(file));
            }
        }
        // The QQ card's image: the file type's icon, written out as a picture.
        File[] icons = new File(com.zalsatec.util.StorageUtil.getAppDir(), "fileicon").listFiles();
        // Exactly one non-empty file must be in the icon folder after all three shares.
        assertEquals(1, icons.length);
        assertTrue(icons[0].length() > 0);
    }

    @Test
    public void withoutTheAppsTheMenuOffersNone() throws Exception {
        // No target package is registered in this test, so among the items checked only copy-link
        // is offered.
        SharelinkMenuActivity menu = shareMenu(uploaded(root, "plan.txt", "q3 plan"));
        assertTrue(way(menu, R.string.link_copy_link) != null);
        assertEquals(null, way(menu, R.string.link_wechat));
        assertEquals(null, way(menu, R.string.link_qq));
        assertEquals(null, way(menu, R.string.link_ding_ding));
    }
}
