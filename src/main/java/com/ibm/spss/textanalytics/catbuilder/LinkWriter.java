package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;

/**
 * Writes links between terms to a link store.
 */
public interface LinkWriter {

	/**
	 * Opens a new, empty store.
	 */
	void open() throws StorageException;

	/**
	 * Opens the store keeping its links.
	 */
	void openForAppend() throws StorageException;

	void close() throws StorageException;

	void commit() throws StorageException;

	void deleteAll() throws StorageException;

	void write(LinkInfo link) throws StorageException;

	void write(String srcTerm, String srcType, LinkType linkType, int linkValue, int nbLinks, String trgTerm, String trgType) throws StorageException;

	void write(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType) throws StorageException;

	void write(String srcTerm, LinkType linkType, int linkValue, int nbLinks, String trgTerm) throws StorageException;

	void write(String srcTerm, LinkType linkType, int linkValue, String trgTerm) throws StorageException;

	/**
	 * Removes every link of this type from srcTerm to trgTerm.
	 */
	void delete(String srcTerm, LinkType linkType, String trgTerm) throws StorageException;
}
