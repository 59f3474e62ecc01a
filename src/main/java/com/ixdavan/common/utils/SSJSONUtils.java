/*
 * Reads and writes org.json values without throwing. Each getter returns a fallback instead of
 * raising an error: null from getJSONObject, getJSONArray and the nullable readers, and an empty
 * string, 0 or a default from the rest. Each setter does nothing when the target is null or the
 * put fails.
 */
package com.ixdavan.common.utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSJSONUtils {
	
	static public JSONObject getJSONObject(JSONObject json, String key) {
		try {
			JSONObject jsonObject = null;
			if (json != null && json.has(key)) {
				jsonObject = json.getJSONObject(key);
			}
			return jsonObject;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The length check only rules out an empty array. An out-of-range index or a non-object entry
	 * ends in the catch and returns null.
	 */
	static public JSONObject getJSONObject(JSONArray json, int index) {
		try {
			JSONObject jsonObject = null;
			if (json != null && json.length() > 0) {
				jsonObject = json.getJSONObject(index);
			}
			return jsonObject;
		}catch(Exception e){
			return null;
		}
	}

	static public JSONArray getJSONArray(JSONArray json, int index) {
		try {
			JSONArray jsonArray = null;
			if (json != null && json.length() > 0) {
				jsonArray = json.getJSONArray(index);
			}
			return jsonArray;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * An empty array, a bad index or a non-numeric entry gives 0.
	 */
	static public int getIntValue(JSONArray json, int index) {
		try {
			int iValue = 0;
			if (json != null && json.length() > 0) {
				iValue = json.getInt(index);
			}
			return iValue;
		}catch(Exception e){
			return 0;
		}
	}

	static public JSONArray getJSONArray(JSONObject json, String key) {
		try {
			JSONArray jsonArray = null;
			if (json != null && json.has(key)) {
				jsonArray = json.getJSONArray(key);
			}
			return jsonArray;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * A value whose text is exactly "null" is treated as absent and returns null, as does a
	 * missing key.
	 */
	static public String getNullableStringValue(JSONObject json, String key) {
		try {
			if (json != null && json.has(key) && !json.getString(key).equals("null")) {
				String value = json.getString(key);
				return value;
			} else {
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Unlike the object readers, the index is bounds-checked up front. A missing, "null" or
	 * unreadable entry yields an empty string.
	 */
	static public String getStringValue(JSONArray json, int index) {
		String value;
		try {
			if (json != null && index < json.length() && !json.getString(index).equals("null")) {
				value = json.getString(index);
			} else {
				value = "";
			}
		}catch(Exception e){
			value = "";
		}
		return value;
	}

	static public String getStringValue(JSONObject json, String key) {
		String value;
		try {
			if (json != null && json.has(key) && !json.getString(key).equals("null")) {
				value = json.getString(key);
			} else {
				value = "";
			}
		}catch(Exception e){
			value = "";
		}
		return value;
	}

	/**
	 * Any present value other than "1", "true" or "yes" (after trimming and lowercasing) gives
	 * false. defaultValue applies only when the key is absent or reading fails. For example, "Yes
	 * " reads as true and "0" reads as false.
	 */
	static public boolean getBooleanValue(JSONObject json, String key, boolean defaultValue) {
		boolean value;
		
		try {
			value = defaultValue;
			if (json != null && json.has(key)) {
				if (json.getString(key).trim().toLowerCase(Locale.FRANCE).contentEquals("1")
						|| json.getString(key).trim().toLowerCase(Locale.FRANCE).contentEquals("true")
						|| json.getString(key).trim().toLowerCase(Locale.FRANCE).contentEquals("yes")) {
					value = true;
				} else {
					value = false;
				}
			}
		}catch(Exception e){
			value = defaultValue;
		}
		return value;
	}

	static public boolean getBooleanValue(JSONObject json, String key) {
		return getBooleanValue(json, key, false);
	}

	/**
	 * A missing key, a null object or a value getInt cannot convert all give 0.
	 */
	static public int getIntValue(JSONObject json, String key) {
		int value;
		
		try {
			value = 0;
			if (json != null && json.has(key)) {
				value = json.getInt(key);
			}
		}catch(Exception e){
			value = 0;
		}
		
		return value;
	}

	/**
	 * Behaves like getNullableDoubleValue: null when the key is missing or the value cannot be
	 * read as a double.
	 */
	static public Double getDoubleValueNullable(JSONObject json, String key) {
		Double value;
		
		try {
			value = null;
			if (json != null && json.has(key)) {
				value = json.getDouble(key);
			}
		}catch(Exception e){
			value = null;
		}
		
		return value;
	}

	static public double getDoubleValue(JSONObject json, String key) {
		double value;
		
		try {
			value = 0;
			if (json != null && json.has(key)) {
				value = json.getDouble(key);
			}
		}catch(Exception e){
			value = 0;
		}
		
		return value;
	}

	static public long getLongValue(JSONObject json, String key) {
		long value;
		
		try {
			value = 0;
			if (json != null && json.has(key)) {
				value = json.getLong(key);
			}
		}catch(Exception e){
			value = 0;
		}
		
		return value;
	}

	/**
	 * Returns null rather than 0, so callers can tell a missing or unreadable value from a stored
	 * zero.
	 */
	static public Integer getNullableIntegerValue(JSONObject json, String key) {
		try {
			if (json != null && json.has(key)) {
				Integer value = json.getInt(key);
				return value;
			} else {
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}

	static public Double getNullableDoubleValue(JSONObject json, String key) {
		try {
			if (json != null && json.has(key)) {
				Double value = json.getDouble(key);
				return value;
			} else {
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * A value such as "1" or "yes", which getBoolean rejects, gives null here, unlike in
	 * getBooleanValue.
	 */
	static public Boolean getNullableBooleanValue(JSONObject json, String key) {
		try {
			if (json != null && json.has(key)) {
				Boolean value = json.getBoolean(key);
				return value;
			} else {
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Setters ignore a null target and swallow any exception from put, so a failed write leaves
	 * json unchanged with no signal to the caller.
	 */
	static public void setValue(JSONObject json, String key, JSONObject value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}

	static public void setValue(JSONObject json, String key, JSONArray value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}

	static public void setValue(JSONObject json, String key, String value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}

	static public void setValue(JSONObject json, String key, int value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}

	/**
	 * put throws for NaN or infinite doubles, and that exception is swallowed too, so such values
	 * are not stored.
	 */
	static public void setValue(JSONObject json, String key, double value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}

	static public void setValue(JSONObject json, String key, boolean value) {
		try {
			if (json != null) {
				json.put(key, value);
			}
		}catch(Exception e){
		}
	}
}
