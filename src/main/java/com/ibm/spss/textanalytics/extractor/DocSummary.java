package com.ibm.spss.textanalytics.extractor;

/**
 * Sentence statistics of one document: counts, shortest, longest and mean sentence length.
 */
public class DocSummary {
	public int nbSentences = 0;
	/** Sentences shorter than 5 characters. */
	public int nbVerySmallSentences = 0;
	/** Sentences longer than 5000 characters. */
	public int nbVeryBigSentences = 0;
	public int maxLen = 0;
	public int minLen = Integer.MAX_VALUE;
	/** Sum of the lengths while counting, then their mean. */
	public double avgLen = 0;
}
