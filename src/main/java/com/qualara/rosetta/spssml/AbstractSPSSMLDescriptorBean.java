package com.qualara.rosetta.spssml;

/**
 * A leaf of a category's descriptor group: a term, a type or a wildcard.
 */
public abstract class AbstractSPSSMLDescriptorBean {

	/**
	 * The descriptor as a user writes it in a rule.
	 */
	public abstract String toUserForm();

	/**
	 * Appends the user form to sb.
	 */
	public void toUserForm(StringBuilder sb) {
		sb.append(toUserForm());
	}

	/**
	 * Writes the descriptor's SPSSML element into buf.
	 */
	public abstract void write(StringBuffer buf);

	/**
	 * Puts a backslash before each rule operator character of text, so that it reads as one term.
	 */
	static String escapeOperators(String text) {
		return text.replaceAll("([&|!()\\[\\]+<>])", "\\\\$1");
	}
}
