package com.lenovo.lps.reaper.sdk.db;

import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Event {
	private String key;
	private String category;
	private String action;
	private String eventType;
	private String label;
	private String extra;
	private int sendStatus;
	private double value;
	private int count;
	private int duration;
	private String connectionType;
	private String network;
	private long creationTime;
	private String pageName;
	private String referer;
	private int sourceType;
	private int flag;
	private long lastSendTime;
	private int retryCount;
	private long firstTime;
	private long lastTime;
	private LogLevel priority;
	private ParamMap attributes;

	private static final Random random = new Random(System.currentTimeMillis());

	public Event() {
	}

	public Event( //
			String key, //
			String category, //
			String action, //
			int flag, //
			int retryCount, //
			long firstTime, //
			long lastTime, //
			long lastSendTime, //
			int sourceType, //
			String eventType, //
			String label, //
			String extra, //
			double value, //
			int count, //
			int duration, //
			String connectionType, //
			String network, //
			long creationTime, //
			int sendStatus, //
			String pageName, //
			String referer, //
			LogLevel priority, //
			ParamMap attributes) {
		this.key = key;
		this.category = category;
		this.action = action;
		this.flag = flag;
		this.retryCount = retryCount;
		this.firstTime = firstTime;
		this.lastTime = lastTime;
		this.lastSendTime = lastSendTime;
		this.sourceType = sourceType;

		this.eventType = eventType;
		this.label = label;
		this.extra = extra;
		this.value = value;
		this.count = count;
		this.duration = duration;
		this.connectionType = connectionType;
		this.network = network;
		this.creationTime = creationTime;
		this.sendStatus = sendStatus;
		this.pageName = pageName;
		this.referer = referer;
		this.priority = priority;
		this.attributes = attributes;
	}

	public Event( //
			String category, //
			String action, //
			String eventType, //
			String label, //
			String extra, //
			double value, //
			String connectionType, //
			String network, //
			LogLevel priority, ParamMap attributes) {
		StringBuilder sb = new StringBuilder();
		sb.append(category.hashCode());
		sb.append("_");
		sb.append(System.nanoTime());
		sb.append("_");
		sb.append(random.nextInt(Integer.MAX_VALUE));
		key = sb.toString();
		this.category = category;
		this.action = action;

		this.eventType = eventType;
		this.label = label;
		this.extra = extra;
		this.value = value;
		this.connectionType = connectionType;
		this.network = network;
		this.priority = priority;
		this.attributes = attributes;
		this.creationTime = System.currentTimeMillis();
	}

	private int priorityOrdinal(LogLevel priority) {
		if (priority == null) {
			return 1;
		} else {
			return priority.ordinal();
		}
	}

	/**
	 * Check whether the event is sendable. Only events with non-empty
	 * category and action that the server config allows are sendable.
	 *
	 * @param category
	 *            event category
	 * @param action
	 *            event action
	 * @param value
	 *            event value
	 * @return true is sendable, false otherwise
	 */
	public static boolean isSendable(String category, String action, double value) {
		if (category == null || category.length() == 0 ///
				|| action == null || action.length() == 0) {
			if (AnalyticsLogger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("event category and action must not be null or empty.");
				sb.append(" category=");
				sb.append(category == null ? "null" : category);
				sb.append(" action=");
				sb.append(action == null ? "null" : action);
				AnalyticsLogger.logError(sb.toString());
			}
			return false;
		}
		boolean isNeedReport = AppInfoProvider.getInstance().needReport(category, action, value);
		if(!isNeedReport){
			if(GatedLog.isEnabled()){
				StringBuilder sb = new StringBuilder();
				sb.append("server config the event is no need send: ");
				sb.append("category: ");
				sb.append(category);
				sb.append(" action: ");
				sb.append(action);
				sb.append("value: ");
				sb.append(value);
				AnalyticsLogger.logWarning(sb.toString());
			}
		}
		return isNeedReport;
	}

	/**
	 * Parameters.
	 *
	 * @return encoded string of parameters.
	 */
	private String attributesToString(ParamMap attributes) {
		if (attributes == null) {
			attributes = new ParamMap();
		}
		return attributes.toString();
	}

	public String getKey() {
		return key;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setFirstTime(long firstTime) {
		this.firstTime = firstTime;
	}

	public void setAttributes(ParamMap attributes) {
		this.attributes = attributes;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getCategory() {
		return category;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getAction() {
		return action;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public int getFlag() {
		return flag;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Long getFirstTime() {
		return firstTime;
	}


	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getAttributeKey(int index) {
		return this.attributes == null ? "" : this.attributes.getName(index);
	}

	public long getLastSendTime() {
		return lastSendTime;
	}

	public String getAttributeValue(int index) {
		return this.attributes == null ? "" : this.attributes.getValue(index);
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getEventType() {
		return eventType;
	}

	public String getLabel() {
		return label;
	}

	public String getExtra() {
		return extra;
	}

	public double getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	public int getDuration() {
		return duration;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public String getNetwork() {
		return network;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public String getPageName() {
		return pageName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		sb.append("\u0001");
		sb.append(category);
		sb.append("\u0001");
		sb.append(action);
		sb.append("\u0001");
		sb.append(flag);
		sb.append("\u0001");
		sb.append(retryCount);
		sb.append("\u0001");
		sb.append(firstTime);
		sb.append("\u0001");
		sb.append(lastTime);
		sb.append("\u0001");
		sb.append(lastSendTime);
		sb.append("\u0001");
		sb.append(sourceType);
		sb.append("\u0001");
		sb.append(eventType);
		sb.append("\u0001");
		sb.append(label);
		sb.append("\u0001");
		sb.append(extra);
		sb.append("\u0001");
		sb.append(value);
		sb.append("\u0001");
		sb.append(count);
		sb.append("\u0001");
		sb.append(duration);
		sb.append("\u0001");
		sb.append(connectionType);
		sb.append("\u0001");
		sb.append(network);
		sb.append("\u0001");
		sb.append(creationTime);
		sb.append("\u0001");
		sb.append(sendStatus);
		sb.append("\u0001");
		sb.append(pageName);
		sb.append("\u0001");
		sb.append(referer);
		sb.append("\u0001");
		sb.append(priorityOrdinal(priority));
		sb.append("\u0001");
		sb.append(attributesToString(attributes));
		return sb.toString();
	}

	public String getReferer() {
		return this.referer;
	}

	public LogLevel getPriority() {
		return this.priority;
	}

	public ParamMap getAttributes() {
		return this.attributes;
	}

	public long getCreationTime2() {
		return this.creationTime;
	}

	public int getPageViewValue() {
		if (getEventType().equals("__PAGEVIEW__")) {
			return (int) getValue();
		}
		return 0;
	}

	public String serializeAttributes() {
		if (this.attributes == null) {
			return "";
		}
		Map<String, String> m = this.attributes.getExtras();
		if (m.size() == 0) {
			return "";
		}
		Set<Map.Entry<String, String>> s = m.entrySet();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : s) {
			sb.append(String.format("%s\u0003%s\u0002", entry.getKey(), entry.getValue()));
		}
		return sb.substring(0, sb.length() - 1);
	}

	/*
	 * The entity's property names as EventDao and EventReporter read them; the constructor's
	 * positions give the pairing (key is ID, category is PKG, action is ACCOUNT, eventType is
	 * CATEGORY, label is ACTION, extra is LABEL, and so on).
	 */
	public String getId() { return key; }
	public String getPkg() { return category; }
	public String getAccount() { return action; }
	public Integer getSessionId() { return flag; }
	public Integer getRandomVal() { return retryCount; }
	public Long getSessionTimeFirst() { return firstTime; }
	public Long getSessionTimePre() { return lastTime; }
	public Long getSessionTimeCur() { return lastSendTime; }
	public Integer getVisits() { return sourceType; }
	public Integer getNetworkStatus() { return count; }
	public Integer getNetSubType() { return duration; }
	public String getUserId() { return connectionType; }
	public String getUserIdClass() { return network; }
	public Long getEventTime() { return creationTime; }
	public Integer getAppVersionCode() { return sendStatus; }
	public String getAppVersionName() { return pageName; }
	public String getAppChannel() { return referer; }
	public LogLevel getPrio() { return priority; }
	public ParamMap getParam() { return attributes; }
	public LogLevel getLevel() { return priority; }
	public void setSessionId(int sessionId) { this.flag = sessionId; }
	public void setRandomVal(int randomVal) { this.retryCount = randomVal; }
	public void setSessionTimeFirst(long time) { this.firstTime = time; }
	public void setSessionTimePre(long time) { this.lastTime = time; }
	public void setSessionTimeCur(long time) { this.lastSendTime = time; }
	public void setVisits(int visits) { this.sourceType = visits; }
	public void setNetworkStatus(int status) { this.count = status; }
	public void setNetSubType(int subType) { this.duration = subType; }
	public void setAppVersionCode(int code) { this.sendStatus = code; }
	/** ReaperConfig.getSdkVersion() answers the channel, stored as APP_CHANNEL. */
	public void setSdkVersion(String channel) { this.referer = channel; }
	/** ReaperConfig.getSystemScreenSize() answers the version name, stored as APP_VERSION_NAME. */
	public void setSystemScreenSize(String versionName) { this.pageName = versionName; }
	/** The event group of a report: package, version code and application token. */
	public String getAppKey() { return category; }
	public int getBitValue() { return sendStatus; }
	public String getSdkBuild() { return action; }
	public int getSequence() { return retryCount; }
	public int getHash() { return key == null ? 0 : key.hashCode(); }
	public int getFlags() { return count; }
	public int getStatus() { return duration; }
}
