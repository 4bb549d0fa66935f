package com.ibm.spss.textanalytics.extractor.StructuredText;

/**
 * A typed element of structured text (e.g. a tagged field value), with its offsets in the
 * cleansed (detagged) text.
 */
public class StructuredTypeElem {
	private final String form;
	private final int cleansedStart;
	private final int cleansedEnd;
	private final String typeName;

	public StructuredTypeElem(String form, int cleansedStart, int cleansedEnd, String typeName) {
		this.form = form;
		this.cleansedStart = cleansedStart;
		this.cleansedEnd = cleansedEnd;
		this.typeName = typeName;
	}

	public String getForm() {
		return form;
	}

	public int getCleansedStart() {
		return cleansedStart;
	}

	public int getCleansedEnd() {
		return cleansedEnd;
	}

	public String getTypeName() {
		return typeName;
	}
}
