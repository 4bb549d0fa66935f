package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTerm;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** manage concept typing for concepts.
 *  Types are resolved from user terms, exact matches and the regexps of the type base and type user.
 */
public class ConceptTypingApplier {

	private final Logger log = Logger.getLogger(ConceptTypingApplier.class);
	
	/* map which contains exact match data (not using regexp)*/
	private Map<String, String> mapExactMatchToTypeName = null;

	/**
	 * First word of each not exact regexp anchored with ^, used as a quick pre-check.
	 */
	private Set<String> lregexpNotExactLeft = null;
	
	/**
	 * Last word of each not exact regexp anchored with $.
	 */
	private Set<String> lregexpNotExactRight = null;
	
	/* the global pattern used to quickly reject concepts no not exact regexp can match */
	private Pattern regexpNotExactPattern = null;

	/* the global pattern of the regexp to use the partial match */
	private Pattern regexpPartialPattern = null;

	/* data listing for each tuple (priority, type name, regexp) */
	private List<TypeNameAndRegexp> lPriorityToTypeNameAndRegExp = null;
	
	
	/**
	 * Entire user-term forms mapped to their type; checked before any regexp.
	 */
	private Map<String, String> userTermToType = null;
	
	
	public String getPerfStatus() {
		
		String perfStatus = "";
		return (perfStatus);
	}
	
	
	/**
	 * Only entire user terms are kept, a later duplicate form overwriting an earlier one. On an
	 * SPSSML error the trace is printed and userTermToType is left as it was.
	 */
	public void initWithSPSSML(InputStream inputStreamSpssml, String lang) {
		
		try {
			SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(inputStreamSpssml);
			UserTermsManager myUserTermManager = new UserTermsManager();
			ArrayList<UserTerm> userTerms = myUserTermManager.getUserTermsFromSPSSML(spssmlBean, lang);
			userTermToType = new HashMap<String, String>();
			for (UserTerm userTerm: userTerms) {
				if (userTerm.isEntire())
					userTermToType.put(userTerm.getForm(), userTerm.getTypeName());
			}
		} catch (SPSSMLHelperException e) {
			
			e.printStackTrace();
		}
	}
	
	
	/**
	 * init the concept typing with the user terms of the SPSSML and the tuples of the type base and type user,
	 * sorted by priority level
	 */

	public void initWithXtrEnvir(InputStream inputStreamSPSSML, InputStream inputStreamTypeBase, InputStream inputStreamTypeUser, String lang) {

		initWithSPSSML(inputStreamSPSSML, lang);
		
		
		List<TypeTuple> ltypeTuple = new ArrayList<TypeTuple>();
		List<String> ltuples = FileContentProvider.getFileAsList(inputStreamTypeBase);
		if (ltuples != null)
			loadTuples(ltuples, ltypeTuple);
		
		ltuples = FileContentProvider.getFileAsList(inputStreamTypeUser);
		if (ltuples != null)
			loadTuples(ltuples, ltypeTuple);
		
		// Ascending priorityLevel; Collections.sort is stable, so equal levels keep type base
		// before type user.
		Collections.sort(ltypeTuple, new Comparator<TypeTuple>() {
			public int compare(TypeTuple tup1, TypeTuple tup2) {
				return (tup1.priorityLevel - tup2.priorityLevel);
			};
		});			
		init(ltypeTuple);
	}
	
	
	/**
	 * Each line reads (priority, 'regexp', 'typename'): "(3, '^(new york)$', 'Location')" gives 3,
	 * ^(new york)$ and Location.
	 */
	private void loadTuples(List<String> ltuples, List<TypeTuple> ltypeTuple) {
		for (String tuple : ltuples) {
			String[] fields = tuple.split(", '"); // get array of 3 elements
			int priorityLevel = Integer.parseInt(fields[0].substring(1)); // remove parenthesis at first character
			String regexp = fields[1].substring(0, fields[1].length() - 1).replace("\\\\", "\\").replace("\\\'", "\'"); // keep backslash, but remove simple quote at last character
			String typename = fields[2].substring(0, fields[2].length() - 2);// remove simple quote and parenthesis at last 2 characters
			ltypeTuple.add(new TypeTuple(priorityLevel, typename, regexp));
		}
	}

