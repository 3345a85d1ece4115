/*
 * Shows the server's user agreement page in a WebView with zoom, DOM storage and file access
 * turned off. initViews sets the title, configures the WebView and then loads the page. The
 * WebView pauses and resumes with the activity, and onDestroy clears it and then destroys it.
 */
package com.zalsatec.controller.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.CommonUtils;

public class UserAgreementActivity extends BaseKickActivity {

    private TextView titleTV;
    private ImageView backIV;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_useragreement_acitivty);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseWebView ends with destroy, so nothing may use webView after this point.
        releaseWebView();
        System.gc();
    }

    /**
     * 销毁WebView,释放内存
     */
    private void releaseWebView() {
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.clearCache(true);
        webView.removeAllViews();
        // The clearing calls come first because the WebView cannot be used once destroyed.
        webView.destroy();
    }


    private void initViews() {

        titleTV = (TextView) findViewById(R.id.common_title);
        titleTV.setText(R.string.setting_about_user_protocal);

        backIV = (ImageView) findViewById(R.id.common_back);
        webView = (WebView) findViewById(R.id.webview);

        configureWebView();
        loadAgreement();

        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 配置WebView
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);            //支持js
        settings.setSupportZoom(false);                 //不支持缩放
        settings.setBuiltInZoomControls(false);         //不使用内置的缩放控件
        settings.setDisplayZoomControls(false);         //隐藏原生的缩放控件
        settings.setDomStorageEnabled(false);           //关闭本地DOM存储
        settings.setAllowFileAccess(false);             //禁止加载本地文件 file://

        //触摸焦点起作用
        webView.requestFocus();

        webView.setWebViewClient(new AgreementWebViewClient());
    }

    /**
     * 加载协议地址
     */
    private void loadAgreement() {
        // 3 表示无网络连接
        if(CommonUtils.getNetworkType(this) != 3) {
            // The address is the configured server base URL with /agreement.html appended; when
            // offline nothing is loaded and only a toast appears.
            String loadUrl = ServerConfig.getInstance().getBaseUrl() +  "/agreement.html";
            webView.loadUrl(loadUrl);
        }else{
            Toast.makeText(this, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    static class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load and leaves the page blank.
            handler.cancel();
        }
    }
}
