/*
 * Previews a 3D file in an X5WebView by loading a server page whose query string carries the
 * file's details and the session cookie as encoded JSON. onCreate resolves the file, either
 * directly from the intent or rebuilt from a favorite entry, then posts MSG_INIT_UI with a 10 ms
 * delay. The handler then builds the web view, configures it and loads the URL from
 * buildPreviewUrl. The progress bar follows page progress and hides at 100, and onDestroy releases
 * the web view only if it was created.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalsatec.R;
import com.zalsatec.network.RequestParser;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.X5WebView;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 3D文件的预览
 *
 */
public class Preview3DActivity extends BaseKickActivity  {

    /**
     * Created by initWebView, so it stays null until the delayed MSG_INIT_UI message has been
     * handled.
     */
    private X5WebView webView;
    private ViewGroup container;
    private ProgressBar progressBar;
    private FileEntity file;
    public static final int MSG_INIT_UI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.layout_preview_3d);
        Intent data = getIntent();
        file = (FileEntity) data.getSerializableExtra("openFile_FileEntity");
        // Used when the intent has no FileEntity extra: the favorite entry is converted into a
        // FileEntity and refreshed before use.
        if (null == file) {
            FavoriteFile favoriteFile = (FavoriteFile) data.getSerializableExtra("openFile_Favorite");
            file = FileEntity.fromFavorite(favoriteFile);
            file.refresh();
        }
        progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        container = (ViewGroup) findViewById(R.id.webView1);
        // The delayed post makes the web view get built after onCreate returns, on the main thread
        // through handler.
        handler.sendEmptyMessageDelayed(MSG_INIT_UI, 10);
    }


    private void initWebView(){
        webView = new X5WebView(this, null);
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s)
            {
                super.onPageFinished(webView, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s)
            {
                // Returning false lets the web view load each link itself instead of handing it to
                // another app.
                return false;
            }
        });


        webView.setWebChromeClient(new com.tencent.smtt.sdk.WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult)
            {
                return super.onJsConfirm(webView, s, s1, jsResult);
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsAlert(null, s, s1, jsResult);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress)
            {
                super.onProgressChanged(webView, progress);
                Log.e("SdkDemo","progress:"+progress);
                progressBar.setProgress(progress);
                // Only an exact 100 hides the bar; lower values just update it.
                if(progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // Sets no upper limit on the app cache size.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // getDir with mode 0 returns app-private directories, created if absent, for cache,
        // database and geolocation data.
        settings.setAppCachePath(this.getDir("appcache", 0).getPath());
        settings.setDatabasePath(this.getDir("databases", 0).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", 0).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Measures only the loadUrl call, which returns before the page has loaded, not the full
        // page load.
        long time = System.currentTimeMillis();
        webView.loadUrl(buildPreviewUrl());
        Log.e("time-cost","cost time: " + (System.currentTimeMillis() - time));
    }

    /**
     * Serializes the file fields into a JSON object, encodes it with StringUtils.encodePath and
     * appends it after "?". If a put throws, the fields added before it are still sent. The size
     * is formatted text from StorageUtil.formatSize, not the raw byte count.
     */
    private String buildPreviewUrl() {
        JSONObject options = new JSONObject();
        String size = StorageUtil.formatSize(file.size);
        try {
            options.put("path", file.path);
            options.put("path_type", file.pathType);
            options.put("neid", file.neid);
            options.put("rev", file.rev);
            options.put("type_icon", "three_d");
            options.put("size", size);
            options.put("cookie", RequestParser.sessionCookie);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String param = options.toString();
        String preview3dUrl = ServerConfig.getInstance().getBaseUrl() + "/js/module/preview/preview_3d/preview_3d.html?" + StringUtils.encodePath(param);
        // The query carries the session cookie, so only the page address goes to the log.
        Log.e("SdkDemo","url:"+preview3dUrl.substring(0, preview3dUrl.indexOf('?')));
        return preview3dUrl;
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_INIT_UI triggers setup; other message codes fall through to the default
            // handling.
            if(msg.what == MSG_INIT_UI) {
                initWebView();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // webView is null if the activity ends before MSG_INIT_UI was handled.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

}
