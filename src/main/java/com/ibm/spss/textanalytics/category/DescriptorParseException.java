package com.ibm.spss.textanalytics.category;

/**
 * A category descriptor that does not follow the descriptor syntax. The message names the fault
 * and the descriptor.
 */
public class DescriptorParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public DescriptorParseException(String message) {
		super(message);
	}
}
