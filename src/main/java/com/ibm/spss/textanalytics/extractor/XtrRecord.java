package com.ibm.spss.textanalytics.extractor;

/**
 * Plain record of one extracted concept occurrence. Offsets are given as decimal strings and kept
 * as ints.
 */
public class XtrRecord implements XtrRecordApi {
	private String concept;
	private int offsetBegin = -1;
	private int offsetEnd = -1;
	private String lang;
	private String nbOccs;
	private String typeName;
	private String leadTerm;
	private boolean fullySubstituted;
	private String features;
	private boolean inflected;

	public XtrRecord() {
	}

	/**
	 * @param nbOccs number of occurrences the record stands for ("1" for one occurrence)
	 * @param fullySubstituted "1" if a synonym rule fully substituted the concept, else "0"
	 * @param features extra extractor features, "" if none
	 */
	public void init(String concept, String offsetBegin, String offsetEnd, String lang, String nbOccs, String typeName, String leadTerm,
			String fullySubstituted, String features) {
		this.concept = concept;
		this.offsetBegin = Integer.parseInt(offsetBegin);
		this.offsetEnd = Integer.parseInt(offsetEnd);
		this.lang = lang;
		this.nbOccs = nbOccs;
		this.typeName = typeName;
		this.leadTerm = leadTerm;
		this.fullySubstituted = "1".equals(fullySubstituted);
		this.features = features;
	}

	@Override
	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	@Override
	public int getOffsetBegin() {
		return offsetBegin;
	}

	@Override
	public int getOffsetEnd() {
		return offsetEnd;
	}

	@Override
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Override
	public String getLeadTerm() {
		return leadTerm;
	}

	@Override
	public boolean isInflected() {
		return inflected;
	}

	public void setInflected(boolean inflected) {
		this.inflected = inflected;
	}

	@Override
	public boolean isFullySubstituted() {
		return fullySubstituted;
	}

	@Override
	public String toString() {
		return "XtrRecord [concept=" + concept + ", offsetBegin=" + offsetBegin + ", offsetEnd=" + offsetEnd + ", lang=" + lang + ", nbOccs="
				+ nbOccs + ", typeName=" + typeName + ", leadTerm=" + leadTerm + ", fullySubstituted=" + fullySubstituted + ", features="
				+ features + ", inflected=" + inflected + "]";
	}
}
