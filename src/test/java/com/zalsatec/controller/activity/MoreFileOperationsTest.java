/*
 * Drives the Files tab of MainActivity against the server: a row's more menu, the sort screen, the
 * template folder page and the side menu. filesTab creates two folders under the root listing,
 * opens the tab and waits for both rows. Each test then works through the page's views and checks
 * the outcome with onServer. The helpers find views by visible text, climb to the list row, click
 * through the AdapterView when the target is a row, and run the main looper after each step.
 * Screens started by another screen are built from the started intent, and their results are
 * handed back with receiveResult.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.fragment.CommonFragment;
import com.zalsatec.controller.fragment.MenuFragment;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.ServerConfig;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5 from the Files tab: a row's more menu (rename, delete, move, properties), sort, template folder, side menu. */
@Config(qualifiers = "w360dp-h1400dp")
public class MoreFileOperationsTest extends SignedInScreenTest {
    private final ApiRequestClient api = new ApiRequestClient();
    private FileEntity ent;
    private MainActivity main;
    private View page;

    @Before
    public void filesTab() throws Exception {
        // The root listing's JSON is parsed into an entity, which is the parent of every folder
        // the tests make or look up.
        ent = FileEntity.fromJson(api.listFilesByPath("/", "ent", 0, 100, null, null, false));
        api.createDir(ent, "Reports", -100);
        api.createDir(ent, "Plans", -100);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setExitApp(false);
        main.findViewById(R.id.bottom_bar).findViewById(100).performClick();
        // Idling lets the tab switch finish before the current fragment's view is read.
        idle();
        page = main.getCurrentFragment().getView();
        // Folder rows arrive from the server after the page shows, so both names are awaited.
        waitFor(page, "Reports");
        waitFor(page, "Plans");
    }

