/*
 * Holds a channel id and key that ReaperConfig's channel getters read.
 */
package com.lenovo.lps.reaper.sdk.config;

final class ChannelConfig {
	private String channelId;
	private String channelKey;
	
	public void clear() {
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	public String getChannelKey() {
		return channelKey;
	}
}
