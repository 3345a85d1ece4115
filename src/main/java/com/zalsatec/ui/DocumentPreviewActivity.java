/*
 * Shows a server-rendered preview of a document in a WebView. onCreate reads the document path and
 * revision from the intent, sets up the views and starts a PreviewUrlTask. requestRedirectUrl
 * builds the preview_router URL, sends it with the session cookie, and returns the Location header
 * of a 302 reply instead of following the redirect. onDestroy wipes the WebView's history, SSL
 * choices and cache before destroying it.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.helper.AccountValidator;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.network.CacheManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class DocumentPreviewActivity extends Activity {
    WebView webView;
    private String path;
    private String rev;
    private String documentName;

    private TextView nameView;
    private ImageView closeButton;

    private ServerConfig serverConfig;

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_preview);
        nameView = (TextView) findViewById(R.id.document_name);
        nameView.setText(documentName);

        webView = (WebView) findViewById(R.id.preview_webview);
        webView.requestFocus();

        closeButton.setOnClickListener(new CloseClickListener(this));
    }

    private void loadPreview() {
        final PreviewUrlTask previewUrlTask = new PreviewUrlTask(this);
        previewUrlTask.execute();
    }

    private String buildPreviewUrl() {
        StringBuilder previewUrl = new StringBuilder();
        // Example: rev "7" gives <server>/preview_router?type=doc&root=databox&path=/<encoded
        // path>&rev=7. The rev is appended without encoding, and a null rev becomes the text
        // "null".
        String encodePath = AccountValidator.encodePath(path);
        previewUrl.append(serverConfig.getServerUrl());
        previewUrl.append("/preview_router");
        previewUrl.append("?type=doc");
        previewUrl.append("&root=databox");
        previewUrl.append("&path=/" + encodePath);
        previewUrl.append("&rev=" + rev);

        return previewUrl.toString();
    }

    /**
     * 主动获取重定向连接地址
     */
    final String requestRedirectUrl() throws IOException {
        String targetUrl = buildPreviewUrl();
        URL URLConn = new URL(targetUrl);
        // setFollowRedirects is static and turns off redirect following for HttpURLConnections
        // created later anywhere in the process; the per-instance call below also disables it for
        // this connection.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection conn = (HttpURLConnection) URLConn.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setReadTimeout(10 * 1000);
        // Connecting and reading each time out after 10 seconds, and a timeout surfaces as an
        // IOException.
        conn.setConnectTimeout(10 * 1000);
        conn.addRequestProperty("Cookie", getSessionCookie());
        // Only a 302 yields a URL; any other status, including other redirect codes, returns null.
        // The call blocks on network I/O, so it cannot run on the main thread.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            return conn.getHeaderField("Location");
        } else {
            return null;
        }
    }

    /**
     * 获取指定名字的cookie
     */
    private String getSessionCookie() {
        CookieStore cookieStore = CacheManager.getHttpClient().getCookieStore();
        if (cookieStore == null) {
            return "";
        }
        String sessionCookie = "";
        List<Cookie> cookies = cookieStore.getCookies();

        if (cookies == null || cookies.isEmpty()) {
            return sessionCookie;
        }

        // Takes the first cookie whose name matches case-insensitively and formats it as
        // name=value. The result is an empty string when there is no store, no cookies or no
        // matching name.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase("X-LENOVO-SESS-ID")) {
                sessionCookie = cookie.getName() + "=" + cookie.getValue();
                break;
            }
        }
        return sessionCookie;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_preview_view);

        Intent intent = this.getIntent();
        path = intent.getStringExtra("path");
        rev = intent.getStringExtra("rev");
        // The display name is derived from the path before initViews puts it on screen.
        documentName = AccountValidator.getFileName(path);

        serverConfig = ServerConfig.getInstance();
        initViews();
        loadPreview();
    }

    @Override
    protected void onDestroy() {
        webView.clearHistory();
        webView.clearSslPreferences();
        // clearCache(true) also removes the on-disk cache files. destroy comes last because the
        // WebView cannot be used after it.
        webView.clearCache(true);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
