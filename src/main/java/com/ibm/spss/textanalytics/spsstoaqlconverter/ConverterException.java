package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * Raised when an SPSSML resource cannot be converted to AQL (bad output reference, cycle in
 * macros, I/O error while writing).
 */
public class ConverterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(Throwable cause) {
		super(cause);
	}
}
