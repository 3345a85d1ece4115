/*
 * Reads the analytics SDK settings from the host app's manifest meta-data into one object and
 * serves them through getters. load must run first: it keeps the Context that the lazy version
 * getters use, fetches ApplicationInfo with meta-data, and calls the read methods in a fixed
 * order, each filling its own fields. Intervals are turned from minutes into milliseconds, and
 * several values are clamped to ranges. An exception thrown along the way, such as a missing
 * token, ends load, so every setting read after that point keeps its field default.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

public final class AppConfig {
	private String appToken;
	private String channel;
	private String sdkVersion;
	private String versionName;
	/**
	 * -1 marks the code as not yet fetched; getVersionCode loads it on first call and keeps -1 if
	 * the lookup fails, so the next call tries again.
	 */
	private int versionCode = -1;
	/**
	 * Stays true unless a positive lenovo:daysOfNoTraffic is set and the install is too recent.
	 */
	private boolean permitTraffic = true;

	private boolean autoDispatch;
	private long reportInterval;
	private long flushInterval;
	private long taskInterval;	
	private int dbStorageNum;

	private boolean forceUpdate;
	private boolean testMode;

	private boolean customDispatch;

	private boolean screenOffNoTraffic;
	private boolean saveEvents = true;
	private int eventCacheSize;

	private boolean initialEvent = false;

	private Context context;
	private int sendType = 0;
	private boolean encryption = false;
	private boolean zuk = false;

	/**
	 * Level 0 and level 1 event counts, 600 each unless the manifest overrides them.
	 */
	private int[] eventLevels = new int[] { 600, 600 };

	private void checkNoTrafficDays(Context context, PackageManager manager,
			ApplicationInfo appInfo) throws PackageManager.NameNotFoundException {
		int daysOfNoTraffic = appInfo.metaData.getInt(
				"lenovo:daysOfNoTraffic", 0);

		if (daysOfNoTraffic > 0) {
			PackageInfo packInfo = manager.getPackageInfo(
					context.getPackageName(), 4096);
			GatedLog.infoIfEnabled("AppConfig", "packageInfo.firstInstallTime: " + packInfo
					.firstInstallTime);

			// The product is computed in long arithmetic, so large day counts don't overflow int.
			// Example: 3 days is 259,200,000 ms, so traffic is permitted only once more than that
			// has passed since first install.
			this.permitTraffic = (System.currentTimeMillis() - packInfo.firstInstallTime > daysOfNoTraffic * 86400000L);

			AnalyticsLogger.logInfo("config: daysOfNoTraffic="
					+ daysOfNoTraffic + ", isPermitTraffic="
					+ this.permitTraffic);
		}
	}

	private void readScreenOffNoTraffic(ApplicationInfo appInfo) {
		this.screenOffNoTraffic = appInfo.metaData.getBoolean(
				"lenovo:isScreenOffNoTraffic", false);
		if (this.screenOffNoTraffic)
			AnalyticsLogger.logInfo("config: isScreenOffNoTraffic=true");
	}

	private void readSaveEvents(ApplicationInfo appInfo) {
		// The raw meta-data value is stored as saveEvents; an absent key gives true, and only
		// false is logged.
		this.saveEvents = appInfo.metaData.getBoolean(
				"lenovo:isDisabledSaveEvents", true);
		if (!this.saveEvents)
			AnalyticsLogger.logInfo("config: isDisabledSaveEvents=false");
	}

	private void readEventCacheSize(ApplicationInfo appInfo) {
		this.eventCacheSize = appInfo.metaData.getInt("lenovo:eventCacheSize",
				1);
		// Zero or negative sizes are clamped to 0 and not logged; an absent key gives 1.
		if (this.eventCacheSize > 0)
			AnalyticsLogger.logInfo("config: eventCacheSize="
					+ this.eventCacheSize);
		else
			this.eventCacheSize = 0;
	}

	private void readReportInterval(ApplicationInfo appInfo) {
		this.reportInterval = appInfo.metaData.getInt("lenovo:reportInterval", 60);
		// Minutes to milliseconds with no clamping: the default 60 becomes 3,600,000.
		this.reportInterval *= 60L * 1000L;
	}

	private void readFlushInterval(ApplicationInfo appInfo) {
		this.flushInterval = appInfo.metaData.getInt("lenovo:flushInterval", 1);
		// The default of 1 minute becomes 60,000 ms.
		this.flushInterval *= 60L * 1000L;
	}

	private void readTaskInterval(ApplicationInfo appInfo) {
		this.taskInterval = appInfo.metaData.getInt("lenovo:taskInterval", 10);
		// Clamped to 0..1440 minutes before conversion; e.g. 2000 becomes 1440, i.e. 86,400,000
		// ms, and the default 10 becomes 600,000 ms.
		if (this.taskInterval >= 1440L) {
			this.taskInterval = 1440L;
		}
		if (this.taskInterval <= 0L) {
			this.taskInterval = 0L;
		}
		this.taskInterval *= 60L * 1000L;
	}

	private void readSendType(ApplicationInfo appInfo) {
		this.sendType = (appInfo.metaData.getInt("lenovo:sendType", 0));
		AnalyticsLogger.logInfo("needSingleSend = " + this.sendType);
	}

	private void readDbStorageNum(ApplicationInfo appInfo) {
		this.dbStorageNum = (appInfo.metaData.getInt("lenovo:dbStorageNum", 10000));
		// Clamped to 2000..100000; the default 10000 lies inside the range and is kept.
		if (this.dbStorageNum <= 2000) {
			this.dbStorageNum = 2000;
		}
		if (this.dbStorageNum >= 100000) {
			this.dbStorageNum = 100000;
		}
	}

	private void readEncryption(ApplicationInfo appInfo) {
		// Reads the key lenovo:evcryption as spelled; an absent key gives false.
		this.encryption = (appInfo.metaData.getBoolean("lenovo:evcryption",
				false));
	}

	private void readZuk(ApplicationInfo appInfo) {
		// True only when the manufacturer string, after SdkUtils.replaceWithQuestionMarks, equals
		// "ZUK"; the ApplicationInfo argument is not used.
		this.zuk = "ZUK".equals(SdkUtils
				.replaceWithQuestionMarks(Build.MANUFACTURER));
	}

	private void readInitialEvent(ApplicationInfo appInfo) {
		this.initialEvent = appInfo.metaData.getBoolean(
				"lenovo:isInitialEvent", false);
		if (!this.initialEvent)
			AnalyticsLogger.logInfo("config: isInitialEvent=false");
	}

	private void readCustomDispatch(ApplicationInfo appInfo) {
		// Bundle.getBoolean without a default returns false when the key is absent; the same holds
		// in readTestMode, readForceUpdate and readAutoDispatch.
		this.customDispatch = appInfo.metaData
				.getBoolean("lenovo:isCustomDispatch");
		if (this.customDispatch)
			AnalyticsLogger.logInfo("config: isCustomDispatch=true");
	}

	private void readTestMode(ApplicationInfo appInfo) {
		this.testMode = appInfo.metaData.getBoolean("lenovo:isTestMode");
		// load calls this before the remaining reads, so their GatedLog calls run with this
		// setting already in place.
		GatedLog.setEnabled(this.testMode);

		if (this.testMode)
			AnalyticsLogger.logInfo("config: isTestMode=true");
	}

	private void readForceUpdate(ApplicationInfo appInfo) {
		this.forceUpdate = appInfo.metaData
				.getBoolean("lenovo:forceUpdateConfig");
		// Also pushed to the shared AppInfoProvider instance, so that object sees the flag as soon
		// as load reaches this step.
		AppInfoProvider.getInstance().setForceUpdate(this.forceUpdate);

		if (this.forceUpdate)
			AnalyticsLogger.logInfo("config: isForceUpdate=true");
	}

	private void readChannel(ApplicationInfo appInfo) {
		try {
			if (appInfo.metaData == null) {
				this.channel = "All";
				return;
			}
			// get reads the raw value, so a numeric channel in the manifest also works through
			// String.valueOf; an absent key or any exception gives "All".
			Object ch = appInfo.metaData.get("lenovo:channel");
			this.channel = (ch != null ? SdkUtils.replaceWithQuestionMarks(String
					.valueOf(ch)) : "All");
			AnalyticsLogger.logInfo("config: channel=" + this.channel);
		} catch (Exception e) {
			GatedLog.errorWithCause("AppConfig", e.getMessage(), e);
			this.channel = "All";
			AnalyticsLogger.logError("config: channel error. use default channel: "
					+ this.channel);
		}
	}

	private void readAppToken(ApplicationInfo appInfo) throws Exception {
		try {
			String token = appInfo.metaData
					.getString("lenovo:applicationToken");
			if (token == null || token == "") {
				// Falls back to the lenovo.open.appid key when the primary key is null.
				token = appInfo.metaData.getString("lenovo.open.appid");
			}

			// An empty token from either key is treated as missing.
			if ("".equals(token)) {
				token = null;
			}

			if (token == null) {
				throw new Exception(
						"lenovo:applicationToken is not config in AndroidManifest.xml");
			}

			// Keeps only ASCII letters, digits and dots, then rejects 50 or more remaining
			// characters; e.g. "ab-12.c!" becomes "ab12.c".
			String value = token.replaceAll("[^0-9a-zA-Z.]", "");
			if (value.length() >= 50) {
				throw new Exception("applicationToken is too long:" + value);
			}

			this.appToken = value;
			AnalyticsLogger.logInfo("config: applicationToken=" + this.appToken);
		} catch (Exception e) {
			GatedLog.errorWithCause("AppConfig", e.getMessage(), e);
			// Rethrown so that load stops here; appToken stays null and every later setting keeps
			// its default.
			throw e;
		}
	}

	private void readEventNum(ApplicationInfo appInfo) {
		Object e0 = appInfo.metaData.get("lenovo:level0EventNum");
		Object e1 = appInfo.metaData.get("lenovo:level1EventNum");
		try {
			// Bundle values may be Integer or String, and String.valueOf followed by parseInt
			// accepts both. One try covers both keys, so a bad level0 value also skips level1,
			// leaving it at 600.
			if (e0 != null) {
				this.eventLevels[0] = Integer.parseInt(String.valueOf(e0));
				AnalyticsLogger.logInfo("config: level0EventNum="
						+ this.eventLevels[0]);
			}
			if (e1 != null) {
				this.eventLevels[1] = Integer.parseInt(String.valueOf(e1));
				AnalyticsLogger.logInfo("config: level1EventNum="
						+ this.eventLevels[1]);
			}
		} catch (Exception e) {
			AnalyticsLogger.logError("config: event num error");
			GatedLog.errorWithCause("AppConfig", "event num error", e);
		}
	}

	private void readAutoDispatch(ApplicationInfo appInfo) {
		this.autoDispatch = appInfo.metaData.getBoolean("lenovo:autoDispatchData");
		if (this.autoDispatch)
			AnalyticsLogger.logInfo("config: autoDispatchData=true");
	}

	private void initSdkVersion() {
		// load sets this only after the token is accepted, so it stays null when token reading
		// fails.
		this.sdkVersion = "3.3.1";

		AnalyticsLogger
				.logInfo("app: analytics sdk version= " + this.sdkVersion);
	}

	public String getVersionName() {
		// Fetched lazily through the Context kept by load, so load must run first. A failed lookup
		// leaves null and the next call retries; a null versionName from the package becomes an
		// empty string.
		if (this.versionName == null) {
			try {
				this.versionName = this.context.getPackageManager()
						.getPackageInfo(this.context.getPackageName(), 0).versionName;

				this.versionName = (this.versionName != null ? SdkUtils
						.replaceWithQuestionMarks(this.versionName) : "");
			} catch (Exception e) {
				GatedLog.errorWithCause("AppConfig", e.getMessage(), e);
				AnalyticsLogger.logError("app: app version name error");
			}
		}
		return this.versionName;
	}

	public void load(Context context) {
		this.context = context;
		try {
			PackageManager manager = context.getPackageManager();
			// Flag 128 is PackageManager.GET_META_DATA, without which metaData is not filled; when
			// metaData is null no read runs and every field keeps its default.
			ApplicationInfo appInfo = manager.getApplicationInfo(
					context.getPackageName(), 128);
			if (appInfo.metaData != null) {
				readAutoDispatch(appInfo);

				readEventNum(appInfo);
				// A missing or too-long token throws here, and the catch below then skips every
				// read from readChannel on.
				readAppToken(appInfo);
				readChannel(appInfo);
				initSdkVersion();
				readForceUpdate(appInfo);
				readTestMode(appInfo);

				readCustomDispatch(appInfo);
				readScreenOffNoTraffic(appInfo);
				readSaveEvents(appInfo);
				readEventCacheSize(appInfo);
				readInitialEvent(appInfo);
				// Can throw NameNotFoundException, which ends load before the interval, send type,
				// storage, encryption and manufacturer reads.
				checkNoTrafficDays(context, manager, appInfo);
				readReportInterval(appInfo);
				readFlushInterval(appInfo);
				readTaskInterval(appInfo);
				readSendType(appInfo);
				readDbStorageNum(appInfo);
				readEncryption(appInfo);
				readZuk(appInfo);
			}
		} catch (Exception e) {
			// Only logs; load returns normally whatever failed.
			AnalyticsLogger.logError(e.getMessage());
		}
	}

	public int getVersionCode() {
		if (this.versionCode == -1) {
			try {
				this.versionCode = this.context.getPackageManager()
						.getPackageInfo(this.context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				GatedLog.errorWithCause("AppConfig", e.getMessage(), e);
				AnalyticsLogger.logError("app: app version code error");
			}
		}
		return this.versionCode;
	}

	public String getAppToken() {
		return this.appToken;
	}

	public String getChannel() {
		return this.channel;
	}

	public int[] getEventLevels() {
		// Returns a copy, so callers can't change the stored levels.
		return new int[] { this.eventLevels[0], this.eventLevels[1] };
	}

	public long getReportInterval() {
		return this.reportInterval;
	}

	public long getFlushInterval() {
		return this.flushInterval;
	}

	public long getTaskInterval() {
		return this.taskInterval;
	}

	public int getDbStorageNum() {
		return this.dbStorageNum;
	}

	public boolean isAutoDispatch() {
		return this.autoDispatch;
	}

	public boolean isPermitTraffic() {
		return this.permitTraffic;
	}

	public String getSdkVersion() {
		return this.sdkVersion;
	}

	public boolean isCustomDispatch() {
		return this.customDispatch;
	}

	/**
	 * The getters from here on are package-private, readable only within the config package.
	 */
	boolean isScreenOffNoTraffic() {
		return this.screenOffNoTraffic;
	}

	boolean isSaveEvents() {
		return this.saveEvents;
	}

	int getEventCacheSize() {
		return this.eventCacheSize;
	}

	boolean isInitialEvent() {
		return this.initialEvent;
	}
	
	boolean isEncryption() {
		return this.encryption;
	}
	
	boolean isZuk() {
		return this.zuk;
	}

	int getSendType() {
		return this.sendType;
	}
}
