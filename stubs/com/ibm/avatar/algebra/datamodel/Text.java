/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

/**
 * A text value of a tuple field.
 */
public class Text {
	private final String text;

	public Text(String text) {
		this.text = text;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}
}
