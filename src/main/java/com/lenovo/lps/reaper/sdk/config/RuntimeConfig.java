/*
 * Keeps the SDK's runtime state in memory and stores the last report, task, flush and analysis
 * times in a private SharedPreferences file. initialize must run first, since every time accessor
 * uses the preferences object it creates. Each save writes the current wall-clock milliseconds.
 * Each getter returns 0 when no time has been saved.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的运行时配置项，各时间保存到SharedPreference
 *
 */
public final class RuntimeConfig {
	
	private long flushTimeCache;
	private int runtimeState; // SDK的运行时状态，初始为-1
	
	private SharedPreferences preferences;
	
	public RuntimeConfig() {
		// -1 marks that no state has been set since this object was created.
		runtimeState = -1;
	}
	
	public void initialize(Context context) {
		preferences = context.getSharedPreferences("runtime_config", Context.MODE_PRIVATE);
	}
	
	public long getLastReportTime() {
		return preferences.getLong("report_time", 0);
	}
	public void saveReportTime() {                                                            
		// commit writes synchronously, so the value is on disk before this returns.
		preferences.edit().putLong("report_time", System.currentTimeMillis()).commit();
	}

	/*
	 * 做定时任务的最后一次时间
	 */
	public long getLastTaskTime() {
		return preferences.getLong("task_time", 0);
	}
	public void saveTaskTime() {                                                            
		preferences.edit().putLong("task_time", System.currentTimeMillis()).commit();
	}
	
	/*
	 * 上一次flush的时间，缓存在内存中
	 */
	public long getFlushTime() {
		// 0 serves as the "not loaded" sentinel, so when the stored value is also 0 the
		// preferences are read again on every call.
		if (flushTimeCache == 0) {
			flushTimeCache = preferences.getLong("flush_time", 0);
		}
		return flushTimeCache;
	}
	public void saveFlushTime() {                                                            
		// The cache is updated before the asynchronous apply, so getFlushTime sees the new time at
		// once, even before the write reaches disk.
		flushTimeCache = System.currentTimeMillis();
		preferences
			.edit()
			.putLong("flush_time", flushTimeCache)
			.apply();
	}

	//获取sdk运行状态
	public int getRuntimeState() {
		return runtimeState;
	}
	public void setRuntimeState(int state) {
		runtimeState = state;
	}

	public void saveAnalysisTime() {
		preferences.edit()
				.putLong("analysis_time_pre", System.currentTimeMillis())
				.commit();
	}
	public long getAnalysisTime() {
		return preferences.getLong("analysis_time_pre", 0);
	}
}
