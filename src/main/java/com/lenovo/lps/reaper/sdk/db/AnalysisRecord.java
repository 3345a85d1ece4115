/*
 * Mutable holder for one row of the Analysis table that PageTable reads and writes and ReportStats
 * fills during a send. Start and end times, count, status and bytes default to zero, while
 * networkType and rssi stay null until set. The fields are boxed so that a NULL column read back
 * by PageTable can be kept as null instead of zero.
 */
package com.lenovo.lps.reaper.sdk.db;

public class AnalysisRecord {

	private String recordId;
	private Long startTime = 0l;
	private Long endTime = 0l;
	private Integer count = 0;
	private Integer status = 0;
	/**
	 * No default, so a record built by either of the shorter constructors keeps null here until
	 * setNetworkType runs.
	 */
	private Integer networkType;
	private Long bytes = 0l;
	private String rssi;

	public AnalysisRecord() {
	}

	public AnalysisRecord(String recordId) {
		this.recordId = recordId;
	}

	/**
	 * PageTable.readEntity uses this constructor, so every default above is replaced, and any of
	 * these may arrive as null.
	 */
	public AnalysisRecord(String recordId, Long startTime, Long endTime, Integer count, Integer status, Integer networkType,
			Long bytes, String rssi) {
		this.recordId = recordId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.count = count;
		this.status = status;
		this.networkType = networkType;
		this.bytes = bytes;
		this.rssi = rssi;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setNetworkType(Integer networkType) {
		this.networkType = networkType;
	}

	public void setBytes(Long bytes) {
		this.bytes = bytes;
	}

	public Integer getCount() {
		return count;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getNetworkType() {
		return networkType;
	}

	public Long getBytes() {
		return bytes;
	}

	public String getRssi() {
		return rssi;
	}

}
