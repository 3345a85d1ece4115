/*
 * Opens files uploaded to the server the way the file list does, and checks the preview screen
 * each type reaches: text, video, 3D model and CAD. open builds a plain activity as the launcher,
 * lets FileActionHelper.openFile start the preview, and builds the started screen from its intent.
 * Loading finishes later, so each test awaits a view or state before asserting. read fetches a
 * URL's whole body, which lets the tests compare what a screen points at with the bytes uploaded.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.brivato.android.BrivatoCadFilesActivity;
import com.rensabex.MyCADView;
import com.zalsatec.R;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.RequestParser;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 13 (previews) and 21 (CAD): a file from the server opens in the screen for its type. */
public class PreviewScreensTest extends SignedInScreenTest {

    /** Opens the server file as the file list does, and returns the preview screen it starts. */
    private Activity open(FileEntity file) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        FileActionHelper.openFile(list, root, file, false, false);
        Intent next = shadowOf(list).getNextStartedActivity();
        // The class named in the started intent is built with that intent, so any type's preview
        // comes out of this one helper.
        return Robolectric.buildActivity(asActivity(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> asActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test at once.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTextFileDownloadsAndShowsItsTextForEditing() throws Exception {
        final Activity screen = open(uploaded(root, "readme.txt", "first line"));
        assertTrue(screen instanceof PreviewTXTActivity);
        await(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.txt_content) != null; }
        });
        EditText text = (EditText) screen.findViewById(R.id.txt_content);
        assertEquals("first line", text.getText().toString());
        // The text view is enabled, so the content can be edited in place.
        assertTrue(text.isEnabled());
    }

    @Test
    public void aVideoOpensInTheVideoPreviewAndPlaysFromTheServer() throws Exception {
        final Activity screen = open(uploaded(root, "clip.mp4", "not really a video"));
        assertTrue(screen instanceof PreviewVideoActivity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                VideoView v = (VideoView) screen.findViewById(R.id.videoview);
                // The wait stops on either outcome, so a screen that finishes instead of playing
                // fails on the next assertion rather than timing out.
                return screen.isFinishing() || v != null && shadowOf(v).getVideoURIString() != null;
            }
        });
        assertFalse(screen.isFinishing());
        assertEquals("not really a video", read(shadowOf((VideoView) screen.findViewById(R.id.videoview)).getVideoURIString()));
    }

    @Test
    public void a3dModelPageNamesTheFileAndLinksItsBytes() throws Exception {
        final Activity screen = open(uploaded(root, "part.stl", "solid part"));
        assertTrue(screen instanceof Preview3DActivity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                WebView web = find(screen.findViewById(R.id.webView1), WebView.class);
                return web != null && shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // The page gets the session cookie in its address, and the log does not.
        String session = RequestParser.sessionCookie.substring(RequestParser.sessionCookie.indexOf('=') + 1);
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("SdkDemo")) assertFalse(line.msg, String.valueOf(line.msg).contains(session));
        String page = read(shadowOf(find(screen.findViewById(R.id.webView1), WebView.class)).getLastLoadedUrl());
        assertTrue(page, page.contains("<h3>part.stl</h3>"));
        // The greedy pattern keeps the last href in the page, and reading that link must return
        // the uploaded bytes.
        assertEquals("solid part", read(page.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1")));
    }

    private static String read(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next returns the full body.
        return new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void aCadFileReachesTheCadScreenWhichTheUnlicensedLibraryRefuses() throws Exception {
        final Activity preview = open(uploaded(root, "plan.dwg", "AC1015 drawing"));
        assertTrue(preview instanceof PreviewCADActivity);
        await(new Callable<Boolean>() {
            public Boolean call() { return preview.isFinishing(); }
        });
        // The CAD preview hands on by finishing and starting the CAD screen, whose intent is taken
        // here.
        Intent next = shadowOf(preview).getNextStartedActivity();
        final BrivatoCadFilesActivity cad = Robolectric.buildActivity(BrivatoCadFilesActivity.class, next).setup().get();
        // The CAD screen and its view open; the library has no licence key, so the drawing is refused.
        assertTrue(find(cad.getWindow().getDecorView(), MyCADView.class) != null);
        assertFalse(cad.isloadOk);
        assertTrue(cad.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling lets the failure toast show. Its text is read from its view when that is a
        // TextView, and otherwise from the shadow's text.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        assertEquals(cad.getString(R.string.cad_open_failed), toast.getView() instanceof android.widget.TextView
                ? ((android.widget.TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast());
    }
}
