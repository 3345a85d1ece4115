/*
 * Tests the link menus against a local CloudServer with a signed-in account and a new folder.
 * CreateLinkMenuActivity opens on the folder; its common-link row leads to SharelinkMenuActivity,
 * whose copy entry in the share grid must create a link on the server and put it, with its
 * password, on the clipboard. The second test lowers the folder's access mode before the menu
 * opens and checks that the security-link row is refused.
 */
package com.zalsatec.controller.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The link menus: "common link" opens the share menu, whose "copy link" creates the link and copies it. */
@RunWith(RobolectricTestRunner.class)
public class LinkMenuShareTest {
    private CloudServer server;
    private FileEntity folder;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        CloudTestSupport.signIn("alice@example.com", "alice123");
        folder = CloudTestSupport.createFolder("Minutes");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void copyLinkSharesANewLinkWithItsPassword() throws Exception {
        CreateLinkMenuActivity create = openCreateMenu();
        create.findViewById(R.id.rel_common_link).performClick();
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(SharelinkMenuActivity.class.getName(), next.getComponent().getClassName());
        SharelinkMenuActivity menu = Robolectric.buildActivity(SharelinkMenuActivity.class, next).setup().get();

        // The share grid is a RecyclerView whose rows exist only after layout, so the looper is
        // idled before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView ways = (RecyclerView) menu.findViewById(R.id.recy_share_the_way);
        String copy = menu.getString(R.string.link_copy_link);
        boolean shown = false;
        // Scans the laid-out rows for the one labelled with the copy string; performClick returns
        // true only when the row has a click listener, so shown also proves the row reacts.
        for (int i = 0; i < ways.getChildCount(); i++) {
            TextView label = (TextView) ways.getChildAt(i).findViewById(R.id.tv_share_the_way);
            if (copy.contentEquals(label.getText())) shown = ways.getChildAt(i).performClick();
        }
        assertTrue("the share grid shows \"" + copy + "\"", shown);
        final ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Creating the link is a server call, so the clipboard is filled only after it returns.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return clipboard.hasText(); }
        });
        String shared = clipboard.getText().toString();
        // The copied text starts with the server's link URL.
        assertTrue(shared, shared.startsWith(server.getBaseUrl() + "/link/"));
        // The pattern requires the text to end with a space, the localized password label, a
        // colon, a space and a non-blank password.
        assertTrue(shared, shared.matches(".* " + menu.getString(R.string.password) + ": \\S+"));
        assertEquals(menu.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecurityLinkWithoutTheRightToDownloadIsRefused() throws Exception {
        // The mode is set on the entity before it goes into the intent, so the menu sees it when
        // it opens.
        folder.accessMode = 1025; // preview only, as a grant can leave it
        CreateLinkMenuActivity create = openCreateMenu();
        create.findViewById(R.id.rel_serurity_link).performClick();
        // No screen is started; the refusal is shown as a toast instead.
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals(create.getString(R.string.link_no_download_privilege_security), ShadowToast.getTextOfLatestToast());
    }

    private CreateLinkMenuActivity openCreateMenu() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateLinkMenuActivity.class);
        intent.putExtra("box_intent_fileentity", folder);
        // Asks the menu to offer the security-link row too, which the second test presses.
        intent.putExtra("box_intent_is_open_security_link", true);
        CreateLinkMenuActivity create = Robolectric.buildActivity(CreateLinkMenuActivity.class, intent).setup().get();
        // Checks that the menu's layout is inflated before a test clicks its rows.
        assertNotNull(create.findViewById(R.id.rel_common_link));
        return create;
    }
}
