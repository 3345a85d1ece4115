package com.lenovo.lps.reaper.sdk.event;

import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Event {
	private long id;
	private int sessionId;
	private String eventKey;
	private int random;
	private int visits;
	private String category;
	private String action;
	private String label;
	private double value;
	private int networkStatus;
	private int eventType;
	private String userId;
	private String userIdClass;
	private long timestamp;
	private long sessionFirst;
	private long sessionPrevious;
	private long sessionCurrent;
	private LogLevel priority;
	private ParamMap params;
	private String source;
	private int level;
	private String extraInfo;

	public Event(long id, int sessionId, String eventKey, int random,
			long sessionFirst, long sessionPrevious, long sessionCurrent,
			long timestamp, int visits, String category, String action,
			String label, double value, int networkStatus, int eventType,
			String userId, String userIdClass, LogLevel priority,
			ParamMap params, String source, int level, String extraInfo) {
		this.id = id;
		this.sessionId = sessionId;
		this.eventKey = eventKey;
		this.random = random;
		this.visits = visits;
		this.category = category;
		this.action = action;
		this.label = label == null ? "" : label;
		this.value = value;
		this.networkStatus = networkStatus;
		this.eventType = eventType;
		this.userId = userId;
		this.userIdClass = userIdClass == null ? "" : userIdClass;
		this.networkStatus = networkStatus;

		this.sessionFirst = sessionFirst;
		this.sessionPrevious = sessionPrevious;
		this.sessionCurrent = sessionCurrent;
		this.timestamp = timestamp;

		this.priority = priority;
		this.params = params;

		this.source = source;
		this.level = level;
		this.extraInfo = extraInfo;
	}

	public int getPageViewCount() {
		if (getCategory().equals("__PAGEVIEW__")) {
			return (int) getValue();
		}
		return 0;
	}

	public String getParamName(int index) {
		return this.params == null ? "" : this.params.getName(index);
	}

	public String getParamValue(int index) {
		return this.params == null ? "" : this.params.getValue(index);
	}

	public void logEvent() {
		if (!GatedLog.isEnabled()) {
			return;
		}

		GatedLog.verboseIfEnabled(
				"Event",
				new StringBuilder().append("ID:").append(this.id)
						.append(" Priority:").append(this.priority.toString())
						.append(" Random:").append(this.random)
						.append(" UserIdClass:").append(this.userIdClass)
						.append(" UserId:").append(this.userId)
						.append(" SessionID:").append(this.sessionId)
						.append(" Visits:").append(this.visits)
						.append(" Category:").append(this.category)
						.append(" Action:").append(this.action)
						.append(" Label:").append(this.label).append(" Value:")
						.append(this.value).append(" NetworkStatus:")
						.append(this.networkStatus).append(" TimestampEvent:")
						.append(new Date(this.timestamp))
						.append(" SessionFirst:").append(this.sessionFirst)
						.append(" SessionPre:").append(this.sessionPrevious)
						.append(" SessionCur:").append(this.sessionCurrent)
						.toString());

		if (!isParamsEmpty()) {
			for (int i = 1; i <= 5; ++i) {
				if (getParamName(i).length() > 0) {
					GatedLog.debugIfEnabled(
							"SendingEvent",
							"ID=" + this.id
									+ " Event Param:  " + "[Index]" + i
									+ " [Name]" + getParamName(i) + " [Value]"
									+ getParamValue(i));
				}
			}
		}
		GatedLog.verboseIfEnabled("Event", "");
	}

	public boolean isParamsEmpty() {
		return this.params == null ? true : this.params.isEmpty();
	}

	public int getSessionId() {
		return this.sessionId;
	}

	public int getRandom() {
		return this.random;
	}

	public int getVisits() {
		return this.visits;
	}

	public String getCategory() {
		return this.category;
	}

	public String getAction() {
		return this.action;
	}

	public String getLabel() {
		return this.label;
	}

	public double getValue() {
		return this.value;
	}

	public int getNetworkStatus() {
		return this.networkStatus;
	}

	public int getEventType() {
		return this.eventType;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getUserIdClass() {
		return this.userIdClass;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getLevel() {
		return this.level;
	}

	public String getSource() {
		return this.source;
	}

	public String getExtraInfo() {
		return this.extraInfo;
	}

	public String getParamsString() {
		if (this.params == null) {
			return "";
		}
		Map paramMap = this.params.getExtras();
		if (paramMap.size() == 0) {
			return "";
		}
		Set paramSet = paramMap.entrySet();
		StringBuilder builder = new StringBuilder();
		for (Iterator localIterator = paramSet.iterator(); localIterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) localIterator.next();
			builder.append(String.format("%s\u0003%s\u0002", new Object[] {
					entry.getKey(), entry.getValue() }));
		}

		return builder.substring(0, builder.length() - 1);
	}
}
