/*
 * Holds custom event parameters in two forms: five indexed name/value slots, addressed 1 to 5 and
 * stored at 0 to 4, and a map of free extras. Both paths cut names to 128 characters and values to
 * 8192 before storing. set validates the index and rejects nulls, while put stores whatever it
 * gets. toString serializes both forms into one JSON object with name, value and extra arrays.
 */
package com.lenovo.lps.reaper.sdk.event;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap {
	private static final String LP_NAME = "ParamMap";
	private static final int MAX_NAME_LEN = 128;
	private static final int MAX_VALUE_LEN = 8192;
	private static final String BLANK_VALUE = "";
	/**
	 * The constructor fills the slots with blanks, but clear leaves nulls, which getName and
	 * getValue map back to blank.
	 */
	private String[] names = new String[5];
	private String[] values = new String[5];
	/**
	 * LinkedHashMap keeps extras in insertion order, so the JSON output lists them in the order
	 * they were put.
	 */
	private Map<String, String> extras = new LinkedHashMap<String, String>();

	public ParamMap() {
		for (int i = 0; i < 5; ++i) {
			this.names[i] = BLANK_VALUE;
			this.values[i] = BLANK_VALUE;
		}
	}

	/**
	 * The extras array is attached to jsonObj before it is filled; the object holds that same
	 * array, so entries added afterwards still appear in the output. Returns null if building the
	 * JSON fails.
	 */
	private String toJson(ParamMap params) {
		JSONObject jsonObj = new JSONObject();
		JSONArray names = new JSONArray();
		JSONArray values = new JSONArray();
		JSONArray extras = new JSONArray();
		// getName and getValue never return null, so each array gets five strings, blanks
		// included.
		for (int i = 1; i <= 5; ++i) {
			addString(names, params.getName(i));
			addString(values, params.getValue(i));
		}

		try {
			jsonObj.put("name", names);
			jsonObj.put("value", values);
			jsonObj.put("extra", extras);
			Set paramSet = params.getExtras().entrySet();
			Iterator iter = paramSet.iterator();

			while (iter.hasNext()) {
				Entry entry = (Entry) iter.next();
				addEntry(extras, entry);
			}

			return jsonObj.toString();
		} catch (JSONException e) {
			GatedLog.errorWithCause(LP_NAME, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns str unchanged when it fits; e.g. a 130-character name with len 128 keeps its first
	 * 128 characters. A null str makes length() throw, which is swallowed, so null passes through
	 * unchanged.
	 */
	private String truncate(String str, int len) {
		try{
			if (str.length() > len) {
				GatedLog.errorAlways(LP_NAME, "Each length of parameters value should less than " + MAX_NAME_LEN
				+ " character, or will be CUT");
				str = str.substring(0, len);
			}
		} catch (Exception e) {

		}
		return str;
	}

	private void addString(JSONArray array, String string) {
		if (string != null) {
			array.put(string);
		}
	}

	private void addEntry(JSONArray array, Entry entry) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("key", entry.getKey());
		jsonObj.put("name", entry.getValue());
		array.put(jsonObj);
	}

	private boolean validateParam(int index, String name, String value) {
		String msg = null;
		// Valid indices are 1 to 5; empty strings pass, and only null is rejected.
		if ((index < 1) || (index > 5)) {
			msg = String.format(
					"index of custom parameter should greater than %s and less than %s.",
					new Object[] { Integer.valueOf(0),
							Integer.valueOf(5 + 1) });
		} else if (name == null)
			msg = "name of custom parameter should not be null or empty.";
		else if (value == null)
			msg = "value of custom parameter should not be null or empty.";
		else {
			return true;
		}

		GatedLog.warnIfEnabled(LP_NAME, msg);
		return false;
	}

	/**
	 * Only slots with non-empty names are copied, through set, so they keep their index; extras go
	 * through put and keep their order.
	 */
	public ParamMap copy() {
		ParamMap target = new ParamMap();
		for (int i = 0; i < 5; ++i) {
			if ((this.names[i] != null) && (this.names[i].length() != 0)) {
				target.set(i + 1, this.names[i], this.values[i]);
			}
		}

		for (Entry entry : this.extras.entrySet()) {
			target.put((String) entry.getKey(), (String) entry.getValue());
		}

		return target;
	}

	public String getName(int index) {
		if ((index < 1) || (index > 5)) {
			return BLANK_VALUE;
		}
		return this.names[(index - 1)] == null ? BLANK_VALUE
				: this.names[(index - 1)];
	}

	/**
	 * Returns the previous value for the key, or null. Keys that differ only after character 128
	 * are truncated to the same key, so the later one overwrites the earlier.
	 */
	public String put(String key, String value) {
		key = truncate(key, MAX_NAME_LEN);
		value = truncate(value, MAX_VALUE_LEN);
		return this.extras.put(key, value);
	}

	/**
	 * Entries are cast to String, so a non-String key or value throws ClassCastException.
	 */
	public void putAll(Map m) {
		if (m != null) {
			for (Iterator localIterator = m.entrySet().iterator(); localIterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) localIterator.next();
				put((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}

	/**
	 * Returns true only when stored; an invalid index or null argument logs a warning, returns
	 * false and leaves the slot unchanged.
	 */
	public boolean set(int index, String name, String value) {
		try {
			if (validateParam(index, name, value)) {
				this.names[(index - 1)] = truncate(name, MAX_NAME_LEN);
				this.values[(index - 1)] = truncate(value, MAX_VALUE_LEN);
				return true;
			}
		} catch (Exception e) {
			GatedLog.errorWithCause(LP_NAME, "ParamMap.put Exception: "
					+ e.getMessage(), e);
		}
		return false;
	}

	public String getValue(int index) {
		if ((index < 1) || (index > 5)) {
			return BLANK_VALUE;
		}
		return this.values[(index - 1)] == null ? BLANK_VALUE
				: this.values[(index - 1)];
	}

	public void clear() {
		this.names = new String[5];
		this.values = new String[5];
		this.extras.clear();
	}

	/**
	 * Looks only at the indexed names; a map holding nothing but extras still counts as empty.
	 */
	public boolean isEmpty() {
		for (int i = 0; i < 5; ++i) {
			if ((this.names[i] != null) && (this.names[i].length() != 0)) {
				return false;
			}
		}
		return true;
	}

	public Map getExtras() {
		return this.extras;
	}

	public String toString() {
		return toJson(this);
	}
}
