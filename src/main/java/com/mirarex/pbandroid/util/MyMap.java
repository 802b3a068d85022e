/*
 * Two lookups with a fallback that differ in how they treat wrong types and nulls.
 */
package com.mirarex.pbandroid.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * String-keyed values with a default for a missing key (Spine steps).
 */
public class MyMap implements Serializable {

	private HashMap<String, Object> map = new HashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * Non-Number values and missing keys give the default, and 2.7 becomes 2.
	 */
	public int get(String key, int defaultValue) {
		Object value = map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return defaultValue;
	}

	public Object get(String key, Object defaultValue) {
		// A key stored with null returns null, not the default.
		if (map.containsKey(key)) {
			return map.get(key);
		}
		return defaultValue;
	}
}
