package com.ibm.spss.textanalytics.catbuilder.api;

/**
 * Failure of a category API call (storage, parse or argument error).
 */
public class CategoryAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public CategoryAPIException(String message) {
		super(message);
	}

	public CategoryAPIException(Throwable cause) {
		super(cause);
	}
}
