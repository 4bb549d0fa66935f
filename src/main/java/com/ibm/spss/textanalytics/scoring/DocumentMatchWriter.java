package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Set;

/**
 * Receives the matches of the documents scored: per (category, document) and per (descriptor,
 * document), the terms and text link patterns (in index form, e.g. "case_+_closed") that matched.
 */
public interface DocumentMatchWriter {

	/** Stores the match of a document by a category. */
	public void writeCat(String catId, String catPath, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException;

	/** Stores the match of a document by a descriptor. */
	public void writeDesc(String desc, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException;
}
