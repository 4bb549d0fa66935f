package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import com.ibm.spss.textanalytics.lucene.ListTokenizer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Indexes a list of values, one token per value ("new york" stays one token), whatever the field
 * text. The values of the next document are given by setValues before it is added.
 */
public class AnalyzerForLeadTermMapping extends Analyzer {
	private List<String> values = new ArrayList<String>();
	private ListTokenizer tokenizer = null;

	public AnalyzerForLeadTermMapping() {
	}

	/**
	 * Sets the values of the next document; they also reach the tokenizer that an index writer
	 * reuses from one document to the next.
	 */
	public void setValues(List<String> values) {
		this.values = values;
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
