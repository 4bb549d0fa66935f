package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One slot of a TLA output, or one element of a slot: "$n" (the value of group n), "#n" (its
 * type), a literal, or several of them separated by blanks (e.g. "$1 of $2").
 */
public class TlaOutputSubExpr {

	private String value;

	public String getValue() {
		return value;
	}

	/**
	 * Stores the value trimmed.
	 */
	public void setValue(String value) {
		this.value = value.trim();
	}

	/**
	 * @return true for "$n"
	 */
	public boolean isRefToSubExprValue() {
		return value.matches("\\$[0-9]+");
	}

	/**
	 * @return true for "#n"
	 */
	public boolean isRefToSubExprType() {
		return value.matches("#[0-9]+");
	}

	/**
	 * @return n of "$n" or "#n"
	 */
	public int getTlaGroupPosition() {
		return Integer.parseInt(value.substring(1));
	}

	/**
	 * @return true when the slot holds more than one element ("$1 $3", "$1 of $2", "new york")
	 */
	public boolean isSeveralSpansExprValue() {
		return value.replaceAll("\\$[0-9]+|#[0-9]+|[^\\$# ]+", "x").replace(" ", "").length() > 1;
	}
}
