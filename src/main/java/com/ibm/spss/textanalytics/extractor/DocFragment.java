package com.ibm.spss.textanalytics.extractor;

/**
 * One document hit: its highlighted text and its ids.
 */
public class DocFragment {
	private final String textWithTags;
	private final int luceneDocId;
	private final String taDocId;
	private final String userDocId;

	public DocFragment(String textWithTags, int luceneDocId, String taDocId, String userDocId) {
		this.textWithTags = textWithTags;
		this.luceneDocId = luceneDocId;
		this.taDocId = taDocId;
		this.userDocId = userDocId;
	}

	/** @return the text with its highlighting markup */
	public String getTextWithTags() {
		return textWithTags;
	}

	public int getLuceneDocId() {
		return luceneDocId;
	}

	public String getTaDocId() {
		return taDocId;
	}

	public String getUserDocId() {
		return userDocId;
	}
}
