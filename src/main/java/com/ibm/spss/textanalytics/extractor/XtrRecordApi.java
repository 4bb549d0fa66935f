package com.ibm.spss.textanalytics.extractor;

/**
 * One extracted concept occurrence, as handed out by an extraction result.
 */
public interface XtrRecordApi {

	/** @return the cleansed (lowercased) concept form */
	String getConcept();

	/** @return the begin offset in the detagged text, or -1 if unknown */
	int getOffsetBegin();

	/** @return the end offset in the detagged text, or -1 if unknown */
	int getOffsetEnd();

	String getLang();

	String getTypeName();

	/** @return the lead form given by the extractor, or null */
	String getLeadTerm();

	boolean isInflected();

	/** @return true if a synonym rule fully substituted the concept */
	boolean isFullySubstituted();
}
