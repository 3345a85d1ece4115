/*
 * Runs single sign-on in a WebView and turns the session that the login page reports into an app
 * login. onCreate reads the SSO URL and login type from ServerConfig, loads the page and registers
 * LoginJsBridge as BoxMessage. onPageStarted keeps currentPageUrl current so the bridge can check
 * which host is calling. When the page calls ThirdLoginSuccess with JSON holding a session, the
 * session is stored, set on RequestParser and handed to LoginFlow, whose success callback opens
 * MainActivity. For the "sso_redirect" type the back control is hidden and back presses follow a
 * press-twice-to-exit rule.
 */
package com.zalsatec.controller.activity.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.ActivityStack;
import com.zalsatec.network.RequestParser;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.ServerSettingsActivity;
import com.zalsatec.controller.login.LoginFlow;
import com.zalsatec.model.callback.LoginCallback;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.ClickGuard;
import com.zalsatec.util.crypto.CryptoUtils;
import com.zalsatec.util.helper.AppPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginWebActivity extends BaseFragmentActivity {
    private TextView titleView;
    private View backView;

    private LoginFlow loginFlow;
    private WebView webView;
    String url = "";
    /**
     * Holds the type read in onCreate; the value "sso_redirect" changes both the back control's
     * visibility and onBackPressed.
     */
    private String loginType = "";
    /**
     * The first back press in redirect mode sets this, and a timer clears it two seconds later; a
     * second press while it is set exits the app.
     */
    private boolean exiting = false;
    /**
     * onPageStarted writes this on the UI thread and LoginJsBridge reads it on the WebView's
     * bridge thread, which is why it is volatile.
     */
    private volatile String currentPageUrl = "";

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login_web);

        webView = (WebView) findViewById(R.id.user_login_webview);
        titleView = (TextView) findViewById(R.id.title_sso_server_setting);
        backView = findViewById(R.id.back);

        url = ServerConfig.getInstance().getSsoLoginUrl();
        loginType = ServerConfig.getInstance().getSsoLoginType();

        loginFlow = new LoginFlow();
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

        webView.addJavascriptInterface(new LoginJsBridge(), "BoxMessage");
        webView.setWebChromeClient(new WebChromeClient());
        // Keeps all navigation inside this WebView, records each page's URL as it starts loading,
        // and cancels any load whose certificate fails.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                currentPageUrl = url;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        Log.e("ThirdLogin url=", url);
        webView.loadUrl(url);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //快速点击，不做处理
                if (ClickGuard.isFastClick(v, 1500)) {
                    return;
                }
                // Opens server settings, then finishes this screen so it is removed from the back
                // stack.
                Intent intent = new Intent(ThirdLoginWebActivity.this, ServerSettingsActivity.class);
                startActivityForResult(intent, 1300);
                finish();
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the "sso_redirect" type hides the back control; every other type keeps it visible,
        // and back presses close the screen normally.
        if(loginType.equals("sso_redirect")){
            backView.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if(!loginType.equals("sso_redirect")){
            super.onBackPressed();
        } else {
            handleBackPress();
        }
    }

    /**
     * Returns true when the loaded page has the same host as the configured login URL, ignoring
     * letter case. A URL without a host, such as an empty string, always gives false.
     */
    private boolean isTrustedPage() {
        Uri page = Uri.parse(currentPageUrl == null ? "" : currentPageUrl);
        Uri login = Uri.parse(url == null ? "" : url);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(login.getHost());
    }

    /**
     * The first press shows the leave-again toast and sets exiting for 2000 ms. A second press
     * inside that window calls ActivityStack.exitApp. Presses at 0 s and 1.5 s exit the app, while
     * presses at 0 s and 2.5 s only show the toast twice.
     */
    private void handleBackPress() {
        if (!exiting) {
            exiting = true;
            Toast.makeText(this, getString(R.string.again_leave, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exiting = false;
                }
            }, 2000);
        } else {
            ActivityStack.getInstance().exitApp(this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Page script calls BoxMessage.ThirdLoginSuccess(json); a call made while the page's host
     * differs from the login URL's host is ignored.
     */
    class LoginJsBridge {
        @JavascriptInterface
        public void ThirdLoginSuccess(String action) {
            if (!isTrustedPage()) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(action);
                String session = jsonObject.optString("session");
                // The same session value is saved encrypted, set as the request session id and
                // kept as the stored password before LoginFlow runs.
                CryptoUtils.saveSession(CryptoUtils.encrypt(session), session);
                RequestParser.setSessionId(session);

                AppPreferences.getInstance().setPasswd(session);
                // Only a successful login does anything; every other outcome is empty, so on
                // failure the user stays on the SSO page.
                loginFlow.setCallback(new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        Intent intent = new Intent(ThirdLoginWebActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }

                    @Override
                    public void onAuthTypeReceived(String authType) {

                    }

                    @Override
                    public void onPathsReceived(String path, String externalPath) {

                    }

                    @Override
                    public void onAuthTypeUnsupported(String authType) {

                    }

                    @Override
                    public void onHostChanged(String host) {

                    }

                    @Override
                    public void onNetworkError() {

                    }

                    @Override
                    public void onAccountLocked() {

                    }

                    @Override
                    public void onLoginFailed() {

                    }

                    @Override
                    public void onLoginCancelled() {

                    }

                    @Override
                    public void onSessionExpired() {

                    }
                });
                loginFlow.start();
            } catch (JSONException e) {
                // If the page sends malformed JSON, the error is only printed and no login is
                // attempted.
                e.printStackTrace();
            }
        }
    }

}
