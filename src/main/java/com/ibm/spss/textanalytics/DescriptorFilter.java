package com.ibm.spss.textanalytics;

/**
 * Keeps the term forms that a list of most frequent terms may show.
 */
public interface DescriptorFilter {

	/**
	 * @return true if the form passes the filter
	 */
	boolean isValid(String form);
}
