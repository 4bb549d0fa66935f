package com.ibm.spss.textanalytics.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Tokenize a list of strings into tokens.<br>
 * This is particularly useful to keep or reconstruct the list of string terms in a Lucene index.
 * 
 * 
 */
public final class ListTokenizer extends Tokenizer {
	private List<String> values = new ArrayList<String>();
	private Iterator<String> iter;
	private CharTermAttribute termAtt;
	private PositionIncrementAttribute posAtt;
	private OffsetAttribute offsetAtt;
	private int offset = 0;

	public ListTokenizer(Reader reader, List<String> values) {
		super(reader);
		setValues(values);
		termAtt = addAttribute(CharTermAttribute.class);
		posAtt = addAttribute(PositionIncrementAttribute.class);
		offsetAtt = addAttribute(OffsetAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();
		if (iter.hasNext()) {
			String token = iter.next();
			termAtt.append(token);
			// Each value takes its own position, so neighbouring values count as consecutive for
			// phrase positions.
			posAtt.setPositionIncrement(1);
			int endOffset = offset + token.length();
			offsetAtt.setOffset(offset, endOffset);
			// Offsets follow the values as if they were joined with one separator. For example,
			// ["ab","cde"] gives offsets 0-2 and 3-6.
			offset = endOffset + 1; // leave room for one separator
									// character
			return true;
		}
		return false;
	}

	/**
	 * Initialize the list of values to store and reset the token iterator.
	 * 
	 * @param values
	 *            : list of values
	 */
	public void setValues(Collection<String> values) {
		offset = 0;
		this.values.clear();
		// The values are copied into this tokenizer's own list, so later changes to the caller's
		// collection do not change the tokens.
		this.values.addAll(values);
		iter = this.values.iterator();
		// When called from the constructor, termAtt is still null because the attributes are added
		// after setValues.
		if (termAtt != null) {
			termAtt.setEmpty();
		}
	}

}
