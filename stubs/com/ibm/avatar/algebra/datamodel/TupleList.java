/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tuples of an output view, with their schema.
 */
public class TupleList {
	private final AbstractTupleSchema schema;
	private final List<Tuple> tuples = new ArrayList<Tuple>();

	public TupleList(AbstractTupleSchema schema) {
		this.schema = schema;
	}

	/** Appends a tuple. */
	public void add(Tuple tup) {
		tuples.add(tup);
	}

	/** Returns the schema of the tuples. */
	public AbstractTupleSchema getSchema() {
		return schema;
	}

	/** Returns an iterator over the tuples, in the order they were added. */
	public TLIter iterator() {
		return new TLIter(tuples);
	}
}
