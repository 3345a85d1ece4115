/*
 * Shows the server's password-setup page for a reset token in a WebView and closes itself when
 * that page reports it is done. onCreate builds the URL from the configured server address and the
 * "token" intent extra. It turns JavaScript on and file access and DOM storage off, then registers
 * PasswordResetJsBridge under the name BoxMessage. The page's script calls
 * BoxMessage.ThirdSetPwd(), which finishes the activity and returns the user to the screen beneath
 * it.
 */
package com.zalsatec.controller.activity.auth;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsatec.R;
import com.zalsatec.network.RequestParser;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.util.ServerConfig;

public class LoginResetPwdWebActivity extends BaseFragmentActivity {
    private View backView;

    private WebView webView;
    String url = "";
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_web);

        webView = (WebView) findViewById(R.id.user_reset_pwd_webview);
        backView = findViewById(R.id.back);

        url = ServerConfig.getInstance().getServerAddress() + "/user/setup_password?resetPwdToken="
                + getIntent().getStringExtra("token");

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString(RequestParser.getUserAgent());
        webView.addJavascriptInterface(new PasswordResetJsBridge(), "BoxMessage");
        webView.setWebChromeClient(new WebChromeClient());
        // Every link the page follows loads in this same WebView, and returning true means
        // navigation never passes to another app. Any certificate error cancels the load instead
        // of continuing it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        // the reset token is left out of the log
        Log.e("ThirdLogin url=", url.substring(0, url.lastIndexOf("?resetPwdToken=")));
        webView.loadUrl(url);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The base type requires onClick, but this screen attaches its listeners inline, so nothing
     * happens here.
     */
    @Override
    public void onClick(View v) {

    }

    class PasswordResetJsBridge {
        @JavascriptInterface
        public void ThirdSetPwd() {
            Log.e("ThirdSetPwd action=", "重置密码");
            finish();
        }
    }
}
