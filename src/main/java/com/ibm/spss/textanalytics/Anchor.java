package com.ibm.spss.textanalytics;

/**
 * Where a searched form must stand in the searched text.
 */
public enum Anchor {
	CONTAINS, STARTWITH, ENDWITH, EXACT
}
