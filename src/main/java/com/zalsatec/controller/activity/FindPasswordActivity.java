/*
 * Shows the server's password-recovery web page in a WebView and closes when the page reports
 * success or when the page allows going back. onCreate configures the WebView, registers a
 * JavaScript bridge named FindPassword and loads the page URL, adding a phone query when asked.
 * The toolbar back arrow and the system back key both go through goBack, which asks the page
 * whether it handles the back step itself before finishing.
 */
package com.zalsatec.controller.activity;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.ServerConfig;

public class FindPasswordActivity extends BaseKickActivity {
    /**
     * Value of the intent's "type" extra that switches the loaded page to its phone variant.
     */
    public static final String FIND_TYPE_MOBILE = "TYPE_MOBILE";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_activity_regist);

        String from = "";
        String type = this.getIntent().getStringExtra("type");
        // Only an exact match adds the query; a missing or different type loads the plain page,
        // i.e. the server URL followed by "/user/find_password".
        if (type != null && type.equals(FIND_TYPE_MOBILE)) {
            from = "?from=phone";
        }

        webView = (WebView) this.findViewById(R.id.wv_html5);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Page scripts reach JsInterface through the global object FindPassword, e.g. by calling
        // FindPassword.findPasswordSucceed() to close this screen.
        webView.addJavascriptInterface(new JsInterface(), "FindPassword");//设置Html和Js交互
        webView.setWebViewClient(new SslWebViewClient()); //使用SslWebViewClient
        webView.loadUrl(ServerConfig.getInstance().getServerUrl() + "/user/find_password" + from);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // evaluateJavascript exists only from API 19, so older devices finish at once without
        // asking the page.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // The page's answer comes back asynchronously as a JSON-encoded string, so a
                // script returning the boolean false arrives as the text "false".
                this.webView.evaluateJavascript("javascript:window._canGoBack()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        this.handleCanGoBack((String) value);
                    }

                    public void handleCanGoBack(String result) {
                        // Only "false" keeps the activity open and leaves the back step to the
                        // page; any other result, including null, closes the screen.
                        if (result != null && result.equals("false")) {
                            return;
                        }
                        FindPasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                FindPasswordActivity.this.finish();
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                // If the call throws, the screen still closes so the back button never does
                // nothing.
                System.out.println(ex.getMessage());
                FindPasswordActivity.this.finish();
            }
        } else {
            FindPasswordActivity.this.finish();
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void findPasswordSucceed() {
            FindPasswordActivity.this.finish();
        }
    }


    @Override
    // 清除之前加载的网页
    protected void onDestroy() {
        super.onDestroy();

        // Drops navigation history, remembered SSL decisions and the cache, with true also
        // deleting disk cache files, so the next visit starts fresh.
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.clearCache(true);
        webView.removeAllViews();
    }

    static class SslWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // 证书无效时拒绝加载
        }

        /**
         * Every link the page follows loads in this same WebView instead of being handed to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


}
