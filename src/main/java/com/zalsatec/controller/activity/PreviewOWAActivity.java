/*
 * Previews an office document in an Android WebView, loading either a preview address resolved by
 * the server or a page bundled with the app. onCreate rejects zero-byte files with an error view.
 * Otherwise initTitleBar inflates the layout, wires full-screen play controls for presentations
 * and configures the web view. It then either resolves the preview redirect in the background
 * (preview type "owa") or calls privateOfficePreview. Separately, each onStart for a
 * non-past-version file reruns the local edit conflict check in previewCommonFile. After the base
 * class reports the file covered, onFileCovered refetches the file record and reloads the preview.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * microsoft doc online preview. include past version
 */
public class PreviewOWAActivity extends BasePreviewActivity {

    private WebView webView;
    private ImageView playButton;
    private TextView overButton;

    private AppPreferences settingsManager = AppPreferences.getInstance();
    long lastRequestTime = 0;
    private boolean fullScreen = false;
    private final String modelPrefix = "SM-";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero-byte file gets the error view and no web view setup, so webView stays null and
        // the lifecycle methods skip it.
        if (currentFile.size == 0) {
            showErrorView(R.string.text_null_file_no_preview);
        } else {
            initTitleBar();
        }
    }

    /**
     * True only for presentation files; it decides whether the play and exit controls are wired.
     */
    private boolean initData() {
        if (FileTypeUtils.isPpt(currentFile.path)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Past versions skip the conflict check. It runs on every onStart, so it repeats whenever
        // the activity returns to the foreground.
        if (!mIsPastVersionPreview) {
            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
        System.gc();
    }

    @Override
    public void destroy() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearSslPreferences();
            // Passing true also clears the disk cache, not just memory.
            webView.clearCache(true);
            webView.removeAllViews();
        }
    }

    private void initViews() {
        // The conflict check compares hashes, so it runs once the file's record has its hash.
        if (!TextUtils.isEmpty(currentFile.hash)) {
            if (FileTypeUtils.needsSync(currentFile.path)) {
                FileActionHelper.syncCopies(currentFile);
            }

            previewCommonFile(currentFile);
        }
    }

    private void initTitleBar() {
        View.inflate(PreviewOWAActivity.this, R.layout.layout_preview_owa, container);
        webView = (WebView) findViewById(R.id.webview);
        if (initData()) {
            playButton = (ImageView) findViewById(R.id.play_ppt);
            overButton = (TextView) findViewById(R.id.over_ppt);
            // Both listeners share this one params object: play sets FLAG_FULLSCREEN in it and
            // exit clears the same flag, and each then writes it back to the window.
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(params);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    // Play switches to landscape, hides the header and footer, and swaps which of
                    // the two buttons is visible.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    dismissHeaderFooter();
                    playButton.setVisibility(View.GONE);
                    overButton.setVisibility(View.VISIBLE);

                }
            });
            overButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(params);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    // Exiting forces portrait rather than restoring the earlier orientation.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    showHeaderFooter();
                    playButton.setVisibility(View.VISIBLE);
                    overButton.setVisibility(View.GONE);
                }
            });
        }
        initIconView();
        // For preview type "owa" the address comes from the server redirect; any other type goes
        // through privateOfficePreview.
        if (settingsManager.getPreviewType().equals("owa")) {
            initFavoriteMenu();
        } else {
            privateOfficePreview();
        }
    }

    private void initIconView() {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.requestFocus();
        settings.setUseWideViewPort(true);
        // Desktop-only formats are requested with a desktop Chrome user agent string, so the
        // server sees a desktop browser.
        if (FileTypeUtils.isDesktopOnlyFormat(currentFile.path)) {
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36");
        }
        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.setWebViewClient(new SslCheckingWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an email app chooser instead of loading in the page. Every
                // other URL goes to the default handling, which loads it in this web view.
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.choose_email_app)));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

        });
    }

    private void initFavoriteMenu() {
        // The network call runs in doInBackground, and onPostExecute runs on the UI thread, where
        // the web view may be touched. Any exception is logged and yields null. A null or empty
        // result loads the bundled preview.html asset instead.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return resolveRedirect(params);
            }

            @Override
            protected void onPostExecute(String result) {
                applyResult(result);
            }

            protected String resolveRedirect(Void... params) {
                try {
                    return initDownloadingView();
                } catch (Exception e) {
                    Log.e("LenovoBox", e.getMessage(), e);
                }
                return null;
            }

            protected void applyResult(String result) {
                if (!TextUtils.isEmpty(result)) {
                    webView.loadUrl(result);
                } else {
                    webView.loadUrl("file:///android_asset/preview.html");
                }
            }
        }.execute();
    }

    /**
     * Requests the preview router address with the session cookie and reports where it redirects.
     * Redirect following is turned off per connection and also process-wide through the static
     * setFollowRedirects, so a 302 stays visible and its Location header is returned. Any other
     * status code yields null. Both timeouts are 10 seconds.
     */
    private String initDownloadingView() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        URL url = new URL(initDownloadDialog());
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        connection.addRequestProperty("Cookie", RequestParser.getCookieHeader());

        if (connection.getResponseCode() == 302) {
            return connection.getHeaderField("Location");
        }
        return null;
    }

    private String initDownloadDialog() {
        // Only the path goes through StringUtils.encodePath; path type, prefix neid, rev and neid
        // are appended as they are.
        return ServerConfig.getInstance().getPreviewBaseUrl() + "/preview_router?type=doc&root=databox&path=/" + StringUtils.encodePath(currentFile.path) + "&path_type=" + currentFile.pathType + "&prefix_neid=" + currentFile.prefixNeid + "&rev=" + currentFile.rev + "&neid=" + currentFile.neid;
    }

    class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            showLoadingPercent(newProgress);
            // At 100 the container is shown and the icon view hidden; smaller values only update
            // the percent.
            if (newProgress == 100) {
                container.setVisibility(View.VISIBLE);
                hideIconView();
            }
        }
    }

    /**
     * Compares three hashes: the one saved in the edit record, the remote file's, and one computed
     * from the local copy. With no local copy, a valid record is removed; with no valid record,
     * nothing is checked. If the record matches remote, only a differing local hash shows a
     * conflict. Otherwise remote has changed: a local hash equal to the record means only remote
     * changed, and equal to remote means both now match. In that last case the record is updated
     * with no dialog; any other local hash means both changed. Example: record H1, remote H2,
     * local H2 silently updates the record to H2.
     */
    public void previewCommonFile(FileEntity file) {
        EditFileInfo editInfo = EditFileInfo.findByPath(file.path, file.pathType, file.neid);
        File localFile = new File(settingsManager.getDownloadPosition(AppContext.userId), file.pathType + file.path);
        if (!localFile.exists()) {
            if (editInfo != null && editInfo.isValid()) {
                editInfo.remove();
            }
            return;
        }
        if (editInfo == null || !editInfo.isValid()) {
            return;
        }
        String localHash = FileHasher.hashFile(localFile);
        if (editInfo.hash.equals(file.hash)) {
            if (!editInfo.hash.equals(localHash)) {
                String dialogContent = getResources().getString(R.string.local_file_changed);
                conflictDialog.showConflict(file.getUserId(), file.getSpaceName(), dialogContent, file.path, file.pathType, file);
            }
        } else {
            String serviceMessage;
            if (editInfo.hash.equals(localHash)) {
                serviceMessage = getResources().getString(R.string.remote_file_changed);
            } else {
                if (file.hash.equals(localHash)) {
                    editInfo.hash = localHash;
                    editInfo.update();
                    return;
                }
                serviceMessage = getResources().getString(R.string.local_remote_changed);
            }
            conflictDialog.showConflict(file.getUserId(), file.getSpaceName(), serviceMessage, file.path, file.pathType, file);
        }
    }

    @Override
    protected void onFileCovered() {
        // The toast and dialog update run on the UI thread, while the refetch below starts right
        // away.
        PreviewOWAActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppContext.getInstance().showToast(R.string.update_cloud_success, Toast.LENGTH_LONG);
                PreviewOWAActivity.this.updateDownloadDialog(true);
            }
        });

        // Refetches this file's record. On HTTP 200 the first result replaces currentFile and is
        // saved, and for preview type "owa" the preview address is resolved again.
        AsyncOperationEngine.execute(new FileListTask(currentFile, 0, 0, "", "",
                false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> results) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    currentFile = results.get(0);
                    currentFile.saveOrUpdate();
                    if (settingsManager.getPreviewType().equals("owa")) {
                        initFavoriteMenu();
                    }
                }
            }
        }));
    }

    @Override
    public void progressException(final String errorMessage) {
        // The error dialog is updated on the UI thread, whichever thread reports the error.
        PreviewOWAActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDialog.showDownloadError(errorMessage);
            }
        });
    }

    /**
     * Static, so it keeps no reference to the activity; initIconView subclasses it to add mailto
     * handling on top of the certificate handling.
     */
    static class SslCheckingWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages whose certificate fails validation
            handler.cancel();
        }

    }
}
