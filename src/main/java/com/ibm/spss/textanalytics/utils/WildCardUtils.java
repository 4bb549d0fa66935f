package com.ibm.spss.textanalytics.utils;

import java.util.regex.Pattern;

/**
 * Turns wildcard descriptors into regular expressions.
 */
public class WildCardUtils {

	/**
	 * Regex that matches() the whole terms fitting a wildcard descriptor. The descriptor is split
	 * into words; a word that is only "*" stands for zero or more whole words, a "*" inside a word
	 * for zero or more non-blank characters. A backslash makes the next character literal; all
	 * other characters are literal. "* apple pie *" matches "apple pie" and "cheap apple pie";
	 * "appl* *" matches "apple" and "apples and pears".
	 */
	public static String wildCard2Regex(String wildcard) {
		String[] words = wildcard.trim().split("\\s+");
		if (words.length == 1 && words[0].equals("*")) {
			return ".*";
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			boolean afterLiteral = i > 0 && !words[i - 1].equals("*");
			if (word.equals("*")) {
				regex.append(i == words.length - 1 ? "(?: \\S+)*" : (afterLiteral ? " " : "") + "(?:\\S+ )*");
				continue;
			}
			if (afterLiteral) {
				regex.append(' ');
			}
			StringBuilder literal = new StringBuilder();
			for (int j = 0; j < word.length(); j++) {
				char c = word.charAt(j);
				if (c == '\\' && j + 1 < word.length()) {
					literal.append(word.charAt(++j));
				} else if (c == '*') {
					regex.append(quote(literal)).append("\\S*");
					literal.setLength(0);
				} else {
					literal.append(c);
				}
			}
			regex.append(quote(literal));
		}
		return regex.toString();
	}

	private static String quote(StringBuilder literal) {
		return literal.length() == 0 ? "" : Pattern.quote(literal.toString());
	}
}
