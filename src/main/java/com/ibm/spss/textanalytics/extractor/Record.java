package com.ibm.spss.textanalytics.extractor;

/**
 * One input document: its user id and its text.
 */
public class Record {
	private final String id;
	private final String text;

	public Record(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
