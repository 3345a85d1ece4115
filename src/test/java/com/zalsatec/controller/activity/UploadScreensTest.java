/*
 * Exercises the upload, share-receiving and download-position screens through Robolectric, using
 * app, root, phone, find, onPhone, onServer and await inherited from SignedInScreenTest. Most
 * tests start the first screen themselves and then build the next screen from the intent the first
 * one actually started. That way the extras passed between screens are checked, and not only the
 * final effect. Upload tests wait until the file is listed on the server and compare its byte
 * count. The share test checks the extras passed on and the refusal toast. The download tests read
 * the position that AppPreferences saved for the current user.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.model.trans.internal.TransmissionService;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8 from their screens: upload from the phone, a share from another app, the download position. */
public class UploadScreensTest extends SignedInScreenTest {

    /** Clicks the list row that shows the name. */
    private static void clickRow(ListView list, String name) {
        // Renders each row through the adapter's getView and compares the text of the TextView
        // that find returns for it. The position is passed both as the position and as the id. If
        // no row matches, an AssertionError naming the row is thrown.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(find(list.getAdapter().getView(i, null, list), android.widget.TextView.class).getText().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void choseUploadPositionQueuesThePickedFileAndItReachesTheServer() throws Exception {
        // "upload me" is 9 characters, which the size check at the end expects as 9 bytes.
        File file = onPhone("notes.txt", "upload me");
        Intent intent = new Intent(app, ChoseSdCardOrMemoryActivity.class).putExtra("is_upload", true)
                .putExtra("remote_url", root.path).putExtra("path_type", root.pathType);
        Activity chooser = Robolectric.buildActivity(ChoseSdCardOrMemoryActivity.class, intent).setup().get();
        // Choosing phone memory must pass the phone's path on as "mount_point".
        chooser.findViewById(R.id.chose_memory).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(phone.getPath(), next.getStringExtra("mount_point"));
        // The started intent is reused with the target folder added, as the upload screen expects
        // under "box_intent_fileentity".
        ChoseUploadPositionActivity screen = Robolectric.buildActivity(ChoseUploadPositionActivity.class,
                next.putExtra("box_intent_fileentity", root)).setup().get();
        // Upload with nothing picked is refused.
        screen.findViewById(R.id.btn_upload).performClick();
        assertEquals(app.getString(R.string.please_select_an_file), ShadowToast.getTextOfLatestToast());
        clickRow(find(screen.findViewById(R.id.simple_fragment), ListView.class), "notes.txt");
        screen.findViewById(R.id.btn_upload).performClick();
        // The screen finishes as soon as the upload is queued. The file reaches the server later,
        // so the test waits for it.
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return onServer(root, "notes.txt") != null; }
        });
        assertEquals(9, onServer(root, "notes.txt").bytes);
    }

    @Test
    public void aPhotoTakenBeforeTheTransferServiceIsBoundIsStillUploaded() throws Exception {
        // As on a device, the public picture folder lies in the external storage that FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Activity screen = Robolectric.buildActivity(TakePictureActivity.class,
                new Intent(app, TakePictureActivity.class).putExtra("parent_file", root)).setup().get();
        // The screen starts the camera while it is being set up. The test writes to the URI in
        // EXTRA_OUTPUT the way a camera app would.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        OutputStream photo = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // "jpeg bytes" is 10 bytes in UTF-8, the size checked on the server.
        photo.write("jpeg bytes".getBytes("UTF-8"));
        photo.close();
        // The result is sent with no data intent, so the screen has to rely on the output URI it
        // handed out.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) screen.findViewById(R.id.et_rename)).setText("shot");
        // The transfer service went away: the manager the screen gets binds again, and its binding has not come back yet.
        TransmissionManager.getInstance().onServiceDisconnected(new ComponentName(app, TransmissionService.class));
        // Confirms the manager is disconnected before the tap, so the upload has to be queued
        // while the binding is still pending.
        assertFalse(TransmissionManager.getInstance().isConnected());
        screen.findViewById(R.id.btn_upload).performClick();
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return onServer(root, "shot.jpg") != null; }
        });
        assertEquals(10, onServer(root, "shot.jpg").bytes);
    }

    @Test
    public void aShareFromAnotherAppGoesOnToTheUploadPositionAndAPrivateFileIsRefused() throws Exception {
        File shared = onPhone("photo.jpg", "jpeg bytes");
        Activity screen = Robolectric.buildActivity(ReceiveShareFileSpaceActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, ReceiveShareFileSpaceActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).setup().get();
        // Choosing the personal space must start ShareUploadPositionActivity with path type "self"
        // and with the shared file's path in the list of paths.
        screen.findViewById(R.id.chose_personalfile).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareUploadPositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("self", next.getStringExtra("com.zalsatec.intent.extra.PATH_TYPE"));
        assertTrue(next.getStringArrayListExtra("box.intent.share.to.box.paths").contains(shared.getPath()));

        // A file inside the app's own private files directory.
        File mine = new File(app.getFilesDir(), "secret.txt");
        mine.createNewFile();
        Activity refused = Robolectric.buildActivity(ReceiveShareFileSpaceActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, ReceiveShareFileSpaceActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mine))).setup().get();
        // Sharing that file is refused: the screen finishes and shows share_receive_nosupport
        // filled with the app name.
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.share_receive_nosupport, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choseDownloadPositionKeepsTheFolderTheUserEntered() throws Exception {
        File folder = new File(phone, "Downloads");
        folder.mkdirs();
        Activity chooser = Robolectric.buildActivity(ChoseSdCardOrMemoryActivity.class,
                new Intent(app, ChoseSdCardOrMemoryActivity.class).putExtra("is_upload", false)).setup().get();
        // There is no second volume: the SD card row is hidden.
        assertEquals(android.view.View.GONE, chooser.findViewById(R.id.chose_sdcard).getVisibility());
        chooser.findViewById(R.id.chose_memory).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        ChoseDownloadPositionActivity screen = Robolectric.buildActivity(ChoseDownloadPositionActivity.class, next).setup().get();
        // Opening the Downloads row makes it the current folder. After the looper runs, index 2 of
        // the breadcrumb row holds its name.
        clickRow(find(screen.findViewById(R.id.simple_fragment), ListView.class), "Downloads");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Downloads", ((TextView) ((ViewGroup) screen.findViewById(R.id.breadcrumbs)).getChildAt(2)).getText().toString());
        screen.findViewById(R.id.sure).performClick();
        // Confirming saves the entered folder, not the mount point, as the user's download
        // position.
        assertEquals(folder.getPath(), AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
    }

    @Test
    public void choseDownloadPositionKeepsTheParentAfterBack() throws Exception {
        new File(phone, "Downloads").mkdirs();
        Activity chooser = Robolectric.buildActivity(ChoseSdCardOrMemoryActivity.class,
                new Intent(app, ChoseSdCardOrMemoryActivity.class).putExtra("is_upload", false)).setup().get();
        chooser.findViewById(R.id.chose_memory).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        ChoseDownloadPositionActivity screen = Robolectric.buildActivity(ChoseDownloadPositionActivity.class, next).setup().get();
        clickRow(find(screen.findViewById(R.id.simple_fragment), ListView.class), "Downloads");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.onBackPressed(); // back to the phone's top folder
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.sure).performClick();
        // After going back, confirming saves the mount point itself, the parent of Downloads.
        assertEquals(next.getStringExtra("mount_point"), AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
    }
}
