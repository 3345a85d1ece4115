/*
 * Serves as a base activity for screens that show web content. It sets up a WebView with
 * JavaScript, wide viewport, file access and DOM storage enabled. A progress bar follows page
 * loading, and any SSL certificate error cancels the load. Every link opens inside the same view.
 * On destroy the view's history, SSL choices and cache are cleared. Subclasses load the page and
 * handle mBack.
 */
package com.zalsatec.controller.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

public class BaseWebViewActivity extends BaseKickActivity {
    public WebView mWebView;
    public ProgressBar mProgressBar;
    public ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_base_webview);
        initViews();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.wv_html5);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new UrlWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is shown and updated while progress is below 100 and hidden once it
                // reaches 100.
                if (newProgress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.clearHistory();
        mWebView.clearSslPreferences();
        // Passing true also deletes the cached files on disk, not only the in-memory cache.
        mWebView.clearCache(true);
        mWebView.removeAllViews();
    }

    class UrlWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //SSL证书校验失败时取消加载,不显示该网页内容
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView. Returning true tells the system the URL
            // is already handled, so no other app is asked to open it.
            view.loadUrl(url);
            return true;
        }
    }
}
