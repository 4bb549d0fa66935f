package com.ibm.spss.textanalytics;

/**
 * Kinds of links between terms; the name is stored in the link indexes.
 */
public enum LinkType {
	HAS_BASE, HAS_COMPONENTS_JOIN, HAS_COMPONENTS_SPLIT, HAS_COOC, HAS_EQU, HAS_GEN, HAS_GEN_SEM, HAS_KEY, HAS_LEAD, HAS_RANK, HAS_SPE, HAS_SPE_SEM, MISSPELLING_OF
}
