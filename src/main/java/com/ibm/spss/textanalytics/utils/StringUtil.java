package com.ibm.spss.textanalytics.utils;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: escaping, joining and simple tests.
 */
public class StringUtil {

	/**
	 * Puts a backslash before each character of chars, and before each backslash, found in s.
	 * For example "apple (drink)" with "()" gives "apple \(drink\)".
	 */
	public static String escape(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || chars.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Puts a backslash before each occurrence of c in s. Backslashes already there are kept as they
	 * are, so calls for several characters can follow one another.
	 */
	public static String escape(String s, char c) {
		return s.replace(String.valueOf(c), "\\" + c);
	}

	/**
	 * Joins the values with sep, putting a backslash before each sep and each backslash inside a
	 * value, so that the list can be split back exactly.
	 */
	public static String joinWithEscape(Collection<String> values, char sep) {
		StringBuilder sb = new StringBuilder();
		String chars = String.valueOf(sep);
		boolean first = true;
		for (String value : values) {
			if (!first) {
				sb.append(sep);
			}
			sb.append(escape(value, chars));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Joins the fields with sep.
	 */
	public static String join(String[] fields, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(fields[i]);
		}
		return sb.toString();
	}

	/**
	 * Joins the values with a comma.
	 */
	public static String join(List<String> values) {
		return join(values.toArray(new String[values.size()]), ",");
	}

	/**
	 * Number of matches of pattern in s.
	 */
	public static int count(String s, Pattern pattern) {
		int n = 0;
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			n++;
		}
		return n;
	}

	/**
	 * True if s is a number such as "12", "-3.5" or "1,000".
	 */
	public static boolean isNumber(String s) {
		return s != null && s.matches("[-+]?\\d+([.,]\\d+)*");
	}

	/**
	 * True if s is null, empty or holds only white space.
	 */
	public static boolean isWhitepace(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Compares two strings, null first.
	 */
	public static int compareNullable(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null) ? 0 : -1;
		}
		return (s2 == null) ? 1 : s1.compareTo(s2);
	}
}
