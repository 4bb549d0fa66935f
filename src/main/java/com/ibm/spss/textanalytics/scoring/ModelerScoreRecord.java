package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.List;

/**
 * One output record for SPSS Modeler: field values in the order of the data model.
 */
public class ModelerScoreRecord {

	private List<String> fields = new ArrayList<String>();

	/** Appends the value of the next field. */
	public void addField(String value) {
		fields.add(value);
	}

	/** @return the field values, in insertion order. */
	public List<String> getFields() {
		return fields;
	}
}
