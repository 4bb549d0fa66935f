/*
 * Defines a Lucene Tokenizer over a Reader whose constructor registers term text, position
 * increment, offset, type and payload attributes, and whose incrementToken returns true on every
 * call.
 */
package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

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
	 * Registering the five attributes here lets consumers fetch them with getAttribute before the
	 * first token is asked for. Being protected, only subclasses or classes in this package can
	 * call it.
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
