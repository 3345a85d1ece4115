package com.zalsatec.model.trans;

import static com.zalsatec.CloudTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Uploads and downloads through TransmissionManager and its service, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionTest {
    private static final int PART = 4 * 1024 * 1024;

    private CloudServer server;
    private TransmissionManager manager;
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    private final AtomicInteger progress = new AtomicInteger();
    private volatile Runnable onFirstProgress;
    private volatile String error;

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        // The service the manager binds, handed to the binding as the system would; the app's first binding
        // (made before the service existed here) is released and the manager binds again. On a device an
        // unbind calls no onServiceDisconnected.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        CloudTestSupport.connectTransfers();
        TransmissionManager.getInstance().release(false);
        manager = TransmissionManager.getInstance();
        await(new Callable<Boolean>() {
            public Boolean call() { return manager.isConnected(); }
        });
        manager.addListener(new TaskListener() {
            public void onStateChanged(TaskInfo task) { states.add(task.state); error = task.error; }
            public void onProgressChanged(TaskInfo task) {
                progress.incrementAndGet();
                Runnable r = onFirstProgress;
                onFirstProgress = null;
                if (r != null) r.run();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private File localFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** An upload task as the upload screens make it (ChoseUploadPathBar), into the company space root. */
    private static TaskInfo upload(File f) {
        TaskInfo task = new TaskInfo();
        task.id = f.getPath();
        task.direction = TaskInfo.Direction.UPLOAD.toString();
        task.localPath = f.getPath();
        task.remoteUrl = "/";
        task.uid = AppContext.userId;
        task.pathType = "ent";
        return task;
    }

    private void awaitState(final int state) throws Exception {
        try {
            await(new Callable<Boolean>() {
                public Boolean call() { return states.contains(state); }
            });
        } catch (AssertionError e) {
            throw new AssertionError("states " + states + ", error " + error);
        }
    }

    private static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void uploadInPartsThenDownloadTheSameBytes() throws Exception {
        File f = localFile("report.bin", PART + 5000);
        TaskInfo up = upload(f);
        manager.addTasks(Arrays.asList(up));
        awaitState(16);
        // queued, started, one progress per 4 MiB part, finished; the server holds the same bytes
        assertEquals(Arrays.asList(2, 4, 16), states);
        assertEquals(2, progress.get());
        assertEquals(md5(f), up.hash);
        assertTrue(PartInfo.findByTaskAndUser(up.id, up.uid).isEmpty());

        // A download task as FileActionController makes it from the file's entry.
        TaskInfo down = new TaskInfo();
        down.id = "/report.bin";
        down.direction = TaskInfo.Direction.DOWNLOAD.name();
        down.remoteUrl = down.id;
        down.length = f.length();
        down.uid = AppContext.userId;
        down.neid = up.neid;
        down.pathType = "ent";
        down.rev = up.rev;
        down.hash = up.hash;
        states.clear();
        manager.addTasks(Arrays.asList(down));
        awaitState(16);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(down.localPath).toPath()));
    }

    @Test
    public void uploadAddedBeforeTheServiceIsBoundRuns() throws Exception {
        // a screen hands its tasks to a manager made just now, whose binding has not come back yet
        manager.release(false);
        manager = TransmissionManager.getInstance();
        manager.addListener(new TaskListener() {
            public void onStateChanged(TaskInfo task) { states.add(task.state); error = task.error; }
            public void onProgressChanged(TaskInfo task) { }
        });
        assertFalse(manager.isConnected());
        File f = localFile("first.bin", 5000);
        TaskInfo up = upload(f);
        manager.addTasks(Arrays.asList(up));
        awaitState(16);
        assertEquals(md5(f), up.hash);
    }

    @Test
    public void pausedUploadResumesFromTheFirstMissingPart() throws Exception {
        File f = localFile("big.bin", 2 * PART + 1000);
        final TaskInfo up = upload(f);
        onFirstProgress = new Runnable() {
            public void run() { AppContext.getInstance().pauseTask(up); }
        };
        AppContext.getInstance().addTask(up);
        awaitState(8);
        int done = 0;
        for (PartInfo part : PartInfo.findByTaskAndUser(up.id, up.uid)) done += part.isComplete() ? 1 : 0;
        assertTrue("parts kept for the resume: " + done, done >= 1);

        AppContext.getInstance().addTask(up);
        awaitState(16);
        // each of the three parts went once, and the file the server made is whole
        assertEquals(3, progress.get());
        assertEquals(md5(f), up.hash);
    }

    @Test
    public void folderDownloadOfAFolderGoneFromTheServerFails() throws Exception {
        // A folder download as FileActionController makes it, for a folder deleted on the server since it was listed.
        TaskInfo down = new TaskInfo();
        down.id = "/Gone";
        down.direction = TaskInfo.Direction.DOWNLOAD.name();
        down.remoteUrl = down.id;
        down.uid = AppContext.userId;
        down.pathType = "ent";
        down.isFolderTask = 1;
        manager.addTasks(Arrays.asList(down));
        awaitState(64);
        assertFalse(states.contains(16));
        assertEquals(TaskInfo.ERROR_FILE_NOT_FOUND, down.error);
    }

    @Test
    public void failedPartReachesTheListenerAndRetryThenCancel() throws Exception {
        File f = localFile("notes.bin", 2 * PART + 10);
        final TaskInfo up = upload(f);
        // an upload address left by an earlier run that the server no longer knows
        up.uploadBaseUrl = server.getBaseUrl() + "/file/uploadblock/999/t=gone";
        manager.addTasks(Arrays.asList(up));
        awaitState(64);
        assertEquals(TaskInfo.ERROR_PROTOCOL, up.error);
        assertEquals("", up.uploadBaseUrl);

        // retry opens a new upload; cancelling it mid-way reaches the listener and ends the task
        onFirstProgress = new Runnable() {
            public void run() { AppContext.getInstance().cancelTask(up); }
        };
        states.clear();
        AppContext.getInstance().addTask(up);
        awaitState(32);
        assertEquals(Arrays.asList(2, 4, 32), states);
        assertEquals(0, manager.getTaskCount());
    }
}
