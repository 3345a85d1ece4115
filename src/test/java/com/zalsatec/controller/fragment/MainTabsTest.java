/*
 * Runs MainActivity's bottom-bar tabs under Robolectric against a CloudServer started for each
 * test. Before each test a test account is signed in, all requested permissions are granted,
 * external storage is reported mounted and transfers are connected. setUp also creates "/Reports"
 * in the "ent" space, and many tests wait for or act on it. The tall screen qualifier lets lists
 * create rows for many entries at once, which matters because rows are found only among the
 * laid-out views. Tests open the main screen once through tab, find rows by their visible text
 * with findText, rowOf, click and longPress, and confirm the outcome by reading the server through
 * serverNames or other ApiRequestClient calls. Files reach the server through uploaded, which
 * queues an upload task and waits until it has finished.
 */
package com.zalsatec.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.AppContext;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.MoveOrCopyPositionActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.activity.RecentImageAcivity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen's tabs after sign-in, each showing what the server holds and sending the user's actions to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainTabsTest {
    private CloudServer server;
    /**
     * Kept so that a test can pause, stop and restart the main screen around another activity.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private final ApiRequestClient api = new ApiRequestClient();

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage
        CloudTestSupport.connectTransfers();
        api.createDir(root(), "Reports", -100);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void browseShowsServerFoldersAndOpensOne() throws Exception {
        api.createDir(root(), "Minutes", -100);
        // Waiting for the file confirms that the whole listing, folders and file, has loaded
        // before the click.
        uploaded("agenda.txt", "items"); // the third entry, after two folders
        tab(100);
        final View page = main.getCurrentFragment().getView();
        waitFor(page, "agenda.txt");
        click(page, "Reports");
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                // Opening the folder is confirmed by the current_directory label, which may update
                // after a server round trip.
                return "Reports".equals(((TextView) page.findViewById(R.id.current_directory)).getText().toString());
            }
        });
    }

    @Test
    public void mainScreenOpensAfterTheLastBrowsedPersonalSpaceIsDisabled() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setLastReviewedSpace("self");        // as the personal space's browser saves it
        prefs.setLastReviewedFolder("/Plans");
        prefs.setPersonalSpaceDisabled(true);      // as sign-in stores the account's setting
        tab(100);
        // With the saved space pointing at a personal folder that is now disabled, the tab must
        // still open and list the "ent" root.
        waitFor(main.getCurrentFragment().getView(), "Reports");
    }

    @Test
    public void newFolderFromPlusMenuIsCreatedOnServerAndListed() throws Exception {
        tab(100);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "Reports");
        page.findViewById(R.id.header_more).performClick();
        idle();
        // The plus menu is a popup window, so its items are searched in the latest popup's content
        // view and not in the page.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                main.getString(R.string.add_menu_new_folder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("Plans");
        click(dialog.getWindow().getDecorView(), main.getString(R.string.ok));
        waitFor(page, "Plans");
        // serverNames returns the listing as JSON text. Searching for the path with its closing
        // quote matches only an entry that ends exactly at "/Plans". For example, it does not
        // match "/Plans2". The text itself is the assertion message.
        assertTrue(serverNames("/"), serverNames("/").contains("/Plans\""));
    }

    @Test
    public void fileMadeOfflineIsDownloadedAndListed() throws Exception {
        uploaded("notes.txt", "offline text");
        tab(100);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "notes.txt");
        rowOf(page, "notes.txt").findViewById(R.id.folder_show_bottom_download).performClick();
        // The download position is followed by an "ent" subfolder, matching the space the file
        // came from.
        final File local = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/ent/notes.txt");
        CloudTestSupport.await(new Callable<Boolean>() {
            // "offline text" is 12 bytes, so a length of 12 marks a finished download.
            public Boolean call() { return local.length() == 12; }
        });
        assertEquals("offline text", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        tab(101);
        View common = main.getCurrentFragment().getView();
        common.findViewById(R.id.rb_offline).performClick();
        waitFor(common.findViewById(R.id.collection_viewpapger), "notes.txt");
        // The row's parent is the list and the list's parent is the offline page, which holds the
        // bottom action buttons.
        View offlinePage = (View) rowOf(common.findViewById(R.id.collection_viewpapger), "notes.txt").getParent().getParent();
        assertEquals(View.VISIBLE, offlinePage.findViewById(R.id.collection_bottom_refresh_offline).getVisibility());
        assertEquals(View.VISIBLE, offlinePage.findViewById(R.id.collection_bottom_cancel_offline).getVisibility());
        // A long press enters selection mode, and only then must cancel be both shown and enabled.
        longPress(offlinePage, "notes.txt");
        View cancel = offlinePage.findViewById(R.id.collection_bottom_cancel_offline);
        assertTrue(cancel.isShown() && cancel.isEnabled());
        cancel.performClick();
        final View list = offlinePage.findViewById(R.id.message_listview);
        CloudTestSupport.await(new Callable<Boolean>() {
            // Cancelling must remove the row and also delete the downloaded copy.
            public Boolean call() { return findText(list, "notes.txt") == null && !local.exists(); }
        });
    }

    @Test
    public void filesPressedInSelectModeAreDeletedTogether() throws Exception {
        uploaded("north.txt", "n");
        uploaded("south.txt", "s");
        uploaded("east.txt", "e");
        tab(100);
        final View page = main.getCurrentFragment().getView();
        waitFor(page, "east.txt");
        // The long press selects north.txt, the click then adds south.txt, and east.txt stays
        // unselected and must survive the delete.
        longPress(page, "north.txt");
        click(page, "south.txt");
        page.findViewById(R.id.longpress_show_bottom).findViewById(R.id.folder_show_bottom_more).performClick();
        idle();
        click(page.findViewById(R.id.fileListMoreMenu), main.getString(R.string.delete));
        // The second click confirms the delete in the dialog.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete));
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !serverNames("/").contains("/north.txt\""); }
        });
        assertTrue(!serverNames("/").contains("/south.txt\""));
        assertTrue(serverNames("/").contains("/east.txt\""));
    }

    @Test
    public void selectionMovedAfterACancelledRowMoveIsTheOneMoved() throws Exception {
        api.createDir(root(), "Plans", -100);
        api.createDir(root(), "Archive", -100);
        tab(100);
        final View page = main.getCurrentFragment().getView();
        waitFor(page, "Archive");
        rowOf(page, "Reports").findViewById(R.id.folder_show_bottom_more).performClick();
        idle();
        click(page.findViewById(R.id.fileItemMoreButtonMenu), main.getString(R.string.menu_move));
        // Starts a move for the Reports row and cancels it. This leaves a row-level move that a
        // later move must not reuse.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        longPress(page, "Plans");
        page.findViewById(R.id.longpress_show_bottom).findViewById(R.id.folder_show_bottom_more).performClick();
        idle();
        click(page.findViewById(R.id.fileListMoreMenu), main.getString(R.string.menu_move));
        Intent pick = shadowOf(main).getNextStartedActivity();
        MoveOrCopyPositionActivity chooser = Robolectric.buildActivity(MoveOrCopyPositionActivity.class, pick).setup().get();
        View list = chooser.findViewById(R.id.simple_fragment);
        waitFor(list, "Archive");
        click(list, "Archive");
        chooser.sure.performClick();
        // The chooser's result is handed back to the main screen by hand, as the system would
        // deliver it.
        shadowOf(main).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !serverNames("/").contains("/Plans\""); }
        });
        // Plans leaves the root while Reports stays, so the move used the later selection and not
        // the cancelled row.
        assertTrue(serverNames("/").contains("/Reports\""));
    }

    @Test
    public void viewedPictureShowsOnRecentPage() throws Exception {
        // The returned neid is used below to record a second viewing of this picture.
        long photo = uploaded("photo.jpg", "not really a picture");
        tab(100);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "photo.jpg");
        click(page, "photo.jpg");
        Intent preview = shadowOf(main).getNextStartedActivity();
        // Other activities may be started first, so intents are skipped until the photo viewer's.
        while (!PreviewPhotoActivity.class.getName().equals(preview.getComponent().getClassName())) {
            preview = shadowOf(main).getNextStartedActivity();
        }
        // The main screen is paused and stopped, as when the viewer covers it.
        mainScreen.pause().stop();
        ActivityController<PreviewPhotoActivity> viewer = Robolectric.buildActivity(PreviewPhotoActivity.class, preview).setup();
        viewer.get().onBackPressed();
        // The viewed picture is expected to reach the server's recent list once the viewer pauses.
        viewer.pause();
        CloudTestSupport.await(new Callable<Boolean>() { // the viewed pictures go to the server's recent list
            public Boolean call() { return api.getRecentList().optJSONArray("content").length() == 1; }
        });
        long other = uploaded("other.jpg", "another picture");
        api.createRecent(4, new long[] {other, photo}, null, null); // a later viewing of both, the same day
        // Brings the main screen back so that the recent page reloads from the server.
        mainScreen.restart().start().resume();
        viewer.stop().destroy();
        tab(101);
        View common = main.getCurrentFragment().getView();
        common.findViewById(R.id.rb_recentBrowse).performClick();
        View recent = common.findViewById(R.id.collection_viewpapger);
        waitFor(recent, "other.jpg");
        // Makes the list create all its rows, so that photo.jpg's row can be found next to
        // other.jpg's.
        shadowOf((ListView) rowOf(recent, "other.jpg").getParent()).populateItems();
        assertNotNull("each viewing its own row", findText(recent, "photo.jpg"));
        // Tapping the row's type view opens the grouped pictures, and the grid must then hold both
        // of them.
        rowOf(recent, "other.jpg").findViewById(R.id.type).performClick();
        Intent group = shadowOf(main).getNextStartedActivity();
        while (!RecentImageAcivity.class.getName().equals(group.getComponent().getClassName())) {
            group = shadowOf(main).getNextStartedActivity();
        }
        final GridView grid = (GridView) Robolectric.buildActivity(RecentImageAcivity.class, group).setup().get().findViewById(R.id.gridView1);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return grid.getAdapter().getCount() == 2; }
        });
    }

    @Test
    public void collectedFolderShowsOnFavoritesPage() throws Exception {
        tab(100);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "Reports");
        // Pressing the star adds the folder as a bookmark, and the favorites tab must then list
        // it.
        rowOf(page, "Reports").findViewById(R.id.folder_show_bottom_collection).performClick();
        idle();
        tab(101);
        View common = main.getCurrentFragment().getView();
        common.findViewById(R.id.rb_collection).performClick();
        waitFor(common, "Reports");
        tab(100); // the star pressed again takes the bookmark off
        rowOf(page, "Reports").findViewById(R.id.folder_show_bottom_collection).performClick();
        CloudTestSupport.await(new Callable<Boolean>() {
            // After the star is pressed a second time, the server's bookmark list must be empty.
            public Boolean call() { return api.listBookmarks(0, 100, 0).optJSONArray("content").length() == 0; }
        });
    }

    @Test
    public void collectedFilesPastTheFirstPageAreListedToo() throws Exception {
        // Creates 51 bookmarked folders, "Kept 0" to "Kept 50", one more than 50. A count of 51 in
        // the adapter means a later page was loaded too.
        for (int i = 0; i < 51; i++) {
            api.addBookmark(CloudTestSupport.createFolder("Kept " + i), 0);
        }
        tab(101);
        View common = main.getCurrentFragment().getView();
        common.findViewById(R.id.rb_collection).performClick();
        waitFor(common, "Kept 50");
        final android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) rowOf(common, "Kept 50").getParent();
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 51; }
        });
    }

    @Test
    public void settingsShowsAccountAndSignsOut() throws Exception {
        tab(103);
        View page = main.getCurrentFragment().getView();
        // Waits for the account's display name, so the page has loaded before sign-out.
        waitFor(page, "Alice");
        page.findViewById(R.id.logoutbtn).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.ok));
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // Signing out must finish the main screen, open AuthActivity and clear isLogin.
        assertTrue(!AppContext.isLogin);
    }

    @Test
    public void cleaningCacheEmptiesIt() throws Exception {
        tab(103);
        // Puts a 2048-byte file in a subfolder of the cache.
        File cached = new File(StorageUtil.getCacheDir(main), "img/thumb.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        View page = main.getCurrentFragment().getView();
        page.findViewById(R.id.cleancache).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.ok));
        // Checked right after the confirm, with no waiting, so the cleaning has to happen before
        // the click returns.
        assertTrue(!cached.exists());
        assertEquals(0, StorageUtil.getCacheSize(main));
    }

    // --- helpers -------------------------------------------------------------------------------

    private static FileEntity root() {
        FileEntity e = new FileEntity();
        e.path = "/";
        e.pathType = "ent";
        return e;
    }

    /** A file put on the server through the app's transfer service, as the upload screens queue it. */
    private long uploaded(final String name, String text) throws Exception {
        File f = new File(Files.createTempDirectory("phone").toFile(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        TaskInfo t = new TaskInfo();
        // Both the id and the local path are the file's path.
        t.id = t.localPath = f.getPath();
        t.direction = TaskInfo.Direction.UPLOAD.toString();
        t.remoteUrl = "/";
        t.pathType = "ent";
        t.length = f.length();
        t.uid = AppContext.userId;
        final TaskInfo[] done = new TaskInfo[1];
        TransmissionManager.getInstance().addListener(new TaskListener() {
            public void onStateChanged(TaskInfo task) { if (task.state == 16) done[0] = task; }
            public void onProgressChanged(TaskInfo task) { }
        });
        TransmissionManager.getInstance().addTask(t);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return done[0] != null; }
        });
        // Confirms the server lists the file before the caller goes on.
        assertTrue(serverNames("/").contains("/" + name + "\""));
        return done[0].neid;
    }

    /**
     * Returns the "content" array of the "ent" listing at path as JSON text. If the array is
     * absent, this is the string "null", which contains no path.
     */
    private String serverNames(String path) throws Exception {
        JSONObject json = api.listFilesByPath(path, "ent", 0, 100, null, null, false);
        return String.valueOf(json.optJSONArray("content"));
    }

    /** Opens the main screen (once, as after sign-in) on the tab. */
    private void tab(int id) {
        if (main == null) {
            mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
            main = mainScreen.get();
            main.setExitApp(false);
        }
        main.findViewById(R.id.bottom_bar).findViewById(id).performClick();
        idle();
    }

    /**
     * Runs all posted work on the main looper, so clicks and loaded data reach the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(final View root, final String text) throws Exception {
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
    }

    /**
     * Climbs from the matching text view to the view directly under an AdapterView, that is, the
     * list row. The text's own assertion fails first if the text is not shown.
     */
    private static View rowOf(View root, String name) {
        View v = findText(root, name);
        assertNotNull(name, v);
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** Long-presses the row once the lists loading in the background have been shown. */
    private static void longPress(View root, String name) throws Exception {
        final boolean[] loaded = new boolean[1];
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() { loaded[0] = true; }
        });
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return loaded[0]; }
        });
        idle();
        View row = rowOf(root, name);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /**
     * Climbs from the text to the first clickable view, or stops at a list row. A row is clicked
     * through its list's performItemClick so the item listener runs. Any other view gets
     * performClick.
     */
    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        idle();
    }

    /**
     * Depth-first search in child order for a TextView whose text equals the given string exactly.
     * A view that is not VISIBLE is skipped together with its whole subtree, so hidden pages and
     * menus are never matched.
     */
    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
