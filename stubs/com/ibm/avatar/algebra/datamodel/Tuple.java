/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

/**
 * One row of an output view: one value per field of the schema, in schema order.
 */
public class Tuple {
	final Object[] values;

	public Tuple(Object... values) {
		this.values = values;
	}
}
