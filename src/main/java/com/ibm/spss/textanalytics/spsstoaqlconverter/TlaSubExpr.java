package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One token of a TLA group: "(", ")", "|", " ", "?", "{m,n}", "!", "@", a reference "$Name"
 * (a type, a macro or a separator view) or a word. Also used for the alternatives of an OR group,
 * where a value with a blank is a sequence. Ordered and compared by value.
 */
public class TlaSubExpr implements Comparable<TlaSubExpr> {

	private String value;
	private boolean macroRef = false;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	void setMacroRef(boolean macroRef) {
		this.macroRef = macroRef;
	}

	/**
	 * @return true for "$Name"
	 */
	public boolean isRef() {
		return value.length() > 1 && value.charAt(0) == '$';
	}

	/**
	 * @return true for "$Name" when Name is not one of the types known when the group was
	 *         tokenized (a macro or a separator view)
	 */
	public boolean isMacroRef() {
		return macroRef;
	}

	/**
	 * @return true for a literal word
	 */
	public boolean isWord() {
		return !isRef() && !value.isEmpty() && "()|?!@ {".indexOf(value.charAt(0)) < 0;
	}

	/**
	 * @return true for a value holding several elements separated by blanks
	 */
	public boolean isSequence() {
		return value.trim().indexOf(' ') > 0;
	}

	/**
	 * A word gives its quoted AQL literal, any other token itself.
	 */
	public String toAql() {
		if (isWord()) {
			return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
		return value;
	}

	public int compareTo(TlaSubExpr o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TlaSubExpr && value.equals(((TlaSubExpr) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
