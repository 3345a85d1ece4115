package com.zalsatec.util.session;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import b.ab;
import b.l;
import b.u;
import b.w;

import com.zalsatec.AppContext;
import com.zalsatec.util.FileUtils;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.io.IOException;

/**
 * Keeps the current session cookie and one shared HTTP client that stamps every request with it.
 */
public class SessionManager {
    private static l session = null;
    /**
     * Built once at class load, so the version, model and SDK are fixed for the life of the
     * process.
     */
    private static final String userAgent = buildUserAgent(AppContext.getInstance());
    private static final w httpClient = new w.a_2()
            .a(new u() {
                @Override
                public ab a(u.a_2 chain) throws IOException {
                    // The old User-Agent is removed before the app's own is set, so each request
                    // carries a single value. The Cookie header is read on every request, so a
                    // session change applies to later calls without rebuilding the client.
                    ab response
                            = chain.a(
                                    chain.a()
                                            .e()
                                            .b("User-Agent")
                                            .b("User-Agent", userAgent)
                                            .b("Cookie", getSessionCookie())
                                            .b()
                            );
                    return response;
                }
            })
            .a(true)
            .a();

    private static String buildUserAgent(Context context) {
        return "LDClientAndroid_" + FileUtils.getVersionName(context)
                + "_" + Build.MODEL + "_SDK" + Build.VERSION.SDK_INT;
    }

    public static void prepare() {

    }

    public static w getHttpClient() {
        return httpClient;
    }

    public static String getSessionCookie() {
        // With no session this still sends the cookie name with an empty value.
        return String.format("X-LENOVO-SESS-ID=%s", getSessionId());
    }

    /**
     * Synchronized with setSession so a reader never sees a half-replaced session.
     */
    private synchronized static String getSessionId() {
        return session != null ? session.b() : "";
    }

    public synchronized static void setSession(l session, String domain) {
        // WebView cookies are cleared and flushed before the new session is stored. The domain
        // argument is not used here.
        CookieManager.getInstance().removeAllCookie();
        flushCookies();
        SessionManager.session = session;
    }

    public static l createSession(String id) {
        return new l.a_2()
                .c("lenvovcloud")
                .a("X-LENOVO-SESS-ID")
                .b(id)
                .a();
    }

    public static void flushCookies() {
        // API 21 and up flush through CookieManager. Older systems sync through the X5
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

}
