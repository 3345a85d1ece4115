/*
 * Exercises the folder-creation screens and the version history screen against the test server.
 * Each test builds its screen from an intent carrying the parent folder as a serialized extra and
 * drives it through its views. It then waits with await for the screen to finish or its list to
 * fill before checking the server with onServer. A started picker's answer is handed back by hand
 * with receiveResult.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5 from its screens: create a folder, new folder from the edit-info screen, history versions. */
public class FileOperationsScreensTest extends SignedInScreenTest {

    @Test
    public void createDirMakesTheFolderAndRefusesAnEmptyName() throws Exception {
        final CreateDirActivity screen = Robolectric.buildActivity(CreateDirActivity.class,
                new Intent(app, CreateDirActivity.class).putExtra("box_intent_fileentity", root)).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.et_floder_name);
        // A name of spaces alone is refused as empty, the same as no name at all.
        name.setText("   ");
        screen.findViewById(R.id.tv_sure).performClick();
        assertEquals(app.getString(R.string.edit_dir_null), ShadowToast.getTextOfLatestToast());
        // A refusal keeps the screen open for another try.
        assertFalse(screen.isFinishing());
        name.setText("Reports");
        screen.findViewById(R.id.tv_sure).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // Creation is asynchronous, so the server is checked only after the screen has finished.
        assertNotNull(onServer(root, "Reports"));
    }

    @Test
    public void createDirKeepsItsDataCenterWhenThePickerIsLeftWithoutAChoice() throws Exception {
        final CreateDirActivity screen = Robolectric.buildActivity(CreateDirActivity.class,
                new Intent(app, CreateDirActivity.class).putExtra("box_intent_fileentity", root)).setup().get();
        TextView dataCenter = (TextView) screen.findViewById(R.id.tv_show_data_center);
        // The label is kept, so it can be compared once the picker returns.
        String shown = dataCenter.getText().toString();
        dataCenter.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        DataCenterActivity picker = Robolectric.buildActivity(DataCenterActivity.class, pick).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.lv_data_center_listview);
        // The back press comes only after the picker has listed its choices.
        await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() > 0; }
        });
        picker.onBackPressed();   // back without picking: the default (-1) is none of the listed ones
        // The result code and intent are passed back exactly as the picker left them.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // With no choice made, the label stays as it was.
        assertEquals(shown, dataCenter.getText().toString());
        ((EditText) screen.findViewById(R.id.et_floder_name)).setText("Reports");
        screen.findViewById(R.id.tv_sure).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        assertNotNull(onServer(root, "Reports"));
    }

    @Test
    public void newEditInfoCreatesAFolderAndRefusesAReservedCharacter() throws Exception {
        final NewEditInfoActivity screen = Robolectric.buildActivity(NewEditInfoActivity.class,
                new Intent(app, NewEditInfoActivity.class).putExtra("folder_info", root).putExtra("new_type", 65539)).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.et_new_name);
        name.setText("a:b");
        screen.findViewById(R.id.btn_ok).performClick();
        // A reserved character brings up a dialog instead of a toast, and nothing is created on
        // the server.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(onServer(root, "a:b"));
        name.setText("Plans");
        screen.findViewById(R.id.btn_ok).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        assertTrue(onServer(root, "Plans").isDir);
    }

    @Test
    public void historyListsEveryVersionWithNoMarkedFilter() throws Exception {
        // The first revision is kept so the wait below can tell when the second upload has taken
        // its place.
        final String first = uploaded(root, "plan.txt", "one").rev;
        uploaded(root, "v2/plan.txt", "two, longer");
        await(new Callable<Boolean>() {
            // Ends only once plan.txt's current rev differs from the first upload's.
            public Boolean call() throws Exception { return !first.equals(onServer(root, "plan.txt").rev); }
        });
        // restartServer returns a new server, which replaces the field.
        server = CloudTestSupport.restartServer(server); // the versions are kept in the server's store
        FileEntity file = onServer(root, "plan.txt");
        HistoryVersionActivity screen = Robolectric.buildActivity(HistoryVersionActivity.class,
                new Intent(app, HistoryVersionActivity.class).putExtra("parentFile", root).putExtra("currentFile", file)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_oldversion_list);
        await(new Callable<Boolean>() {
            // One entry per upload: two versions.
            public Boolean call() { return list.getAdapter().getCount() == 2; }
        });
        View top = list.getAdapter().getView(0, null, list);   // newest first, tagged current
        // The newest of two versions is labelled V2.
        assertEquals("V2", ((TextView) top.findViewById(R.id.icon)).getText().toString());
        assertEquals(View.VISIBLE, top.findViewById(R.id.tv_current).getVisibility());
        // No version is marked, so the marked-only filter is off.
        assertFalse(screen.findViewById(R.id.filter).isEnabled());
    }
}