    @Test
    public void renameRefusesAForbiddenCharacterThenRenamesOnServer() throws Exception {
        menuItem("Reports", R.string.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.folder_name);
        name.setText("a:b");
        // The colon is refused: the latest dialog shows the edit_file_dir_error text, and the
        // server keeps the old name.
        click(rename.getWindow().getDecorView(), main.getString(R.string.ok));
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.edit_file_dir_error)));
        assertNotNull(onServer(ent, "Reports"));
        // The rename dialog stays open after the refusal, so its field is reused for the valid
        // name.
        name.setText("Archive");
        click(rename.getWindow().getDecorView(), main.getString(R.string.ok));
        waitFor(page, "Archive");
        assertNull(onServer(ent, "Reports"));
        assertTrue(onServer(ent, "Archive").isDir);
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheFolder() throws Exception {
        menuItem("Plans", R.string.delete);
        // The delete must be confirmed first. Cancel leaves the folder on the server, and only the
        // second, confirmed delete removes Plans, while Reports stays.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.cancel));
        assertNotNull(onServer(ent, "Plans"));
        menuItem("Plans", R.string.delete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete));
        await(new Callable<Boolean>() {
            public Boolean call() { return findText(page, "Plans") == null; }
        });
        assertNull(onServer(ent, "Plans"));
        assertNotNull(onServer(ent, "Reports"));
    }

    @Test
    public void moveRefusesTheSameFolderThenMovesIntoTheChosenOne() throws Exception {
        menuItem("Reports", R.string.menu_move);
        // Move starts the chooser instead of moving at once. The chooser is built from that
        // intent, and its answer is relayed to main by hand.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(MoveOrCopyPositionActivity.class.getName(), pick.getComponent().getClassName()); // alice is an admin
        ActivityController<MoveOrCopyPositionActivity> chooser = Robolectric.buildActivity(MoveOrCopyPositionActivity.class, pick).setup();
        final View list = chooser.get().findViewById(R.id.simple_fragment);
        waitFor(list, "Plans");
        chooser.get().sure.performClick(); // still in the folder it comes from
        assertEquals(main.getString(R.string.same_folder), ShadowToast.getTextOfLatestToast());
        click(list, "Plans");
        idle();
        // The crumbs follow the folder entered; the first leads back to the top, as the chooser's own folder too.
        ViewGroup crumbs = (ViewGroup) chooser.get().findViewById(R.id.breadcrumbs);
        assertNotNull(findText(crumbs, "Plans"));
        crumbs.getChildAt(0).performClick();
        idle();
        chooser.get().sure.performClick();
        assertEquals(main.getString(R.string.same_folder), ShadowToast.getTextOfLatestToast());
        // Going back through the crumb reloads the list, so Plans is awaited before it is entered
        // again.
        waitFor(list, "Plans");
        click(list, "Plans");
        idle();
        chooser.get().sure.performClick();
        // Sure inside Plans closes the chooser. Its result code and intent go back to main, which
        // performs the move.
        assertTrue(chooser.get().isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        await(new Callable<Boolean>() {
            public Boolean call() { return findText(page, "Reports") == null; }
        });
        assertNull(onServer(ent, "Reports"));
        assertNotNull(onServer(onServer(ent, "Plans"), "Reports"));
    }

    @Test
    public void memberPicksTheSpaceBeforeTheFolder() throws Exception {
        // The space chooser is started directly with copy extras for Reports from the root.
        // Choosing the personal space starts a picker with path type "self".
        Intent intent = new Intent(app, ChoseFileTypeActivity.class).putExtra("isMove", false).putExtra("isItemCopy", true)
                .putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", ent)
                .putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", onServer(ent, "Reports"));
        ChoseFileTypeActivity space = Robolectric.buildActivity(ChoseFileTypeActivity.class, intent).setup().get();
        space.findViewById(R.id.chose_personalfile).performClick();
        Intent pick = shadowOf(space).getNextStartedActivity();
        assertEquals("self", pick.getStringExtra("com.zalsatec.intent.extra.PATH_TYPE"));
        shadowOf(space).receiveResult(pick, 136, new Intent().putExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION", root));
        assertTrue(space.isFinishing());
        assertEquals(136, shadowOf(space).getResultCode()); // a copy of one item, relayed to the file list
    }

    @Test
    public void propertiesShowTheFolderCounts() throws Exception {
        // Reports gets one subfolder, so the contain line reads dir_contains filled with 0 and 1.
        api.createDir(onServer(ent, "Reports"), "2024", -100);
        menuItem("Reports", R.string.menu_properties);
        // The dialog gets its fields only after the properties request returns, so it is polled
        // until property_name exists.
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog().findViewById(R.id.property_name) != null; }
        });
        Dialog props = ShadowDialog.getLatestDialog();
        assertEquals("Reports", ((TextView) props.findViewById(R.id.property_name)).getText().toString());
        assertEquals(main.getString(R.string.dir_contains, 0, 1), ((TextView) props.findViewById(R.id.property_contain)).getText().toString());
    }

    @Test
    public void sortOrderChosenReachesTheListAndBackKeepsIt() throws Exception {
        assertTrue(top(page, "Reports", "Plans")); // oldest first, as the default order has it
        // Pressing sort_back returns a result that leaves the order as it was.
        sortBy(R.id.sort_back);
        assertTrue(top(page, "Reports", "Plans"));
        sortBy(R.id.asc_name);
        // By ascending name Plans comes before Reports; the list reloads, so the new order is
        // awaited.
        await(new Callable<Boolean>() {
            public Boolean call() { return top(page, "Plans", "Reports"); }
        });
    }

    /** Opens the sort screen from the list header, presses the view there and hands its answer back. */
    private void sortBy(int id) {
        page.findViewById(R.id.iv_header_view_sort).performClick();
        Intent sort = shadowOf(main).getNextStartedActivity();
        SortSettingsActivity settings = Robolectric.buildActivity(SortSettingsActivity.class, sort).setup().get();
        settings.findViewById(id).performClick();
        // The settings screen must finish on the press; its result is then passed back to main.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(sort, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void templateFolderPageOpensForTheCurrentFolder() throws Exception {
        // Entering Reports makes it the current folder, which the template page is opened for.
        click(page, "Reports");
        await(new Callable<Boolean>() {
            public Boolean call() { return "Reports".equals(((TextView) page.findViewById(R.id.current_directory)).getText().toString()); }
        });
        page.findViewById(R.id.header_more).performClick();
        idle();
        // The template item sits in a popup window, found through the application's latest popup.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                main.getString(R.string.add_menu_template_folder));
        Intent intent = shadowOf(main).getNextStartedActivity();
        CreateTemplateFolderActivity screen = Robolectric.buildActivity(CreateTemplateFolderActivity.class, intent).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webview);
        // The page address carries the current folder's name and path type ent.
        assertEquals(ServerConfig.getInstance().getBaseUrl() + "/m/createFolderCatalog?path=Reports&path_type=ent",
                shadowOf(web).getLastLoadedUrl());
        // the page offers the templates; the chosen one is made below the folder, and the page closes the screen
        assertTrue(CloudTestSupport.web(shadowOf(web).getLastLoadedUrl(), null).contains("value=\"Project\""));
        // Posting the Project template creates its folders on the server, the same request the
        // page's form would send.
        CloudTestSupport.web(ServerConfig.getInstance().getBaseUrl() + "/m/createFolderCatalog", "path=/Reports&path_type=ent&template=Project");
        Object js = shadowOf(web).getJavascriptInterface("BoxTemplateFolder");
        // toBack is called by reflection on the object registered as BoxTemplateFolder, and it
        // must close the screen.
        java.lang.reflect.Method back = js.getClass().getMethod("toBack");
        back.setAccessible(true);
        back.invoke(js);
        assertTrue(screen.isFinishing());
        assertNotNull(onServer(onServer(onServer(ent, "Reports"), "Design"), "Drafts"));
    }

    @Test
    public void sideMenuSwitchesTheMainScreen() throws Exception {
        page.findViewById(R.id.ShowOrHidden_slidermenu).performClick();
        idle();
        View menu = ((MenuFragment) main.getSupportFragmentManager().findFragmentByTag("side_menu")).getView();
        // For the signed-in admin, the normal button group is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.normal_button_group).getVisibility()); // alice is an admin
        menu.findViewById(R.id.manager_menu_collection).performClick();
        idle();
        // Choosing the collection entry switches to CommonFragment and removes the side menu
        // fragment.
        assertTrue(main.getCurrentFragment() instanceof CommonFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("side_menu"));
    }

    /** Whether the row named first is drawn above the row named second. */
    private static boolean top(View page, String first, String second) {
        View a = findText(page, first), b = findText(page, second);
        // If either name is not shown, the result is false. Positions come from the AdapterView
        // holding the first row, so both rows must be in that list.
        if (a == null || b == null) return false;
        AdapterView<?> list = (AdapterView<?>) rowOf(page, first).getParent();
        return list.getPositionForView(a) < list.getPositionForView(b);
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Presses the row's more button, then the menu item. */
    private void menuItem(String row, int item) throws Exception {
        // The more button is looked up within the row, so the menu opened belongs to that row.
        // Idling lets the menu show before its item is pressed.
        rowOf(page, row).findViewById(R.id.folder_show_bottom_more).performClick();
        idle();
        click(page.findViewById(R.id.fileItemMoreButtonMenu), main.getString(item));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(final View root, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return findText(root, text) != null; }
        });
    }

    private static View rowOf(View root, String name) {
        View v = findText(root, name);
        // A missing text fails with the text as the message. The climb stops at the view whose
        // parent is the AdapterView, which is the row.
        assertNotNull(name, v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        idle();
    }

    private static View findText(View v, String text) {
        // The search is depth first, parents before children, and a view that is not VISIBLE hides
        // its whole subtree. The first visible TextView with exactly this text wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
