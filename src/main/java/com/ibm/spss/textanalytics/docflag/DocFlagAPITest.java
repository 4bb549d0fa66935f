/*
 * Exercises the document-flag calls of DataDisplayAPI_Lucene against one repository folder:
 * marking lists of document ids with the COMPLETE flag and clearing every flag. Each test catches
 * DataDisplayAPIException and only prints its stack trace, and none of them reads the flags back.
 */
package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DocFlagAPITest {

	String repository = "/Users/sampleuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_testForceIns";
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own API object over
	 * the same repository, which is also passed again to every call.
	 */
	private DataDisplayAPI docFlagApi = new DataDisplayAPI_Lucene(repository);
	
	@Test
	public void testMarkDocument() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testMarkDocuments() {
		
		List<String> taDocIds = new ArrayList<String>();
		taDocIds.add("1");
		taDocIds.add("2");
		taDocIds.add("3");
		taDocIds.add("41");
		String taDocFlag = "COMPLETE";

		try {
			docFlagApi.markDocuments(repository, taDocIds, taDocFlag);
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public void testClearFlags() {

		try {
			docFlagApi.clearFlags(repository);
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public void testCreateFlagsAndDisplay() {
		try {
			// Clearing first keeps flags left by earlier runs from mixing with the ids marked
			// below.
			docFlagApi.clearFlags(repository);
			
			List<String> taDocIds = new ArrayList<String>();
			taDocIds.add("10");
			taDocIds.add("11");
			taDocIds.add("12");
			taDocIds.add("13");
			String taDocFlag = "COMPLETE";
			docFlagApi.markDocuments(repository, taDocIds, taDocFlag);
			
			taDocIds.clear();
			taDocIds.add("20");
			taDocIds.add("21");
			docFlagApi.markDocuments(repository, taDocIds, taDocFlag);
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		}

	}

}
