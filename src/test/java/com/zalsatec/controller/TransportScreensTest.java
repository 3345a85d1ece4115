/*
 * Drives the transfer tab of MainActivity against an in-process server with the transfer service
 * connected. Setup signs in, binds transfers, opens the tab with onTabBarClick and shows the
 * upload list. Tests create local files and describe them as upload TaskInfo records. They either
 * hand these to AppContext or save them for the row's button to start, and the service then runs
 * them on its own threads. Progress is followed through the stored record, read fresh each time,
 * and the main looper is drained after each wait so the tab's list reflects the callbacks before
 * rows are inspected.
 */
package com.zalsatec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.fragment.TransportFragment;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the transfer tab of the main screen lists the service's tasks and drives them. */
@RunWith(RobolectricTestRunner.class)
public class TransportScreensTest {
    private CloudServer server;
    private MainActivity main;
    private View screen;
    /**
     * Found among the activity's fragments at setup; it is also the listener that the third test
     * reorders.
     */
    private TransportFragment tab;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = CloudTestSupport.startServer();
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        // The system hands the app's transfer service to the manager that the app's start bound.
        CloudTestSupport.connectTransfers();
        // Delivers the binding, and anything the app posted with it, before the main screen is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onTabBarClick(102);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is located by type among every attached fragment, and the assertion fails setup
        // if it never attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransportFragment) tab = (TransportFragment) f;
        }
        assertNotNull(tab);
        screen = tab.getView();
        // Shows the upload group of tasks, where all of these tests' tasks appear.
        screen.findViewById(R.id.rb_upload).performClick();
    }

    @After
    public void tearDown() throws Exception {
        // server stays null if setup failed before the server started.
        if (server != null) server.stop();
    }

    /**
     * Makes a file of the given size in the user's download folder and returns an upload task that
     * sends it to the server root, without queuing it. The task's id is the local path, which
     * position and stored use to find it.
     */
    private TaskInfo upload(String name, int bytes) throws Exception {
        File dir = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
        dir.mkdirs();
        File f = new File(dir, name);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // Sets the length without writing data, so even a 40 MiB file is quick to create.
        raf.setLength(bytes);
        raf.close();
        TaskInfo t = new TaskInfo();
        t.id = f.getPath();
        t.localPath = f.getPath();
        t.uid = AppContext.userId;
        t.direction = TaskInfo.Direction.UPLOAD.toString();
        t.remoteUrl = "/";
        t.pathType = "ent";
        t.length = bytes;
        return t;
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.transport_listview);
    }

    /** The list position of the task's row (-1: not listed). */
    private int position(TaskInfo t) {
        ListAdapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows whose item is null are passed over, so only task rows are compared.
            if (a.getItem(i) != null && t.id.equals(((TaskInfo) a.getItem(i)).id)) return i;
        }
        return -1;
    }

    /** The task's row as the list draws it. */
    private View row(TaskInfo t) {
        // Builds a fresh view for the task's current row the same way the list would, so clicks
        // act on what the adapter binds; the task must be listed.
        return list().getAdapter().getView(position(t), null, list());
    }

    private TaskInfo stored(TaskInfo t) {
        // Looks the task up in storage by id, direction and owner; the result is null once the
        // record has been removed.
        return TaskInfo.findByIdDirectionUid(t.id, t.direction, t.uid);
    }

    private void awaitState(final TaskInfo t, final int state) throws Exception {
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return stored(t) != null && stored(t).state == state; }
        });
        // Lets the tab handle the callbacks queued on the main thread before the caller reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedUploadShowsWithTheStateTheServiceReports() throws Exception {
        TaskInfo t = upload("report.txt", 3000);
        AppContext.getInstance().addTask(t);
        // 16 is the state the tab files under the finished group, as the next check shows.
        awaitState(t, 16);
        // The service's callbacks reach the tab: the task sits in the finished group under its own name.
        TaskInfo shown = (TaskInfo) list().getAdapter().getItem(position(t));
        assertEquals(16, shown.state);
        assertEquals("report.txt", ((TextView) row(t).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pauseAndResumeFromTheRowReachTheService() throws Exception {
        // 40 << 20 is 41943040 bytes, large enough that the pause lands before the upload
        // completes.
        TaskInfo t = upload("big.bin", 40 << 20);
        t.state = 8;
        // Saved but never given to the service, so only the row's button starts it.
        t.save();
        // Clicking the upload button again reloads the list, so the saved task gets a row.
        screen.findViewById(R.id.rb_upload).performClick();
        // Resume; once the service has taken it (waiting or running), pause it before it uploads.
        row(t).findViewById(R.id.progress_bar).performClick();
        final TaskInfo task = t;
        CloudTestSupport.await(new Callable<Boolean>() {
            // Either state means the service has taken the task; the same button, on a freshly
            // built row, then pauses it.
            public Boolean call() { return stored(task).state == 2 || stored(task).state == 4; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        row(t).findViewById(R.id.progress_bar).performClick();
        CloudTestSupport.await(new Callable<Boolean>() {
            // No task left in the manager means the paused task has been let go.
            public Boolean call() { return TransmissionManager.getInstance().getTaskCount() == 0; }
        });
        // A pause of 1.5 s gives late callbacks time to arrive before the state is checked.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(16, stored(t).state);
        // Resume again: the upload runs to the end.
        row(t).findViewById(R.id.progress_bar).performClick();
        awaitState(t, 16);
    }

    @Test
    public void aRunningUploadDeletedFromTheListLeavesIt() throws Exception {
        final TaskInfo t = upload("big.bin", 40 << 20);
        // Heard before the tab: the service's first progress report waits until the list has handled the delete.
        final CountDownLatch deleted = new CountDownLatch(1);
        final AtomicBoolean held = new AtomicBoolean();
        // Removing and re-adding the tab puts the blocking listener ahead of it, so the service's
        // first progress report stops here before the tab hears it.
        TransmissionManager.getInstance().removeListener(tab);
        TransmissionManager.getInstance().addListener(new TaskListener() {
            public void onStateChanged(TaskInfo task) { }
            public void onProgressChanged(TaskInfo task) {
                held.set(true);
                // Holds the service's reporting thread until the row is deleted, for at most 20
                // seconds; an interrupt simply lets it go.
                try { deleted.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        });
        TransmissionManager.getInstance().addListener(tab);
        AppContext.getInstance().addTask(t);
        CloudTestSupport.await(new Callable<Boolean>() {
            // Both conditions must hold: the service is blocked mid-upload, and the tab already
            // lists the task.
            public Boolean call() { return held.get() && position(t) >= 0; }
        });
        // The long press starts selection on the row, and clean_more deletes the selected task.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(t), position(t), 0);
        screen.findViewById(R.id.clean_more).performClick();
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return position(t) == -1; }
        });
        // Releases the service only after the row is gone, so its later reports must not bring the
        // row back.
        deleted.countDown();
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return TransmissionManager.getInstance().getTaskCount() == 0; }
        });
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause for late callbacks, the row must still be absent and the stored record
        // removed.
        assertEquals(-1, position(t));
        assertNull(stored(t));
    }
}
