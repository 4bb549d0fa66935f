package com.ibm.spss.textanalytics.extractor;

/**
 * Document counts of a repository.
 */
public class NbDocStats {
	public int nbDocs = 0;
	public int nbNoConceptsExtractedDocs = 0;
	public int nbNonEmptyDocs = 0;
}
