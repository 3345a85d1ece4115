/*
 * Drives the package-extract screen and the media album pickers as a user would, against the test
 * server. open hands a server file to FileActionHelper.openFile from a bare activity and builds
 * whatever screen that started; started also keeps the starting intent in next, so the test can
 * hand the started screen's result back with receiveResult. zip writes a real archive on the phone
 * from name and content pairs. PhoneMediaStore is registered under MediaStore.AUTHORITY, so the
 * album screens' queries get one row pointing at a file the test placed.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.zalsatec.R;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.FileEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 17 (package extract) and job 7's media pickers, driven as a user would. */
public class ExtractAndMediaScreensTest extends SignedInScreenTest {

    /** Opens the server file as the file list does, and returns the screen it starts. */
    private Activity open(FileEntity file) {
        // A plain activity serves only as the context that the start is recorded on.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        FileActionHelper.openFile(list, root, file, false, false);
        return started(list);
    }

    /** The intent of the last screen started. */
    private Intent next;

    @SuppressWarnings("unchecked")
    private Activity started(Activity from) {
        // Overwrites next on every call, so the request intent of one screen must be used before
        // started runs again.
        next = shadowOf(from).getNextStartedActivity();
        try {
            // The class named by the intent's component is loaded by reflection, so any screen can
            // be built from the same intent; the unchecked cast is why the warning is suppressed.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that does not load fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * entries alternate name and content, written as UTF-8: zip("b.zip", "readme.txt", "hello
     * zip") makes one entry holding 9 bytes. An odd count would read past the end of the array.
     */
    private File zip(String name, String... entries) throws Exception {
        File f = new File(phone, name);
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry(entries[i]));
            z.write(entries[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the archive's central directory; without it the zip could not be read.
        z.close();
        return f;
    }

    @Test
    public void aPackageListsItsEntriesAndAPickedFileIsExtractedNextToIt() throws Exception {
        // Two entries, one at the top and one under docs/.
        final Activity screen = open(uploaded(root, zip("bundle.zip", "readme.txt", "hello zip", "docs/a.txt", "inner")));
        assertTrue(screen instanceof PackageExtractActivity);
        final ListView list = (ListView) screen.findViewById(R.id.listview_file_list);
        await(new Callable<Boolean>() {
            // Waits until the archive's contents have been listed as two rows.
            public Boolean call() { return list.getAdapter().getCount() == 2; }
        });
        // Lays the rows out, so getChildAt below returns real row views.
        shadowOf(list).populateItems();
        CheckBox readme = null;
        // Finds the row whose name is readme.txt; if none matches, readme stays null and the click
        // below throws.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("readme.txt".equals(((TextView) list.getChildAt(i).findViewById(R.id.file_or_folder_name)).getText().toString()))
                readme = (CheckBox) list.getChildAt(i).findViewById(R.id.item_select);
        readme.performClick();
        screen.findViewById(R.id.extract_to).performClick();
        Activity menu = started(screen);
        menu.findViewById(R.id.tv_extract_to_box).performClick();
        // The menu's result code goes back under the intent that started it; no data is passed.
        shadowOf(screen).receiveResult(next, shadowOf(menu).getResultCode(), null);
        Activity position = started(screen);
        // Extracts into the folder the package lies in, root.
        position.findViewById(R.id.rel_extract_to_current).performClick();
        shadowOf(screen).receiveResult(next, shadowOf(position).getResultCode(), null);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return onServer(root, "readme.txt") != null; }
        });
        // Only the picked entry is extracted: 9 bytes, the length of "hello zip".
        assertEquals(9, onServer(root, "readme.txt").bytes);
        // The entry that was not picked stays out of the folder.
        assertNull(onServer(root, "a.txt"));
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.tv_preview_extract_result).getVisibility() == View.VISIBLE; }
        });
        screen.findViewById(R.id.extract_to).performClick();
        assertNotNull("a second extraction is refused", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFileThatIsNoPackageGetsTheServersMessageAndTheScreenCloses() throws Exception {
        // The file has a zip name but holds plain text.
        final Activity screen = open(uploaded(root, "broken.zip", "not a zip"));
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // The toast shows the server's message, compared word for word.
        assertEquals("this package can not be opened", ShadowToast.getTextOfLatestToast());
    }

    /** The device's media store: the one image on the phone, as MediaStore.Files lists it. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Set by the test before the provider is registered, and read on every query.
         */
        static File image;

        public boolean onCreate() { return true; }

        /**
         * Every query gets the same single row, whatever its selection, arguments or order. Each
         * projected column is filled by name: DATA gets the image path, MEDIA_TYPE gets the image
         * type, any other column gets 1.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++)
                row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? image.getPath()
                        : projection[i].equals(MediaStore.Files.FileColumns.MEDIA_TYPE) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : 1;
            c.addRow(row);
            return c;
        }

        public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored: nothing changes the one row the queries return.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoPickedFromItsAlbumIsUploaded() throws Exception {
        PhoneMediaStore.image = onPhone("DCIM/Camera/shot.png", "png bytes");
        // Registered under the media store's authority, so the app's media queries reach this
        // provider.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        final Activity albums = Robolectric.buildActivity(MediaAlbumActivity.class,
                new Intent(app, MediaAlbumActivity.class).putExtra("box_intent_fileentity", root)).setup().get();
        final ListView albumList = (ListView) albums.findViewById(R.id.lv_album);
        await(new Callable<Boolean>() {
            // One image gives one album.
            public Boolean call() { return albumList.getAdapter().getCount() == 1; }
        });
        shadowOf(albumList).performItemClick(0);
        Activity picker = started(albums);
        assertTrue(picker instanceof MediaFileSelectActivity);
        View upload = picker.findViewById(R.id.btn_upload);
        // Upload stays disabled until a picture is selected.
        assertTrue(!upload.isEnabled());
        GridView grid = (GridView) picker.findViewById(R.id.gridView1);
        shadowOf(grid).populateItems();
        ((FrameLayout) grid.getChildAt(0)).getChildAt(1).performClick();
        upload.performClick();
        // Pressing upload closes the picker; the upload then runs on its own, hence the wait
        // below.
        assertTrue(picker.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return onServer(root, "shot.png") != null; }
        });
        // 9 bytes, the length of "png bytes".
        assertEquals(9, onServer(root, "shot.png").bytes);
    }
}
