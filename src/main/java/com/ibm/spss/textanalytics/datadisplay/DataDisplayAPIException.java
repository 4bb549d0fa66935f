package com.ibm.spss.textanalytics.datadisplay;

/**
 * Failure of a data display or document flag call.
 */
public class DataDisplayAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataDisplayAPIException(String message) {
		super(message);
	}

	public DataDisplayAPIException(Throwable cause) {
		super(cause);
	}
}
