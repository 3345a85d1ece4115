/*
 * Hosts the server's message box page in a WebView and exposes native actions to its script under
 * the name BoxMessage: opening a message's folder or notice detail, closing the screen and showing
 * a share link. Before loading, the WebView cookie store is cleared and refilled with the language
 * parameter and the login cookies, so the page is requested with the app's session. Links to the
 * server stay in the WebView, mailto links go to an email app chooser, and other links are handed
 * to whatever app handles them. Back first closes the share-link menus, then steps back through
 * web history, and leaves the screen once on the message box page.
 */
package com.zalsatec.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.RequestParser;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.Notice;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends BaseKickActivity implements LinkActionListener{
    private String messageUrl;
    private WebView webView;
    private ShareLinkController shareLinkController;
    private RelativeLayout shareLinkView;
    private FileActionController messageController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_new_message);

        shareLinkView = (RelativeLayout) findViewById(R.id.rel_share_link_view);
        shareLinkController = new ShareLinkController(NewMessageActivity.this, shareLinkView);
        shareLinkController.setListener(this);
        messageController = new FileActionController(this, null);
        webView = (WebView)findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // This user agent is replaced by the later setUserAgentString call below, since each call
        // overwrites the previous value.
        webSettings.setUserAgentString(RequestParser.getUserAgent());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36 LDClientAndroid");
        // Page script reaches the JsBridge methods as window.BoxMessage.filePreview, toBack and
        // toShareLink.
        webView.addJavascriptInterface(new JsBridge(), "BoxMessage");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new TrustingWebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links cannot load in the WebView, so they are sent to an email app
                // through a chooser.
                if (url.startsWith("mailto:")){
                    Uri uri = Uri.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(emailIntent,
                            getResources().getString(R.string.choose_email_app)));
                    return true;
                }
                // Links outside the server open in an external app. A link no app can handle is
                // only logged, and returning true keeps it from loading here.
                if (!isServerUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Server links fall through to TrustingWebViewClient, which loads them in this
                // same WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        messageUrl = ServerConfig.getInstance().getServerUrl()+"/mobile/messageBox.html";
        // Cookies must be in place before loadUrl, or the first page request would go out without
        // the login session.
        synchronousWebCookies(this, ServerConfig.getInstance().getServerUrl());
        webView.loadUrl(messageUrl);
    }

    private boolean isServerUrl(String url) {
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(ServerConfig.getInstance().getServerUrl());
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(server.getHost())
                && target.getPort() == server.getPort();
    }

    private class JsBridge {
        @JavascriptInterface
        public void filePreview(String message) {
            if (StringUtils.isEmpty(message)){
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(message);
                String category = jsonObject.optString("category");
                String url = jsonObject.optString("url");
                // Captured so the notice detail callback can stamp the Notice with the message's
                // time, which the server result does not supply.
                final String ctime = jsonObject.optString("ctime");
                messageController.openMessage(category, url, new FileActionController.MessageOpenCallback() {
                    @Override
                    public void onOpenFolder(FileEntity file) {
                        Intent intent = new Intent(NewMessageActivity.this, FileBrowserActivity.class);
                        intent.putExtra("OpenFolder", file);
                        intent.putExtra("box_intent_has_message_button", false);
                        startActivity(intent);
                    }

                    @Override
                    public void onNoticeDetail(JSONObject result) {
                        Notice notice = new Notice();
                        notice.setCtime(ctime);
                        notice.setTitle(result.optString("title"));
                        notice.setBody(result.optString("body"));
                        Intent intent = new Intent(NewMessageActivity.this, NoticeDetailActivity.class);
                        intent.putExtra("notice_info", notice);
                        startActivity(intent);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void toBack(){
            finish();
        }

        @JavascriptInterface
        public void toShareLink(String extraInfo){
            try {
                final JSONObject jsonObject = new JSONObject(extraInfo);
                final LinkInfo linkInfo = LinkInfo.fromJson(jsonObject);
                messageController.getFileInfo(jsonObject.optInt("neid"), new FileActionController.FileInfoCallback() {
                    @Override
                    public void onFileInfo(final FileEntity file) {
                        linkInfo.file = file;
                        shareLinkController.showShareLinkInfo(linkInfo);
                        shareLinkController.resetMenus();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void synchronousWebCookies(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Creates the sync manager before use; the sync() below depends on that instance existing.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // All existing cookies are dropped first, so the store ends up holding only the language
        // cookie and the login cookies set below.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieManager.setCookie(url, ""+RequestParser.getLanguageParam());
        String cookies = AppContext.mLoginCookieInfo;
        // The login cookie string is split on ';' and each piece is set separately. For example,
        // "a=1; b=2" is stored as "a=1" and " b=2".
        String[] cookiesInfo = cookies.split(";");
        for (String temp : cookiesInfo){
            cookieManager.setCookie(url, temp);
        }
        CookieSyncManager.getInstance().sync();
        Log.i("newCookie", "cookies synchronized");
    }

    @Override
    public void toLinkInfo(LinkInfo linkInfo) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.clearHistory();
        webView.clearSslPreferences();
        // true also deletes the cache files on disk, not only the in-memory cache.
        webView.clearCache(true);
        webView.removeAllViews();
    }

    @Override
    public void onBackPressed() {
        // An open share-link menu takes the back press first and closes without leaving the page.
        if (shareLinkController.isMenuShowing()){
            shareLinkController.dismissMenus();
        }else {
            if (webView.canGoBack()){
                // Once the WebView is on the message box page, back leaves the activity even
                // though it still has history to return to.
                if (webView.getUrl().contains(messageUrl)){
                    super.onBackPressed();
                }else {
                    webView.goBack();
                }
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreateCommonLink(FileEntity file) {

    }

    @Override
    public void onHistoryLink(FileEntity file) {

    }

    @Override
    public void onCreateSecurityLink(FileEntity file) {

    }

    @Override
    public void startBottomButtonToDisplay() {

    }

    @Override
    public void finishBottomButtonDisplaying() {

    }

    /**
     * Base WebViewClient for this screen. It loads every URL in the same view and stops any page
     * that reports an SSL error.
     */
    static class TrustingWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // cancel() aborts the load, so a page with a certificate error is not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
