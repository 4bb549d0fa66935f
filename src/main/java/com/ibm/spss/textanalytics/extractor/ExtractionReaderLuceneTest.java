/*
 * Exercises ExtractionReaderLucene against extraction indexes stored at fixed local or network
 * paths, mostly by timing calls and printing results rather than asserting. Most tests follow one
 * order: construct the reader, set its storage path, open it, query it, then close it. Several
 * tests reopen and close the reader, or the LeadTermMappingReaderLucene it hands out, between
 * calls to time repeated queries. Top-most-frequent queries are driven by an XtrTopMostFreqConfig,
 * whose search kind, sort kind, sort order and filters select the rows, together with a page size
 * and page number. Only a few tests assert, checking row counts, totals or a descriptor flag on
 * specific data sets.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Holds no fields, and each test builds and opens its own reader, so the tests share no state and
 * can run in any order.
 */
public class ExtractionReaderLuceneTest {

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Lists lead terms of type "Unknown" that pass a minNbOcc of 50, and prints each term, the
	 * count and the time taken.
	 */
	@Test
	public final void test_getLeadTermsByType() throws StorageException {
	// Test Objective: 	getLeadTermsByType() - performance / uniqueness
  		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_2003_33k";

  		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();
		int minNbOcc = 50;
		String type = "Unknown";
		// The iterator is obtained before the clock starts, so the printed time covers only
		// walking and printing the terms, not the call that builds the iterator.
		Iterator<String> itTermInfo = extractionReader.getLeadTermsByType(type, minNbOcc);
		
		long start = System.currentTimeMillis();
		int nbTerms = 0;
		while (itTermInfo.hasNext()) {
			String term = itTermInfo.next();
			System.out.println(term);
			nbTerms++;
		}
		System.out.println(nbTerms + " terms in " + (System.currentTimeMillis() - start) + " msecs");
		// Closing comes after the loop, so every next() call runs while the reader is open.
		extractionReader.close();
	}

	/**
	 * Prints every type name returned by getTypes, followed by the count and the time taken.
	 */
	@Test
	public final void test_getTypes() throws StorageException {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_2003_33k";
  		
  		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		List<String> types = extractionReader.getTypes();		
		// getTypes has already returned a complete List before timing starts, so the measured time
		// covers only the printing loop.
		long start = System.currentTimeMillis();
		int nbTerms = 0;
		for(String type: types){
			System.out.println(type);
			nbTerms++;
		}
		System.out.println(nbTerms + " types in " + (System.currentTimeMillis() - start) + " msecs");
		extractionReader.close();
	}
	
	
	/**
	 * Walks all lead TermInfo objects for minNbOcc 1 and minNbDoc -1 without printing them, so the
	 * timing reflects iteration cost alone.
	 */
	@Test
	public final void test_getLeadTermInfos() throws StorageException {
	// Test Objective: 	getLeadTermInfos() - performance
  		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_2003_33k";

  		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();
		int minNbDoc = -1;
		int minNbOcc = 1;
		// Arguments go in the order minNbOcc then minNbDoc, the reverse of the order in which the
		// locals are declared.
		Iterator<TermInfo> itTermInfo = extractionReader.getLeadTermInfos(minNbOcc, minNbDoc);
		
		long start = System.currentTimeMillis();
		int nbTerms = 0;
		while (itTermInfo.hasNext()) {
			// Each element is fetched only to make the iterator produce it; the value is not
			// inspected.
			TermInfo termInfo = itTermInfo.next();
			nbTerms++;
		}
		System.out.println(nbTerms + " terms in " + (System.currentTimeMillis() - start) + " msecs");
		extractionReader.close();
	}
	
	@Test
	public final void test_mabDB() throws StorageException {
	}

