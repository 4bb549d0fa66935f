package com.ibm.spss.textanalytics.tla;

import java.util.List;

/**
 * One matched text link pattern, as handed out by an extraction result.
 */
public interface TLARecordApi {

	void setName(String name);

	/** @return the pattern (rule) name */
	String getName();

	void setMatchedSegment(String segment);

	/** @return the text matched by the pattern */
	String getMatchedSegment();

	void setOffsetBegin(int beginOffset);

	int getOffsetBegin();

	void setOffsetEnd(int endOffset);

	int getOffsetEnd();

	String getOutputRank();

	void setOutputRank(String outputRank);

	/** @return the slot types joined by "_+_", e.g. "Unknown_+_Negative" */
	String getTypePattern();

	/** @return the slot terms joined by "_+_", e.g. "case_+_closed" */
	String getTermPattern();

	/** @return the slots in pattern order */
	List<TLASlot> getSlots();

	/** Appends a slot; type "Null" marks an absent one. */
	void addSlot(String term, String type, int beginOffset, int endOffset);
}
