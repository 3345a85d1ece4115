/*
 * Single entry point for all SDK settings. initialize builds six sub-configs (app, device, server
 * URL, channel, runtime, feature toggle) and loads each one from the given Context. Every other
 * method forwards to one of them. initialize must run before any other call, because until then
 * every sub-config field is null and each forwarding method would throw NullPointerException. What
 * a method returns is set by the sub-config member it calls, which is named in each body.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;

import java.net.URI;

public final class ReaperConfig {
	/**
	 * Created eagerly, and the constructor is private, so getInstance always returns this one
	 * object; its sub-configs stay null until initialize runs.
	 */
	private static ReaperConfig instance = new ReaperConfig();
	
	/**
	 * Set only by initialize and returned as-is by getContext, so it is null before
	 * initialization.
	 */
	private Context context;
	
	private AppConfig systemConfig;
	private DeviceConfig deviceConfig;
	private ServerUrlConfig serverUrlConfig;
	private ChannelConfig channelConfig;
	private RuntimeConfig runtimeConfig;
	private FeatureToggle featureToggle;
	
	private ReaperConfig() {
		
	}
	
	public static ReaperConfig getInstance() {
		return instance;
	}
	
	/**
	 * Calling this again replaces every sub-config with a fresh instance, dropping in-memory state
	 * such as the runtime state (back to -1) and DeviceConfig's cached device values.
	 */
	public void initialize(Context context) {
		this.context = context;
		
		systemConfig = new AppConfig();
		deviceConfig = new DeviceConfig();
		serverUrlConfig = new ServerUrlConfig();
		channelConfig = new ChannelConfig();
		runtimeConfig = new RuntimeConfig();
		featureToggle = new FeatureToggle();
		
		// AppConfig must load before loadFromManifest runs, because that method calls back into
		// isSystemReady on this singleton and takes its overseas flag from systemConfig.
		systemConfig.load(context);
		// attach stores the context and checks the storage and settings write permissions once;
		// hasAllPermissions and hasStoragePermission report that snapshot.
		deviceConfig.attach(context);
		serverUrlConfig.loadFromManifest(context);
		channelConfig.clear();
		// Opens the runtime SharedPreferences; the time getters and setters below depend on it.
		runtimeConfig.initialize(context);
		featureToggle.init(context);
	}

	// device id
	public boolean isAssignedDeviceIdFinished() {
		// True only after markAssignedDeviceIdRead has been called on the DeviceConfig created by
		// the latest initialize.
		return deviceConfig.isAssignedDeviceIdFinished();
	}
	/**
	 * A null id is ignored. Otherwise the id is joined with the primary IMEI and written to system
	 * settings unless a value is already stored there; the id part of whichever value ended up
	 * stored becomes the assigned id.
	 */
	public void saveAssignedDeviceId(String assignedDeviceId) {
		deviceConfig.saveAssignedDeviceId(assignedDeviceId);
	}

	/**
	 * Reconciles the system-settings copy with the storage copy: a settings value is copied to
	 * storage when storage lacks it or differs. A storage-only value is pushed into settings only
	 * if it ends with the current primary IMEI.
	 */
	public void resolveAssignedDeviceId(
			String combinedDeviceId,
			String separateDeviceId
	) {
		deviceConfig.resolveAssignedDeviceId(combinedDeviceId, separateDeviceId);
	}
	
	public void markAssignedDeviceIdRead() {
		deviceConfig.markAssignedDeviceIdRead();
	}

	public String getSystemLabel() {
		return systemConfig.getSdkVersion();
	}

	// setting
	public boolean isSystemReady() {
		// Returns AppConfig's isZuk flag, which ServerUrlConfig also reads as its overseas flag
		// when loading.
		return systemConfig.isZuk();
	}
	public void setServerFlag(boolean oversea) {
		serverUrlConfig.setOverseasFlag(oversea);
	}

	public boolean isFeatureEnabled() {
		return this.featureToggle.isEnabled();
	}
	public void setFeatureEnabled(boolean enabled) {
		this.featureToggle.setEnabled(enabled);
	}
	
	/*
	 * config - channel
	 */
	public String getChannelId() {
		return channelConfig.getChannelId();
	}
	
	public String getChannelKey() {
		return channelConfig.getChannelKey();
	}
	
	/**
	 * The server is picked again on every call, so the returned URI follows the current server
	 * choice and the http/https setting.
	 */
	public URI getPostUri() {
		return serverUrlConfig.getPostUri();
	}
	
	/**
	 * A new random backup host is drawn on each call, so two calls can return different hosts.
	 */
	public URI getBackupPostUri() {
		return serverUrlConfig.getBackupPostUri();
	}
	
	public URI getReportUri() {
		return serverUrlConfig.getReportUri();
	}
	
	public URI getBackupReportUri() {
		return serverUrlConfig.getBackupReportUri();
	}
	
	/**
	 * Returns a URL built from the random alternate host when the alternate-host flag is set,
	 * otherwise from the config server.
	 */
	public String getConfigUrl() {
		return serverUrlConfig.getConfigUrl();
	}
	
	public String getMessageUrl() {
		return serverUrlConfig.getMessageUrl();
	}
	
	public String getDidSyncUrl() {
		return serverUrlConfig.getDidSyncUrl();
	}
	
	public String getAppParamsUrl() {
		return serverUrlConfig.getAppParamsUrl();
	}
	
	public String getStatisUrl() {
		return serverUrlConfig.getStatisUrl();
	}
	
	/*
	 * config - device
	 */
	public String getScreenSize() {
		return deviceConfig.getScreenSize();
	}

	public String getPrimaryImei() {
		return deviceConfig.getPrimaryImei();
	}

	public String getHardwareId() {
		return deviceConfig.getHardwareId();
	}
	
	public String getSecondaryImei() {
		return deviceConfig.getSecondaryImei();
	}

	public String getDeviceSerial() {
		return deviceConfig.getDeviceSerial();
	}
	
	public String getSimSerial() {
		return deviceConfig.getSimSerial();
	}

	public String getNetworkCode() {
		return deviceConfig.getNetworkCode();
	}

	public String getOsVersion() {
		return deviceConfig.getOsVersion();
	}

	/**
	 * Lower-cased language code from the default Locale, or "en" if it is null; cached after the
	 * first call.
	 */
	public String getLanguage() {
		return deviceConfig.getLanguage2();
	}

	/**
	 * Lower-cased country code from the default Locale, or an empty string if it is null; cached
	 * after the first call.
	 */
	public String getCountry() {
		return deviceConfig.getCountry2();
	}
	
	public String getModel() {
		return deviceConfig.getModel();
	}

	public String getManufacturer() {
		return deviceConfig.getManufacturer();
	}

	/**
	 * Null until saveAssignedDeviceId or resolveAssignedDeviceId parses a stored value that
	 * contains the separator.
	 */
	public String getAssignedDeviceId() {
		return deviceConfig.getAssignedDeviceId();
	}
	
	/**
	 * Subscriber id for slot 0, falling back to TelephonyManager when empty; an exception yields
	 * an empty string that is not cached, so the next call retries.
	 */
	public String getImei() { return deviceConfig.getImei();}
	public String getImei2() { return deviceConfig.getImei2();}
	public String getIccid() { return deviceConfig.getIccid();}
	public String getMacAddress() { return deviceConfig.getMacAddress();}
	public String getBluetoothMac() { return deviceConfig.getBluetoothMac();}

	public boolean hasAllPermissions() {
		return deviceConfig.hasAllPermissions();
	}
	
	public boolean hasStoragePermission() {
		return deviceConfig.hasStoragePermission();
	}
	
	/*
	 * config - app
	 */
	public String getSystemScreenSize() {
		// Each app accessor below passes through one AppConfig value unchanged; this one returns
		// the app's version name.
		return systemConfig.getVersionName();
	}
	
	public int getAppVersionCode() {
		return systemConfig.getVersionCode();
	}
	
	public String getSdkBuild() {
		return systemConfig.getAppToken();
	}
	
	public String getSdkVersion() {
		return systemConfig.getChannel();
	}
	
	public int[] getDisplayDimensions() {
		return systemConfig.getEventLevels();
	}
	
	public boolean isLocaleKnown() {
		return systemConfig.isAutoDispatch();
	}
	
	/**
	 * Returns AppConfig's report interval.
	 */
	public long getLastSyncTime() {
		return systemConfig.getReportInterval();
	}
	
	/**
	 * Returns AppConfig's flush interval.
	 */
	public long getLastUploadTime() {
		return systemConfig.getFlushInterval();
	}
	
	/**
	 * Returns AppConfig's task interval.
	 */
	public long getLastCheckTime() {
		return systemConfig.getTaskInterval();
	}
	
	public int getSimState() {
		return systemConfig.getEventCacheSize();
	}
	
	public int getSimCount() {
		return systemConfig.getDbStorageNum();
	}
	
	public boolean isDebugMode() {
		return systemConfig.isEncryption();
	}
	
	public boolean isSimPresent() {
		return systemConfig.isInitialEvent();
	}

	public boolean isSimSlotOneReady() {
		return systemConfig.isScreenOffNoTraffic();
	}

	public boolean isSimSlotTwoReady() {
		return systemConfig.isSaveEvents();
	}

	public boolean isDeviceReady() {
		return systemConfig.isPermitTraffic();
	}

	public boolean isSystemWritable() {
		return systemConfig.isCustomDispatch();
	}

	public int getNetworkType() {
		return systemConfig.getSendType();
	}
	
	/*
	 * config - runtime
	 */
	public long getLastReportTime() {
		// Read from SharedPreferences on each call; 0 until saveReportTime has run once.
		return runtimeConfig.getLastReportTime();
	}
	public void saveReportTime() {
		runtimeConfig.saveReportTime();
	}
	
	public long getFlushTime() {
		return runtimeConfig.getFlushTime();
	}
	public void saveFlushTime() {
		runtimeConfig.saveFlushTime();
	}
	
	public long getLastTaskTime() {
		return runtimeConfig.getLastTaskTime();
	}
	public void saveTaskTime() {
		runtimeConfig.saveTaskTime();
	}
	
	public int getRuntimeState() {
		return runtimeConfig.getRuntimeState();
	}
	
	/**
	 * Writes are serialized on the ReaperConfig instance.
	 */
	public synchronized void setRuntimeState(int state) {
		runtimeConfig.setRuntimeState(state);
	}

	public void saveAnalysisTime() {
		runtimeConfig.saveAnalysisTime();
	}
	public long getAnalysisTime() {
		return runtimeConfig.getAnalysisTime();
	}

	public Context getContext() {
		return this.context;
	}
	
}
