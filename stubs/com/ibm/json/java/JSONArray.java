/*
 * Stand-in for the JSON library of the maker: a small JSON reader/writer written from its callers.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A JSON array: a list of values, stored as they are added.
 */
public class JSONArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Writes this array as compact JSON text.
	 */
	public String serialize() throws IOException {
		return toString();
	}

	/**
	 * Returns the compact JSON text of this array.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		JSON.write(out, this, null);
		return out.toString();
	}
}
