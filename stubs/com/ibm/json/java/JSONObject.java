/*
 * Stand-in for the JSON library of the maker: a small JSON reader/writer written from its callers.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

/**
 * A JSON object: a map of member names to values, stored as they are put (an Integer stays an
 * Integer). Parsed objects hold Long, Double, String, Boolean, null, JSONObject and JSONArray.
 */
public class JSONObject extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Parses JSON text that holds an object.
	 */
	public static JSONObject parse(String text) throws IOException {
		return (JSONObject) JSON.parse(text);
	}

	/**
	 * Writes this object as JSON text, on one line when compact, else pretty-printed.
	 */
	public String serialize(boolean compact) throws IOException {
		StringBuilder out = new StringBuilder();
		JSON.write(out, this, compact ? null : "");
		return out.toString();
	}

	/**
	 * Returns the compact JSON text of this object.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		JSON.write(out, this, null);
		return out.toString();
	}
}
