package com.zalsatec.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.AppContext;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs after sign-in, each showing what the server holds and sending the user's actions to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainTabsTest {
    private CloudServer server;
    private MainActivity main;
    private final ApiRequestClient api = new ApiRequestClient();

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        api.createDir(root(), "Reports", -100);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setExitApp(false);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void browseShowsServerFoldersAndOpensOne() throws Exception {
        tab(100);
        final View page = main.getCurrentFragment().getView();
        waitFor(page, "Reports");
        click(page, "Reports");
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Reports".equals(((TextView) page.findViewById(R.id.current_directory)).getText().toString());
            }
        });
    }

    @Test
    public void collectedFolderShowsOnFavoritesPage() throws Exception {
        tab(100);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "Reports");
        rowOf(page, "Reports").findViewById(R.id.folder_show_bottom_collection).performClick();
        idle();
        tab(101);
        View common = main.getCurrentFragment().getView();
        common.findViewById(R.id.rb_collection).performClick();
        waitFor(common, "Reports");
    }

    @Test
    public void settingsShowsAccountAndSignsOut() throws Exception {
        tab(103);
        View page = main.getCurrentFragment().getView();
        waitFor(page, "Alice");
        page.findViewById(R.id.logoutbtn).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.ok));
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!AppContext.isLogin);
    }

    // --- helpers -------------------------------------------------------------------------------

    private static FileEntity root() {
        FileEntity e = new FileEntity();
        e.path = "/";
        e.pathType = "ent";
        return e;
    }

    private String serverNames(String path) throws Exception {
        JSONObject json = api.listFilesByPath(path, "ent", 0, 100, null, null, false);
        return String.valueOf(json.optJSONArray("content"));
    }

    private void tab(int id) {
        main.findViewById(R.id.bottom_bar).findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(final View root, final String text) throws Exception {
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
    }

    private static View rowOf(View root, String name) {
        View v = findText(root, name);
        assertNotNull(name, v);
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        return v;
    }

    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        idle();
    }





    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
