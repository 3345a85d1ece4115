/*
 * Runs preview screens under Robolectric against the test server. Each test uploads a file, opens
 * it, then builds whatever activity the open started from the recorded intent and checks that
 * screen's views. Most tests open the file through FileActionHelper.openFile from a throwaway
 * activity, while the image test goes through MainActivity and a real tap on a list row. Content
 * arrives in the background, so every check on late views or server state sits inside the
 * inherited await. The note tests also read the editor.html copy that the editor loads from the
 * files folder.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.view.NoteEditor;
import com.zalsatec.view.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 13 (previews): an image, a note and a document from the server open in their screens. */
@Config(qualifiers = "w360dp-h1400dp")
public class MorePreviewsTest extends SignedInScreenTest {
    /**
     * Bytes decoded once, when the class loads, from the Base64 text. The image test writes them
     * to pic.png so the photo preview has real file content to load.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** Opens the server file as the file list does, and returns the preview screen it starts. */
    @SuppressWarnings("unchecked")
    private Activity open(FileEntity file) throws Exception {
        // A bare activity stands in as the caller; its shadow records the startActivity that
        // openFile makes, so the intent can be read back on the next line.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        FileActionHelper.openFile(list, root, file, false, false);
        Intent next = shadowOf(list).getNextStartedActivity();
        // The preview class is taken from the intent's component name, so the open decides which
        // screen each test gets. A missing class surfaces as ClassNotFoundException through the
        // throws clause, and the unchecked cast is what the suppression on this method covers.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    @Test
    public void anImageTappedInTheCompanySpaceShowsInThePhotoPreview() throws Exception {
        // Lists "/" in the "ent" space to get that space's root entry, which becomes the upload
        // target.
        FileEntity ent = FileEntity.fromJson(new ApiRequestClient().listFilesByPath("/", "ent", 0, 100, null, null, false));
        // The image goes into the inherited phone folder first, because this upload takes a local
        // File rather than a name and a text.
        File png = new File(phone, "pic.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(PNG);
        out.close();
        uploaded(ent, png);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setExitApp(false);
        main.findViewById(R.id.bottom_bar).findViewById(100).performClick();
        // The page view is captured once; its rows only fill in after the listing arrives, hence
        // the wait that follows.
        final View page = main.getCurrentFragment().getView();
        await(new Callable<Boolean>() {
            public Boolean call() { return text(page, "pic.png") != null; }
        });
        View row = text(page, "pic.png");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        final PreviewPhotoActivity photo = Robolectric.buildActivity(PreviewPhotoActivity.class, next).setup().get();
        assertEquals("pic.png", ((TextView) photo.findViewById(R.id.photo_name)).getText().toString());
        // The counter is expected to read 1/1, position one of one image.
        assertEquals("1/1", ((TextView) photo.findViewById(R.id.photo_index)).getText().toString());
        // The bitmap loads in the background, so the wait lasts until the ZoomImageView inside the
        // pager has a drawable.
        await(new Callable<Boolean>() {
            public Boolean call() {
                ZoomImageView image = find(photo.findViewById(R.id.pager), ZoomImageView.class);
                return image != null && image.getDrawable() != null;
            }
        });
    }

    @Test
    public void aNoteDownloadsIntoTheNoteEditorAndAnEditIsSavedAsItsNewVersion() throws Exception {
        // Opens a note file holding HTML; the open must choose PreviewNoteActivity.
        final Activity screen = open(uploaded(root, "meeting.leboxnote", "<p>meet at noon</p>"));
        assertTrue(screen instanceof PreviewNoteActivity);
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.editor) != null; }
        });
        File copy = new File(screen.getFilesDir(), "editor.html");
        assertEquals("file://" + copy, shadowOf((NoteEditor) screen.findViewById(R.id.editor)).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole file as a single token.
        assertEquals("<p>meet at noon</p>", new Scanner(copy, "UTF-8").useDelimiter("\\A").next());
        // Save stays disabled until the editor reports a change.
        assertFalse(screen.findViewById(R.id.save).isEnabled());
        NoteEditor editor = (NoteEditor) screen.findViewById(R.id.editor);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-callback://<p>meet at one</p>");
        screen.findViewById(R.id.save).performClick();
        // Saving uploads over the same file, so the server copy's version becomes 2.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return "2".equals(onServer(root, "meeting.leboxnote").version); }
        });
        // The note must not be saved as a new file with its extension added a second time.
        assertNull(onServer(root, "meeting.leboxnote.leboxnote"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyNoteOpenedAfterAnotherNoteOpensBlankNotWithTheOtherNotesText() throws Exception {
        // Opening a note with text first leaves that text in editor.html, where the empty note
        // must not pick it up.
        final Activity first = open(uploaded(root, "meeting.leboxnote", "<p>meet at noon</p>"));
        await(new Callable<Boolean>() {
            public Boolean call() { return first.findViewById(R.id.editor) != null; }
        });
        FileEntity empty = uploaded(root, "empty.leboxnote", "");
        // opened before, so its (empty) copy is already in the download folder
        File local = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), empty.pathType + empty.path);
        // Creates the empty local copy at the path built from this user's download folder plus
        // pathType and path.
        local.getParentFile().mkdirs();
        local.createNewFile();
        final Activity blank = open(empty);
        await(new Callable<Boolean>() {
            public Boolean call() { return blank.findViewById(R.id.editor) != null; }
        });
        String copy = new Scanner(new File(blank.getFilesDir(), "editor.html"), "UTF-8").useDelimiter("\\A").next();
        // The empty note's editor.html must hold the blank editor template, with its editable div,
        // and none of the first note's text.
        assertFalse(copy, copy.contains("meet at noon"));
        assertTrue(copy, copy.contains("<div id= \"editor\" contentEditable=\"true\""));
    }

    @Test
    public void aDocumentIsPreviewedOnTheServerAndAnEmptyOneIsNot() throws Exception {
        // A non-empty document must choose PreviewOWAActivity and load a page under the test
        // server's base URL, so the server renders the preview.
        final Activity doc = open(uploaded(root, "report.docx", "PK document body"));
        assertTrue(doc instanceof PreviewOWAActivity);
        final WebView web = (WebView) doc.findViewById(R.id.webview);
        await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(web).getLastLoadedUrl() != null; }
        });
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl()));

        // A zero-byte document loads nothing in the web view and shows the no-preview status text
        // instead.
        Activity empty = open(uploaded(root, "blank.docx", ""));
        assertNull(shadowOf((WebView) empty.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(empty.getString(R.string.text_null_file_no_preview),
                ((TextView) empty.findViewById(R.id.preview_status)).getText().toString());
    }

    /**
     * Searches depth first from v, checking v itself before its children in order. It returns the
     * first TextView whose text equals s exactly, or null when none matches.
     */
    private static View text(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View t = text(((android.view.ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }
}
