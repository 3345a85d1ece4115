/*
 * Gives the app's tests a running cloud server plus shared steps: start or restart the server on a
 * free loopback port with the app's server address pointed at it, sign in through LoginController,
 * and pump the main looper until a condition holds. It also fetches pages with the app's cookies,
 * creates folders and hands the transfer service's binder to the app. startServer must run before
 * restartServer, since the restart reuses the data directory it created.
 */
package com.zalsatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import cloudserver.CloudServer;

import com.zalsatec.controller.file.LoginController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.LoginListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.model.trans.internal.TransmissionService;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.util.ServerConfig;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test support: the cloud server stand-in in-process, the app's server setting pointed at it, a sign-in. */
public final class CloudTestSupport {

    /**
     * Set by startServer and reused by restartServer, so the restarted server sees what the first
     * one stored.
     */
    private static File dataDir;

    private CloudTestSupport() {
    }

    /** Starts the server on a free loopback port with the seed accounts, as the user would set it up. */
    public static CloudServer startServer() throws Exception {
        dataDir = Files.createTempDirectory("cloudserver").toFile();
        CloudServer server = CloudServer.start(0, dataDir, new File("stubs/cloudserver/seed.json"));
        // Points the app at this server; the port is chosen anew on each start, so restartServer
        // sets the address again.
        ServerConfig.getInstance().setServerAddress(server.getBaseUrl());
        return server;
    }

    /** Stops the server and starts it again on the data it stored, as when the stand-in is run again. */
    public static CloudServer restartServer(CloudServer server) throws Exception {
        server.stop();
        CloudServer again = CloudServer.start(0, dataDir, new File("stubs/cloudserver/seed.json"));
        ServerConfig.getInstance().setServerAddress(again.getBaseUrl());
        return again;
    }

    /** Signs in through the program's LoginController; returns the listener call that ended it. */
    public static String signIn(String user, String password) throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        LoginController login = new LoginController();
        login.setAuthType("auth_type_box");
        // Each callback records its own name. The value present when await sees one set is
        // returned, and a later callback overwrites it.
        login.setListener(new LoginListener() {
            public void onLoginSuccess() { result.set("success"); }
            public void onEmailUnchecked() { result.set("emailUnchecked"); }
            public void onAccountInvalid() { result.set("accountInvalid"); }
            public void onNeedAuth(String authId, String mobile) { result.set("needAuth"); }
            public void onLoginFailed() { result.set("failed"); }
            public void onAgentOutOfDate() { result.set("agentOutOfDate"); }
            public void onAutoLoginDisallowed() { result.set("autoLoginDisallowed"); }
            public void onDeviceNeedBind(String message) { result.set("deviceNeedBind"); }
            public void onPasswordExpired(String token) { result.set("passwordExpired"); }
        });
        login.login(user, password, "", "");
        // The controller answers through the main looper, which await idles; no answer within 20 s
        // fails with an AssertionError.
        await(new Callable<Boolean>() {
            public Boolean call() { return result.get() != null; }
        });
        return result.get();
    }

    /** Runs the main looper until the condition holds (the app's tasks answer on it), 20 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once without idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * What a screen's web view gets from the url with the cookies the screen set, or (with a form) what the page's
     * script gets when it posts the form's fields there; fails on an answer other than 200.
     */
    public static String web(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends the cookies CookieManager holds for this url, as a web view would.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        if (form != null) {
            // With doOutput set, writing the body turns the request into a POST; without a form it
            // stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes next() return the whole stream as one token; an empty body makes
        // it throw NoSuchElementException.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        if (c.getResponseCode() != 200) throw new AssertionError(body);
        return body;
    }

    /** Creates a folder at the top of the signed-in user's own space through the program's API client. */
    public static FileEntity createFolder(String name) {
        // A root entry in the user's own space ("self") is the parent passed to createDir, and the
        // JSON it returns becomes the returned entity.
        FileEntity root = new FileEntity();
        root.path = "/";
        root.pathType = "self";
        return FileEntity.fromJson(new ApiRequestClient().createDir(root, name, -100));
    }

    /**
     * The transfer service answers the app's bind with its binder, as on a device (Robolectric answers with none):
     * handed to the manager that AppContext bound at start, and to any later bind.
     */
    public static ServiceController<TransmissionService> connectTransfers() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, TransmissionService.class);
        // create() runs the service's onCreate before onBind is asked for the binder.
        ServiceController<TransmissionService> service = Robolectric.buildService(TransmissionService.class, bind).create();
        ComponentName name = new ComponentName(app, TransmissionService.class);
        IBinder binder = service.get().onBind(bind);
        // Registers the binder, so later bindService calls for this component receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        // The bind made at app start has already happened, so the manager is handed the binder
        // directly.
        TransmissionManager.getInstance().onServiceConnected(name, binder);
        return service;
    }
}
