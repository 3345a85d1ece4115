/*
 * Exercises the favorite group menu that a file opens, and the recent image screen, checking both
 * the screens and the server through an ApiRequestClient. Each test starts with plan.txt uploaded
 * to root. openMenu opens the group menu for that file, and nameGroup creates a group through the
 * menu's dialog. Server work finishes later than the clicks, so assertions on a list first wait
 * with await until its adapter shows the expected rows.
 */
package com.zalsatec.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.activity.FavoriteGroupMenuActivity;
import com.zalsatec.controller.activity.RecentImageAcivity;
import com.zalsatec.controller.activity.SignedInScreenTest;
import com.zalsatec.model.FavoriteGroup;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: favorite groups (the group menu a file's "add to group" opens) and a recent image group. */
public class FavoriteGroupsTest extends SignedInScreenTest {
    private final ApiRequestClient api = new ApiRequestClient();
    private FileEntity plan;

    @Before
    public void aFileOnTheServer() throws Exception {
        // This uploaded file is the one every test adds to a group, and openMenu passes it to the
        // menu.
        plan = uploaded(root, "plan.txt", "plan");
    }

    @Test
    public void groupIsCreatedAndTheFileAddedToIt() throws Exception {
        final FavoriteGroupMenuActivity menu = openMenu();
        final ListView list = (ListView) menu.findViewById(R.id.list);
        // A blank name is refused and nothing is created.
        nameGroup(menu, "   ");
        assertEquals(app.getString(R.string.text_name_not_null), ShadowToast.getTextOfLatestToast());
        // The group count is read from the server, which proves the blank name sent no create
        // request.
        assertEquals(0, api.getFavoriteGroups().getJSONArray("result").length());

        nameGroup(menu, "Work");
        // The new group appears only once the server answers, so the adapter is polled until it
        // holds one row.
        await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 1; }
        });
        FavoriteGroup work = (FavoriteGroup) list.getAdapter().getItem(0);
        assertEquals("Work", work.getName());
        assertEquals(app.getString(R.string.create_group_success), ShadowToast.getTextOfLatestToast());

        // Clicking the group adds the file. The quantity reaching 1 shows the add returned, and
        // the bookmark listing for that group's id confirms the server stored plan.txt's path.
        list.performItemClick(null, 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() { return ((FavoriteGroup) list.getAdapter().getItem(0)).getQuantity() == 1; }
        });
        JSONArray inWork = api.listBookmarks(0, 50, work.getId()).getJSONArray("content");
        assertEquals(1, inWork.length());
        assertEquals(plan.path, FileEntity.fromJson(inWork.getJSONObject(0)).path);
    }

    @Test
    public void anAddTheServerDoesNotTakeIsShownAsFailed() throws Exception {
        // The group is made through the API before the menu opens, so the menu lists it without
        // using the dialog.
        api.createFavoriteGroup("Work");
        final ListView list = (ListView) openMenu().findViewById(R.id.list);
        await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 1; }
        });
        // With the server stopped, the row click's add request fails, and the failed toast must
        // appear.
        server.stop();
        list.performItemClick(null, 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.add_to_favorite_group_failed).equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    @Test
    public void recentImageGroupListsItsFilesPageByPage() throws Exception {
        FileEntity photo = uploaded(root, "photo.jpg", "jpeg");
        // There are 31 entries of the same photo, one more than a page of 30, so a second page is
        // needed.
        long[] shots = new long[31];
        java.util.Arrays.fill(shots, photo.neid);
        long id = api.createRecent(1, shots, "", "").getLong("id");
        Intent open = new Intent(app, RecentImageAcivity.class).putExtra("recent_id", id)
                .putExtra("access_time", "2024-05-01 10:20");
        RecentImageAcivity screen = Robolectric.buildActivity(RecentImageAcivity.class, open).setup().get();
        // The title keeps only the date part of access_time.
        assertEquals("2024-05-01", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        final GridView grid = (GridView) screen.findViewById(R.id.gridView1);
        await(new Callable<Boolean>() {
            public Boolean call() { return grid.getAdapter().getCount() == 30; }
        });
        // The list's end asks for the next page (30 a page): the one photo left, no repeats.
        assertEquals(true, screen.onBGARefreshLayoutBeginLoadingMore(null));
        await(new Callable<Boolean>() {
            public Boolean call() { return grid.getAdapter().getCount() >= 31; }
        });
        // Pending main-thread work runs first, so an extra page load would show before the exact
        // count of 31 is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, grid.getAdapter().getCount());
    }

    private FavoriteGroupMenuActivity openMenu() {
        Intent open = new Intent(app, FavoriteGroupMenuActivity.class).putExtra("box_intent_pull_down_menu_data", plan);
        return Robolectric.buildActivity(FavoriteGroupMenuActivity.class, open).setup().get();
    }

    /** "+" on the menu, the name typed into the dialog, OK. */
    private void nameGroup(FavoriteGroupMenuActivity menu, String name) {
        // The latest dialog is the one this click opened. Idling after OK runs its handlers and
        // any toast.
        menu.findViewById(R.id.add_group).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        dialog.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
