package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.Set;

/**
 * One top-level group of a TLA pattern value (the value split on blanks outside parentheses),
 * e.g. "$Person", "($Location|$Person)", "@{0,2}" or "!(not)", with its tokens.
 */
public class TlaGroup {

	private String value;
	private int num;
	private ArrayList<TlaSubExpr> lTlaSubExprs = new ArrayList<TlaSubExpr>();
	private String aqlViewName = null;
	private boolean repeatableElementUsedInOutput = false;

	public String getValue() {
		return value;
	}

	/**
	 * Sets the value without tokenizing it.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Sets the value and tokenizes it (see initTlaSubExprs).
	 */
	public void setValue(String value, Set<String> availableTypes) {
		this.value = value;
		initTlaSubExprs(availableTypes, true);
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public ArrayList<TlaSubExpr> getTlaSubExprs() {
		return lTlaSubExprs;
	}

	/**
	 * Splits the value into tokens: "(", ")", "|", "?", "!", "@" and "{m,n}" always stand alone,
	 * "$Name" is a reference (a macro reference when Name is not an available type), anything else
	 * a word. With keepBlanks a blank between two tokens becomes a " " token, except after "(" or
	 * "|" and before ")" or "|".
	 */
	public void initTlaSubExprs(Set<String> availableTypes, boolean keepBlanks) {
		lTlaSubExprs = new ArrayList<TlaSubExpr>();
		boolean blank = false;
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (current.length() > 0 && (ch == ' ' || ch == '$' || ch == '{' || "()|?!@".indexOf(ch) >= 0)) {
				addSubExpr(current.toString(), availableTypes, blank && keepBlanks);
				current.setLength(0);
				blank = false;
			}
			if (ch == ' ') {
				blank = true;
			} else if (ch == '{' || "()|?!@".indexOf(ch) >= 0) {
				int end = (ch == '{') ? value.indexOf('}', i) : i;
				end = (end < 0) ? value.length() - 1 : end;
				addSubExpr(value.substring(i, end + 1), availableTypes, blank && keepBlanks);
				blank = false;
				i = end;
			} else {
				current.append(ch);
			}
		}
		if (current.length() > 0) {
			addSubExpr(current.toString(), availableTypes, blank && keepBlanks);
		}
	}

	/**
	 * Adds a token, preceded by a blank token when asked and allowed.
	 */
	private void addSubExpr(String svalue, Set<String> availableTypes, boolean blank) {
		if (blank && !lTlaSubExprs.isEmpty() && !svalue.equals(")") && !svalue.equals("|")) {
			String last = lTlaSubExprs.get(lTlaSubExprs.size() - 1).getValue();
			if (!last.equals("(") && !last.equals("|")) {
				TlaSubExpr blankExpr = new TlaSubExpr();
				blankExpr.setValue(" ");
				lTlaSubExprs.add(blankExpr);
			}
		}
		TlaSubExpr subExpr = new TlaSubExpr();
		subExpr.setValue(svalue);
		subExpr.setMacroRef(subExpr.isRef() && !availableTypes.contains(svalue.substring(1)));
		lTlaSubExprs.add(subExpr);
	}

	/**
	 * @return true when the value holds "|"
	 */
	public boolean isOrExpr() {
		return value.contains("|");
	}

	/**
	 * @return true when the value ends with "?" or "{0,n}"
	 */
	public boolean isOptional() {
		return value.endsWith("?") || value.matches("(?s).*\\{0,[0-9]*\\}");
	}

	/**
	 * @return true when the value ends with a "{m,n}" quantifier
	 */
	public boolean isRepetitive() {
		return value.endsWith("}");
	}

	/**
	 * @return the number of parenthesized sub-expressions, not counting a parenthesis that opens
	 *         the value: "(a|b)" has 0, "a|(b c)" has 1
	 */
	public int getNbParenthizedSubExpr() {
		int nb = value.length() - value.replace("(", "").length();
		return value.startsWith("(") ? nb - 1 : nb;
	}

	public String getAqlViewName() {
		return aqlViewName;
	}

	public void setAqlViewName(String aqlViewName) {
		this.aqlViewName = aqlViewName;
	}

	/**
	 * @return true when the group, mandatory and repetitive, is referenced in an output and read
	 *         from its own repeatable view
	 */
	public boolean isRepeatableElementUsedInOutput() {
		return repeatableElementUsedInOutput;
	}

	void setRepeatableElementUsedInOutput(boolean repeatableElementUsedInOutput) {
		this.repeatableElementUsedInOutput = repeatableElementUsedInOutput;
	}
}
