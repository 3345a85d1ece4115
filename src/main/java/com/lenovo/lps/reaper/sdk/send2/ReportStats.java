/*
 * Singleton that records the statistics of one send attempt as an AnalysisRecord through
 * PageTable, and decides whether an analysis report is due. setDao must be called before any
 * recording. startRecord creates a record keyed by the current milliseconds and saves this app's
 * UID receive-plus-transmit byte total as a baseline. A later recordTraffic on the same instance
 * fills in the traffic delta, end time, status and suffixed rssi, then writes the same key again,
 * which replaces the row. Every public method except clearSessionSuffix does nothing while
 * AppInfoProvider reports analysis disabled.
 */
package com.lenovo.lps.reaper.sdk.send2;

import android.net.TrafficStats;
import android.os.Process;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.AnalysisRecord;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.PageTable;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.net.NetworkHelper;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;

public final class ReportStats {
	
	/**
	 * Shared by startRecord and recordTraffic; null until the first startRecord.
	 */
	private AnalysisRecord currentRecord = null;
	private PageTable dao = null;
	private String sessionSuffix = null;
	/**
	 * Zero means no baseline has been captured yet.
	 */
	private long lastTrafficBytes = 0;
	private static ReportStats instance = new ReportStats();
	
	public static ReportStats getInstance() {
		return instance;
	}
	
	private String appendSuffix(String value) {
		// If either part is null it becomes the text "null", e.g. rssi "-70" with no suffix gives
		// "-70|null".
		return value + "|" + sessionSuffix;
	}
	
	// at least four hours since the last analysis
	private boolean isReportDue() {
		return System.currentTimeMillis() - ReaperConfig.getInstance().getAnalysisTime() >= 14400000L;
	}
	
	private boolean isNetworkAllowed() {
		// False only when the device is disconnected and SIM slot one is ready; true in every
		// other case.
		return NetworkHelper.isConnected(ReaperConfig.getInstance().getContext()) ||
			   !NetworkHelper.isConnected(ReaperConfig.getInstance().getContext()) && !ReaperConfig.getInstance().isSimSlotOneReady();
	}
	
	private boolean isCarrierNetwork() {
		// True only for NetUtil network types 2 and 3.
		return NetUtil.getNetworkType() == 2 || NetUtil.getNetworkType() == 3;
	}
	
	public void recordTraffic(int requestType) {
		if (!AppInfoProvider.getInstance().isAnalysisEnabled()) {
			return;
		}
		// When there is no baseline yet, this call only captures one and leaves bytes unchanged.
		// Both branches then dereference currentRecord, so startRecord must have run first.
		if (lastTrafficBytes == 0) {
			lastTrafficBytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
		} else {
			// For example, a baseline of 1,000,000 and a current total of 1,250,000 store 250,000
			// bytes.
			currentRecord.setBytes(TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid()) - lastTrafficBytes);
		}
		currentRecord.setEndTime(System.currentTimeMillis());
		currentRecord.setStatus(requestType);
		String rssi = currentRecord.getRssi();
		// Each call appends again, so two calls on one record give "rssi|s|s".
		currentRecord.setRssi(appendSuffix(rssi));
		// The recordId has not changed since startRecord, so this replaces that row.
		dao.insertOrReplace(currentRecord);
	}
	
	public void startRecord(int eventCount, int netType, String rssi) {
		if (!AppInfoProvider.getInstance().isAnalysisEnabled()) {
			return;
		}
		// Two starts within the same millisecond share an id, and the later one replaces the
		// earlier row.
		currentRecord = new AnalysisRecord(String.valueOf(System.currentTimeMillis()));
		lastTrafficBytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
		currentRecord.setStartTime(System.currentTimeMillis());
		currentRecord.setCount(eventCount);
		currentRecord.setNetworkType(netType);
		currentRecord.setRssi(rssi);
		dao.insertOrReplace(currentRecord);
	}

	public void setDao(PageTable daoObject) {
		this.dao = daoObject;
	}
	
	public void tagEvent(Event event, String tag) {
		if (!AppInfoProvider.getInstance().isAnalysisEnabled()) {
			return;
		}
		ParamMap map = event.getAttributes();
		// The map is created and attached when missing, so the tag is carried with the event. A
		// repeated call overwrites the previous tag under the same key.
		if (map == null) {
			map = new ParamMap();
			event.setAttributes(map);
		}
		map.put("Specal_+_Flag", tag);
	}

	public void setSessionSuffix(String sessionSuffix) {
		if (!AppInfoProvider.getInstance().isAnalysisEnabled()) {
			return;
		}
		this.sessionSuffix = sessionSuffix;
	}
	
	public void clearSessionSuffix() {
		// This is not gated on the analysis switch, so a suffix can always be cleared.
		this.sessionSuffix = null;
	}

	public synchronized boolean shouldReport() {
		// The conditions short-circuit in order, so the network is checked only once the four-hour
		// gap has passed.
		return AppInfoProvider.getInstance().isAnalysisEnabled() &&
				isReportDue() &&
				isNetworkAllowed() &&
				isCarrierNetwork();
	}
}
