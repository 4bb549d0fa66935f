/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the tuples of a TupleList.
 */
public class TLIter {
	private final List<Tuple> tuples;
	private int next = 0;

	TLIter(List<Tuple> tuples) {
		this.tuples = tuples;
	}

	/** Tells whether a tuple remains. */
	public boolean hasNext() {
		return next < tuples.size();
	}

	/** Returns the next tuple. */
	public Tuple next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return tuples.get(next++);
	}
}
