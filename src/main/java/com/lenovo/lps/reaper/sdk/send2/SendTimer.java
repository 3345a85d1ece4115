/*
 * Singleton that keeps send-task timing in ReaperConfig: resetTimer stores the task time, and
 * isIntervalElapsed compares the time since then with the configured interval.
 */
package com.lenovo.lps.reaper.sdk.send2;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;

public final class SendTimer {
	private static SendTimer instance = new SendTimer();
	private ReaperConfig config = null;
	
	public static SendTimer getInstance() {
		return instance;
	}
	
	private SendTimer() {
		config = ReaperConfig.getInstance();
	}
	
	public synchronized void resetTimer() {
		config.saveTaskTime();
	}
	
	// whether the configured interval has passed since the last task time
	public synchronized boolean isIntervalElapsed() {
		// For example, a last task time of 1,000, an interval of 600 and a current time of 1,600
		// give true.
		return System.currentTimeMillis() - config.getLastTaskTime() >= config.getLastCheckTime();
	}
}
