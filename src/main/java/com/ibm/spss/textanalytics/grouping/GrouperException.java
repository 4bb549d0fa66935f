package com.ibm.spss.textanalytics.grouping;

/**
 * Raised when the grouping's linguistic resources cannot be loaded or read.
 */
public class GrouperException extends Exception {

	private static final long serialVersionUID = 1L;

	public GrouperException(String message) {
		super(message);
	}

	public GrouperException(String message, Throwable cause) {
		super(message, cause);
	}

	public GrouperException(Throwable cause) {
		super(cause);
	}
}
