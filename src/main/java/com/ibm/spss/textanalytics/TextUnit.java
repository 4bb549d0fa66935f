package com.ibm.spss.textanalytics;

/**
 * Units of text within which co-occurrences are counted.
 */
public enum TextUnit {
	SENTENCE, PARAGRAPH, LINE, DOCUMENT
}
