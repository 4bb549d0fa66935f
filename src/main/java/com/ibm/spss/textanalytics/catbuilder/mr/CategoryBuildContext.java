package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

/**
 * What building categories, or a term model of them, reads from a repository: its extraction
 * (opened on first use, and again after whoever used it closed it) and a descriptor parser.
 */
public class CategoryBuildContext {

	private final String repository;
	private ExtractionReaderLucene extractionReader = null;
	private final DescriptorParser descriptorParser = new DescriptorParser();

	public CategoryBuildContext(String repository) {
		this.repository = repository;
	}

	public String getRepository() {
		return repository;
	}

	/**
	 * @return the open extraction reader of the repository
	 */
	public ExtractionReader getExtractionReader() throws StorageException {
		if (extractionReader == null) {
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
		}
		if (!extractionReader.isOpen()) {
			extractionReader.open();
		}
		return extractionReader;
	}

	/**
	 * @return the number of lead terms (lead groups) of the extraction
	 */
	public long getNbLeadTerms() throws StorageException {
		return getExtractionReader().getNbLeadTerms();
	}

	public DescriptorParser getDescriptorParser() {
		return descriptorParser;
	}

	/**
	 * Closes the extraction reader if it is open.
	 */
	public void close() throws StorageException {
		if (extractionReader != null) {
			extractionReader.close();
		}
	}
}
