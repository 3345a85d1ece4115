/*
 * Builds a real LDFragmentActivity under Robolectric and drives four views through their public
 * methods and synthetic clicks and touches: the browse-list adapter, the more-actions menu, the
 * favorite-group menu and the gesture-lock view. Every callback these views fire appends a string
 * to the shared calls list. Each test then compares that list with an exact expected order, so it
 * checks both which listener method ran and when. The entries come from FileEntity.fromJson, so
 * the flags under test follow from the same JSON fields the server sends.
 */
package com.zalsatec.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.model.FavoriteGroup;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileBrowserListener;
import com.zalsatec.view.adapter.DiskAdapter;
import com.zalsatec.view.adapter.FavoriteGroupAdapter;
import com.zalsatec.view.gesture.GestureEvents;
import com.zalsatec.view.gesture.GestureView;
import com.zalsatec.view.menu.BottomPopupListMenu;
import com.zalsatec.view.menu.FileListMoreMenu;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the file screens rest on: the browse list's rows, the menus' picks, the gesture lock's pattern. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private LDFragmentActivity activity;
    /**
     * Listeners append here in the order they fire. A menu row that is missing is logged here as
     * well instead of failing at once, so the final list comparison exposes it.
     */
    private final List<String> calls = new ArrayList<String>();
    private FileEntity folder, file;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(LDFragmentActivity.class).setup().get();
        // as the server lists them: a folder with every right, a file that may only be previewed
        folder = FileEntity.fromJson(new JSONObject("{path:'/docs',is_dir:true,access_mode:65535}"));
        // The assertions below tie these fields to the row. rev_index becomes the version text,
        // delivery_code the link icon, lock_uid the lock icon and bookmark_id the favorite button.
        // access_mode 1 leaves download and share disabled, while the folder's 65535 enables them.
        file = FileEntity.fromJson(new JSONObject("{path:'/docs/a.txt',bytes:2048,rev_index:'3',"
                + "delivery_code:'k1',lock_uid:7,bookmark_id:5,access_mode:1}"));
    }

    /**
     * Clicks the first direct TextView child whose text equals the resource string. Rows nested
     * deeper, or of another view type, are never found.
     */
    private void clickRow(ViewGroup menu, int text) {
        String label = activity.getString(text);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                row.performClick();
                return;
            }
        }
        // The miss is recorded rather than thrown, so a row that ought to be absent can be
        // asserted through calls.
        calls.add("no row " + label);
    }

    @Test
    public void diskRowsShowTheirEntryAndReportIt() throws Exception {
        DiskAdapter adapter = new DiskAdapter(activity);
        // The listener records the name of the entity whose more icon was clicked.
        adapter.setListener(entity -> calls.add("more " + entity.name));
        adapter.setItems(Arrays.asList(folder, file));
        ListView list = new ListView(activity);
        // With a null convertView the adapter builds a new row, and its holder is read back from
        // the row's tag.
        View row = adapter.getView(1, null, list);
        DiskAdapter.DiskViewHolder h = (DiskAdapter.DiskViewHolder) row.getTag();
        // The name shown is the last path segment, not the full path.
        assertEquals("a.txt", h.name.getText().toString());
        assertEquals("v3", h.versionText.getText().toString());
        assertEquals(View.VISIBLE, h.versionText.getVisibility());
        assertEquals(View.VISIBLE, h.linkIcon.getVisibility());
        assertEquals(View.VISIBLE, h.lockIcon.getVisibility());
        assertFalse(h.downloadButton.isEnabled());
        assertFalse(h.shareButton.isEnabled());
        assertEquals(activity.getString(R.string.file_dis_attention), h.collectionButton.getText().toString());
        // Outside select mode the check box is INVISIBLE, still taking its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, h.checkBox.getVisibility());

        // the recycled row takes the folder's state, and select mode shows the check boxes
        adapter.selectMode = true;
        folder.selected = true;
        // Passing the row back as convertView must return that same row, with every field reset
        // for the folder. Otherwise the recycled row would keep the file's version, link and lock.
        assertSame(row, adapter.getView(0, row, list));
        assertEquals("docs", h.name.getText().toString());
        assertEquals(View.GONE, h.versionText.getVisibility());
        assertEquals(View.GONE, h.linkIcon.getVisibility());
        assertEquals(View.GONE, h.lockIcon.getVisibility());
        assertTrue(h.downloadButton.isEnabled());
        assertTrue(h.shareButton.isEnabled());
        assertEquals(activity.getString(R.string.file_attention), h.collectionButton.getText().toString());
        assertTrue(h.checkBox.isChecked());
        assertEquals(View.VISIBLE, h.checkBox.getVisibility());
        // Setting selected on the entity is enough to put it in the selection.
        assertEquals(Collections.singletonList(folder), adapter.getSelectedItems());
        h.moreIcon.performClick();
        // The click reports the entity bound to the row last, which is the folder, not the file
        // the row was first built for.
        assertEquals("[more docs]", calls.toString());

        // after a move the moved entries leave the list by path
        adapter.removeItems(Collections.singletonList(FileEntity.fromJson(new JSONObject("{path:'/docs/a.txt'}"))));
        assertEquals(Collections.singletonList(folder), adapter.getItems());
    }

    @Test
    public void menuPicksReachTheirListener() {
        FileListMoreMenu more = new FileListMoreMenu(activity, null);
        // The proxy implements every FileBrowserListener method and records the method name plus
        // the first argument. Any callback, expected or not, therefore shows up in calls.
        more.setOnFileItemButtonOnclickListener((FileBrowserListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileBrowserListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        more.show();
        more.setCurrentFile(Collections.singletonList(file));
        clickRow(more, R.string.menu_remove_favorite); // the file is a favorite
        assertFalse(more.isShowing());
        // The menu's display callbacks come first, in start-then-finish order, and the picked
        // action is reported only after the menu has hidden. Removing a favorite arrives as
        // onFileSynced with the file.
        assertEquals(Arrays.asList("startBottomButtonToDisplay", "finishBottomButtonDisplaying", "onFileSynced " + file), calls);
        calls.clear();
        more.setCurrentFile(Collections.singletonList(folder)); // a folder has no history versions
        clickRow(more, R.string.menu_history_version);
        clickRow(more, R.string.menu_rename);
        // For a folder the history-version row is absent, so clickRow logs it as missing, and
        // rename arrives as onFileSelected.
        assertEquals(Arrays.asList("no row " + activity.getString(R.string.menu_history_version), "onFileSelected " + folder), calls);
        calls.clear();
        more.setCurrentFile(Arrays.asList(folder, file)); // several: the list actions alone
        clickRow(more, R.string.menu_rename);
        clickRow(more, R.string.menu_move);
        clickRow(more, R.string.delete);
        // With two entries the rename row is absent. Move arrives as onFilesCopied and delete as
        // onFilesChecked, each carrying the whole list.
        assertEquals(Arrays.asList("no row " + activity.getString(R.string.menu_rename), "onFilesCopied [" + folder + ", " + file + "]",
                "onFilesChecked [" + folder + ", " + file + "]"), calls);

        calls.clear();
        BottomPopupListMenu groups = new BottomPopupListMenu(activity, null);
        FavoriteGroupAdapter adapter = new FavoriteGroupAdapter(activity);
        FavoriteGroup g = new FavoriteGroup();
        g.setName("work");
        // The first group has no name, so position 1 is the group named work.
        adapter.setGroups(Arrays.asList(new FavoriteGroup(), g));
        groups.setAdapter(adapter);
        groups.setOnPopupListListener(new BottomPopupListMenu.PopupListListener() {
            public void onAddGroupClick() { calls.add("add"); }
            public void onItemSelected(int position) { calls.add("group " + position); }
            public void onMenuHidden() { calls.add("hidden"); }
        });
        groups.setMainBottomBarListener(() -> calls.add("bar"));
        groups.show();
        // The test expects the group list to be the menu's first child.
        ListView list = (ListView) groups.getChildAt(0);
        // The click at position 1 reaches onItemSelected(1) and closes the menu.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        assertFalse(groups.isShowing());
        groups.show();
        clickRow(groups, R.string.favorite_group_add);
        // A group pick reports itself first and then hides, firing onMenuHidden and the bottom-bar
        // listener. The add row fires the same hide pair but reports onAddGroupClick after it.
        assertEquals("[group 1, hidden, bar, hidden, bar, add]", calls.toString());
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the current uptime as both its down time and its event time. It goes
        // straight to the view's dispatchTouchEvent and is recycled afterward.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void gestureViewReportsThePointsInDrawingOrder() {
        FrameLayout frame = new FrameLayout(activity);
        GestureView view = new GestureView(activity, new GestureEvents.Callback() {
            @Override
            public void onComplete(String password) {
                calls.add(password);
            }
        });
        view.setParentView(frame);
        // EXACTLY 300 in both directions makes the frame, and the grid in it, a fixed square.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        frame.measure(size, size);
        frame.layout(0, 0, 300, 300); // points at 50, 150, 250 each way
        // 300 / 3 = 100 per cell, with each point at its cell's centre. Points are numbered 1 to 9
        // by rows from the top left, so (250, 250) is 9, (150, 150) is 5, (50, 150) is 4 and (50,
        // 50) is 1.
        touch(view, MotionEvent.ACTION_DOWN, 250, 250); // 9
        touch(view, MotionEvent.ACTION_MOVE, 150, 150); // 5
        touch(view, MotionEvent.ACTION_MOVE, 250, 240); // 9 again: counted once
        touch(view, MotionEvent.ACTION_MOVE, 50, 150); // 4
        touch(view, MotionEvent.ACTION_MOVE, 50, 50); // 1
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100); // between points: no pattern
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 150, 50); // a new gesture starts afresh
        touch(view, MotionEvent.ACTION_UP, 150, 50);
        // The first gesture yields 9541 and the touch between points reports nothing. The lone
        // touch at (150, 50), point 2, still completes, so even a one-point pattern is reported.
        assertEquals("[9541, 2]", calls.toString());
    }
}
