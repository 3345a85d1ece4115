package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lenovo.lps.reaper.sdk.device.DeviceIdProvider;
import com.lenovo.lps.reaper.sdk.telephony.SubscriberInfoProvider;
import com.lenovo.lps.reaper.sdk.util.DeviceIdPath;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import java.util.Locale;

/**
 * 采集所有用到的设备信息
 *
 */
public final class DeviceConfig {
	
	private Context context;
	
	private String screenSize; // 屏幕宽度x高度，像素
	private String osVersion; // 操作系统版本
	private String language; // 系统当前的语言字符串
	private String country; // 系统当前的国家字符串
	private String model; // 设备型号
	private String manufacturer; // 设备制造商
	private String assignedDeviceId; // 平台分配的设备id
	
	private boolean storagePermissionGranted; // 是否有存储写权限
	private boolean settingsPermissionGranted; // 是否有系统设置写权限

	private boolean assignedDeviceIdRead; // 读取平台分配的设备id的流程是否走到结束
	
	// 待获取的设备信息
	private String imei; 
	private String imei2;
	private String iccid;
	
	public String getScreenSize() {
		if (screenSize == null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			
			screenSize = String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels);
			screenSize = SdkUtils.replaceWithQuestionMarks(screenSize);
		} 
		
		return screenSize;
	}
	
	public void attach(Context context) {
		this.context = context;
		this.readPermissions();
	}
	
	/*
	 * 保存平台分配的did和imei
	 * @param assignedDeviceId
	 */
	public void saveAssignedDeviceId(String assignedDeviceId) {
		if (assignedDeviceId == null) {
			return;
		}
		String combinedDeviceId = assignedDeviceId + "\u0001" + this.getPrimaryImei();
		String savedDeviceId = saveDeviceIdToSystemSettings(combinedDeviceId);
		if (savedDeviceId == null) {
			savedDeviceId = combinedDeviceId;
		}
		this.parseAssignedDeviceId(savedDeviceId);
		this.saveDeviceIdToStorage(savedDeviceId);
	}
	
	/*
	 * 根据从系统设置和从storage读取到的字符串判断哪个才是真实的平台分配的did
	 * @combinedDeviceId  从系统设置读取到的字符串，是一个由分隔符连接did和imei的字符串
	 * @separateDeviceId  从storage读取到的字符串，是一个由分隔符连接did和imei的字符串
	 * 校验规则：
	 *    1. null, null : 没有平台分配的did
	 *    2. null, !null : 若storage中的字符串以当前的imei结尾，则将其写入系统设置
	 *    3. !null, 任意 : 若storage中没有或与系统设置中的不同，则将系统设置中的写入storage
	 *
	 */
	public void resolveAssignedDeviceId(String combinedDeviceId, String separateDeviceId) {
		String realAssignedDeviceId = null; // 真实的被分配的did
		if (combinedDeviceId == null) { // case 1 & 2
			if (separateDeviceId != null && separateDeviceId.endsWith("\u0001" + this.getPrimaryImei())) { // 2
				realAssignedDeviceId = saveDeviceIdToSystemSettings(separateDeviceId);
			}
		} else {
			if (separateDeviceId == null || !combinedDeviceId.equals(separateDeviceId)) { // case 3
				this.saveDeviceIdToStorage(combinedDeviceId);
			}
		}
		
		realAssignedDeviceId = realAssignedDeviceId != null ? realAssignedDeviceId : combinedDeviceId;
		if (realAssignedDeviceId != null) {
			this.parseAssignedDeviceId(realAssignedDeviceId);
		}
		
	}

	private String saveDeviceIdToSystemSettings(String combinedDeviceId) {
		GatedLog.infoIfEnabled("DeviceConfig", "save device id into system settings.");
		String existingDeviceId = Settings.System.getString(
									context.getContentResolver(),
									"ReaperAssignedDeviceId"
						);
		if (existingDeviceId != null) {
			return existingDeviceId;
		}
		
		if (combinedDeviceId != null) {
			try {
				if (Settings.System.putString(
								context.getContentResolver(),
								"ReaperAssignedDeviceId",
								combinedDeviceId
					    )) {
					return combinedDeviceId;
				} 
			} catch (SecurityException ex) {
				GatedLog.errorAlways("DeviceConfig", ex.getMessage());
			}
		}
		return null;
	}

	private void saveDeviceIdToStorage(String combinedDeviceId) {
		GatedLog.infoIfEnabled("DeviceConfig", "saving device id into storage.");
		if (this.storagePermissionGranted) {
			SdkUtils.writeSdCardFile(DeviceIdPath.getDidPath(), 
									 combinedDeviceId);
			GatedLog.infoIfEnabled("DeviceConfig", "saved device id into storage.");
		}
	}
	
	private void parseAssignedDeviceId(String combinedDeviceId) {
		if (combinedDeviceId == null) {
			return;
		}
		int idx = combinedDeviceId.indexOf(
						"\u0001"
					);
		if (idx == -1) {
			return;
		}
		this.assignedDeviceId = combinedDeviceId.substring(0, idx);
	}
	
	/**
	 * 读取存储和系统设置的写权限
	 *
	 */
	private void readPermissions() {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		int pmStorage = pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
										   packageName);
		int pmSetting = pm.checkPermission(android.Manifest.permission.WRITE_SETTINGS, 
										   packageName);
		this.storagePermissionGranted = pmStorage == PackageManager.PERMISSION_GRANTED ? true : false;
		this.settingsPermissionGranted = pmSetting == PackageManager.PERMISSION_GRANTED ? true : false;
	}

	public String getPrimaryImei() {
		return DeviceIdProvider.getInstance(context).getImeis()[0];
	}

	public String getHardwareId() {
		return DeviceIdProvider.getInstance(context).getHardwareId();
	}
	
	public String getSecondaryImei() {
		return DeviceIdProvider.getInstance(context).getImeis()[1];
	}
	
	public String getDeviceSerial() {
		return DeviceIdProvider.getInstance(context).getDeviceSerial();
	}
	
	public String getSimSerial() {
		return DeviceIdProvider.getInstance(context).getSimSerial();
	}
	
	public String getNetworkCode() {
		return DeviceIdProvider.getInstance(context).getNetworkCode();
	}

	public String getOsVersion() {
		if (osVersion == null) {
			osVersion = SdkUtils.replaceWithQuestionMarks(android.os.Build.VERSION.RELEASE);
		}
		return osVersion;
	}

	public String getLanguage2() {
		if (language == null) {
			language = (Locale.getDefault().getLanguage() == null) ? "en" : Locale.getDefault().getLanguage().toLowerCase();
		}
		return language;
	}

	public String getCountry2() {
		if (country == null) {
			country = Locale.getDefault().getCountry() == null ? "" : Locale.getDefault().getCountry().toLowerCase();
		}
		return country;
	}

	public String getModel() {
		if (model == null) {
			model = SdkUtils.replaceWithQuestionMarks(android.os.Build.MODEL);
		}
		return model;
	}

	public String getManufacturer() {
		if (manufacturer == null) {
			manufacturer = SdkUtils.replaceWithQuestionMarks(android.os.Build.MANUFACTURER);
		}
		return manufacturer;
	}

	public String getAssignedDeviceId() {
		return assignedDeviceId;
	}
	
	public String getImei() {
		try {
			if (imei == null) {
				imei = SubscriberInfoProvider.getInstance(context).getSubscriberId(0);
				if (TextUtils.isEmpty(imei)) {
					TelephonyManager phoneMgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					imei = phoneMgr.getSubscriberId();
				}
			}
			return imei;
		} catch (Exception e) {
			GatedLog.errorWithCause("DeviceConfig", "", e);
		}
		return "";
	}


	public String getImei2() {
			if (imei2 == null) {
				imei2 = SubscriberInfoProvider.getInstance(context).getSubscriberId(1);
			}
			return imei2;
	}

	public String getIccid() {
			if (iccid == null) {
				iccid = SubscriberInfoProvider.getInstance(context).getSimSerialNumber(0);
			}
			return iccid;
	}

	public String getMacAddress() {
		return DeviceIdProvider.getInstance(context).getMacAddress();
	}

	public String getBluetoothMac() {
		return DeviceIdProvider.getInstance(context).getBluetoothMac();
	}

	public boolean hasAllPermissions() {
		return this.storagePermissionGranted && this.settingsPermissionGranted;
	}
	
	public boolean hasStoragePermission() {
		return this.storagePermissionGranted;
	}

	public void markAssignedDeviceIdRead() {
		this.assignedDeviceIdRead = true;
	}
	
	public boolean isAssignedDeviceIdFinished() {
		GatedLog.infoIfEnabled("DeviceConfig", "finishReadAssignedDeviceId: " + assignedDeviceIdRead);
		return this.assignedDeviceIdRead;
	}
}
