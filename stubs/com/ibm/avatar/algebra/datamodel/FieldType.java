/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

/**
 * The type of a tuple field.
 */
public enum FieldType {
	INT, TEXT, SPAN;

	/** Tells whether the field holds a Span. */
	public boolean getIsSpan() {
		return this == SPAN;
	}
}
