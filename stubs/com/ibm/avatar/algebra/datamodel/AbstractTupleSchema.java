/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

import java.util.Arrays;
import java.util.List;

/**
 * The named, typed fields of an output view.
 */
public class AbstractTupleSchema {
	private final List<String> names;
	private final FieldType[] types;

	public AbstractTupleSchema(String[] names, FieldType[] types) {
		this.names = Arrays.asList(names);
		this.types = types;
	}

	/** Tells whether the schema has a field of this name. */
	public boolean containsField(String name) {
		return names.contains(name);
	}

	/** Returns the type of the named field, null if there is none. */
	public FieldType getFieldTypeByName(String name) {
		int col = names.indexOf(name);
		return col < 0 ? null : types[col];
	}

	/** Returns the getter of a Text field, null if there is no such field. */
	public FieldGetter<Text> textAcc(String name) {
		int col = names.indexOf(name);
		return col < 0 ? null : new FieldGetter<Text>(col);
	}

	/** Returns the getter of a Span field, null if there is no such field. */
	public FieldGetter<Span> spanAcc(String name) {
		int col = names.indexOf(name);
		return col < 0 ? null : new FieldGetter<Span>(col);
	}

	/** Returns the value of the field at this position in the tuple. */
	public Object getCol(Tuple tup, int col) {
		return tup.values[col];
	}
}
