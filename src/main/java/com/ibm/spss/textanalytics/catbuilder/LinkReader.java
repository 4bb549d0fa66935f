package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;

/**
 * Reads links between terms from a link store.
 */
public interface LinkReader {

	void open() throws StorageException;

	void close() throws StorageException;

	/**
	 * @return page pageNum (1-based) of perPage links chosen by config
	 */
	PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int perPage, int pageNum) throws StorageException;
}
