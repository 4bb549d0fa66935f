/*
 * Stand-in for the SystemT data model of the maker: a plain data model of output views (tuple
 * lists of named, typed fields) written from its callers.
 */
package com.ibm.avatar.algebra.datamodel;

/**
 * A region [begin, end) of a document text.
 */
public class Span {
	private final Text doc;
	private final int begin;
	private final int end;

	public Span(Text doc, int begin, int end) {
		this.doc = doc;
		this.begin = begin;
		this.end = end;
	}

	/** Returns the covered part of the document text. */
	public String getText() {
		return doc.getText().substring(begin, end);
	}

	/** Returns the offset of the first character in the document. */
	public int getBegin() {
		return begin;
	}

	/** Returns the offset after the last character in the document. */
	public int getEnd() {
		return end;
	}
}
