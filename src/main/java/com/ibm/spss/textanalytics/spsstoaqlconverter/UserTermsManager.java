package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the types and the user terms (lexical groups of role TYPE_TERM) of an SPSSML resource.
 */
public class UserTermsManager {

	/**
	 * The separator views a TLA pattern may reference like a macro ($SEP, $COLON, ...).
	 */
	static final Set<String> SET_SEPARATOR_TAGS = TlaPattern.protectedViews;

	/**
	 * Roles of the lexical groups whose terms are concepts of their type.
	 */
	private static final List<String> CONCEPT_ROLES = Arrays.asList("XT_LEAD_TERMS", "TLA_PSEUDO_TERM", "XT_FOLLOW_TERMS");

	/**
	 * @return the names of all declared types
	 */
	public static Set<String> getTypesFromSPSSML(SPSSMLRawBean bean) {
		Set<String> types = new HashSet<String>();
		for (SPSSMLTypesBean typess : bean.getTypess()) {
			for (SPSSMLTypeBean type : typess.getTypes()) {
				types.add(type.getName());
			}
		}
		return types;
	}

	/**
	 * @return the declared types, plus the names of the concept groups of the language whose type
	 *         is not declared (named as the concept module names them), plus "Unknown"
	 */
	public static Set<String> getTypesFromSPSSMLTolerantWithUnknowTypes(SPSSMLRawBean bean, String lang) {
		Set<String> types = getTypesFromSPSSML(bean);
		Map<String, SPSSMLTypeBean> typeBeans = getTypeBeans(bean);
		for (SPSSMLLexGroupBean lexGroup : getLexGroups(bean, lang)) {
			if (CONCEPT_ROLES.contains(lexGroup.getRole()) && !typeBeans.containsKey(lexGroup.getType()) && !lexGroup.getName().isEmpty()) {
				types.add(lexGroup.getName());
			}
		}
		types.add("Unknown");
		return types;
	}

	/**
	 * One user term per term of the TYPE_TERM groups of the language: its type is the group's
	 * type (or the group's name when undeclared), with the type's priority (999 when none); its
	 * anchor is the term's, or follows the asterisks of the form ("*x*" ANY, "*x" END, "x*" START,
	 * else ENTIRE).
	 */
	public ArrayList<UserTerm> getUserTermsFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<UserTerm> result = new ArrayList<UserTerm>();
		Map<String, SPSSMLTypeBean> typeBeans = getTypeBeans(bean);
		for (SPSSMLLexGroupBean lexGroup : getLexGroups(bean, lang)) {
			if (!lexGroup.getRole().equals("TYPE_TERM")) {
				continue;
			}
			SPSSMLTypeBean type = typeBeans.get(lexGroup.getType());
			String typeName = (type != null) ? type.getName() : lexGroup.getName();
			int priority = (type != null && type.getPriority().matches("[0-9]+")) ? Integer.parseInt(type.getPriority()) : 999;
			for (SPSSMLTermBean term : lexGroup.getTms()) {
				String form = term.getF();
				String anchor = term.getAnchor();
				if (anchor.isEmpty()) {
					boolean start = form.startsWith("*"), end = form.endsWith("*");
					anchor = (start && end) ? "ANY" : start ? "END" : end ? "START" : "ENTIRE";
				}
				boolean inflected = term.getInflected().equals("1") || term.getInflected().equalsIgnoreCase("true");
				result.add(new UserTerm(form, typeName, priority, term.getPos(), anchor, inflected));
			}
		}
		return result;
	}

	private static Map<String, SPSSMLTypeBean> getTypeBeans(SPSSMLRawBean bean) {
		Map<String, SPSSMLTypeBean> result = new HashMap<String, SPSSMLTypeBean>();
		for (SPSSMLTypesBean types : bean.getTypess()) {
			for (SPSSMLTypeBean type : types.getTypes()) {
				result.put(type.getId(), type);
			}
		}
		return result;
	}

	/**
	 * The lexical groups of the text models of the language (or with no language).
	 */
	private static List<SPSSMLLexGroupBean> getLexGroups(SPSSMLRawBean bean, String lang) {
		List<SPSSMLLexGroupBean> result = new ArrayList<SPSSMLLexGroupBean>();
		for (SPSSMLTextModelBean textModel : bean.getTextModels()) {
			if (textModel.getLang().isEmpty() || textModel.getLang().equals(lang)) {
				result.addAll(textModel.getLexGroups());
			}
		}
		return result;
	}
}
