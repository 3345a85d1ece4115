package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsatec.R;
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
        final ContactsSearchingActivity s = Robolectric.buildActivity(ContactsSearchingActivity.class, intent).setup().get();
        ((EditText) s.findViewById(R.id.SearchEditText).findViewById(R.id.edt_input)).setText(keyword);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The answer shows either the list or the empty view (both show before it).
                return (s.findViewById(R.id.searched_contacts_list).getVisibility() == View.VISIBLE)
                        != (s.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
            }
        });
        return s;
    }

    @Test
    public void aContactSearchedFromTheListIsReturnedToTheCaller() throws Exception {
        int ent = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "ent", 0, 100, null, null, false)).neid;
        Activity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(app, ContactsListActivity.class).putExtra("FileNeid", ent)).setup().get();
        final ListView rows = ((RefreshListView) list.findViewById(R.id.contacts_list)).getRefreshableView();
        // Bob and Carol; the signed-in Alice is left out. Row 0 is the search header.
        await(new Callable<Boolean>() {
            public Boolean call() { return rows.getAdapter().getCount() == 3; }
        });
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ll_listview_search).performClick();
        Intent searching = shadowOf(list).getNextStartedActivity();
        ContactsSearchingActivity s = search(searching, "bob");
        ListView found = (ListView) s.findViewById(R.id.searched_contacts_list);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertTrue(s.isFinishing());
        Intent picked = shadowOf(s).getResultIntent();
        shadowOf(list).receiveResult(searching, Activity.RESULT_OK, picked);
        assertTrue(list.isFinishing());
        assertEquals(12, ((Member) shadowOf(list).getResultIntent().getSerializableExtra("concerned_contact")).userId);
    }

    @Test
    public void aSearchWithoutMatchShowsTheEmptyView() throws Exception {
        int ent = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "ent", 0, 100, null, null, false)).neid;
        ContactsSearchingActivity s = search(new Intent(app, ContactsSearchingActivity.class).putExtra("FileNeid", ent), "nobody");
        assertEquals(View.VISIBLE, s.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.searched_contacts_list).getVisibility());
        assertTrue(!s.isFinishing());
    }

    private Intent shareToBox(String... paths) {
        return new Intent(app, ChoseShareFileSpaceActivity.class).putExtra("box.intent.share.to.box", true)
                .putStringArrayListExtra("box.intent.share.to.box.paths", new ArrayList<String>(Arrays.asList(paths)));
    }

    @Test
    public void filesSharedToTheAppGoToTheChosenSpace() throws Exception {
        File f = onPhone("photo.txt", "sunset");
        Activity spaces = Robolectric.buildActivity(ChoseShareFileSpaceActivity.class, shareToBox(f.getPath())).setup().get();
        spaces.findViewById(R.id.chose_disk).performClick();
        Intent next = shadowOf(spaces).getNextStartedActivity();
        assertEquals(ShareUploadPositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ent", next.getStringExtra("com.zalsatec.intent.extra.PATH_TYPE"));
        assertEquals(Arrays.asList(f.getPath()), next.getStringArrayListExtra("box.intent.share.to.box.paths"));
        assertTrue(spaces.isFinishing());
    }

    @Test
    public void aFileOfTheAppItselfIsNotTaken() throws Exception {
        File own = new File(app.getApplicationInfo().dataDir, "secret.txt");
        own.getParentFile().mkdirs();
        own.createNewFile();
        Activity spaces = Robolectric.buildActivity(ChoseShareFileSpaceActivity.class, shareToBox(own.getPath())).setup().get();
        assertEquals(app.getString(R.string.share_receive_nosupport, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(spaces.isFinishing());
    }
}
