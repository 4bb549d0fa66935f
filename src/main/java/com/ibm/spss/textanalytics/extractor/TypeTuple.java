package com.ibm.spss.textanalytics.extractor;

/**
 * One line of a type base or type user file: priority level, type name and regexp.
 */
public class TypeTuple {
	int priorityLevel;
	String typeName;
	String regexp;

	public TypeTuple(int priorityLevel, String typeName, String regexp) {
		this.priorityLevel = priorityLevel;
		this.typeName = typeName;
		this.regexp = regexp;
	}
}
