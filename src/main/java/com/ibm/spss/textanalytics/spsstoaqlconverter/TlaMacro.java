package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A TLA macro: a named sub-pattern, e.g. mPlace = ($Location|$Person), that patterns reference
 * as $mPlace. It is written as one AQL view with the columns concept, typeName and lead.
 */
public class TlaMacro {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the names (without "$") of the references of the value that are not types
	 */
	public ArrayList<String> getDependencies(Set<String> availableTypes) {
		ArrayList<String> result = new ArrayList<String>();
		for (TlaSubExpr subExpr : getSubExprs(availableTypes)) {
			if (subExpr.isMacroRef()) {
				result.add(subExpr.getValue().substring(1));
			}
		}
		return result;
	}

	private ArrayList<TlaSubExpr> getSubExprs(Set<String> availableTypes) {
		TlaGroup group = new TlaGroup();
		group.setValue(value.trim().replaceAll("\\s+", " "), availableTypes);
		return group.getTlaSubExprs();
	}

	/**
	 * The view read for a reference: "_typeReassign" comes before the language unless type
	 * reassignment is on or the view is a protected separator view, as patterns read it.
	 */
	private static String getViewName(TlaSubExpr ref, String lang, boolean isTypeReassignment) {
		String name = ref.getValue().substring(1);
		boolean plain = isTypeReassignment || TlaPattern.protectedViews.contains(name);
		return ConverterUtil.sanitizeName(name) + (plain ? "" : "_typeReassign") + "_" + lang;
	}

	/**
	 * Writes the macro's view, named after the macro as patterns read it. An OR of references
	 * ("($A|$B)") unites the referenced views, keeping their types and leads; any other value is
	 * extracted as a pattern, with the type 'Unknown' and the concept as lead.
	 */
	public void generateAql(BufferedWriter aql, String lang, Set<String> availableTypes, boolean isTypeReassignment) throws IOException {
		String viewName = ConverterUtil.sanitizeName(name) + (isTypeReassignment ? "" : "_typeReassign") + "_" + lang;
		ArrayList<TlaSubExpr> subExprs = getSubExprs(availableTypes);
		aql.write("-- macro " + name + " = " + value);
		aql.newLine();
		aql.write("create view " + viewName + " as");
		aql.newLine();

		// an OR of references: tokens "(", "$A", "|", "$B", ")" or "$A", "|", "$B"
		boolean isRefUnion = true;
		int start = subExprs.size() > 1 && subExprs.get(0).getValue().equals("(") && subExprs.get(subExprs.size() - 1).getValue().equals(")") ? 1 : 0;
		for (int i = start; i < subExprs.size() - start; i++) {
			boolean isExpected = (i - start) % 2 == 0 ? subExprs.get(i).isRef() : subExprs.get(i).getValue().equals("|");
			isRefUnion = isRefUnion && isExpected;
		}
		if (isRefUnion && subExprs.size() > 2 * start) {
			for (int i = start; i < subExprs.size() - start; i += 2) {
				if (i > start) {
					aql.write("union all");
					aql.newLine();
				}
				aql.write("(select X.concept as concept, X.typeName as typeName, X.lead as lead from "
						+ getViewName(subExprs.get(i), lang, isTypeReassignment) + " X)");
				aql.newLine();
			}
			aql.write(";");
			aql.newLine();
			return;
		}

		aql.write("select X.concept as concept, 'Unknown' as typeName, X.concept as lead");
		aql.newLine();
		aql.write("from (");
		aql.newLine();
		aql.write("   extract pattern ");
		StringBuilder from = new StringBuilder();
		Map<String, Integer> mapRefToCounter = new HashMap<String, Integer>();
		int nbTok = 0;
		for (TlaSubExpr subExpr : subExprs) {
			if (subExpr.isRef()) {
				String alias = ConverterUtil.sanitizeName(subExpr.getValue().substring(1));
				Integer counter = mapRefToCounter.containsKey(alias) ? mapRefToCounter.get(alias) + 1 : 1;
				mapRefToCounter.put(alias, counter);
				aql.write("<" + alias + counter + ".concept>");
				from.append(from.length() > 0 ? ", " : "").append(getViewName(subExpr, lang, isTypeReassignment) + " " + alias + counter);
			} else if (subExpr.getValue().equals("@")) {
				nbTok++;
				aql.write("<Tok" + nbTok + ".match>");
				from.append(from.length() > 0 ? ", " : "").append("Tok Tok" + nbTok);
			} else {
				aql.write(subExpr.toAql());
			}
		}
		aql.newLine();
		aql.write("   return group 0 as concept");
		aql.newLine();
		aql.write("   with inline_match on " + (isTypeReassignment ? "Final_Concepts_And_Tokens_" + lang + ".concept" : "Final_TypeReassings_Concepts_And_Tokens_" + lang + ".lead"));
		aql.newLine();
		aql.write("   from " + (from.length() > 0 ? from.toString() : "Tok T"));
		aql.newLine();
		aql.write(") X;");
		aql.newLine();
	}
}
