/*
 * Wraps JSONObject the same way: the constructor parse and the overridden put and get methods
 * rethrow JSONException as RuntimeException, and the puts return this type for chaining.
 * getCustomJSONObject and getCustomJSONArray convert a nested value to the custom type the first
 * time by re-parsing its text. They store the result under the same name, so later calls reuse it
 * and edits to it stay in this object.
 */
package com.socket.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked JSONObject: JSONException becomes RuntimeException; nested values read back as Custom types.
 */
public class CustomJSONObject extends JSONObject {

	public CustomJSONObject() {
		super();
	}

	public CustomJSONObject(String json) {
		super(parse(json));
	}

	private static Map<String, Object> parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			// Copied key by key into a map for JSONObject's map constructor. This lets the parse
			// run in a static helper before super is called.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String key : keys(o))
				map.put(key, o.get(key));
			return map;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a new set on each call, so changing the returned set never touches this object's
	 * keys.
	 */
	private static Set<String> keys(JSONObject o) {
		Set<String> keys = new LinkedHashSet<String>();
		for (Iterator<String> it = o.keys(); it.hasNext();)
			keys.add(it.next());
		return keys;
	}

	@Override
	public Set<String> keySet() {
		return keys(this);
	}

	/**
	 * The primitive overloads box their value and route to put(String, Object), so every put
	 * shares one exception conversion. For example, put("x", Double.NaN) is rejected by JSONObject
	 * and ends as a RuntimeException.
	 */
	@Override
	public CustomJSONObject put(String name, boolean value) {
		return put(name, (Object) value);
	}

	@Override
	public CustomJSONObject put(String name, double value) {
		return put(name, (Object) value);
	}

	@Override
	public CustomJSONObject put(String name, int value) {
		return put(name, (Object) value);
	}

	@Override
	public CustomJSONObject put(String name, Object value) {
		try {
			super.put(name, value);
			return this;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like the getters below, a missing name or an unconvertible value throws RuntimeException
	 * instead of the checked JSONException.
	 */
	@Override
	public String getString(String name) {
		try {
			return super.getString(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getInt(String name) {
		try {
			return super.getInt(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public double getDouble(String name) {
		try {
			return super.getDouble(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean getBoolean(String name) {
		try {
			return super.getBoolean(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects the name to be present. A value already of the custom type is returned as is. Any
	 * other value is parsed from its toString text and put back under the name.
	 */
	public CustomJSONObject getCustomJSONObject(String name) {
		Object o = opt(name);
		if (!(o instanceof CustomJSONObject))
			put(name, o = new CustomJSONObject(o.toString()));
		return (CustomJSONObject) o;
	}

	public CustomJSONArray getCustomJSONArray(String name) {
		Object o = opt(name);
		if (!(o instanceof CustomJSONArray))
			put(name, o = new CustomJSONArray(o.toString()));
		return (CustomJSONArray) o;
	}

	/**
	 * Covers the one toString overload that declares JSONException.
	 */
	@Override
	public String toString(int indentSpaces) {
		try {
			return super.toString(indentSpaces);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
