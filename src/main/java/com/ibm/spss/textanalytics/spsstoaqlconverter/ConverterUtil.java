package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * Helpers turning TLA texts into legal AQL names and pattern parts.
 */
public class ConverterUtil {

	/**
	 * Makes an AQL identifier of any text: letters, digits and '_' are kept, a blank becomes '_',
	 * '|' becomes "_or_" and any other character "_<hex code>_" (so "$A|$B" and "$A $B" give
	 * different names); a leading digit is prefixed with '_'. A legal name is returned unchanged.
	 */
	public static String sanitizeName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
				sb.append(ch);
			} else if (ch == ' ') {
				sb.append('_');
			} else if (ch == '|') {
				sb.append("_or_");
			} else {
				sb.append('_').append(Integer.toHexString(ch)).append('_');
			}
		}
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	/**
	 * Returns the tail of a group (its closing parenthesis and quantifier, e.g. "){2,4}" or "?")
	 * for an AQL pattern, where the TLA quantifiers are legal as written.
	 */
	public static String sanitizePattern(String pattern) {
		return pattern;
	}
}
