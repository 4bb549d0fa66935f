package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

/**
 * What building categories of a repository shares: its extraction reader, made once, and a
 * descriptor parser.
 */
public class CategoryBuildContext {

	private final String repository;
	private ExtractionReaderLucene extractionReader = null;
	private final DescriptorParser descriptorParser = new DescriptorParser();

	public CategoryBuildContext(String repository) {
		this.repository = repository;
	}

	/**
	 * @return the extraction reader of the repository, the same one at each call; opened by the
	 *         caller
	 */
	public ExtractionReader getExtractionReader() throws StorageException {
		if (extractionReader == null) {
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
		}
		return extractionReader;
	}

	/**
	 * @return the number of lead terms of the repository; the reader is left open or closed as
	 *         it was
	 */
	public long getNbLeadTerms() throws StorageException {
		ExtractionReader reader = getExtractionReader();
		boolean wasOpen = reader.isOpen();
		if (!wasOpen) {
			reader.open();
		}
		try {
			return reader.getNbLeadTerms();
		} finally {
			if (!wasOpen) {
				reader.close();
			}
		}
	}

	public DescriptorParser getDescriptorParser() {
		return descriptorParser;
	}
}
