package com.ibm.spss.textanalytics;

/**
 * The result of extracting one document.
 */
public interface XtrResult {

	/**
	 * @return the document text without its markup
	 */
	String getDetaggedText();
}
