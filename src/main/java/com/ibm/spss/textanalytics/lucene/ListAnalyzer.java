package com.ibm.spss.textanalytics.lucene;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Analyzer whose tokens are the values last given to setValues, one token per value, whatever the
 * field text. Call setValues before adding each document.
 */
public class ListAnalyzer extends Analyzer {
	private List<String> values = new ArrayList<String>();
	private ListTokenizer tokenizer;

	/**
	 * Sets the values to emit for the next field analysed.
	 */
	public void setValues(Collection<String> values) {
		this.values = new ArrayList<String>(values);
		// Lucene reuses the tokenizer from one document to the next: give it the new values
		if (tokenizer != null) {
			tokenizer.setValues(values);
		}
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		tokenizer = new ListTokenizer(reader, values);
		return new TokenStreamComponents(tokenizer);
	}
}
