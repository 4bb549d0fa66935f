/*
 * Lucene tokenizer over a Reader that registers the term text, position increment, offset, type
 * and payload attributes when built, so consumers of the stream fetch the same attribute
 * instances.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public final class TATokenizer extends Tokenizer {
	/**
	 * The class is final, so this protected constructor is reachable only from inside this
	 * package.
	 */
	protected TATokenizer(Reader input) {
		super(input);
		addAttribute(CharTermAttribute.class);
		addAttribute(PositionIncrementAttribute.class);
		addAttribute(OffsetAttribute.class);
		addAttribute(TypeAttribute.class);
		addAttribute(PayloadAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		return true;
	}
}
