package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds synonym rules, indexed by word, and applies them to concepts.
 */
public class SynoRulesManager {

	/**
	 * When true (and a dictionary is set), the ignorable words of a rule (e.g. "of") are not
	 * indexed: the rule is found through its other words.
	 */
	public static boolean IGNORE_INORABLES_WHEN_INDEXING_SYNO_RULES = true;

	private final SynoRuleWordManager synoRuleWordManager = new SynoRuleWordManager();
	private final Set<SynoRule> synoRules = new HashSet<SynoRule>();

	/**
	 * The result of applying the rules to a concept.
	 */
	public static class SynoRuleResult {
		/** The concept after substitution. */
		public String form;
		/** The number of rules applied. */
		public int nbRulesApplied;
		/** True when one rule covered the whole concept. */
		public boolean isFullySubstitued;
	}

	public SynoRuleWordManager getSynoRuleWordManager() {
		return synoRuleWordManager;
	}

	/**
	 * Adds (once) and indexes the rule replacing "from" by "to" (see SynoRule).
	 */
	public void addSimpleRule(String from, String to) {
		SynoRule synoRule = new SynoRule(from, to);
		if (synoRules.add(synoRule)) {
			synoRuleWordManager.addSynoRule(synoRule);
		}
	}

	/**
	 * Applies the rules found through the concept's words, in the order the word index gives
	 * them: each rule replaces its first match (a sequence of words not yet replaced) by its target
	 * words. With no rule the concept comes back unchanged with 0 rules applied.
	 */
	public SynoRuleResult applySynoRules(String concept) {
		SynoRuleResult result = new SynoRuleResult();
		result.form = concept;
		List<SynoRule> lSynoRules = synoRuleWordManager.getPotentialSynoRules(concept, null);
		if (lSynoRules == null) {
			return result;
		}
		List<String> words = new ArrayList<String>(Arrays.asList(concept.split(" ")));
		List<Boolean> replaced = new ArrayList<Boolean>();
		for (int i = 0; i < words.size(); i++) {
			replaced.add(false);
		}
		for (SynoRule synoRule : lSynoRules) {
			String[] ruleWords = synoRule.getWords();
			for (int start = 0; start + ruleWords.length <= words.size(); start++) {
				boolean match = true;
				for (int i = 0; i < ruleWords.length && match; i++) {
					match = !replaced.get(start + i) && SynoRule.matchesWord(ruleWords[i], words.get(start + i));
				}
				if (match) {
					result.isFullySubstitued = result.nbRulesApplied == 0 && ruleWords.length == words.size();
					result.nbRulesApplied++;
					for (int i = 0; i < ruleWords.length; i++) {
						words.remove(start);
						replaced.remove(start);
					}
					String[] targetWords = synoRule.getTargetWords();
					words.addAll(start, Arrays.asList(targetWords));
					for (int i = 0; i < targetWords.length; i++) {
						replaced.add(start, true);
					}
					break;
				}
			}
		}
		StringBuilder form = new StringBuilder();
		for (String word : words) {
			form.append(form.length() > 0 ? " " : "").append(word);
		}
		result.form = form.toString();
		return result;
	}
}
