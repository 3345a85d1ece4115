/*
 * Shows the server's /m/createFolderCatalog page in a WebView for the folder given in the
 * "folderInfo" extra, with the user's session sent as cookies. The URL carries the encoded folder
 * path and its path type. Cookies are cleared and rebuilt from the login info before the page
 * loads. The page can close this screen by calling toBack on the "BoxTemplateFolder" JavaScript
 * object.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.StringUtils;

public class CreateTemplateFolderActivity extends BaseKickActivity {
	private WebView webView;
	private RelativeLayout shareLinkView;
	private FileEntity folderInfo;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_new_message);
		folderInfo = (FileEntity) getIntent().getSerializableExtra("folderInfo");
		shareLinkView = (RelativeLayout) findViewById(R.id.rel_share_link_view);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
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
		webView.addJavascriptInterface(new TemplateFolderJsBridge(), "BoxTemplateFolder");
		url = ServerConfig.getInstance().getBaseUrl() + "/m/createFolderCatalog?path=" + StringUtils.encodePath(folderInfo.path) + "&path_type=" + folderInfo.pathType;
		synchronousWebCookies(this, ServerConfig.getInstance().getBaseUrl());
		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the web history, remembered SSL choices and the cache, including disk files, when
		// the screen is destroyed.
		webView.clearHistory();
		webView.clearSslPreferences();
		// 清除本地cache
		webView.clearCache(true);
		webView.removeAllViews();
	}

	/**
	 * Removes every existing cookie, then sets the language parameter and each ";"-separated piece
	 * of AppContext.mLoginCookieInfo for url before syncing; an empty url does nothing.
	 */
	public static void synchronousWebCookies(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
			cookieManager.setCookie(url, "" + RequestParser.getLanguageParam());
			String cookieValue = AppContext.mLoginCookieInfo;
			String[] cookieArray = cookieValue.split(";");
			for (String cookie : cookieArray) {
				cookieManager.setCookie(url, cookie);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen while the page shown still contains the starting URL; otherwise
		// it steps back through the web history.
		if (webView.canGoBack()) {
			if (webView.getUrl().contains(url)) {
				super.onBackPressed();
			} else {
				webView.goBack();// 返回前一个页面
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Exposed to page scripts as "BoxTemplateFolder"; its toBack method closes the activity.
	 */
	private class TemplateFolderJsBridge {
		@JavascriptInterface
		public void toBack() {
			finish();
		}
	}
}
