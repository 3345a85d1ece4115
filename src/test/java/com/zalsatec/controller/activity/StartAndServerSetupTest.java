/*
 * Drives the app's first screens through Robolectric against a local CloudServer that is started
 * for every test and stopped after it. Each test opens a screen with open(), acts on its views,
 * then reads the intent that screen started with next() and opens that intent as the following
 * screen, walking the chain by hand. A result that a picker screen returns is handed back to its
 * caller with receiveResult. ServerConfig and AppContext are process-wide, so each test sets what
 * it relies on before the first screen opens.
 */
package com.zalsatec.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.zalsatec.AppContext;
import com.zalsatec.CloudTestSupport;
import com.zalsatec.R;
import com.zalsatec.model.DataCenter;
import com.zalsatec.util.ServerConfig;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the launcher's routes, and the user setting up the server address. */
@RunWith(RobolectricTestRunner.class)
public class StartAndServerSetupTest {
    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so screens that check runtime permissions
        // take their normal path instead of asking for them.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = CloudTestSupport.startServer();
        AppContext.isLogin = false;   // a fresh start: the app's statics outlive a test in the same sandbox
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Pops the oldest intent the activity started that has not been read yet, or null when none is
     * left, so each call moves one step along the chain.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume and makes the window visible, so views can be found
     * and clicked on return; a null intent leaves the activity with its default launch intent.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void noServerRoutesToSetupWhereTheTypedAddressIsSaved() {
        // An empty address is the no-server case that makes the launcher go to the setup help
        // screen.
        ServerConfig.getInstance().setServerAddress("");
        Intent toSetup = next(open(AppStart.class, null));
        assertEquals(ErweimaActivity.class.getName(), toSetup.getComponent().getClassName());

        ErweimaActivity help = open(ErweimaActivity.class, toSetup);
        help.findViewById(R.id.manual_operation).performClick();
        Intent toSettings = next(help);
        assertEquals(ServerSettingsActivity.class.getName(), toSettings.getComponent().getClassName());

        ServerSettingsActivity settings = open(ServerSettingsActivity.class, toSettings);
        EditText address = (EditText) settings.findViewById(R.id.edt_service_Address_Att);
        address.setText("127.0.0.1 server");   // the harmless mistake: no scheme, a space
        // Leaving the settings screen is the save step: back checks the typed address before
        // anything is stored.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.illegal_server_address_format), ShadowToast.getTextOfLatestToast());
        // The refused address leaves the stored one untouched, still the empty string set at the
        // start.
        assertEquals("", ServerConfig.getInstance().getServerAddress());

        // A trailing slash is accepted and stripped: the base URL plus "/" is saved as the base
        // URL alone, as the next assertions check.
        address.setText(server.getBaseUrl() + "/");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(server.getBaseUrl(), ServerConfig.getInstance().getServerAddress());
        assertEquals(AuthActivity.class.getName(), next(settings).getComponent().getClassName());
    }

    @Test
    public void signedInStartOpensTheMainScreen() throws Exception {
        // Signing in first sets the state the launcher reads, so it skips setup and sign-in and
        // goes straight to the main screen.
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        Intent intent = next(open(AppStart.class, null));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(open(MainActivity.class, intent).findViewById(R.id.content) != null);
    }

    @Test
    public void regionPickedOnTheSignInScreenComesBack() {
        AuthActivity auth = open(AuthActivity.class, null);
        auth.findViewById(R.id.foreign_region_code).performClick();
        Intent pick = next(auth);
        assertEquals(RegionSelectorActivity.class.getName(), pick.getComponent().getClassName());
        RegionSelectorActivity regions = open(RegionSelectorActivity.class, pick);
        regions.findViewById(R.id.rl_hongkong).performClick();
        assertTrue(regions.isFinishing());
        // The picker's result code and intent are handed to the sign-in screen by hand, in the way
        // onActivityResult would get them once the picker finishes.
        shadowOf(auth).receiveResult(pick, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("+852", ((TextView) auth.findViewById(R.id.foreign_region_code)).getText().toString());
    }

    @Test
    public void aTapBesideTheCommonRegionsKeepsTheRegionListOpen() {
        RegionSelectorActivity regions = open(RegionSelectorActivity.class, new Intent(app, RegionSelectorActivity.class));
        ListView list = (ListView) regions.findViewById(R.id.city_list);
        // Clicks position 0 with id 0; that row must not count as a pick, so the screen keeps
        // running.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(regions.isFinishing());
    }

    @Test
    public void dataCenterPickedFromTheServersList() throws Exception {
        assertEquals("success", CloudTestSupport.signIn("alice@example.com", "alice123"));
        final DataCenterActivity screen = open(DataCenterActivity.class, new Intent(app, DataCenterActivity.class));
        final ListView list = (ListView) screen.findViewById(R.id.lv_data_center_listview);
        // The list is filled from the server in the background, so the test waits until at least
        // one data center is shown before it reads row 0.
        CloudTestSupport.await(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() > 0; }
        });
        DataCenter first = (DataCenter) list.getAdapter().getItem(0);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();   // the list redraws its rows, marking the pick
        // Back ends the screen with the chosen data center as a serializable extra; its id and
        // name must match the row that was clicked.
        screen.onBackPressed();
        DataCenter picked = (DataCenter) shadowOf(screen).getResultIntent().getSerializableExtra("box_intent_select_data_center");
        assertEquals(first.id, picked.id);
        assertEquals(first.name, picked.name);
    }
}
