/*
 * Holds the current session cookie and one shared OkHttpClient. Its interceptor stamps every
 * request with a custom User-Agent and a Cookie header built from that session. setSession clears
 * and flushes the WebView cookie store, then swaps the stored cookie; the session getter and
 * setter share the class lock. Until a session is set, the Cookie header carries an empty id.
 */
package com.zalsatec.util.session;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import com.zalsatec.AppContext;
import com.zalsatec.util.FileUtils;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.io.IOException;

public class SessionManager {
    private static Cookie session = null;
    /**
     * Built once when the class loads, from the app version, device model and SDK level, so
     * AppContext must be ready first.
     */
    private static final String userAgent = buildUserAgent(AppContext.getInstance());
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // The Cookie header is read at request time and replaces any the caller set,
                    // so a later setSession affects all following requests.
                    Response response
                            = chain.proceed(
                                    chain.request()
                                            .newBuilder()
                                            .removeHeader("User-Agent")
                                            .header("User-Agent", userAgent)
                                            .header("Cookie", getSessionCookie())
                                            .build()
                            );
                    return response;
                }
            })
            .retryOnConnectionFailure(true)
            .build();

    private static String buildUserAgent(Context context) {
        return "LDClientAndroid_" + FileUtils.getVersionName(context)
                + "_" + Build.MODEL + "_SDK" + Build.VERSION.SDK_INT;
    }

    /**
     * Empty, so calling it only triggers the class's static initialization.
     */
    public static void prepare() {

    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static String getSessionCookie() {
        return String.format("X-LENOVO-SESS-ID=%s", getSessionId());
    }

    private synchronized static String getSessionId() {
        return session != null ? session.value() : "";
    }

    public synchronized static void setSession(Cookie session, String domain) {
        // All WebView cookies are cleared before the new session is stored, so pages in a WebView
        // lose their earlier cookies.
        CookieManager.getInstance().removeAllCookie();
        flushCookies();
        SessionManager.session = session;
    }

    /**
     * Only the value varies, and the cookie is not stored here; pass it to setSession to use it.
     */
    public static Cookie createSession(String id) {
        return new Cookie.Builder()
                .domain("lenvovcloud")
                .name("X-LENOVO-SESS-ID")
                .value(id)
                .build();
    }

    public static void flushCookies() {
        // API 21 and above flush the WebView CookieManager; older versions sync through the
        // imported CookieSyncManager.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

}
