/*
 * Opens a shared link in an embedded WebView and lets the page start downloads through a
 * JavaScript bridge. onCreate reads the link, file name, sharer and date from the launching Intent
 * and configures the WebView. It then either records the link as recently browsed, when
 * AppContext.isLogin is false, or copies the session cookies onto the link's URL, and only then
 * loads the page. Page scripts call BoxMessage.deliveryFileDownload or deliveryMultiFileDownload
 * with JSON, and every object ends up in downloadFile, which queues a TaskInfo on AppContext.
 * Same-host navigation stays in the WebView, other hosts go to an external viewer, and Back walks
 * the WebView history first.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLinkActivity extends Activity {
    private WebView webView;
    private String link;
    private String fileName;
    private String sharer;
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_webview);

        // Any missing extra comes back as null from getStringExtra, and link is later passed
        // directly to setCookie and loadUrl.
        link = getIntent().getStringExtra("box_intent_link_save");
        date = getIntent().getStringExtra("box_intent_link_date");
        sharer = getIntent().getStringExtra("box_intent_link_persion");
        fileName = getIntent().getStringExtra("box_intent_link_filename");

        webView = (WebView) findViewById(R.id.webview);
        TextView title = (TextView) findViewById(R.id.activity_title);
        ImageButton back = (ImageButton) findViewById(R.id.back);

        title.setText(R.string.title_show_link_activity);

        WebSettings localWebViewSettings = webView.getSettings();
        localWebViewSettings.setJavaScriptEnabled(true);//打开js支持
        localWebViewSettings.setUseWideViewPort(true);//打开页面时， 自适应屏幕
        localWebViewSettings.setAllowFileAccess(true);//启用或禁止WebView访问文件数据
        localWebViewSettings.setDomStorageEnabled(true);
        localWebViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A throwaway WebView supplies the platform's default user agent, so the agent from
        // RequestParser is appended to it rather than replacing it; this is set before any load so
        // every request carries the combined string.
        String originUA = new WebView(this).getSettings().getUserAgentString();
        String agent = RequestParser.getUserAgent();
        localWebViewSettings.setUserAgentString(originUA + agent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.clearCache(false);
        // Exposes DeliveryJsInterface to page scripts under the global name BoxMessage; only its
        // @JavascriptInterface methods are callable from JavaScript.
        webView.addJavascriptInterface(new DeliveryJsInterface(), "BoxMessage");
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Without a login the link is only stored as a recent record, and any failure there is
        // swallowed so the page still loads. With a login the cookies are set on the link's URL
        // before loadUrl, so the first request already carries them.
        if (!AppContext.isLogin) {
            try {
                saveLinkRecord();
            } catch (Exception e) {

            }
        } else {
            // Sets two cookies for the whole site path, a login marker and the session cookie from
            // SessionManager, and calls flushCookies before the page request is made.
            CookieManager.getInstance().setCookie(link, "is_login=true;path=/");
            CookieManager.getInstance().setCookie(link, SessionManager.getSessionCookie() + ";path=/");
            SessionManager.flushCookies();

        }
        webView.loadUrl(link);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * 添加为历史地址
     */
    private void saveLinkRecord() {
        // Builds the record from the Intent extras and the current user, with recentFileType and
        // fileType both 1 for link records. linkDate is the viewing time in whole seconds passed
        // to CommonUtils.formatDate; for example 12345678 ms becomes the string "12345".
        FavoriteFile ff = new FavoriteFile();
        ff.name = fileName;
        ff.path = link;
        ff.recentFileType = 1;
        ff.fileType = 1;
        ff.userId = AppContext.userId;
        ff.linkPerson = sharer;
        ff.linkDate = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000), "");
        FavoriteFile.markRecentlyBrowsed(ff);
    }

    @Override
    protected void onDestroy() {
        // Clears history, stored SSL choices and the cache including disk files, then detaches
        // child views.
        super.onDestroy();
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.clearCache(true);
        webView.removeAllViews();
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    static class LinkWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, so a page with an invalid certificate is
            // never shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Compares the target host with the host of the page now shown, ignoring case. A link
            // whose host differs only in letter case stays in the WebView. A different host, a
            // null current URL or a URL with no host is handed to ACTION_VIEW.
            String current = webView.getUrl();
            String host = Uri.parse(url).getHost();
            if (current != null && host != null && host.equalsIgnoreCase(Uri.parse(current).getHost())) {
                webView.loadUrl(url);
            } else {
                try {
                    // If no app can handle the URL, the exception is only logged and the tap does
                    // nothing.
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Returning true tells the WebView the navigation was handled here, including the
            // same-host case loaded explicitly above.
            return true;
        }
    }

    /**
     * Its methods run on a WebView background thread when page script calls BoxMessage. It is
     * non-static so it can reach downloadFile on the enclosing activity.
     */
    private class DeliveryJsInterface {
        @JavascriptInterface
        public void deliveryFileDownload(String json) {

            // The statistic is reported before parsing, so it counts even when the JSON is
            // malformed and nothing is queued.
            StatReporter.reportLinkToApp("download_link");
            try {
                JSONObject obj = new JSONObject(json);
                downloadFile(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void deliveryMultiFileDownload(String json) {
            StatReporter.reportLinkToApp("download_link");
            try {
                // Expects an array of the same objects deliveryFileDownload takes; a malformed
                // array is logged and the whole batch is dropped.
                JSONArray arr = new JSONArray(json);
                downloadFiles(arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps one page-supplied object to a download TaskInfo. path serves as both the task id and
     * remoteUrl, download_url is the fetch address, bytes gives the length and is_dir marks folder
     * tasks. Missing keys become empty strings, zero or false through the opt getters instead of
     * throwing.
     */
    public void downloadFile(JSONObject json_obj) {
        TaskInfo task = new TaskInfo();
        String name = json_obj.optString("path");
        task.id = name;
        task.direction = TaskInfo.Direction.D.name();
        task.linkDownloadUrl = json_obj.optString("download_url");
        task.rev = json_obj.optString("");
        task.length = json_obj.optInt("bytes");
        task.state = 1;
        task.hash = json_obj.optString("hash");
        task.uid = AppContext.userId;
        task.pathType = "Link";
        task.remoteUrl = json_obj.optString("path");
        task.reservedInt = 1;
        task.isUrlTask = 1;
        task.isFolderTask = json_obj.optBoolean("is_dir") ? 1 : 0;
        task.linkDeliveryCode = json_obj.optString("metadataDel");
        // The metadata URL is rewritten with the delivery code from metadataDel, so
        // linkDeliveryCode has to be assigned first.
        task.linkMetadataUrl = StringUtils.rewriteUrlPath(json_obj.optString("metadataUrl"), task.linkDeliveryCode);
        AppContext.getInstance().addTask(task);
    }

    public void downloadFiles(JSONArray jsonarray) {
        int length = jsonarray.length();
        // Each element is queued on its own; an element that is not an object is logged and
        // skipped without stopping the rest.
        for (int i = 0; i < length; i++) {
            try {
                JSONObject json_obj = jsonarray.getJSONObject(i);
                downloadFile(json_obj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView and closes the activity only
        // when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
