/*
 * Hosts the web registration page in the inherited WebView and turns its outcome into an activity
 * result. The page's script calls Regist.registSucceed with the new credentials, which finishes
 * with result 601. The back button and back key ask the page, through window._canGoBack, whether
 * to leave; the activity finishes with 602 unless the page answers false.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.zalsatec.util.ServerConfig;

public class RegistActivity extends BaseWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is registered before loadUrl, so the page's script finds the Regist object
        // when it runs.
        mWebView.addJavascriptInterface(new RegistJsBridge(), "Regist");
        mWebView.loadUrl(ServerConfig.getInstance().getServerUrl() + "/user/reg?from_type=Android");

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initViews();
            }
        });
    }

    @Override
    public void onBackPressed() {
        initViews();
    }

    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mWebView.evaluateJavascript("javascript:window._canGoBack()", new ValueCallback() {

                    @Override
                    public void onReceiveValue(Object value) {
                        // evaluateJavascript delivers the script result JSON-encoded: a JS false
                        // arrives as the string "false", while any other result, such as "null"
                        // from an undefined function, lets the activity finish.
                        handleCanGoBack((String) value);
                    }

                    /**
                     * Leaves the page unless the web page reports "false".
                     */
                    public void handleCanGoBack(String value) {
                        if (value != null && value.equals("false")) {

                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finishRegist();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                System.out.println(e.getMessage());
                finishRegist();
            }
        } else {
            // Below KitKat there is no evaluateJavascript, so back leaves without consulting the
            // page.
            finishRegist();
        }
    }

    private void finishRegist() {
        setResult(602);
        finish();
    }

    private class RegistJsBridge {
        @JavascriptInterface
        public void registSucceed(String username, String password) {
            // The credentials return to the caller as extras on the result intent; setResult does
            // not start the AuthActivity named on it.
            Intent intent = new Intent(RegistActivity.this, AuthActivity.class);
            intent.putExtra("box_intent_regist_username", username);
            intent.putExtra("box_intent_regist_password", password);
            setResult(601, intent);
            finish();
        }
    }
}
