/*
 * Drives the search, comment, message-box and notice screens under Robolectric against a
 * CloudServer started for each test, with a test account signed in. setUp grants the permissions,
 * signs in, then reads the root listing and creates a "Reports" folder through ApiRequestClient.
 * The root and the folder are kept in fields and used by every test, both as intent extras for the
 * screens and as targets for server calls. Each test opens one activity through open, acts on its
 * views, and then checks two things: what the screen shows (toasts, list rows, the next started
 * activity) and what the server holds, read back through a new ApiRequestClient.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.comment.Comment;
import com.zalsatec.network.ApiRequestClient;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12, 14 and 16 with alice signed in: search, comments, messages and notices against the server. */
@RunWith(RobolectricTestRunner.class)
public class SearchCommentNoticeTest {
    private Application app;
    private CloudServer server;
    private FileEntity root;
    private FileEntity folder;

    @Before
    public void setUp() throws Exception {
        // The application Robolectric provides; it is used to build intents and to reach the
        // package manager.
        app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted up front, so permission checks in the
        // screens pass without a prompt.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = CloudTestSupport.startServer();
        // Checking the sign-in result here makes setUp fail at once if sign-in does not succeed,
        // rather than each test failing later.
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        ApiRequestClient api = new ApiRequestClient();
        // root is the parsed root listing of the "self" space. folder is "/Reports" created under
        // it, and several assertions expect exactly that path.
        root = FileEntity.fromJson(api.listFilesByPath("/", "self", 0, 100, null, null, false));
        folder = FileEntity.fromJson(api.createDir(root, "Reports", 0));
    }

    @After
    public void tearDown() throws Exception {
        // The anOlderPage test replaces server with a restarted instance, so this call stops
        // whichever instance is current.
        server.stop();
    }

