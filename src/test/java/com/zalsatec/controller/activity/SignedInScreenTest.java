/*
 * Base class for the screen tests. Before each test it grants every requested permission, starts
 * the server and signs in the test account. It also mounts external storage, registers a temporary
 * primary volume, connects the transfer service and loads the listing of the root folder.
 * Subclasses put files on the server with uploaded, find them with onServer, search views with
 * find and wait on asynchronous work with await. After each test the transfer service is destroyed
 * before the server stops.
 */
package com.zalsatec.controller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.model.trans.internal.TransmissionService;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Shared setup of the screen tests: permissions granted, the server stand-in up, alice signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInScreenTest {
    protected Application app;
    protected CloudServer server;
    protected FileEntity root;
    /** The phone's storage volume, mounted, as the device reports it. */
    protected File phone;
    private ServiceController<TransmissionService> transfers;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = CloudTestSupport.startServer();
        // A failed sign-in fails the test during setup, before any screen is built.
        if (!"success".equals(CloudTestSupport.signIn("alice@example.com", "alice123"))) throw new AssertionError("sign-in");
        // Marks external storage as mounted and creates its directory, so code that checks storage
        // finds it present.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        // A fresh temporary directory per test, registered below as the primary volume; onPhone
        // writes into it.
        phone = java.nio.file.Files.createTempDirectory("phone").toFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("phone", phone,
                "Phone", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        // The transfer service that AppContext binds at start answers with its binder, as on a device.
        transfers = CloudTestSupport.connectTransfers();
        // Root comes from the first 100 entries of the listing of / in the self space.
        root = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "self", 0, 100, null, null, false));
    }

    @After
    public void stopServer() throws Exception {
        // The service is destroyed while the server is still up.
        transfers.destroy();
        server.stop();
    }

    /** Waits until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        CloudTestSupport.await(condition);
    }

    /** A file on the phone with the given text. */
    protected File onPhone(String name, String text) throws Exception {
        // Creates the parent folders, overwrites any existing file and writes the text as UTF-8.
        File f = new File(phone, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Puts a file into the folder on the server through the app's transfer service, as an upload screen does. */
    protected FileEntity uploaded(final FileEntity folder, final String name, String text) throws Exception {
        return uploaded(folder, onPhone(name, text));
    }

    /** Puts the phone's file into the folder on the server, as an upload screen does. */
    protected FileEntity uploaded(final FileEntity folder, final File f) throws Exception {
        // Builds an upload task the same way an upload screen would: the id is the local path, the
        // target is the folder's path, pathType and neid, and the owner is the current user.
        TaskInfo t = new TaskInfo();
        t.id = t.localPath = f.getPath();
        t.direction = TaskInfo.Direction.UPLOAD.toString();
        t.remoteUrl = folder.path;
        t.state = 1;
        t.time = System.currentTimeMillis();
        t.uid = AppContext.userId;
        t.pathType = folder.pathType;
        t.neid = folder.neid;
        TransmissionManager.getInstance().addTask(t);
        // The one-element array lets the anonymous Callable hand the found entry back to this
        // method.
        final FileEntity[] found = new FileEntity[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return (found[0] = onServer(folder, f.getName())) != null; }
        });
        return found[0];
    }

    /** The first view of the type under the view (a depth-first walk). */
    protected static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, and the start view itself counts; returns null when nothing under v
        // matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The entry named name in the folder on the server, or null. */
    protected FileEntity onServer(FileEntity folder, String name) throws Exception {
        // Looks only at the first 100 entries, and returns null when the reply has no content
        // array.
        JSONArray content = new ApiRequestClient().listFiles(folder, 0, 100, null, null, false).optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            FileEntity e = FileEntity.fromJson(content.getJSONObject(i));
            // Matches on the path suffix: the name budget.txt matches /budget.txt but not
            // /mybudget.txt.
            if (e.path.endsWith("/" + name)) return e;
        }
        return null;
    }
}
