/*
 * Plain mutable record of a key, tag, payload, attempt and retry counts, status, URL, sent flag
 * and error message. toString joins every field with underscores in declared order, and the alias
 * getters at the end return the same fields under other names.
 */
package com.lenovo.lps.reaper.sdk.send;

public final class SendRecord {
	private String key;
	private String tag;
	private String payload;
	private int attempts;
	private int retries;
	private String status;
	private String url;
	private boolean sent;
	private String errorMessage;

	public String getKey() {
		return this.key;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public String getTag() {
		return this.tag;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getPayload() {
		return this.payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public int getAttempts() {
		return this.attempts;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getRetries() {
		return this.retries;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getStatus() {
		return this.status;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isSent() {
		return this.sent;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * The builder is seeded with getKey(), so key must be set before calling; other null fields
	 * print as "null". Example: key "a", tag "b", rest unset gives
	 * "a_b_null_0_0_null_null_false_null".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(getKey());
		builder.append("_");
		builder.append(getTag());
		builder.append("_");
		builder.append(getPayload());
		builder.append("_");
		builder.append(getAttempts());
		builder.append("_");
		builder.append(getRetries());
		builder.append("_");
		builder.append(getStatus());
		builder.append("_");
		builder.append(getUrl());
		builder.append("_");
		builder.append(isSent());
		builder.append("_");
		builder.append(getErrorMessage());
		return builder.toString();
	}

	// The names EventReporter reads a record by, over the fields parsed from the other app's file name.
	public String getAppKey() { return key; }
	/**
	 * These getters return the existing fields unchanged, so setTag, setAttempts, setRetries,
	 * setSent, setPayload and setUrl also set what they return.
	 */
	public String getGroupAppKey() { return tag; }
	public int getBitValue() { return attempts; }
	/** 0: all but page views, 1: page views only. */
	public int getEventSource() { return retries; }
	public boolean isGame() { return sent; }
	public String getGameToken() { return payload; }
	public String getLabelSuffix() { return url; }
}