    /**
     * Builds the activity from an intent that carries a single serializable extra and runs it
     * through setup. Screens that need no extra are opened with the key "x" and a null value.
     */
    private <T extends Activity> T open(Class<T> cls, String extra, Serializable value) {
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra(extra, value)).setup().get();
    }

    private static void enter(View field) {
        // Only the key-down event of Enter is sent. The toast and posting checks that follow
        // depend on the screens acting on that down event.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * The list fills from the server in the background, so this waits until the adapter holds at
     * least one row.
     */
    private static void awaitRows(final ListView list) throws Exception {
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() > 0; }
        });
    }

    @Test
    public void searchFindsTheFolderByName() throws Exception {
        // Adds a subfolder whose name also contains "repo". The query "repo" must then match both
        // "Reports" and "reports-old", so matching ignores case.
        new ApiRequestClient().createDir(folder, "reports-old", 0);
        AllSearchActivity search = open(AllSearchActivity.class, "folder", root);
        EditText input = (EditText) search.findViewById(R.id.edt_input);
        // With the input still empty, Enter is refused with the search_default toast.
        enter(input);
        assertEquals(search.getString(R.string.search_default), ShadowToast.getTextOfLatestToast());
        input.setText("repo");
        enter(input);
        if (search.findViewById(R.id.ll_search_type).getVisibility() == View.VISIBLE) {   // full-text search on: names only
            // If the search-type row is showing, this click chooses to search names only.
            search.findViewById(R.id.tv_key_no_contain_body_text).performClick();
        }
        ListView results = (ListView) search.findViewById(R.id.Search_ListView);
        awaitRows(results);
        // The expected order puts the folder itself at row 0 and its subfolder at row 1.
        assertEquals("/Reports", ((FileEntity) results.getAdapter().getItem(0)).path);
        assertEquals("/Reports/reports-old", ((FileEntity) results.getAdapter().getItem(1)).path);   // names only searches the subtree
        // Tapping row 0 must start FileBrowserActivity with the folder under "OpenFolder". The two
        // are compared by neid, not by object identity.
        shadowOf(results).performItemClick(0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(folder.neid, ((FileEntity) opened.getSerializableExtra("OpenFolder")).neid);
    }

    @Test
    public void postedCommentReachesTheServer() throws Exception {
        CommentActivity screen = open(CommentActivity.class, "currentFile", folder);
        EditText edit = (EditText) screen.findViewById(R.id.et_comment1);
        // Enter on an empty comment is refused with the comment_can_not_empty toast.
        enter(edit);
        assertEquals(screen.getString(R.string.comment_can_not_empty), ShadowToast.getTextOfLatestToast());
        edit.setText("Looks good");
        enter(edit);
        final ApiRequestClient api = new ApiRequestClient();
        // Posting happens in the background, so the test polls the server's comment list until it
        // is no longer empty.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return api.getFileComments(folder.neid, 50, 0).optJSONArray("comments").length() > 0; }
        });
        JSONArray comments = api.getFileComments(folder.neid, 50, 0).optJSONArray("comments");
        // Exactly one comment is expected, which shows that the earlier empty Enter posted
        // nothing.
        assertEquals(1, comments.length());
        assertEquals("Looks good", comments.getJSONObject(0).optString("content"));
    }

    @Test
    public void anOlderPageOfCommentsThatFailedToLoadIsAskedForAgain() throws Exception {
        // Creates 51 comments through the API, one more than the 50 rows the screen first shows.
        // That leaves exactly one older comment for the next page.
        for (int i = 0; i < 51; i++) new ApiRequestClient().createComment(folder.neid, "note " + i, "[]", -1, null);
        CommentActivity screen = open(CommentActivity.class, "currentFile", folder);
        final ListView list = (ListView) screen.findViewById(R.id.list_comments);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 50; }
        });
        // With the server down, the request for the older page fails.
        server.stop();
        scrollToTheTop(list);
        // The wait assumes a dialog was shown while the page loaded. It ends once that dialog is
        // no longer showing after the failure.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return !ShadowDialog.getLatestDialog().isShowing(); }
        });
        // restartServer returns a new instance, which is stored so tearDown stops it.
        server = CloudTestSupport.restartServer(server);
        // A second scroll to the top must ask for the same older page again. The count then goes
        // from 50 to 51 only if the failed page was not skipped.
        scrollToTheTop(list);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 51; }
        });
    }

    @Test
    public void aCommentWhoseWriterHasNoColourIsStillRead() throws Exception {
        // The creatorInfo object carries only uid and user_name. fromJson must still fill content
        // and userName.
        Comment comment = Comment.fromJson(new JSONObject("{\"id\":3,\"content\":\"ok\",\"creatorInfo\":{\"uid\":\"2\",\"user_name\":\"bob\"}}"));
        assertEquals("ok", comment.content);
        assertEquals("bob", comment.userName);
    }

    /**
     * Sets the selection to row 0 and lets the main looper apply it. It then calls the list's
     * scroll listener by hand with SCROLL_STATE_IDLE, the state a finished scroll reports.
     */
    private static void scrollToTheTop(ListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void messagesAndTheServersNoticeShow() throws Exception {
        // The third argument is a JSON array holding the signed-in user's id. The message list
        // below is then expected to show this comment.
        new ApiRequestClient().createComment(folder.neid, "see the figures", "[" + AppContext.userId + "]", -1, null);
        MessageActivity messages = open(MessageActivity.class, "x", null);
        ListView messageList = (ListView) messages.findViewById(R.id.lv_message);
        awaitRows(messageList);
        assertEquals("see the figures", ((com.zalsatec.model.message.NoticeItem) messageList.getAdapter().getItem(0)).content);
        final MessageActivity list = messages;
        // The folder may be opened only after background work, so the test peeks until an activity
        // has started before reading it.
        shadowOf(messageList).performItemClick(0);
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(list).peekNextStartedActivity() != null; }
        });
        assertEquals("/Reports", ((FileEntity) shadowOf(messages).getNextStartedActivity().getSerializableExtra("OpenFolder")).path);

        NoticeActivity notices = open(NoticeActivity.class, "x", null);
        ListView noticeList = (ListView) notices.findViewById(R.id.listview_notice);
        awaitRows(noticeList);
        // The server's notice list is expected to hold a notice titled "Welcome" at row 0.
        assertEquals("Welcome", ((com.zalsatec.model.Notice) noticeList.getAdapter().getItem(0)).getTitle());
        shadowOf(noticeList).performItemClick(0);
        assertEquals(NoticeDetailActivity.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
        final ApiRequestClient api = new ApiRequestClient();
        // After the notice is opened, the server's unread notices are polled until none remain.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return api.pullNotices(50, 0, "unread").optJSONArray("messages").length() == 0; }
        });
    }

    @Test
    public void messageBoxPageListsTheMessagesAsReadAndOpensOne() throws Exception {
        new ApiRequestClient().createComment(folder.neid, "see the figures", "[" + AppContext.userId + "]", -1, null);
        final NewMessageActivity box = open(NewMessageActivity.class, "x", null);
        WebView web = (WebView) box.findViewById(R.id.webview);
        // Fetches the page the WebView last loaded, as a string, through CloudTestSupport.web.
        String page = CloudTestSupport.web(shadowOf(web).getLastLoadedUrl(), null);
        // Captures the data-m attribute of the link that directly precedes the text " see the
        // figures".
        Matcher entry = Pattern.compile("data-m=\"([^\"]*)\">[^<]*</a> see the figures").matcher(page);
        assertTrue(page, entry.find());
        // Loading the page is expected to leave the account with no unread messages.
        assertEquals(0, new ApiRequestClient().getUnreadMsgs().optInt("num"));
        // a tap on the entry hands it to the screen, which opens the folder the message is about
        Object js = shadowOf(web).getJavascriptInterface("BoxMessage");
        // setAccessible lets the reflective call go through even when the interface's class is not
        // public.
        Method preview = js.getClass().getMethod("filePreview", String.class);
        preview.setAccessible(true);
        // Undoes HTML escaping of the attribute, and &amp; is replaced last on purpose. For
        // example, "&amp;quot;" passes the first three replacements unchanged and only then
        // becomes "&quot;", the literal text that was escaped. Replacing &amp; first would wrongly
        // turn it into a double quote.
        preview.invoke(js, entry.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&#39;", "'").replace("&amp;", "&"));
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(box).peekNextStartedActivity() != null; }
        });
        assertEquals("/Reports", ((FileEntity) shadowOf(box).getNextStartedActivity().getSerializableExtra("OpenFolder")).path);
    }
}
