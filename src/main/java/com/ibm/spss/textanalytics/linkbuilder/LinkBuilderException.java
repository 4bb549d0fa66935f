package com.ibm.spss.textanalytics.linkbuilder;

/**
 * Raised when links cannot be built, read or stored.
 */
public class LinkBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public LinkBuilderException(Throwable cause) {
		super(cause);
	}
}
