package com.qualara.rosetta.spssml;

/**
 * Raised when an SPSSML stream cannot be read or parsed.
 */
public class SPSSMLHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	public SPSSMLHelperException(String message, Throwable cause) {
		super(message, cause);
	}
}
