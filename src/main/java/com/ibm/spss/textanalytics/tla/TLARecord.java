/*
 * Holds one pattern match: the pattern set, its name, the matched text, begin and end offsets and
 * an output rank. The slots come from getSlots, which is left to subclasses. getTypePattern and
 * getTermPattern join slot types or terms with _+_ and drop trailing slots whose type is the
 * string null. getFancyTermPattern_v2 builds a bracketed, escaped form from the non-null slots
 * only. BY_ASCENDING_OFFSETS orders records by begin offset.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Comparator;
import java.util.List;

public abstract class TLARecord implements TLARecordApi {

	public static final Comparator<TLARecord> BY_ASCENDING_OFFSETS = new Comparator<TLARecord>(){

		@Override
		public int compare(TLARecord t1, TLARecord t2) {
			// The difference is negative, zero or positive. For example, begin offsets 5 and 12
			// give -7, so the record at 5 comes first.
			return t1.getOffsetBegin() - t2.getOffsetBegin();
		}
		
	};
	
	private String patternSetName;
	private String name;
	private String matchedSegment;
	private int beginOffset;
	private int endOffset;
	private String outputRank;
	
		
	/**
	 * Every field is assigned through its setter, so a subclass that overrides a setter also
	 * receives the constructor's values.
	 */
	public TLARecord(String patternSetName, String name, String matchedSegment, int beginOffset, int endOffset, String outputRank) {
		this.setPatternSetName(patternSetName);
		this.setName(name);
		this.setMatchedSegment(matchedSegment);
		this.setOffsetBegin(beginOffset);
		this.setOffsetEnd(endOffset);
		this.setOutputRank(outputRank);
	}
	
	public String getPatternSetName() {
		return patternSetName;
	}

	@Override
	public String toString() {
		return "TLARecord [patternSetName=" + patternSetName + ", name=" + name + ", matchedSegment=" + matchedSegment + ", beginOffset="
				+ beginOffset + ", endOffset=" + endOffset + ", outputRank=" + outputRank + "]";
	}

	public void setPatternSetName(String patternSetName) {
		this.patternSetName = patternSetName;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setMatchedSegment(String segment) {
		matchedSegment = segment;
	}

	@Override
	public String getMatchedSegment() {
		return matchedSegment;
	}

	@Override
	public void setOffsetBegin(int beginOffset) {
		this.beginOffset = beginOffset;
	}

	@Override
	public int getOffsetBegin() {
		return beginOffset;
	}

	@Override
	public void setOffsetEnd(int endOffset) {
		this.endOffset = endOffset;
	}

	@Override
	public String getOutputRank() {
		return outputRank;
	}

	@Override
	public void setOutputRank(String outputRank) {
		this.outputRank = outputRank;
	}

	@Override
	public int getOffsetEnd() {
		return endOffset;
	}

	@Override
	public String getTypePattern() {
		// Covers slot 0 through the last valid slot, so a null-typed slot in the middle is kept.
		// For example, types Unknown, null, Negative, null give Unknown_+_null_+_Negative.
		String result = "";
		List<TLASlot> lslots = getSlots();
		int iLastValidSlots = getLastValidSlot(lslots);
		for (int i = 0; i <= iLastValidSlots; i++) {
			if (!result.isEmpty()) {
				result += "_+_";
			}
			result += lslots.get(i).getType();
		}		
		return result;
	}

	@Override
	public String getTermPattern() {
		String result = "";
		List<TLASlot> lslots = getSlots();
		// Uses the same slot range as getTypePattern, so a term pattern and its type pattern cover
		// the same slots.
		int iLastValidSlots = getLastValidSlot(lslots);
		for (int i = 0; i <= iLastValidSlots; i++) {
			if (!result.isEmpty()) {
				result += "_+_";
			}
			result += lslots.get(i).getTerm();
		}		
		return result;
	}

	// Index of the last slot whose type is not "null"; the first slot is always kept.
	private int getLastValidSlot(List<TLASlot> lslots) {
		// The loop stops before index 0, which is how slot 0 survives even when its type is null.
		for(int i = lslots.size() - 1; i > 0; i--) {
			if (!lslots.get(i).getType().equalsIgnoreCase("null")) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Escapes each non-null slot's term and joins them with + inside brackets, wherever those
	 * slots sit. Terms case and closed give [case+closed]. A single term gets +. appended, so case
	 * alone gives [case+.], and no non-null slot at all gives [].
	 */
	public String getFancyTermPattern_v2() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int nbNonNullSlots = 0;
		for (TLASlot slot : getSlots()) {
			String stype = slot.getType();
			if (!stype.equalsIgnoreCase("null")) {
				// A length of 1 means only the opening bracket is written, so no + goes before the
				// first term.
				if (sb.length() != 1) {
					sb.append('+');
				}
				sb.append(StringUtil.escape(slot.getTerm(), TLAInfo.CHARS_TO_ESCAPE));
				nbNonNullSlots++;
			} 
		}
		if (nbNonNullSlots == 1) {
			sb.append("+.");
		}
		sb.append(']');
		return sb.toString();
	}
}
