package com.ibm.spss.textanalytics;

/**
 * A filter query that cannot be parsed.
 */
public class TAQueryParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public TAQueryParserException(String message) {
		super(message);
	}

	public TAQueryParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
