/*
 * Holds one directed link from a source form to a target form with its link type; equals and
 * hashCode both use all three fields, and null counts as equal to null, so equal links collapse in
 * hash sets and maps.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A link between two words (or a term and its key): source, type, target. Equal when all three are.
 */
public class WordLink {

	public final String sourceForm;
	public final LinkType linkType;
	public final String targetForm;

	public WordLink(String sourceForm, LinkType linkType, String targetForm) {
		this.sourceForm = sourceForm;
		this.linkType = linkType;
		this.targetForm = targetForm;
	}

	@Override
	public int hashCode() {
		// Each null field adds 0, so links with null fields still hash.
		int result = 31 + ((sourceForm == null) ? 0 : sourceForm.hashCode());
		result = 31 * result + ((linkType == null) ? 0 : linkType.hashCode());
		return 31 * result + ((targetForm == null) ? 0 : targetForm.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WordLink)) {
			return false;
		}
		WordLink other = (WordLink) obj;
		// LinkType is switched on as an enum elsewhere, so identity comparison suffices.
		return same(sourceForm, other.sourceForm) && linkType == other.linkType && same(targetForm, other.targetForm);
	}

	private static boolean same(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	@Override
	public String toString() {
		// For example "cats =HAS_BASE=> cat".
		return sourceForm + " =" + linkType + "=> " + targetForm;
	}
}
