package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.List;

/**
 * A word (possibly with asterisks) of the synonym rules, with the rules holding it.
 */
public class SynoRuleWord {

	private final String word;
	private final List<SynoRule> lSynoRules = new ArrayList<SynoRule>();

	public SynoRuleWord(String word, SynoRule synoRule) {
		this.word = word;
		addSynoRule(synoRule);
	}

	/**
	 * Adds a rule holding the word, once.
	 */
	public void addSynoRule(SynoRule synoRule) {
		if (!lSynoRules.contains(synoRule)) {
			lSynoRules.add(synoRule);
		}
	}

	/**
	 * @param byLemma
	 *            true when the word was reached through the lemma of a concept's word
	 * @return the rules holding the word; reached through a lemma, only those not exact
	 */
	public List<SynoRule> getlSynoRulesWithFirstWord(boolean byLemma) {
		if (!byLemma) {
			return lSynoRules;
		}
		List<SynoRule> result = new ArrayList<SynoRule>();
		for (SynoRule synoRule : lSynoRules) {
			if (!synoRule.isExact()) {
				result.add(synoRule);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return word + lSynoRules;
	}
}
