/*
 * Exercises the Lucene document-match reader and writer against local repositories. One test opens
 * a reader, checks that getNbDocIds agrees with the size of the set from getDocIds, then closes
 * it; the other reads every DocMatchRecordInfo, closes the reader, and writes each record back
 * through a writer, timing both phases. Each test runs open, use, close in that order, and a
 * StorageException is caught and printed.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DocumentMatchReaderLuceneTest {

	@Before
	public void setUp() throws Exception {
	}


	/**
	 * Test method for DocumentMatchReaderLucene.getNbDocIds()
	 */
	@Test
	public final void test_getNbDocIds() {
		String repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\4020\\af\\taEnvir\\repositories\\ta_session_09b4d598489cefa10000015aeb1275518000";
		try {
			DocumentMatchReaderLucene documentMatchReader = new DocumentMatchReaderLucene(
					repository);
			
			documentMatchReader.open();
		
			long nbDocIds = documentMatchReader.getNbDocIds();
			
			System.out.println(nbDocIds);
			
			Set<String> docIds = documentMatchReader.getDocIds();
			
			System.out.println(docIds.size());
			
			// The long count is cast to int before being compared with the set size.
			Assert.assertTrue((int)nbDocIds == docIds.size());
			
			
			documentMatchReader.close();
			
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test method for DocumentMatchReaderLucene & Writer (results reflection in DocMatchInfos).
	 */
	@Test
	public final void test_docWriterPerformance() {

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Sample_NewMesh";
		try {
			long start = System.currentTimeMillis();
			DocumentMatchReaderLucene documentMatchReader = new DocumentMatchReaderLucene(
					repository);

			documentMatchReader.open();

			List<DocMatchRecordInfo> result = documentMatchReader
					.getDocMatchRecordInfos();

			System.out.println("Read " + result.size() + " docMatch records in " + (System.currentTimeMillis() - start) + " msecs");

			documentMatchReader.close();

			DocumentMatchWriterLucene documentMatchWriter = new DocumentMatchWriterLucene(
					"C:/tmp");

			documentMatchWriter.open();

			// The timer restarts after the writer is opened, so the second printout covers only
			// the write loop and close.
			start = System.currentTimeMillis();
			
			// Both sets are reused and cleared for each record, so one record's matches never
			// carry into the next; duplicate strings in a record collapse to one before writing.
			Set<String> matchedTermStrings = new HashSet<String>();
			Set<String> matchedTLStrings = new HashSet<String>();
			
			for (DocMatchRecordInfo r : result) {
				String catId = r.getCatId();
				String catPath = r.getCatPath();
				String docId = r.getDocId();

				matchedTermStrings.clear();
				matchedTermStrings.addAll(r.getTermMatches());

				matchedTLStrings.clear();
				matchedTLStrings.addAll(r.getTLMatches());

				String desc = r.getDesc();
				// Records with a category id are written with their category path; all others are
				// written by description.
				if (r.getCatId() != null) {
					documentMatchWriter.writeCat(catId, catPath, docId,
								matchedTermStrings, matchedTLStrings);
				} else {
					documentMatchWriter.writeDesc(desc, docId,
								matchedTermStrings, matchedTLStrings);
				}
				
			}
			documentMatchWriter.close();
			System.out.println("Wrote " + result.size() + " docMatch records in " + (System.currentTimeMillis() - start) + " msecs");
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

}
