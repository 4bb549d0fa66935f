package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;

import java.util.List;

/**
 * Reader of the text link analysis (TLA) results of an extraction.
 */
public interface TLAReader {

	void open() throws StorageException;

	void close() throws StorageException;

	/**
	 * @return the TL matches of the tlalead index that satisfy a Lucene query
	 */
	List<TLAInfo> getTlaMatches(String luceneQuery) throws StorageException;
}