	/**
	 * Times LeadTermMappingReaderLucene.getTopMostFreq for page 10 at 1000 rows per page under the
	 * concept, document-frequency and type sort kinds. Each query runs twice so that a first call
	 * can be compared with a repeated one.
	 */
	@Test
	public final void test_getTopMostFreqTerms_leadTermMapping_Performance() throws StorageException {
		// Test Objective: 	 getTopMostFreq() of the lead term mapping reader for several sort kinds

		String repository;
		
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_2003_33k";
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  
		extractionReader.setStoragePath(repository); 
		extractionReader.open();
		
		String writeRepository = "C:\\temp\\tempRepos";	

		int maxPerPage;
		int pageNum;
		
		List<Comparator<TermInfo>> comparators = new ArrayList<Comparator<TermInfo>>();		
		
		// The list holds a single comparator, so the loop body below runs once.
		comparators.add(TermInfo.ConceptComparator);
		
		int i = 0;
		for(Comparator<TermInfo> comparator: comparators){
					
			comparator = Collections.reverseOrder(comparator);
			
			
			long start = System.currentTimeMillis();
			XtrTopMostFreqConfig config;
			PagedResult<TermInfo> result;
			long time;
			
			/*************************
			 *  Large Page
			 ************************/
			config = new XtrTopMostFreqConfig();
			// Terms are searched in ascending order with MinNbD 0. Later steps change only the
			// sort kind, mutating this one config object in place.
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);			// WHEN = Terms
			config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
			config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);	// ORDER BY = Default
			config.setMinNbD(0);
			
			maxPerPage =  1000;
			pageNum = 10;		
						
			// The mapping reader comes from the already opened extraction reader and is opened and
			// closed on its own around every timed call below.
			LeadTermMappingReaderLucene leadTermMappingReader = extractionReader.getLeadTermMappingReader();

			// Each call is bracketed by its own open and close so that every measurement starts
			// from a freshly opened mapping reader. Every call passes null as the fourth argument.
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq(): " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();
			
			// Repeats the identical query after reopening, to compare a second call's time with
			// the first.
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq() " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();

			
			config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq(): " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();

			// The sort kind is set again to the same value, so this block repeats the
			// document-frequency query under identical settings.
			config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq(): " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();

						
			// Switches to type ordering; the two blocks that follow run the same query twice.
			config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq(): " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();
			
