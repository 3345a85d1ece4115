/*
 * Shows a file preview in a WebView. onCreate reads the URL and title from the extras, initViews
 * binds the title text and back button, and setupWebView configures the view and loads the URL, or
 * a bundled asset page when no URL was given. synchronousWebCookies is a static helper that works
 * on the process-wide cookie store, not on this activity. It clears that store and then seeds it
 * for one URL with the language parameter and each login cookie.
 */
package com.zalsatec.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.RequestParser;
import com.zalsatec.controller.BaseKickActivity;

public class PreviewFileActivity extends BaseKickActivity implements View.OnClickListener {
    private WebView webView;
    private ImageView backButton;
    private String previewUrl;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_preview_file);

        // Without extras both fields stay null, which leaves the title empty and makes
        // setupWebView load the asset page.
        if (getIntent().getExtras() != null) {
            previewUrl = getIntent().getExtras().getString("preview_url");
            title = getIntent().getExtras().getString("preview_title");
        }
        // Must run first, because setupWebView reads the webView field that initViews assigns.
        initViews();
        setupWebView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        TextView textView = (TextView) findViewById(R.id.activity_title);
        textView.setText(title);
        webView = (WebView) findViewById(R.id.web_view);

        backButton.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setAllowFileAccess(true);
        setting.setDomStorageEnabled(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new TrustingWebViewClient());

        // A null or empty URL falls back to the local preview.html asset.
        if (!TextUtils.isEmpty(previewUrl)) {
            webView.loadUrl(previewUrl);
        } else {
            webView.loadUrl("file:///android_asset/preview.html");
        }
    }

    public static void synchronousWebCookies(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Both session and persistent cookies are removed, so no cookie from an earlier session
        // remains next to the ones set below.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        // Concatenating with an empty string turns whatever getLanguageParam returns into a
        // String.
        String uaStr = "" + RequestParser.getLanguageParam();
        cookieManager.setCookie(url, uaStr);

        // setCookie takes one cookie per call, so the stored login string is split at each ';'.
        // For example, "a=1; b=2" gives "a=1" and " b=2", leading space kept. The string must not
        // be null here.
        String[] cookieString = AppContext.mLoginCookieInfo.split(";");
        for (String cookie : cookieString) {
            cookieManager.setCookie(url, cookie);
        }

        // Pushes the cookies set above into persistent storage.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Despite its name, the client cancels every page with an SSL error, and onPageFinished adds
     * nothing to the default behaviour.
     */
    class TrustingWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // do not load pages whose certificate could not be verified
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
