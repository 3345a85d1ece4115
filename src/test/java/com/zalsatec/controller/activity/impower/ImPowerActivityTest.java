/*
 * Tests granting a privilege on a folder through ImPowerActivity against a local CloudServer.
 * setUp signs in and creates the folder; grantBob drives the search list, the preset screen and
 * the save button on a given ImPowerActivity, and the tests open a fresh screen to read the grants
 * back from the server. list() is the shared wait for rows that load in the background.
 */
package com.zalsatec.controller.activity.impower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.ImPowerInfo;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Privilege change: alice grants bob a preset privilege on her folder, and the grant reads back. */
@RunWith(RobolectricTestRunner.class)
public class ImPowerActivityTest {
    private CloudServer server;
    private FileEntity folder;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        folder = CloudTestSupport.createFolder("Plans");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void grantingAPresetIsSavedAndListed() throws Exception {
        grantBob(open(), 7); // the folder presets' "editor" row
        // A newly built screen loads the grants from the server, so the row read here is what was
        // saved, not what the first screen kept in memory.
        ListView grants = list(open(), R.id.lv_impower_list, 1);
        ImPowerInfo bob = (ImPowerInfo) grants.getAdapter().getItem(0);
        assertEquals("Bob", bob.agentName);
        // 2047 is the mask the server reports for the preset in row 7, and the display name is the
        // matching string resource.
        assertEquals(2047, bob.allowedMask);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privilege_editor), bob.privilegeDisplayName);
    }

    @Test
    public void addingTheSamePersonAgainReplacesHisGrant() throws Exception {
        ImPowerActivity screen = open();
        grantBob(screen, 7);
        grantBob(screen, 0); // picked again by mistake, now "preview"
        // The screen that made both grants shows one row, because the second save replaced the
        // first for the same person.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_impower_list)).getAdapter().getCount());
        ImPowerInfo bob = (ImPowerInfo) list(open(), R.id.lv_impower_list, 1).getAdapter().getItem(0);
        // A fresh screen reads the later preset's mask, 1025, so the replacement was saved on the
        // server as well.
        assertEquals(1025, bob.allowedMask);
    }

    private ImPowerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImPowerActivity.class);
        // The folder travels as an extra, the way the screen is opened for a file.
        intent.putExtra("box_intent_impower_file", folder);
        return Robolectric.buildActivity(ImPowerActivity.class, intent).setup().get();
    }

    /** Finds bob, picks the preset row on the setting screen, comes back and saves. */
    private void grantBob(ImPowerActivity screen, int row) throws Exception {
        ((EditText) screen.findViewById(R.id.et_impower_search)).setText("bob");
        // Typing into the search field starts a search; list() waits for at least one match before
        // row 0 is clicked.
        ListView found = list(screen, R.id.lv_impower_search, 1);
        found.performItemClick(null, 0, 0);
        // Clicking the match starts PrivilegeSettingActivity; its intent is read from the shadow
        // and opened by hand.
        Intent setting = shadowOf(screen).getNextStartedActivity();
        assertNotNull(setting);
        PrivilegeSettingActivity settings = Robolectric.buildActivity(PrivilegeSettingActivity.class, setting).setup().get();
        ((ListView) settings.findViewById(R.id.lv_privilege_list)).performItemClick(null, row, row);
        // Back returns the chosen row as the result, which receiveResult then hands to the grant
        // screen.
        settings.onBackPressed();
        shadowOf(screen).receiveResult(setting, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Clears earlier toasts so the wait below sees only this save's toast, not one left by a
        // previous grant on the same screen.
        ShadowToast.reset();
        screen.findViewById(R.id.tv_OK).performClick();
        final String saved = screen.getString(R.string.add_auth_success);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
        });
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Blocks until the adapter holds at least count rows, then returns the list.
     */
    private static ListView list(ImPowerActivity screen, int id, final int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(id);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() >= count; }
        });
        return list;
    }
}
