package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;

import java.util.List;

/**
 * Marks documents of a repository COMPLETE or IMPORTANT; the flags are kept in its documentFlag
 * index (DocFlagWriterLucene, DocFlagReaderLucene).
 */
public interface DocFlagAPI {

	/** The flags a document can carry; their names are what the index stores. */
	public enum DocFlags {
		COMPLETE, IMPORTANT
	}

	/**
	 * The SPSSML lexGroup roles of the flagged documents; equal to the flag names, so either may
	 * be passed to markDocuments.
	 */
	public static final String SPSSML_LEXGROUP_ROLE_COMPLETE = DocFlags.COMPLETE.name();
	public static final String SPSSML_LEXGROUP_ROLE_IMPORTANT = DocFlags.IMPORTANT.name();

	/**
	 * Gives each document the flag (a DocFlags name), replacing the one it had.
	 */
	public void markDocuments(String repository, List<String> taDocIds, String flag) throws DataDisplayAPIException;

	/**
	 * Removes the flags of every document.
	 */
	public void clearFlags(String repository) throws DataDisplayAPIException;
}
