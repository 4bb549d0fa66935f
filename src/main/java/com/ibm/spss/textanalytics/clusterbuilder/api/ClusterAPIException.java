package com.ibm.spss.textanalytics.clusterbuilder.api;

/**
 * Raised when clusters cannot be built, stored or read.
 */
public class ClusterAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClusterAPIException(Throwable cause) {
		super(cause);
	}
}
