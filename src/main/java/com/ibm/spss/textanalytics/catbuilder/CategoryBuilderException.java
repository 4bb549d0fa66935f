package com.ibm.spss.textanalytics.catbuilder;

/**
 * Failure while building categories or a concept model.
 */
public class CategoryBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	public CategoryBuilderException(String message) {
		super(message);
	}

	public CategoryBuilderException(Throwable cause) {
		super(cause);
	}
}
