package com.ibm.spss.textanalytics.extractor;

/**
 * Plain record of one non-linguistic entity (date, number, url...) found in a document.
 */
public class NonLingRecord {
	private String text;
	private int offsetBegin;
	private int offsetEnd;
	private String lang;
	private String typeName;

	public NonLingRecord() {
	}

	/** Offsets are decimal strings. */
	public void init(String text, String offsetBegin, String offsetEnd, String lang, String typeName) {
		this.text = text;
		this.offsetBegin = Integer.parseInt(offsetBegin);
		this.offsetEnd = Integer.parseInt(offsetEnd);
		this.lang = lang;
		this.typeName = typeName;
	}

	public String getText() {
		return text;
	}

	public int getOffsetBegin() {
		return offsetBegin;
	}

	public int getOffsetEnd() {
		return offsetEnd;
	}

	public String getLang() {
		return lang;
	}

	public String getTypeName() {
		return typeName;
	}
}
