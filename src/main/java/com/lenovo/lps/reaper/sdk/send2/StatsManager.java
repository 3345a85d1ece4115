/*
 * Singleton stepping through a fixed table of seven intervals: advance wraps from the last entry
 * to the first, reset returns to the start, and currentInterval reads the current entry.
 */
package com.lenovo.lps.reaper.sdk.send2;

public final class StatsManager {

	private int index = 0;
	private static final int[] intervals = { 0, 0, 0, 5, 15, 30, 60 };
	
	private static StatsManager instance = new StatsManager();
	
	public static StatsManager getInstance() {
		return instance;
	}

	private StatsManager() {
	}
	
	public void advance() {
		++index;
		// For example, from index 6 advance gives 7 % 7 = 0.
		index %= 7;
	}
	
	public void reset() {
		this.index =0;
	}
	
	public int currentInterval() {
		try {
			return intervals[index];
		} catch (Exception e) {
			// On an out-of-range index the position resets to the start and zero is returned.
			index = 0;
			return 0;
		}
	}
}
