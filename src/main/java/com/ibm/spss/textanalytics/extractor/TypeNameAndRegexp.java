package com.ibm.spss.textanalytics.extractor;

import java.util.regex.Pattern;

/**
 * A type name with the alternation of its regexps, compiled once.
 */
public class TypeNameAndRegexp {
	private final String typeName;
	private final String regexp;
	private final Pattern pattern;

	/**
	 * @param priorityLevel not kept: callers hold the tuples in priority order
	 * @param regexps the regexps of the type separated by "|", "\|" standing for a literal bar
	 */
	public TypeNameAndRegexp(int priorityLevel, String typeName, String regexps) {
		this.typeName = typeName;
		this.regexp = regexps;
		this.pattern = Pattern.compile(regexps);
	}

	/** @return the regexps as given */
	public String getRegexp() {
		return regexp;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public String getTypeName() {
		return typeName;
	}
}
