package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import org.apache.log4j.Logger;

/**
 * Names and literals of the AQL views written for the concept types.
 */
public class TaxonomyManager {

	private static final Logger logger = Logger.getLogger(TaxonomyManager.class);

	/**
	 * @return the name of the view of a type, from the type's sanitized name (kept as is)
	 */
	public static String createViewName(String sanitizedTypeName) {
		return sanitizedTypeName;
	}

	/**
	 * @return a type name made safe inside an AQL string literal ('...')
	 */
	public static String escapeColumn(String typeName) {
		return typeName.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static Logger getLogger() {
		return logger;
	}
}
