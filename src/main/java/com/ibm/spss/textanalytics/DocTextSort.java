package com.ibm.spss.textanalytics;

/**
 * Order of document fragments by their text: none (index order), ascending or descending.
 */
public enum DocTextSort {
	NONE, ASCENDING, DESCENDING
}
