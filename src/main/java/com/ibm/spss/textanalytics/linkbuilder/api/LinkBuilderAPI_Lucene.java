package com.ibm.spss.textanalytics.linkbuilder.api;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Interface to link builder. This is a Lucene-specific implementation.<br>
 * 
 * 
 */

public class LinkBuilderAPI_Lucene implements LinkBuilderAPI {

	private static final Logger logger = Logger.getLogger(LinkBuilderAPI_Lucene.class);

	/**
	 * Import link list. 
	 * 
	 * This method imports semantic links and store them as Lucene files, in the
	 * specified repository.
	 * 
	 * 
	 * @param repository
	 *            storage repository to write to
	 * @param inputFilePath
	 *            input link file
	 * @param fieldSeparator
	 *            the field separator (e.g. ";" or "\t")
	 */
	@Override
	public int importLinks(String repository, String inputFilePath, String fieldSeparator, String outDirName) throws LinkBuilderException {
		try {
			// read links in, one by one, and store them in the repository; the input is opened
			// first, so a missing file leaves the index as it was
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFilePath), "UTF-8"));
			LinkWriterLucene lw = null;
			try {
			lw = new LinkWriterLucene(repository, outDirName);
			lw.open();
			String line = null;
			while ((line = br.readLine()) != null) {
				// fieldSeparator is a regular expression. split drops trailing empty fields, so
				// each of the seven columns must be non-empty for the line to yield seven
				// elements.
				String[] link = line.split(fieldSeparator);
				if (link.length != 7) { // expect 7 columns
					logger.warn("link skipped, 7 fields expected: " + line);
					continue;
				}
				String srcTerm = link[0];
				String srcType = link[1];
				String linkType = link[2];
				// Column 3 must be the exact name of a LinkType constant, case included.
				LinkType lt = null;
				try {
					lt = LinkType.valueOf(linkType);
				} catch (IllegalArgumentException e) {
					// reported below
				}
				if (lt == null) {
					logger.warn("link skipped, unknown link type: " + line);
					continue;
				}
				String iValue = link[3];
				String nbLinks = link[4];
				String trgTerm = link[5];
				String trgType = link[6];
				// Columns 4 and 5 must be decimal integers, or Integer.parseInt throws
				// NumberFormatException.
				lw.write(srcTerm, srcType, lt, Integer.parseInt(iValue), Integer.parseInt(nbLinks), trgTerm, trgType);
			}
			} finally {
				try {
					br.close();
				} finally {
					if (lw != null) {
						lw.close();
					}
				}
			}

			return 0; // call has been successful

		} catch (StorageException e) {
			throw new LinkBuilderException(e);
		} catch (FileNotFoundException e) {
			throw new LinkBuilderException(e);
		} catch (IOException e) {
			throw new LinkBuilderException(e);
		}
	}

}
