/*
 * Runs RequestParser and ApiRequestClient, through the CloudApi interface, against a local server.
 * setUp starts a new server for every test and tearDown stops it, so no test sees another test's
 * sign-in or data. Each test reads the parsed JSONObject replies and their
 * RequestParser.responseCodeKey code. It also checks what the client leaves on the Robolectric
 * application: the broadcasts it sent and the toasts it showed.
 */
package com.zalsatec.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** RequestParser and ApiRequestClient against the cloud server stand-in: session, answer shapes, failures. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestClientTest {
    private CloudServer server;
    /**
     * One client instance serves every call in a test, yet it never signs in itself. The
     * assertions after CloudTestSupport.signIn expect it to use the session that helper obtained.
     */
    private final CloudApi api = new ApiRequestClient();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test. failedCallReturnsNullAndShowsItsMessage stops it early, and
        // tearDown then stops it a second time.
        server = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void sessionCookieIsSentAfterSignIn() throws Exception {
        // without a session the server's "Invalid session" is a session timeout: null and the broadcast
        assertNull(api.getSession());
        boolean timeout = false;
        // Every recorded broadcast is checked, and |= keeps the flag true once any of them carries
        // the timeout action, whatever else was sent and in whatever order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) timeout |= "box.zalsatec.session.timeout".equals(i.getAction());
        assertTrue(timeout);

        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        JSONObject sess = api.getSession();
        // The HTTP status sits in the parsed object under RequestParser.responseCodeKey, beside
        // the server's own fields such as quota.
        assertEquals(200, sess.getInt(RequestParser.responseCodeKey));
        assertTrue(sess.getLong("quota") > 0);
    }

    @Test
    public void answersKeepTheirShapeAndServerErrorsTheirMessage() throws Exception {
        CloudTestSupport.signIn("alice@example.com", "alice123");
        api.createFavoriteGroup("Work");
        // a top-level array arrives under "result"
        JSONArray groups = api.getFavoriteGroups().getJSONArray("result");
        // The last entry is read, so the test relies on the newly created group being listed last.
        assertEquals("Work", groups.getJSONObject(groups.length() - 1).getString("name"));

        FileEntity root = new FileEntity();
        root.path = "/";
        root.pathType = "ent";
        // The same name is created twice in the same folder. The first call gives 200 and the
        // second 409, and the failed call still returns an object carrying the server's message
        // rather than null.
        assertEquals(200, api.createDir(root, "Plans", -100).getInt(RequestParser.responseCodeKey));
        JSONObject clash = api.createDir(root, "Plans", -100);
        assertEquals(409, clash.getInt(RequestParser.responseCodeKey));
        assertTrue(clash.getString("message").length() > 0);
    }

    @Test
    public void failedCallReturnsNullAndShowsItsMessage() throws Exception {
        // With the server gone the request fails at the connection. Unlike a 409 answer, this case
        // gives null and a toast.
        server.stop();
        assertNull(api.listFilesByPath("/", "ent", 0, 50, "name", "asc", false));
        // Idling the main looper runs whatever the client posted to it, so the toast exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.request_faile), ShadowToast.getTextOfLatestToast());

        // with no network the call is not made and nothing is shown
        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the client's network check finds no
        // connection of either kind.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertNull(api.listFilesByPath("/", "ent", 0, 50, "name", "asc", false));
        shadowOf(Looper.getMainLooper()).idle();
        // Not even the request_faile toast appears, which shows the network check ends the call
        // before the failure path is reached.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
