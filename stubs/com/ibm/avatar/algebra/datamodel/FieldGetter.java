/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

/**
 * Reads one field of tuples.
 */
public class FieldGetter<T> {
	private final int col;

	FieldGetter(int col) {
		this.col = col;
	}

	/** Returns the value of the field in the tuple. */
	@SuppressWarnings("unchecked")
	public T getVal(Tuple tup) {
		return (T) tup.values[col];
	}
}
