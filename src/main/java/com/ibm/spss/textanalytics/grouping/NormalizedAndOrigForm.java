package com.ibm.spss.textanalytics.grouping;

/**
 * A term component as it reads in the term and as it is keyed.
 */
public class NormalizedAndOrigForm {

	public final String normalizedForm;
	public final String origForm;

	public NormalizedAndOrigForm(String normalizedForm, String origForm) {
		this.normalizedForm = normalizedForm;
		this.origForm = origForm;
	}

	@Override
	public String toString() {
		return normalizedForm + " (" + origForm + ")";
	}
}
