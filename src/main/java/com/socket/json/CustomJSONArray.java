/*
 * Extends org.json's JSONArray so callers never handle the checked JSONException: parsing and the
 * overridden methods rethrow it as RuntimeException. A nested object is turned into a
 * CustomJSONObject on first read and stored back at its index, so later reads return that same
 * instance.
 */
package com.socket.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked JSONArray: JSONException becomes RuntimeException; nested objects read back as Custom types.
 */
public class CustomJSONArray extends JSONArray {

	public CustomJSONArray() {
		super();
	}

	public CustomJSONArray(String json) {
		// The text is parsed by a plain JSONArray, and its elements are copied into a list for the
		// collection constructor. A syntax error therefore surfaces as a RuntimeException.
		super(parse(json));
	}

	private static List<Object> parse(String json) {
		try {
			JSONArray a = new JSONArray(json);
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++)
				list.add(a.get(i));
			return list;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public CustomJSONArray put(Object value) {
		super.put(value);
		return this;
	}

	@Override
	public double getDouble(int index) {
		try {
			return super.getDouble(index);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public CustomJSONObject getCustomJSONObject(int index) {
		CustomJSONObject o = optCustomJSONObject(index);
		// Stricter than optCustomJSONObject: a missing index or a non-object element throws.
		if (o == null)
			throw new RuntimeException("No object at " + index);
		return o;
	}

	public CustomJSONObject optCustomJSONObject(int index) {
		Object o = opt(index);
		// A plain JSONObject is re-parsed from its text into the custom type and written back over
		// the original. A missing index or a non-object value gives null.
		if (o instanceof JSONObject && !(o instanceof CustomJSONObject)) {
			o = new CustomJSONObject(o.toString());
			try {
				super.put(index, o);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return o instanceof CustomJSONObject ? (CustomJSONObject) o : null;
	}
}
