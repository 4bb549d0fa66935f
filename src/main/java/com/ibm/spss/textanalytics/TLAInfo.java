package com.ibm.spss.textanalytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.ibm.spss.textanalytics.utils.StringUtil;

/**
 * One text link (TL) pattern with its counts and in-category flags, or one occurrence of it in a
 * document (doc ids, offsets, text, rank). Patterns join their slot values with "_+_", e.g.
 * "case_+_closed" and "Unknown_+_Negative".
 */
public class TLAInfo implements Comparable<TLAInfo>, Serializable {
	private static final long serialVersionUID = 1L;

	/** Characters of the descriptor language that are escaped in a term of a TL descriptor. */
	public static final String CHARS_TO_ESCAPE = "&|!()[]+<>";

	private static final String SLOT_SEPARATOR = "_+_";

	/** Ascending start offset, then end offset, then pattern. */
	public static final Comparator<TLAInfo> StartOffsetComparator = new Comparator<TLAInfo>() {
		@Override
		public int compare(TLAInfo t1, TLAInfo t2) {
			int diff = Integer.compare(t1.startOffset, t2.startOffset);
			if (diff == 0) {
				diff = Integer.compare(t1.endOffset, t2.endOffset);
			}
			return (diff != 0) ? diff : t1.compareTo(t2);
		}
	};

	private String termPattern;
	private String typePattern;
	private int docFreq;
	private long globalFreq;
	private List<String> terms = new ArrayList<String>();
	private List<String> types = new ArrayList<String>();
	private boolean descriptor = false;
	private boolean inCategoryRule = false;

	private int docId;
	private String userDocId;
	private String name;
	private String patternSetName;
	private int outputRank;
	private int startOffset;
	private int endOffset;
	private String text;

	public TLAInfo(String termPattern, String typePattern, int docFreq, long globalFreq) {
		this.termPattern = termPattern;
		this.typePattern = typePattern;
		this.docFreq = docFreq;
		this.globalFreq = globalFreq;
	}

	/**
	 * Adds the terms of a term pattern "t1_+_t2" to the slot terms; null adds nothing.
	 */
	public void addTermsFromTermPattern(String termPattern) {
		addParts(termPattern, terms);
	}

	/**
	 * Adds the types of a type pattern "T1_+_T2" to the slot types; null adds nothing.
	 */
	public void addTypesFromTypePattern(String typePattern) {
		addParts(typePattern, types);
	}

	private static void addParts(String pattern, List<String> parts) {
		if (pattern == null) {
			return;
		}
		int start = 0;
		int end;
		while ((end = pattern.indexOf(SLOT_SEPARATOR, start)) >= 0) {
			parts.add(pattern.substring(start, end));
			start = end + SLOT_SEPARATOR.length();
		}
		parts.add(pattern.substring(start));
	}

	/**
	 * Adds one slot; a slot with neither term nor type is ignored.
	 */
	public void addSlot(String term, String type) {
		if (term == null && type == null) {
			return;
		}
		terms.add(term);
		types.add(type);
	}

	/**
	 * @return the term pattern as "[t1+t2]", terms escaped, leaving out slots whose type is
	 *         "null"; a lone term gives "[t1+.]"
	 */
	public String getFancyTermPattern_v2() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int nbNonNullSlots = 0;
		for (int i = 0; i < terms.size(); i++) {
			String type = (i < types.size()) ? types.get(i) : null;
			String term = terms.get(i);
			if (term == null || "null".equalsIgnoreCase(type)) {
				continue;
			}
			if (nbNonNullSlots > 0) {
				sb.append('+');
			}
			sb.append(StringUtil.escape(term, CHARS_TO_ESCAPE));
			nbNonNullSlots++;
		}
		if (nbNonNullSlots == 1) {
			sb.append("+.");
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Natural order: term pattern, then type pattern, null first.
	 */
	@Override
	public int compareTo(TLAInfo other) {
		int diff = StringUtil.compareNullable(termPattern, other.termPattern);
		return (diff != 0) ? diff : StringUtil.compareNullable(typePattern, other.typePattern);
	}

	public String getTermPattern() {
		return termPattern;
	}

	public String getTypePattern() {
		return typePattern;
	}

	/**
	 * @return the slot types
	 */
	public List<String> getTypes() {
		return types;
	}

	public int getDocFreq() {
		return docFreq;
	}

	public void setDocFreq(int docFreq) {
		this.docFreq = docFreq;
	}

	public long getGlobalFreq() {
		return globalFreq;
	}

	public void setGlobalFreq(long globalFreq) {
		this.globalFreq = globalFreq;
	}

	public boolean isDescriptor() {
		return descriptor;
	}

	public void setDescriptor(boolean descriptor) {
		this.descriptor = descriptor;
	}

	public boolean isInCategoryRule() {
		return inCategoryRule;
	}

	public void setInCategoryRule(boolean inCategoryRule) {
		this.inCategoryRule = inCategoryRule;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}

	public void setUserDocId(String userDocId) {
		this.userDocId = userDocId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPatternSetName(String patternSetName) {
		this.patternSetName = patternSetName;
	}

	public void setOutputRank(int outputRank) {
		this.outputRank = outputRank;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "TLAInfo [termPattern=" + termPattern + ", typePattern=" + typePattern + ", docFreq=" + docFreq + ", globalFreq=" + globalFreq + ", terms=" + terms
				+ ", types=" + types + ", descriptor=" + descriptor + ", inCategoryRule=" + inCategoryRule + ", docId=" + docId + ", userDocId=" + userDocId
				+ ", name=" + name + ", patternSetName=" + patternSetName + ", outputRank=" + outputRank + ", startOffset=" + startOffset + ", endOffset="
				+ endOffset + ", text=" + text + "]";
	}
}
