package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Reads the TLA pattern sets of an SPSSML resource and writes them, with the views they read, as
 * AQL files of the module tla_&lt;lang&gt;. The subclass TlaTypeReassignManager does the same for
 * the type reassignment rules, which run first: normal patterns read the reassigned types.
 */
public class TlaPatternManager {

	private static final Logger logger = Logger.getLogger(TlaPatternManager.class);

	/** Roles of the defGroup of the sets, of one set and of the def of one pattern. */
	protected String TAG_SETS;
	protected String TAG_SET;
	protected String TAG_ELEMENT;

	/** File name prefixes: type views, supporting views, one set, union of the sets. */
	protected String FILENAME_AQL_PREFIX_TYPEVIEWS;
	protected String FILENAME_AQL_PREFIX_BASE;
	protected String FILENAME_AQL_PREFIX_SET;
	protected String FILENAME_AQL_PREFIX_SETS;

	/**
	 * Separator views: name and the regular expression of their tokens.
	 */
	private static final String[][] SEPARATOR_REGEXPS = { { "SEP", "[.,;!?]" }, { "COLON", ":" }, { "PARENTHESES", "[()]" },
			{ "BRACES", "[{}]" }, { "BRACKETS", "[\\[\\]]" }, { "SLASH", "\\/" }, { "BACKSLASH", "\\\\" }, { "PIPE", "\\|" },
			{ "PLUS", "\\+" }, { "DASH", "-" }, { "POSS", "['\u2019]" } };

	public TlaPatternManager() {
		TAG_SETS = "PATTERN_SETS";
		TAG_SET = "PATTERN_SET";
		TAG_ELEMENT = "PATTERN";

		FILENAME_AQL_PREFIX_TYPEVIEWS = "tlapattern_types_";
		FILENAME_AQL_PREFIX_BASE = "tlapattern_base_";
		FILENAME_AQL_PREFIX_SET = "tlapattern_set";
		FILENAME_AQL_PREFIX_SETS = "tla_tlapattern_sets_";
	}

	/**
	 * Writes the patterns of the SPSSML into &lt;outputDir&gt;/textAnalytics/src/tla_&lt;lang&gt;/:
	 * the type views, the supporting views (OR merges, sequences, repeatable groups), one file per
	 * pattern set and the union of the pattern outputs. A pattern that cannot be converted is
	 * logged, marked invalid and left out.
	 */
	public void generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws IOException, ConverterException {
		boolean isTypeReassignment = this instanceof TlaTypeReassignManager;
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);
		ArrayList<TlaPattern> patterns = getAllPatternsFromSPSSML(bean, availableTypes);
		String dir = outputDir + "/textAnalytics/src/tla_" + lang + "/";
		new File(dir).mkdirs();

		BufferedWriter aql = openAqlFile(dir + FILENAME_AQL_PREFIX_BASE + lang + ".aql", lang);
		try {
			Set<String> writtenViews = new HashSet<String>();
			for (TlaPattern pattern : patterns) {
				for (TlaGroup group : pattern.getTlaGroups()) {
					if (pattern.isUsedInOutput(group.getNum())) {
						generateAqlGroupViews(aql, lang, group, availableTypes, isTypeReassignment, writtenViews);
					}
				}
			}
		} finally {
			aql.close();
		}

		Map<Integer, ArrayList<TlaPattern>> sets = new TreeMap<Integer, ArrayList<TlaPattern>>();
		for (TlaPattern pattern : patterns) {
			if (!sets.containsKey(pattern.getPatternSetid())) {
				sets.put(pattern.getPatternSetid(), new ArrayList<TlaPattern>());
			}
			sets.get(pattern.getPatternSetid()).add(pattern);
		}
		ArrayList<TlaPattern> validPatterns = new ArrayList<TlaPattern>();
		for (Map.Entry<Integer, ArrayList<TlaPattern>> set : sets.entrySet()) {
			aql = openAqlFile(dir + FILENAME_AQL_PREFIX_SET + set.getKey() + "_" + lang + ".aql", lang);
			try {
				for (TlaPattern pattern : set.getValue()) {
					// written aside first, so that a pattern failing half-way leaves nothing behind
					StringWriter patternAql = new StringWriter();
					BufferedWriter writer = new BufferedWriter(patternAql);
					try {
						pattern.generateAql(writer, lang, availableTypes, isTypeReassignment);
						writer.flush();
						aql.write(patternAql.toString());
						validPatterns.add(pattern);
					} catch (ConverterException e) {
						logger.warn("TLA pattern " + pattern.getName() + " not converted: " + e.getMessage());
						pattern.setValid(false);
					}
				}
			} finally {
				aql.close();
			}
		}

