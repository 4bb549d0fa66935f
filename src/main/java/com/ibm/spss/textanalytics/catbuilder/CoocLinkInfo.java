package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A co-occurrence (HAS_COOC) link: its value and its support, the number of co-occurrences.
 */
public class CoocLinkInfo extends LinkInfo {

	public CoocLinkInfo(String sourceTerm, String targetTerm, int value, int support) {
		super(sourceTerm, LinkType.HAS_COOC, value, support, targetTerm);
	}
}
