/*
 * Lucene tokenizer reading from a Reader. Its constructor registers the term text, position
 * increment, offset, type and payload attributes on the shared attribute source, so downstream
 * filters can fetch them.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class TATokenizer extends Tokenizer {
	/**
	 * Protected, so only subclasses or classes in this package can create it.
	 */
	protected TATokenizer(Reader input) {
		super(input);
		addAttribute(CharTermAttribute.class);
		addAttribute(PositionIncrementAttribute.class);
		addAttribute(OffsetAttribute.class);
		addAttribute(TypeAttribute.class);
		addAttribute(PayloadAttribute.class);
	}

	public boolean incrementToken() throws IOException {
		return true;
	}
}
