package com.ibm.spss.textanalytics.tla;

/**
 * One slot of a matched pattern: the concept text, its type ("Null" for an absent slot) and its
 * offsets (-1 when absent).
 */
public class TLASlot {
	private final String term;
	private final String type;
	private final int beginOffset;
	private final int endOffset;

	public TLASlot(String term, String type, int beginOffset, int endOffset) {
		this.term = term;
		this.type = type;
		this.beginOffset = beginOffset;
		this.endOffset = endOffset;
	}

	public String getTerm() {
		return term;
	}

	public String getType() {
		return type;
	}
}
