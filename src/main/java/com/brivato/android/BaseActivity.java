/*
 * Activity base class that, on creation, stores itself in a static field and decides whether the
 * device counts as a tablet. It also records in isActive whether the app's process had left the
 * foreground when the activity stopped. The other methods are standalone helpers for subclasses:
 * orientation, system memory info, foreground status and the auto-rotate setting.
 */
package com.brivato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity {
	
	private final static String TAG = "BaseActivity";

	
	public static BaseActivity baseinstance = null;

	private String APP_CACAHE_DIRNAME = "/gstarcadcache";
	private String WEBVIEW_CACAHE_DIRNAME = "/webviewCacheChromium";
	private String WEBVIEW_CACAHE_DIRNAME2 = "/webviewCacheChromiumStaging";

	// 是否为平板
	protected boolean isTablet = false;
	// 系统当前语言
	protected String mLanguage = Locale.getDefault().getLanguage();
	//保存文件进度条
	protected ProgressDialog mSaveDialog = null;
	
	private int beforeFlag = 0;
	
	private boolean isActive = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        baseinstance = this;
        // A device counts as a tablet only when its screen size class is large or above and it
        // reports no telephony radio; a large screen with a phone type, or any smaller screen,
        // leaves isTablet false.
        if(isTabletDeviceOne(this)) {
        	if(isTabletDeviceTwo(this)){
        		isTablet = false;
        	}else{
        		isTablet = true;
        	}
        }else{
        	isTablet = false;
        } 
    }
	
	public boolean isTabletDeviceOne(Context context) {  
        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE pass while
        // UNDEFINED, SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout  
                & Configuration.SCREENLAYOUT_SIZE_MASK)  
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
    }  
  
	public boolean isTabletDeviceTwo(Context context) {  
		// True whenever the telephony service reports any phone type other than NONE, for example
		// GSM or CDMA; onCreate treats that as not a tablet.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;  
	} 
	
	/**
	 * 屏幕是否为横屏
	 */
	public boolean isScreenChange() {
		// 获得配置对象
		Configuration mConfiguration = this.getResources().getConfiguration();
		// Only landscape yields true; portrait and any other value, such as undefined, give false.
		int ori = mConfiguration.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return false;
	}
	
	public void openOrClose(int flag){
		// Does nothing while beforeFlag is 0. Otherwise it reads the auto-rotate setting,
		// defaulting to 0 when unset, and writes flag if it differs; when the setting already
		// equals 1, beforeFlag is written back instead.
		if(beforeFlag == 0){
			return;
		}
		int nCur = android.provider.Settings.System.getInt(getContentResolver(),
		        android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
		if(flag != nCur){
			android.provider.Settings.System.putInt(getContentResolver(),
			        android.provider.Settings.System.ACCELEROMETER_ROTATION, flag);
		}else{
			if(flag==1){
				android.provider.Settings.System.putInt(getContentResolver(),
				        android.provider.Settings.System.ACCELEROMETER_ROTATION, beforeFlag);
			}
		}
	}
	
	public MemoryInfo displayBriefMemory()
	{
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		MemoryInfo info = new MemoryInfo();
		// getMemoryInfo fills the caller-allocated MemoryInfo with system-wide figures, which are
		// returned without change.
		activityManager.getMemoryInfo(info);
		return info;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// isActive becomes false only when, at stop time, no process named after the package is in
		// the foreground.
		if(!isAppOnForeground()){//程序切换到后台
			isActive = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!isActive) {//程序切换到前台
			isActive = true;
		}
	}
	
	public boolean isAppOnForeground()
	{
	    // Returns a list of application processes that are running on the
	    // device
	    try{
		    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		    String packageName = getApplicationContext().getPackageName();
		    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		    if (appProcesses == null)
		        return false;
		    // A process matches only when its name equals the package name and its importance is
		    // exactly foreground; a null list or any exception yields false.
		    for (RunningAppProcessInfo appProcess : appProcesses)
		    {
		        // The name of the process that this object is associated with.
		        if (appProcess.processName.equals(packageName)
		                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		        {
		            return true;
		        }
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return false;
	}
}
