/*
 * Builds the URLs and URIs the SDK posts to. Server hosts come, in order of precedence, from
 * AppInfoProvider, from custom hosts in the manifest meta-data, and from a forced server.
 * loadFromManifest must run first, because getMessageUrl relies on the server fields it sets. Each
 * getter picks its host again, rebuilds the cached string when the host is no longer in it, and
 * passes the result through switchScheme. The result therefore follows AppInfoProvider's https
 * setting. Backup and alternate getters draw a random host on each call. When the provider's host
 * list cannot be used, they fall back to the preset arrays.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.ServerIps;
import com.lenovo.lps.reaper.sdk.util.ServerUrls;

import java.net.URI;
import java.util.Random;

final class ServerUrlConfig {
	/**
	 * Fallback pool for backup post and report hosts when the provider's backup list cannot be
	 * indexed.
	 */
	private static final String[] presetReaperServers = ServerIps.serverIps;
	/**
	 * Fallback pool for the random alternate host when the provider's alternate list cannot be
	 * indexed.
	 */
	private static final String[] presetConfigServers = ServerUrls.urls;
	
	private Context context;
	
	/**
	 * 由ReaperConfig.isSystemReady()决定，选择另一组默认服务器
	 */
	private boolean overseas = false;
	/**
	 * When true, the config, did-sync, app-params and statis getters use a random alternate host
	 * instead of the config server; it starts false.
	 */
	private boolean useAltHost = false;
	/**
	 * pickServers applies forcedServer only when this flag is set and forcedServer is non-empty,
	 * and it then overrides every other choice.
	 */
	private boolean forceCustomServer = false;
	private String forcedServer = null;
	/**
	 * app在meta-data中自定义的服务器域名
	 */
	private boolean hasCustomReaperServer;
	private String customReaperServer;
	private boolean hasCustomConfigServer;
	private String customConfigServer;
	
	/**
	 * 最终使用的服务器，在loadFromManifest中初始化
	 */
	private String reaperServer;
	private String configServer;
	
	private String randomReaperServer;
	private String randomBackupServer;
	
	////////////定义SDK需要调用的服务端接口uri////////////
	private URI postUri;
	private URI backupPostUri;
	
	private URI reportUri;
	private URI backupReportUri;
	
	private String configUrl;
	private String configUrlAlt;
	private String messageUrl;
	private String didSyncUrl;
	private String didSyncUrlAlt;
	private String appParamsUrl;
	private String appParamsUrlAlt;
	private String statisUrl;
	private String statisUrlAlt;

	private String switchScheme(String url) {
		String sub = "";
		String replace = "";
		String originUrl = "";
		if (AppInfoProvider.getInstance().isHttpsEnabled()) { // 全部http转https
			if (url.startsWith("http")) {
				if (!url.startsWith("https")) {
					sub = "http";
					replace = "https";
				} else {
					return url;
				}
			} else { // 非http开头的直接返回
				return url;
			}
		} else { // 全部https转http
			if (url.startsWith("https")) {
				sub = "https";
				replace = "http";
			} else { // 非https开头的直接返回
				return url;
			}
		}

		originUrl = url.replaceFirst(sub, replace);
		return originUrl;
	}

	private String buildConfigUrl() {
		this.pickConfigServer();
		
		if (configUrl == null || !configUrl.contains(configServer)) {
			configUrl = new StringBuilder(configServer).append("/reaper/server/config2").toString();
		}
		configUrl = switchScheme(configUrl);
		return configUrl;
	}

	private String buildConfigUrlFromRandom() {
		this.pickRandomReaperServer();
		// Same rebuild-if-host-changed rule as buildConfigUrl, but against a host freshly drawn at
		// random, so a different draw forces a rebuild.
		if (configUrlAlt == null || !configUrlAlt.contains(randomReaperServer)) {
			configUrlAlt = new StringBuilder(randomReaperServer).append("/reaper/server/config2").toString();
		}
		configUrlAlt = switchScheme(configUrlAlt);
		return configUrlAlt;
	} 
	
	private String buildDidSyncUrl() {
		this.pickConfigServer();
		
		if (didSyncUrl == null || !didSyncUrl.contains(configServer)) {
			didSyncUrl = new StringBuilder(configServer).append("/reaper/server/didsync").toString();
		}
		didSyncUrl = switchScheme(didSyncUrl);
		return didSyncUrl;
	}

	private String buildDidSyncUrlFromRandom() {
		this.pickRandomReaperServer();
		if (didSyncUrlAlt == null || !didSyncUrlAlt.contains(randomReaperServer)) {
			didSyncUrlAlt = new StringBuffer(randomReaperServer).append("/reaper/server/didsync").toString();
		}
		didSyncUrlAlt = switchScheme(didSyncUrlAlt);
		return didSyncUrlAlt;
	}

	private String buildAppParamsUrl() {
		this.pickConfigServer();
		
		if (appParamsUrl == null || !appParamsUrl.contains(configServer)) {
			appParamsUrl = new StringBuilder(configServer).append("/reaper/server/appparams").toString();
		}
		appParamsUrl = switchScheme(appParamsUrl);
		return appParamsUrl;
	}

	private String buildAppParamsUrlFromRandom() {
		this.pickRandomReaperServer();
		if (appParamsUrlAlt == null || !appParamsUrlAlt.contains(randomReaperServer)) {
			appParamsUrlAlt = new StringBuffer(randomReaperServer).append("/reaper/server/appparams").toString();
		}
		appParamsUrlAlt = switchScheme(appParamsUrlAlt);
		return appParamsUrlAlt;
	}

	private String buildStatisUrl() {
		this.pickConfigServer();
		
		if (statisUrl == null || !statisUrl.contains(configServer)) {
			statisUrl = new StringBuilder(configServer).append("/reaper/server/statis").toString();
		}
		statisUrl = switchScheme(statisUrl);
		return statisUrl;
	}

	private String buildStatisUrlFromRandom() {
		this.pickRandomReaperServer();
		if (statisUrlAlt == null || !statisUrlAlt.contains(randomReaperServer)) {
			statisUrlAlt = new StringBuffer(randomReaperServer).append("/reaper/server/statis").toString();
		}
		statisUrlAlt = switchScheme(statisUrlAlt);
		return statisUrlAlt;
	}

	/**
	 * A null backup list throws NullPointerException and an empty one makes nextInt(0) throw
	 * IllegalArgumentException; both are caught and a preset host is drawn instead.
	 */
	private void pickRandomBackupServer() {
		String[] backupHosts = AppInfoProvider.getInstance().getBackupServers();
		try {
			randomBackupServer = backupHosts[new Random().nextInt(backupHosts.length)];
		} catch (Exception ex) {
			randomBackupServer = presetReaperServers[new Random().nextInt(presetReaperServers.length)];
		}
	}
	
	/**
	 * Later assignments win: the provider's server, then the manifest custom server if the
	 * provider allows it and it is non-empty, then the forced server.
	 */
	private void pickServers() {
		reaperServer = AppInfoProvider.getInstance().getReaperServer();
		if (AppInfoProvider.getInstance().isCustomServerAllowed() && !TextUtils.isEmpty(customReaperServer)) {
			reaperServer = customReaperServer;
		}
		
		if (forceCustomServer && !TextUtils.isEmpty(forcedServer)) {
			reaperServer = forcedServer;
		}
	}
	
	/**
	 * Same fallback rule as pickRandomBackupServer, but over the alternate hosts, falling back to
	 * the preset config servers.
	 */
	private void pickRandomReaperServer() {
		String[] reaperHosts = AppInfoProvider.getInstance().getAltServers();
		try {
			randomReaperServer = reaperHosts[new Random().nextInt(reaperHosts.length)];
		} catch (Exception ex) {
			randomReaperServer = presetConfigServers[new Random().nextInt(presetConfigServers.length)];
		}
	}
	
	/**
	 * The provider's config server is replaced by the manifest custom one only when custom servers
	 * are allowed and the value is non-empty.
	 */
	private void pickConfigServer() {
		configServer = AppInfoProvider.getInstance().getConfigServer();
		if (AppInfoProvider.getInstance().isCustomServerAllowed() && !TextUtils.isEmpty(customConfigServer)) {
			configServer = customConfigServer;
		}
	}
	
	public URI getPostUri() {
		this.pickServers();

		String urlStr = null;
		if (postUri == null || !postUri.toString().contains(reaperServer)) {
			urlStr = new StringBuilder(reaperServer).append("/reaper/server/post3").toString();
		}
		
		urlStr = urlStr != null ? urlStr : postUri.toString();
		urlStr = switchScheme(urlStr);
		// URI.create throws IllegalArgumentException if the host string makes the URL unparsable.
		postUri = URI.create(urlStr);
		return postUri;
	}

	public URI getBackupPostUri() {
		this.pickRandomBackupServer();

		String urlStr = null;
		// The host is redrawn at random on each call, so the cached URI is reused only when the
		// same host comes up again.
		if (backupPostUri == null || !backupPostUri.toString().contains(randomBackupServer)) {
			urlStr = new StringBuilder(randomBackupServer).append("/reaper/server/post3").toString();
		}

		urlStr = urlStr != null ? urlStr : backupPostUri.toString();
		urlStr = switchScheme(urlStr);
		backupPostUri = URI.create(urlStr);
		return backupPostUri;
	}
	
	public URI getReportUri() {
		this.pickServers();

		String urlStr = null;
		if (reportUri == null || !reportUri.toString().contains(reaperServer)) {
			urlStr = new StringBuilder(reaperServer).append("/reaper/server/report3").toString();
		}
		
		urlStr = urlStr != null ? urlStr : reportUri.toString();
		urlStr = switchScheme(urlStr);
		reportUri = URI.create(urlStr);
		return reportUri;
	}

	public URI getBackupReportUri() {
		this.pickRandomBackupServer();

		String urlStr = null;
		if (backupReportUri == null || !backupReportUri.toString().contains(randomBackupServer)) {
			urlStr = new StringBuilder(randomBackupServer).append("/reaper/server/report3").toString();
		}

		urlStr = urlStr != null ? urlStr : backupReportUri.toString();
		urlStr = switchScheme(urlStr);
		backupReportUri = URI.create(urlStr);
		return backupReportUri;
	}

	public String getConfigUrl() {
		return useAltHost ? buildConfigUrlFromRandom() : buildConfigUrl();
	}
	
	public String getMessageUrl() {
		// Built once and then cached even if the server changes later; only the scheme is
		// re-applied on each call. It uses reaperServer only when the manifest defined a custom
		// reaper server, otherwise the preset message host for the overseas flag.
		if (messageUrl == null) {
			String server = hasCustomReaperServer ? reaperServer : (
					                    overseas ? "http://collector-intl.example" : "http://message.example");
			messageUrl = new StringBuilder(server).append("/reaper/server/message2").toString();
		}
		messageUrl = switchScheme(messageUrl);
		return messageUrl;
	}

	public String getDidSyncUrl() {
		return useAltHost ? buildDidSyncUrlFromRandom() : buildDidSyncUrl();
	}

	public String getAppParamsUrl() {
		return useAltHost ? buildAppParamsUrlFromRandom() : buildAppParamsUrl();
	}

	public String getStatisUrl() {
		return useAltHost ? buildStatisUrlFromRandom() : buildStatisUrl();
	}

	/**
	 * 从manifest的meta-data获取自定义的服务器域名信息
	 * 
	 * 注意：此方法需在AppConfig加载之后调用
	 * 
	 * @param context
	 */
	public void loadFromManifest(Context context) {
		// Any failure, such as the package lookup throwing, is logged and leaves the remaining
		// fields at their defaults, including null servers.
		try {
			this.context = context;
			// Reads AppConfig through the singleton, so AppConfig must already be loaded.
			this.overseas = ReaperConfig.getInstance().isSystemReady();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA
					);
			// metaData is null when the app declares no meta-data, which leaves both custom
			// servers null.
			if (appInfo.metaData != null) {
				customReaperServer = appInfo.metaData.getString("lenovo:customReaperServer");
				customConfigServer = appInfo.metaData.getString("lenovo:customConfigServer");
				
			}
			// An empty string counts as not set, so the preset host for the overseas flag is used.
			if (customReaperServer != null && customReaperServer.length() > 0) {
				this.hasCustomReaperServer = true;
				this.reaperServer = customReaperServer;
				
				AnalyticsLogger.logInfo("config: customReaperServer=" + this.reaperServer);
			} else {
				this.reaperServer = overseas ? "http://collector-intl.example" : "http://collector.example";
			}
			if (customConfigServer != null && customConfigServer.length() > 0) {
				this.hasCustomConfigServer = true;
				this.configServer = customConfigServer;
			} else {
				this.configServer = overseas ? "http://config-intl.example" : "http://config.example";
			}
		} catch (Exception ex) {
			GatedLog.errorWithCause("SDKConfig", ex.getMessage(), ex);
		}
	}
	
	public void setOverseasFlag(boolean oversea) {
	}
}