		aql = openAqlFile(dir + FILENAME_AQL_PREFIX_TYPEVIEWS + lang + ".aql", null);
		try {
			generateAqlTypeViews(aql, lang, validPatterns, availableTypes);
		} finally {
			aql.close();
		}

		aql = openAqlFile(dir + FILENAME_AQL_PREFIX_SETS + lang + ".aql", null);
		try {
			generateAqlPatternsUnion(aql, lang, null, patterns, availableTypes);
		} finally {
			aql.close();
		}
	}

	/**
	 * Opens a UTF-8 AQL file; with a language, writes the module header and the imports of the
	 * pattern views.
	 */
	private BufferedWriter openAqlFile(String path, String lang) throws IOException {
		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		if (lang != null) {
			writeHeader(aql, lang, "generateAqlFromSPSSML");
			aql.write("import module udf;");
			aql.newLine();
			aql.write("import module core_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}
		return aql;
	}

	private void writeHeader(BufferedWriter aql, String lang, String method) throws IOException {
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by " + getClass().getSimpleName() + "::" + method);
		aql.newLine();
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla_" + lang + ";");
		aql.newLine();
		aql.newLine();
	}

	/**
	 * Reads textService[Extractor]/defGroup[TLA]/defGroup[TAG_SETS]/defGroup[TAG_SET]/def[TAG_ELEMENT]:
	 * one pattern per def, with the set's id (its position when the id is not a number) and name,
	 * the value (val of role VALUE, cleaned for AQL) and the outputs (vals of role OUTPUT), its
	 * groups initialized. Type reassignment rules get names starting with "typeReassign_", so they
	 * never share a view name with a pattern.
	 */
	public ArrayList<TlaPattern> getAllPatternsFromSPSSML(SPSSMLRawBean bean, Set<String> availableTypes) {
		ArrayList<TlaPattern> result = new ArrayList<TlaPattern>();
		int setPosition = 0;
		for (SPSSMLTextServiceBean textService : bean.getTextServices()) {
			if (!textService.getName().equalsIgnoreCase("Extractor")) {
				continue;
			}
			for (SPSSMLDefGroupBean tla : textService.getDefGroups()) {
				if (!tla.getRole().equalsIgnoreCase("TLA")) {
					continue;
				}
				for (SPSSMLDefGroupBean sets : tla.getDefGroups()) {
					if (!sets.getRole().equalsIgnoreCase(TAG_SETS)) {
						continue;
					}
					for (SPSSMLDefGroupBean set : sets.getDefGroups()) {
						if (!set.getRole().equalsIgnoreCase(TAG_SET)) {
							continue;
						}
						setPosition++;
						int setId = set.getId().matches("[0-9]{1,9}") ? Integer.parseInt(set.getId()) : setPosition;
						for (SPSSMLDefBean def : set.getDefs()) {
							if (!def.getRole().equalsIgnoreCase(TAG_ELEMENT)) {
								continue;
							}
							TlaPattern pattern = new TlaPattern();
							pattern.setPatternSetid(setId);
							pattern.setPatternSetName(set.getName());
							pattern.setName((this instanceof TlaTypeReassignManager ? "typeReassign_" : "") + def.getName());
							for (SPSSMLValBean val : def.getVals()) {
								if (val.getRole().equalsIgnoreCase("OUTPUT")) {
									pattern.addOutput(val.getV());
								} else if (val.getRole().equalsIgnoreCase("VALUE")) {
									pattern.setValue(TlaPattern.cleanValueForAql(val.getV().trim().replaceAll("\\s+", " "), availableTypes));
								}
							}
							if (pattern.getValue() == null) {
								logger.warn("TLA pattern " + def.getName() + " has no value");
								continue;
							}
							pattern.initTlaGroups(availableTypes);
							result.add(pattern);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Writes the views read by a group referenced in an output: for an OR group, the merge view of
	 * its alternatives; for a mandatory repetitive group, its repeatable view, which the group is
	 * then read from. Views already written are skipped.
	 */
	private void generateAqlGroupViews(BufferedWriter aql, String lang, TlaGroup group, Set<String> availableTypes, boolean isTypeReassignment,
			Set<String> writtenViews) throws IOException, ConverterException {
		String value = group.getValue();
		boolean isRepeatable = group.isRepetitive() && !group.isOptional();
		String mergeViewName = null;
		if (group.isOrExpr()) {
			String orValue = isRepeatable ? value.substring(0, value.lastIndexOf('{')) : value;
			mergeViewName = getAqlViewNameFromOrExpr(orValue, lang, null, isTypeReassignment);
			if (writtenViews.add(mergeViewName)) {
				generateAqlMergeView(aql, lang, mergeViewName, orValue, availableTypes, isTypeReassignment, writtenViews);
			}
		}
		if (isRepeatable) {
			String base = value.substring(0, value.lastIndexOf('{'));
			TlaPattern repeatable = new TlaPattern();
			repeatable.setName("Repeatable_" + value + (isTypeReassignment ? "" : "_typeReassign"));
			// the first group needs "(" before the element read (generateAqlForRepeatableGroup)
			repeatable.setValue((base.startsWith("(") && base.endsWith(")")) ? value : "(" + base + ")" + value.substring(base.length()));
			repeatable.initTlaGroups(availableTypes);
			repeatable.getTlaGroups().get(0).setAqlViewName(mergeViewName);
			if (writtenViews.add(repeatable.getAqlName(lang))) {
				repeatable.generateAqlForRepeatableGroup(aql, lang, isTypeReassignment);
			}
			group.setAqlViewName(repeatable.getAqlName(lang));
			group.setRepeatableElementUsedInOutput(true);
		}
	}

	/**
	 * Writes the view (concept, typeName, lead) uniting the alternatives of an OR group: a
	 * reference reads its view, "@" any token, a word the tokens equal to it (ignoring case), and
	 * any other alternative the sequence view of its own pattern, with the type 'Unknown'.
	 */
	private void generateAqlMergeView(BufferedWriter aql, String lang, String viewName, String orValue, Set<String> availableTypes,
			boolean isTypeReassignment, Set<String> writtenViews) throws IOException, ConverterException {
		ArrayList<String> selects = new ArrayList<String>();
		for (TlaSubExpr alternative : getSortedOrExpr(orValue)) {
			String alt = alternative.getValue();
			if (alt.matches("\\$[^ ()|?{}!@$]+")) {
				String name = alt.substring(1);
				boolean plain = isTypeReassignment || TlaPattern.protectedViews.contains(name);
				selects.add("select X.concept as concept, X.typeName as typeName, X.lead as lead from " + ConverterUtil.sanitizeName(name)
						+ (plain ? "" : "_typeReassign") + "_" + lang + " X");
			} else if (alt.equals("@")) {
				selects.add("select X.match as concept, 'Unknown' as typeName, X.match as lead from Tok X");
			} else if (alternative.isWord() && !alt.matches(".*[ ()|?{}!@$].*")) {
				selects.add("select X.match as concept, 'Unknown' as typeName, X.match as lead from Tok X where Equals(ToLowerCase(X.match), "
						+ quote(alt.toLowerCase()) + ")");
			} else {
				TlaPattern sequence = new TlaPattern();
				sequence.setValue(alt);
				sequence.setName(ConverterUtil.sanitizeName("Seq_" + alt) + (isTypeReassignment ? "" : "_typeReassign"));
				sequence.initTlaGroups(availableTypes);
				String sequenceViewName = sequence.getAqlName(lang).replace("Seq_", "SeqTypeUnknown_");
				if (writtenViews.add(sequenceViewName)) {
					sequence.generateAql(aql, lang, availableTypes, isTypeReassignment);
					aql.write("create view " + sequenceViewName + " as");
					aql.newLine();
					aql.write("select X.pattern_val as concept, 'Unknown' as typeName, X.pattern_val as lead from " + sequence.getAqlName(lang) + " X;");
					aql.newLine();
					aql.newLine();
				}
				selects.add("select X.concept as concept, X.typeName as typeName, X.lead as lead from " + sequenceViewName + " X");
			}
		}
		aql.write("create view " + viewName + " as");
		aql.newLine();
		for (int i = 0; i < selects.size(); i++) {
			if (i > 0) {
				aql.write("union all");
				aql.newLine();
			}
			aql.write("(" + selects.get(i) + ")");
			aql.newLine();
		}
		aql.write(";");
		aql.newLine();
		aql.newLine();
	}

	private static String quote(String text) {
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Splits an OR group, without its quantifier and enclosing parentheses, into its alternatives,
	 * each without enclosing parentheses: "(($A $B)|c){1,2}" gives "$A $B" and "c". Sorted by
	 * value.
	 */
	public static Set<TlaSubExpr> getSortedOrExpr(String groupValue) {
		Set<TlaSubExpr> result = new TreeSet<TlaSubExpr>();
		String value = groupValue.trim();
		if (value.contains(")") && (value.endsWith("?") || value.endsWith("}"))) {
			value = value.substring(0, value.lastIndexOf(')') + 1);
		}
		value = removeEnclosingParentheses(value);
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= value.length(); i++) {
			char ch = (i < value.length()) ? value.charAt(i) : '|';
			depth += (ch == '(') ? 1 : (ch == ')') ? -1 : 0;
			if (ch == '|' && depth == 0) {
				TlaSubExpr alternative = new TlaSubExpr();
				alternative.setValue(removeEnclosingParentheses(value.substring(start, i).trim()));
				result.add(alternative);
				start = i + 1;
			}
		}
		return result;
	}

	/**
	 * Removes one pair of parentheses enclosing the whole value: "(a b)" gives "a b", "(a) (b)"
	 * is kept.
	 */
	private static String removeEnclosingParentheses(String value) {
		if (!value.startsWith("(") || !value.endsWith(")")) {
			return value;
		}
		int depth = 0;
		for (int i = 0; i < value.length() - 1; i++) {
			depth += (value.charAt(i) == '(') ? 1 : (value.charAt(i) == ')') ? -1 : 0;
			if (depth == 0) {
				return value;
			}
		}
		return value.substring(1, value.length() - 1).trim();
	}

	/**
	 * @return the sorted alternatives of an OR group joined by "|": "($B|$A)?" gives "$A|$B"
	 */
	public static String cleanOrExpr(String groupValue) {
		StringBuilder sb = new StringBuilder();
		for (TlaSubExpr alternative : getSortedOrExpr(groupValue)) {
			sb.append(sb.length() > 0 ? "|" : "").append(alternative.getValue());
		}
		return sb.toString();
	}

	/**
	 * @return the view an OR group referenced in an output is read from: the merge view of its
	 *         alternatives ("Or_..."), or for a repetitive group the repeatable view over that merge
	 *         view ("Ptn_Repeatable_..."); the name ends with "_typeReassign_&lt;lang&gt;" unless
	 *         isTypeReassignment, like the views of the types. The sequence alternatives are read
	 *         from views named by the manager, so the map is not needed here.
	 */
	public static String getAqlViewNameFromOrExpr(String groupValue, String lang, Map<String, String> seqToView, boolean isTypeReassignment) {
		String suffix = (isTypeReassignment ? "" : "_typeReassign") + "_" + lang;
		if (groupValue.endsWith("}")) {
			return ConverterUtil.sanitizeName("Ptn_Repeatable_" + groupValue + suffix);
		}
		return ConverterUtil.sanitizeName("Or_" + cleanOrExpr(groupValue) + suffix);
	}

	/**
	 * Writes the views read by the patterns: Tok (one token each, column match),
	 * Final_Concepts_And_Tokens_&lt;lang&gt; (the concepts of the module concept_&lt;lang&gt; and the
	 * tokens they leave, typed 'Unknown', with the concept as lead), one view per type and the
	 * separator views.
	 */
	protected void generateAqlTypeViews(BufferedWriter aql, String lang, ArrayList<TlaPattern> validpatterns, Set<String> availableTypes) throws IOException {
		writeHeader(aql, lang, "generateAqlTypeViews");
		aql.write("import view Final_Concepts_" + lang + " from module concept_" + lang + " as Final_Concepts_" + lang + ";");
		aql.newLine();
		aql.newLine();
		aql.write("create view Tok as");
		aql.newLine();
		aql.write("extract regex /.+/ on 1 token in D.text as match from Document D;");
		aql.newLine();
		aql.newLine();
		aql.write("create view Final_Concepts_And_Tokens_unconsolidated_" + lang + " as");
		aql.newLine();
		aql.write("(select C.typeName as typeName, C.concept as concept, 1 as priorityLevel from Final_Concepts_" + lang + " C)");
		aql.newLine();
		aql.write("union all");
		aql.newLine();
		aql.write("(select 'Unknown' as typeName, T.match as concept, 2 as priorityLevel from Tok T);");
		aql.newLine();
		aql.newLine();
		aql.write("create view Final_Concepts_And_Tokens_" + lang + " as");
		aql.newLine();
		aql.write("select X.typeName as typeName, X.concept as concept, X.concept as lead from Final_Concepts_And_Tokens_unconsolidated_" + lang + " X");
		aql.newLine();
		aql.write("consolidate on X.concept using 'LeftToRight' with priority from X.priorityLevel;");
		aql.newLine();
		aql.newLine();
		for (String type : new TreeSet<String>(availableTypes)) {
			aql.write("create view " + ConverterUtil.sanitizeName(type) + "_" + lang + " as");
			aql.newLine();
			aql.write("select X.concept as concept, X.typeName as typeName, X.lead as lead from Final_Concepts_And_Tokens_" + lang + " X");
			aql.newLine();
			aql.write("where Equals(GetText(X.typeName), " + quote(type) + ");");
			aql.newLine();
			aql.newLine();
		}
		for (String[] separator : SEPARATOR_REGEXPS) {
			aql.write("create view " + separator[0] + "_" + lang + " as");
			aql.newLine();
			aql.write("select T.match as concept, '" + separator[0] + "' as typeName, T.match as lead from Tok T where MatchesRegex(/" + separator[1]
					+ "/, T.match);");
			aql.newLine();
			aql.newLine();
		}
	}

	/**
	 * Writes Final_Tlas_&lt;lang&gt;, the union of the outputs of the valid patterns, output as
	 * 'tla.Final_Tlas' (the name the extraction reader reads). patternSetId is not used: all sets
	 * go in one union.
	 */
	protected void generateAqlPatternsUnion(BufferedWriter aql, String lang, String patternSetId, ArrayList<TlaPattern> allpatterns, Set<String> availableTypes)
			throws IOException {
		writeHeader(aql, lang, "generateAqlPatternsUnion");
		boolean first = true;
		for (TlaPattern pattern : allpatterns) {
			if (pattern.isValid() && !pattern.getOutputs().isEmpty()) {
				aql.write(first ? "create view Final_Tlas_" + lang + " as" : "union all");
				aql.newLine();
				aql.write("(select X.* from " + pattern.getAqlName(lang) + "_output_all X)");
				aql.newLine();
				first = false;
			}
		}
		if (!first) {
			aql.write(";");
			aql.newLine();
			aql.newLine();
			aql.write("output view Final_Tlas_" + lang + " as 'tla.Final_Tlas';");
			aql.newLine();
		}
	}
}
