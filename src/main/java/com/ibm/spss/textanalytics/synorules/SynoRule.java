package com.ibm.spss.textanalytics.synorules;

/**
 * A synonym rule: a sequence of words ("from") replaced by another ("to"). A leading "!" makes
 * the rule exact: it applies to the surface form only, never through a lemma. A word of "from"
 * may start and/or end with "*" (any prefix/suffix). Natural order: more words first, then the
 * longer text, then the text.
 */
public class SynoRule implements Comparable<SynoRule> {

	private final String from;
	private final String to;

	public SynoRule(String from, String to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * @return true when the rule applies to the surface form only ("!")
	 */
	public boolean isExact() {
		return from.startsWith("!");
	}

	/**
	 * @return the words of "from", without the "!"
	 */
	public String[] getWords() {
		return strip(from).split(" ");
	}

	/**
	 * @return the words replacing a match, without the "!"
	 */
	public String[] getTargetWords() {
		return strip(to).split(" ");
	}

	private static String strip(String text) {
		return text.startsWith("!") ? text.substring(1) : text;
	}

	/**
	 * @return true when the word of the rule, with its asterisks, matches the word of a concept
	 */
	static boolean matchesWord(String ruleWord, String word) {
		boolean anyPrefix = ruleWord.startsWith("*");
		boolean anySuffix = ruleWord.length() > 1 && ruleWord.endsWith("*");
		String core = ruleWord.substring(anyPrefix ? 1 : 0, ruleWord.length() - (anySuffix ? 1 : 0));
		if (anyPrefix && anySuffix) {
			return word.contains(core);
		}
		if (anyPrefix) {
			return word.endsWith(core);
		}
		if (anySuffix) {
			return word.startsWith(core);
		}
		return word.equals(core);
	}

	public int compareTo(SynoRule o) {
		int diff = o.getWords().length - getWords().length;
		if (diff == 0) {
			diff = strip(o.from).length() - strip(from).length();
		}
		if (diff == 0) {
			diff = from.compareTo(o.from);
		}
		return (diff == 0) ? to.compareTo(o.to) : diff;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SynoRule && from.equals(((SynoRule) obj).from) && to.equals(((SynoRule) obj).to);
	}

	@Override
	public int hashCode() {
		return 31 * from.hashCode() + to.hashCode();
	}

	@Override
	public String toString() {
		return from + " => " + to;
	}
}
