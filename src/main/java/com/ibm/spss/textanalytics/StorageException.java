package com.ibm.spss.textanalytics;

/**
 * Failure while opening, reading or writing a storage (index, cache or file).
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