			leadTermMappingReader.open();
			start = System.currentTimeMillis();
			result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
			time = System.currentTimeMillis() - start;
			System.out.println("leadTermMappingReader.getTopMostFreq(): " + config.getSortKind() + " " + time + " msec" + "  Last page=" + result.getLastPage());
			leadTermMappingReader.close();
		}
		// Closed once after the loop, while the mapping reader was closed at the end of each
		// block.
		extractionReader.close();
	}
	
	
	/**
	 * Fetches the lead TermInfo set for every document index from 0 to maxDoc minus one of the
	 * underlying lead term reader, and totals the set sizes.
	 */
	@Test
	public final void test_getLeadTermInfoSetByDoc() throws StorageException {
		String repository;
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  
		extractionReader.setStoragePath(repository); 
		extractionReader.open();
		
		int minNbDoc = 1;
		int nbTerms = 0;
		long start = System.currentTimeMillis();
		// The loop condition evaluates maxDoc through getLeadTermReader().getReader() on each
		// pass.
		for (int i = 0; i< extractionReader.getLeadTermReader().getReader().maxDoc(); ++i){
			// minNbDoc 1 is passed with each document index i; termInfos.size() counts the
			// distinct TermInfo entries the Set holds for that document.
			Set<TermInfo> termInfos = extractionReader.getLeadTermInfoSetByDoc(i, minNbDoc);			
			nbTerms += termInfos.size();
		}
		// The clock is read after close, so the printed time includes closing the reader.
		extractionReader.close();
		System.out.println(nbTerms + " terms in " + (System.currentTimeMillis() - start) + " msec");
	}

	/**
	 * Times a bounded run of getLeadTermNbDoc lookups over the lead terms from getLeadTerms.
	 */
	@Test
	public final void test_getLeadTermNbDoc() throws StorageException {
		String repository;
		repository = "\\\\fileserver.example\\public\\bjones\\_Pat\\repository-public";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  
		extractionReader.setStoragePath(repository); 
		extractionReader.open();
		
		Iterator<String> leadTermIter = extractionReader.getLeadTerms();
		int max = 20000;
		int count = 0;
		long start = System.currentTimeMillis();
		// hasNext is tested first, so count is not incremented once the terms run out. Otherwise
		// count++ <= max passes for count values 0 through 20000, allowing at most 20001 lookups.
		while (leadTermIter.hasNext() && count++ <= max) {
			String leadTerm = leadTermIter.next();
			// The returned value is discarded; only the time for the lookups matters.
			extractionReader.getLeadTermNbDoc(leadTerm);
		}
		// Prints the raw elapsed milliseconds with no label.
		System.out.println(System.currentTimeMillis() - start);
		
		extractionReader.close();
	}

	
	/**
	 * Round-trips a config through Properties, using toProperties on one instance and
	 * initFromProperties on a fresh one, then prints the copy for inspection; nothing is asserted.
	 */
	@Test
	public final void test_configToProperties(){
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);		
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		// An empty search form with a CONTAINS anchor is set so that those two settings also pass
		// through the round trip.
		config.setSearchForm("");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		Properties props = config.toProperties();

		
		XtrTopMostFreqConfig config2 = new XtrTopMostFreqConfig();
		config2.initFromProperties(props);
		System.out.println(config2);
	}
	
	
	/**
	 * Prints the first page of 10 terms ordered by document frequency, highest first.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS() throws StorageException {
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_chris_240516";
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		repository = "C:\\Users\\asmith\\AppData\\Local\\Temp\\6952\\af\\taEnvir\\repositories\\ta_session_09b4d5986a6da9c10000015a809c0c8e8004";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 10;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		// The result is typed as a PagedResult of some TermInfo subtype, so the loop reads its
		// list elements only as TermInfo.
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for(TermInfo termInfo: result.getList()){
			System.out.println(termInfo);
		}		
		extractionReader.close();
	}


	/**
	 * Fetches up to 10000 terms on page one in descending document-frequency order and prints only
	 * the entry whose form equals one given string. The output shows whether that form appears and
	 * with what values.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_Defect_76723() throws StorageException {
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_basketMark";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 10000;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for(TermInfo termInfo: result.getList()){
			// String.equals makes the match exact and case sensitive, including the spaces inside
			// the form.
			if(termInfo.getForm().equals("n-(1,1-dimethylethyl)- 3-methyl-2- pyridinecarboxamide")){
				System.out.println(termInfo);
				
			}
		}		
		extractionReader.close();
	}
	
	/**
	 * Requests 500 terms with NONE for both sort kind and sort order, an empty search form, and
	 * MinNbD and MinNbOcc both 1. It then prints the whole PagedResult.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_unordered() throws StorageException {
		String repository;

		repository = "C:\\Users\\asmith\\AppData\\Local\\Temp\\8716\\af\\taEnvir\\repositories\\ta_session_09b4d598463b39d90000015bb4eef0328000";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 500;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.NONE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.NONE);
		
		config.setSearchForm("");
		config.setMinNbD(1);
		config.setMinNbOcc(1);

		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		// The printed text comes from PagedResult.toString.
		System.out.println(result);
		for(TermInfo info:result.getList()){
		}
		extractionReader.close();
	}
	
	/**
	 * Compares three ways of getting page 30 at 1000 rows per page across four sort kinds. These
	 * are the mapping reader's getTopMostFreq, the extraction reader's getTopMostFreq and the
	 * mapping reader's getTopMostFreq_InMemory.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_long() throws StorageException {
		// See if getTopMostFreq_InMemory() is faster than getTopMostFreq()
		
		String repository;
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_getTopMostFreq_long";
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
	
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		// The reader is not opened here; each timed call below opens and closes it.
		extractionReader.setStoragePath(repository); 
		
		int maxPerPage;
		int pageNum;
				
									
		maxPerPage =  1000;
		pageNum = 30;		
		
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		config.setMinNbD(0);
		
		// The mapping reader is taken from the extraction reader before any open, and the same
		// instance is used across all later open and close cycles of that extraction reader.
		LeadTermMappingReaderLucene leadTermMappingReader = extractionReader.getLeadTermMappingReader();
		
		long start = 0;
		PagedResult<TermInfo>  result = null;
		long time = 0;
		// Four sort kinds times four outer passes gives 16 configurations, each timed with four
		// calls, so 64 timed calls in all.
		TopMostFreqConfig.SortKind[] sortKinds = 	new TopMostFreqConfig.SortKind[]{TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ, TopMostFreqConfig.SortKind.BY_DOC_FREQ, 
				TopMostFreqConfig.SortKind.NONE, TopMostFreqConfig.SortKind.BY_CONCEPT};
		// Run all config iterations several times, to check the effect of switching sortKind
		for (int i = 0; i < 4; ++i){
			
			for(TopMostFreqConfig.SortKind sortKind: sortKinds){		

				// config is mutated in place, so every call in this pass sees the sortKind just
				// set.
				config.setSortKind(sortKind);
				System.out.println(i + "\t" + config.getSortKind());
				
				extractionReader.open();			
				start = System.currentTimeMillis();
				// The mapping reader's getTopMostFreq is timed both first and last in each pass,
				// so its time can be read before and after the other two calls.
				result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
				time = System.currentTimeMillis() - start;
				System.out.println("leadTermMappingReader.getTopMostFreq(): " + time + " msec" + "  Last page=" + result.getLastPage());			
				extractionReader.close();

				extractionReader.open();			
				start = System.currentTimeMillis();
				result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
				time = System.currentTimeMillis() - start;
				System.out.println("extractionIndexReader.getTopMostFreq(): " + time + " msec" + "  Last page=" + result.getLastPage());			
				extractionReader.close();
				
				extractionReader.open();			
				start = System.currentTimeMillis();
				// The in-memory variant receives the open extraction reader itself, along with the
				// same config, page size and page number.
				result = leadTermMappingReader.getTopMostFreq_InMemory(extractionReader, config, maxPerPage, pageNum, null);
				time = System.currentTimeMillis() - start;
				System.out.println("leadTermMappingReader.getTopMostFreq_InMemory(): " + time + " msec" + "  Last page=" + result.getLastPage());			
				extractionReader.close();
				
				extractionReader.open();			
				start = System.currentTimeMillis();
				result = leadTermMappingReader.getTopMostFreq(config, maxPerPage, pageNum, null);
				time = System.currentTimeMillis() - start;
				System.out.println("leadTermMappingReader.getTopMostFreq(): " + time + " msec" + "  Last page=" + result.getLastPage());			
				extractionReader.close();
				
			} 
		}
	}
	

	/**
	 * Prints page one of 10 type rows in ascending type order, searching types rather than terms.
	 */
	@Test
	public final void test_getTopMostFreq_TYPES() throws StorageException {
		String repository;

		repository = "\\\\fileserver.example\\public\\Pat\\fromChris\\repository-public";
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 10;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for(TermInfo termInfo: result.getList()){
			System.out.println(termInfo);
		}		
	}

	/**
	 * Asserts that a data set whose only type is Unknown yields exactly one type row, and that
	 * this row is flagged as a descriptor.
	 */
	@Test
	public final void test_getTopMostFreq_TYPES_InColumn() throws StorageException {
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_dogs_160217";

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 10;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		// The reader is closed before the list is read, so the result has to stay usable after
		// close.
		extractionReader.close();
		for(TermInfo termInfo: result.getList()){
			System.out.println(termInfo);
		}
		// get(0) below is reached only after this size check passes, so an empty list fails here
		// rather than with an index error.
		Assert.assertTrue("Extraction contains only <Unknown> type", result.getList().size() == 1);		
		Assert.assertTrue("Expect Unknown type to be flagged as category descriptor", result.getList().get(0).isDescriptor());
	}
	
	
	/**
	 * Prints the type beside the form for each of up to 300 terms on page one, in descending
	 * document-frequency order.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_byTypes__Defect_75614() throws StorageException {
		String repository;
		
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		repository = "\\\\fileserver.example\\public\\Pat\\fromChris\\ta_session_getTopMostFrequentConcepts_empty";

		
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 300;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for(TermInfo termInfo: result.getList()){
			System.out.println(termInfo.getType() + "  " + termInfo.getForm());	
		}
		
	}
	
	
	
	/**
	 * Checks that searching types returns 21 rows both when sorted by type and when sorted by
	 * BY_IN_CATEGORY_OR_RULE.
	 */
	@Test
	public final void test_getTopMostFreq_TYPES_Defect_74488() throws StorageException {
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_types_vanish";

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		// try/finally closes the reader even when an assertion fails, because the AssertionError
		// passes through the finally block.
		try {
		// 100 rows per page exceeds the 21 expected, so every type fits on page one and the list
		// size equals the total.
		int maxPerPage = 100;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		Assert.assertTrue("Expect 21 types", result.getList().size() == 21);
		System.out.println("Nb types: " + result.getList().size());
		for(TermInfo info: result.getList()){
		}		
		
		// Search kind and sort order are set again to the same values; only the sort kind differs
		// from the first query.
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		System.out.println("Nb rows: " + result.getList().size());
		Assert.assertTrue("Expect 21 types (sorted on IN column): ", result.getList().size() == 21);
		} finally {
			extractionReader.close();
		}
		
	}	
	
	/**
	 * Finds terms whose form contains "mu", ordered by type ascending, and prints page one of 10
	 * along with the page numbers.
	 */
	@Test
	public final void test_getTopMostFreq_FIND() throws StorageException {
		String repository;
		
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 10;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		config.setSearchForm("mu");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		// getPageNum and getLastPage show which page was returned and how many pages of 10 the
		// matching terms fill.
		System.out.println("Page num:" + result.getPageNum() + " Last Page:" + result.getLastPage());
		for(TermInfo termInfo: result.getList()){
			System.out.println(termInfo);	
		}
		
	}	
	
	/**
	 * Runs six queries in a fixed order: a new config, a repeat, a changed sort kind, a repeat, a
	 * changed page number and a repeat. Each repeat's printed time can be compared by eye with the
	 * call before it; nothing is asserted.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_caching() throws StorageException {
		/*
		 * Ensures that the calculation for a paged result is cached.
		 */
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
	  
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository); 
						
		int maxPerPage =  100;
		int pageNum = 30;		
			
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		config.setMinNbD(0);

		long start = 0;
		PagedResult<? extends TermInfo> result = null;
		long time = 0;

		// Each query is wrapped in its own open and close, and the clock is read after close, so
		// each printed time includes closing.
		extractionReader.open();						
		
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());

		System.out.println("Same config ... use cache");		
		extractionReader.open();						
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());

		System.out.println("Change config ... recalculate");
		// The same config object is changed in place rather than replaced.
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		extractionReader.open();						
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());

		System.out.println("Same config ... use cache");
		extractionReader.open();						
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());

		// Only the page number changes here; config keeps BY_GLOBAL_FREQ.
		pageNum = 28;
		System.out.println("Change pagenum ... recalculate");
		extractionReader.open();			
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());

		System.out.println("Same config and pagenum... use cache");
		extractionReader.open();						
		start = System.currentTimeMillis();
		result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		extractionReader.close();
		time = System.currentTimeMillis() - start;
		System.out.println("extractionIndexReader.getTopMostFreq(): " +  time + " msec" + "  Last page=" + result.getLastPage());
	}

	
	
	/**
	 * Checks that a 500-row first page drawn from a set of 562 terms reports 562 total elements
	 * yet holds exactly 500 rows.
	 */
	@Test
	public final void test_getTopMostFreq_TERMS_Defect_76719() throws StorageException {
		String repository;

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_badTotalElems";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();

		int maxPerPage = 500;
		int pageNum = 1;

		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.NONE);
		// Sort kind NONE is paired with DESCENDING order here, whereas the unordered test uses
		// NONE for both.
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		PagedResult<? extends TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for(TermInfo info: result.getList()){
		}
		extractionReader.close();
		System.out.println(result);
		// 562 rows at 500 per page means page one is full, so its list size must equal maxPerPage
		// while getTotalElem reports the whole set.
		Assert.assertTrue("Expect 562 total elements ", result.getTotalElem() == 562);
		System.out.println("Nb elements in list: " + result.getList().size());
		Assert.assertTrue("Expect 500 elements in list", result.getList().size() == 500);		
	}
	
	
		
	/**
	 * Calls getCandidateSpecifics with a limit of 1000 and discards the result, so the test fails
	 * only if an exception is thrown.
	 */
	@Test 
	public final void test_getCandidateSpecifics() throws StorageException {
		String repository;
		int maxSpecifics;
			
		repository = "";
		maxSpecifics = 1000;
		repository = "C:\\Users\\asmith\\asmith_view\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_CarTroubleShooting_BasicResources";

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();
		extractionReader.getCandidateSpecifics(maxSpecifics);
		extractionReader.close();
	}
	
		
		
	
	/**
	 * Calls getCandidateAcronymSynonyms on one index and discards the result, so only a thrown
	 * exception can fail the test.
	 */
	@Test 
	public final void test_getCandidateAcronyms() throws StorageException {
		String repository;
		

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_2003_33k"; 
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_PoC_Oncology"; 

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();  		
		extractionReader.setStoragePath(repository); // Tell me where to find my Index
		extractionReader.open();
		extractionReader.getCandidateAcronymSynonyms();
		extractionReader.close();
	}

}