	public void init(List<TypeTuple> lTypeTuple) {

		 log.info("init ConceptTypingApplier started...");
		
		mapExactMatchToTypeName = new HashMap<String, String>();
		lPriorityToTypeNameAndRegExp = new ArrayList<TypeNameAndRegexp>();
		lregexpNotExactLeft = new HashSet<String>();
		lregexpNotExactRight = new HashSet<String>();
		Set<String> lregexpNotExactMiddle = new HashSet<String>();
		Set<String> lregexpPartial = new HashSet<String>();

		for (TypeTuple tup : lTypeTuple) {
			Integer priorityLevel = tup.priorityLevel;
			String typeName = tup.typeName;
			String regexps = tup.regexp;

			//
			// do the preprocessing to replace temporatly the \| with <OR> then split the regexp
			String[] lregexps = regexps.replace("\\|", "<OR>").split("\\|");
			for (String regexp : lregexps) {

				// Regexps with * or [ -] are not exact; all others are treated as literal words.
				if (regexp.contains("*") || regexp.contains("[ -]")) {
					
					// not exact regexp: restore the \| and sort it by anchor (start, end or middle)
					regexp = regexp.trim().replace("<OR>", "\\|");
					

					// Removes the ".* (" and ") .*" wrappers; cleanRegWithSticked keeps the ".*("
					// forms that can match inside a word.
					String cleanRegWithSticked = regexp.replace(".* (", "").replace(") .*", "");
					String cleanReg = cleanRegWithSticked.replace(".*(", "").replace(").*", "");
					
					if (cleanReg.startsWith("^")) {
						// Example: "^(new york" yields "new".
						lregexpNotExactLeft.add(cleanReg.replace("^(", "").replace("\\", "").trim().split("[ -]")[0]);
					} else if (cleanReg.endsWith("$")) {
						// Example: "(big apple)$" yields "apple".
						String words[] = cleanReg.replace(")$", "").replace("\\","").trim().split("[ -]");
						lregexpNotExactRight.add(words[words.length-1]);
					} else {
						lregexpNotExactMiddle.add(cleanRegWithSticked.trim());
					}
					if (regexp.contains("[^ ]*") || regexp.contains(").*") || regexp.contains(".*(")) {
						lregexpPartial.add(regexp);
					}
				} else {
					// exact match: strip the backslashes and the two enclosing characters on each side
					regexp = regexp.replace("\\", "").replace("<OR>", "\\|");
					// Example: "^(paris)$" gives key "paris". Only the first type met, the lowest
					// priority level, keeps a key.
					if (regexp.length() > 2) {
						String key = regexp.substring(2, regexp.length() - 2);
						if (!mapExactMatchToTypeName.containsKey(key)) {
							mapExactMatchToTypeName.put(key, typeName);
						}
					} else {
						System.out.println("warning strange exact match=" + regexp);
					}

				}

			}

			log.debug("Starting compile regex for typeName=" + typeName + " priorityLevel=" + priorityLevel);
			log.debug("reggexp=" + ((regexps.length() <= 20) ? regexps : regexps.substring(0, 19) + "..."));
			// Every tuple is kept for the per-type loop in typeConcept, including those that also
			// gave exact keys.
			TypeNameAndRegexp typeNameAndRegexp = new TypeNameAndRegexp(priorityLevel, typeName, regexps);
			lPriorityToTypeNameAndRegExp.add(typeNameAndRegexp);
			log.debug("Compile regex completed");

		}

		// concatenation of the global regexp (not exact match)
		log.debug("compile the entire regexp to speed up the process as 80% of concept are Unknown... nbexps="
				+ lregexpNotExactMiddle.size());
		StringBuilder allregexpNotExactMiddle = new StringBuilder();
		StringBuilder allregexpNotExactMiddleSticked = new StringBuilder();
		// Plain middle regexps need a space on each side; those with .* or [^ ]* are joined
		// unwrapped. {a b, x.*} gives ".* (?:a b) .*|(?:x.*)".
		if (lregexpNotExactMiddle.size() > 0) {
			Iterator<String> it;
			boolean sticked_added = false;
			boolean added = false;
			it = lregexpNotExactMiddle.iterator();
			allregexpNotExactMiddle.append(".* (?:");
			allregexpNotExactMiddleSticked.append("(?:");
			
			// first element
			String regex = it.next();
			if (!regex.contains(".*") && !regex.contains("[^ ]*")) {
				added = true;
				allregexpNotExactMiddle.append(regex);
			} else {
				sticked_added = true;
				allregexpNotExactMiddleSticked.append(regex);
			}

			while (it.hasNext()) {
				regex = it.next();
				if (regex.contains(".*") || regex.contains("[^ ]*")) {
					if (sticked_added) {
						allregexpNotExactMiddleSticked.append("|");
					}
					allregexpNotExactMiddleSticked.append(regex);
					sticked_added = true;
				} else {
					if (added) {
						allregexpNotExactMiddle.append("|");
					}
					allregexpNotExactMiddle.append(regex);
					added = true;
				}
			}
			allregexpNotExactMiddle.append(") .*");
			allregexpNotExactMiddleSticked.append(")");
			if (sticked_added) {
				allregexpNotExactMiddle.append("|" + allregexpNotExactMiddleSticked);
			}
		}

		StringBuilder allregexpNotExact = new StringBuilder();
		allregexpNotExact.append(allregexpNotExactMiddle);

		log.debug("Starting compile regexpNotExactPattern...");
		// Stays null with no middle regexps, and typeConcept then skips this check.
		if (allregexpNotExact.length() > 0) {
			if (allregexpNotExact.length() > 20) {
				log.debug("reggexp=" + allregexpNotExact + "...");
			}

			regexpNotExactPattern = Pattern.compile(allregexpNotExact.toString());
			log.debug("Compile regex completed");
		}

		// concatenation of the global regexp partial match
		if (lregexpPartial.size() > 0) {
			StringBuilder allregexpPartial = new StringBuilder();
			Iterator<String> it = lregexpPartial.iterator();
			allregexpPartial.append(it.next());
			while (it.hasNext()) {
				allregexpPartial.append("|");
				allregexpPartial.append(it.next());
			}

			log.debug("Starting compile regexpPartialPattern...");
			if (allregexpPartial.length() > 20) {
				log.debug("reggexp=" + allregexpPartial.substring(0, 20) + "...");
			}
			regexpPartialPattern = Pattern.compile(allregexpPartial.toString());
			log.debug("Compile regex completed");
		}

		log.info("initTypeConceptv2 completed");
	}


	
	public String typeConcept(String cleansedConcept) {
		
		String type = null;
		
		if (userTermToType != null && (type = userTermToType.get(cleansedConcept)) != null) {
			return type;
		}
		
		// A single word reaches the per-type loop only if no partial pattern exists or it matches
		// one; otherwise the exact map or Unknown decides.
		if (!cleansedConcept.contains(" ") && !cleansedConcept.contains("-")) {
			// single word use the exact matching
			
			// partial regex match
			boolean bRegexpPartialPattern = false;
			if (regexpPartialPattern != null) {
				Matcher regexpPartialMatcher = regexpPartialPattern.matcher(cleansedConcept);
				bRegexpPartialPattern = regexpPartialMatcher.matches();
				if (bRegexpPartialPattern) {

					// partial match: the typed regexps below decide
				} else {
					String typeName = null;
					if ((typeName = mapExactMatchToTypeName.get(cleansedConcept)) != null)
						return typeName;
					else
						return "Unknown";
				}

			}

		} else {

			// quick rejection with the not exact start, not exact end and global not exact regexp
			Matcher regexpNotExactMatcher = null;
			if (regexpNotExactPattern != null) {
				regexpNotExactMatcher = regexpNotExactPattern.matcher(cleansedConcept);
			}

			// A multi-word concept reaches the per-type loop only if one quick check passes;
			// otherwise it is retried with hyphens turned to spaces, or is Unknown.
			String words[] = cleansedConcept.split("[ -]");
			if (mapExactMatchToTypeName.containsKey(cleansedConcept) ||
					lregexpNotExactLeft.contains(words[0]) ||
					lregexpNotExactRight.contains(words[words.length-1])
					|| (regexpNotExactMatcher != null && regexpNotExactMatcher.find())) {

				// a typed regexp may match, checked below
			} else {
				
				if (cleansedConcept.contains("-")) {
					return typeConcept(cleansedConcept.replace('-', ' '));
				} else {
					return "Unknown";
				}
			}

		}

		int bestMatchNbWords = 0;

		String matchedTypeName = "Unknown";

		for (TypeNameAndRegexp typeNameAndRegexp : lPriorityToTypeNameAndRegExp) {

			if (!typeNameAndRegexp.getRegexp().isEmpty()) {

				Matcher matcher = typeNameAndRegexp.getPattern().matcher(cleansedConcept);

				if (matcher.matches()) {
					// keep the type whose first matched group has the most words

					int igroup;
					// Stops at groupCount, so the last group is taken when no earlier group
					// matched.
					for (igroup = 1; igroup < matcher.groupCount(); igroup++) {
						if (matcher.group(igroup) != null) {
							break;
						}
					}
					String match = matcher.group(igroup);
					// Words are spaces plus one: "new york city" gives 3.
					int matchNbWords = 1;
					for (int i = 0; i < match.length(); i++) {
						if (match.charAt(i) == ' ') {
							matchNbWords++;
						}

					}

					// Strictly greater, so on a tie the earlier, lower priority level keeps the
					// type.
					if (matchNbWords > bestMatchNbWords) {
						matchedTypeName = typeNameAndRegexp.getTypeName();
						bestMatchNbWords = matchNbWords;
					}
				}
			}
		}

		// The retried string has no hyphen, so this recursion is at most one level deep.
		if (matchedTypeName.equals("Unknown") && cleansedConcept.contains("-")) {
			return  typeConcept(cleansedConcept.replace('-', ' '));
		}

		return matchedTypeName;
	}

}
