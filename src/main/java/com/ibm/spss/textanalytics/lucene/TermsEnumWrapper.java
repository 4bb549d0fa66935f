/*
 * Adapts a Lucene TermsEnum to a string Iterator by reading one term ahead: the constructor and
 * each next() call advance(), so hasNext() only checks the buffered term; IOExceptions surface as
 * IllegalStateException.
 */
package com.ibm.spss.textanalytics.lucene;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Iterates the terms of a TermsEnum as strings, in term order; a null TermsEnum has no terms.
 */
public class TermsEnumWrapper implements Iterator<String> {
	private final TermsEnum termsEnum;
	/**
	 * The term next() returns; null once the enum is exhausted or absent.
	 */
	private BytesRef nextTerm;

	public TermsEnumWrapper(TermsEnum termsEnum) {
		this.termsEnum = termsEnum;
		advance();
	}

	private void advance() {
		try {
			nextTerm = termsEnum == null ? null : termsEnum.next();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean hasNext() {
		return nextTerm != null;
	}

	@Override
	public String next() {
		if (nextTerm == null) {
			throw new NoSuchElementException();
		}
		// Convert before advancing, because the enum may reuse the returned BytesRef.
		String term = nextTerm.utf8ToString();
		advance();
		return term;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
