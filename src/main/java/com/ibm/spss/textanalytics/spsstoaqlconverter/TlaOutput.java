package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One output of a TLA pattern: its text (slots separated by tabs, e.g. "$1\t#1\t$3\t#3") and its
 * number ("1", "2", ... or "_gap").
 */
public class TlaOutput {

	private String value;
	private String num;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
}
