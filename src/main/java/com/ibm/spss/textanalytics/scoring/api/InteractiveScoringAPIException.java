/*
 * Checked exception for failed interactive scoring calls, made from a message or by wrapping the
 * storage or descriptor parse failure that caused it.
 */
package com.ibm.spss.textanalytics.scoring.api;

/**
 * Failure of an interactive scoring call.
 */
public class InteractiveScoringAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public InteractiveScoringAPIException(String message) {
		super(message);
	}

	public InteractiveScoringAPIException(Throwable cause) {
		super(cause);
	}
}
