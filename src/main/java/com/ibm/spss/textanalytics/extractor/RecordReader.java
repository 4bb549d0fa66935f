package com.ibm.spss.textanalytics.extractor;

import java.io.IOException;

/**
 * Reads the documents of a corpus one record at a time.
 */
public interface RecordReader {

	/**
	 * Opens the corpus at inputPath; the encoding applies to text sources.
	 */
	void init(String inputPath, String encoding) throws IOException;

	/** @return the next record, or null at the end */
	Record getNextRecord();

	/** @return the number of records of the corpus */
	int getNbRecords();

	void close();
}
