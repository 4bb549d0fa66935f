/*
 * Runs queries against extraction repositories on disk through a Lucene-backed display API and
 * prints the matched documents page by page. Each test fills the shared DataDisplayConfig with
 * category, relevance, flag, sort-field, sort-order and operator settings. It then calls one query
 * method (by terms, categories, descriptors, types or TL terms) with a page number and page size,
 * and walks the returned PagedResult. Category and descriptor queries also need an
 * ExtractionIndexReaderLucene opened on the leadterm index of a StorageManagerLucene pointed at
 * the same repository; the test opens it before the query and closes it afterwards. Most tests
 * print rows and totals, and only a few assert on result size, follow terms or document flagging.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig.Operator;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Field;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Order;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the TA ADS API
 *
 */
public class DataDisplayAPITest {

    /**
     * Shared by every test method of an instance. JUnit 4 builds a fresh test instance for each
     * test method, so setter calls made in one test do not carry into the next. Each test starts
     * from a new DataDisplayConfig with setUp applied first.
     */
    private DataDisplayConfig                config           = new DataDisplayConfig();
    /**
     * Default repository path. Tests that declare no local repository pass this field, and several
     * tests reassign it before their call.
     */
    String                                   repository       = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
    /**
     * Built once per test instance from the initial value of the repository field, so reassigning
     * repository later does not rebuild it. Every query call in this class also passes the
     * repository path explicitly as its first argument.
     */
    private DataDisplayAPI                   dataDisplayAPI   = new DataDisplayAPI_Lucene(repository);

    /**
     * Runs before each test. Tests that never call setShowCategories, such as the type query and
     * the TL-term tests on special characters and on misplaced, run with categories hidden because
     * of this line.
     */
    @Before
    public void setUp() throws Exception {

        config.setShowCategories(false);
    }

    /**
     * Term query on a single term with categories and relevance shown and no sort field. It prints
     * a numbered row with id and snippet for each document, then the page size, the total and the
     * elapsed time.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms() {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Spanish_Sentiments";
        repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\6796\\af\\taEnvir\\repositories\\ta_session_09b4d598e6b40f130000015bca3fa3978006";
        repository = "\\\\fileserver.example\\public\\otheruser\\_devuser\\ta_session_09b4d57a6925ff3d0000015bd41819fa8000";
        // The term list is the query input; with one entry there is only one term for the OR
        // operator to combine.
        List<String> termList = new ArrayList<String>();
        termList.add("h1n1");

        // Turns category output back on after setUp switched it off, and adds relevance output for
        // the same rows.
        config.setShowCategories(true);
        config.setShowRelevance(true);
        config.setSortField(Field.NONE);
        config.setSortOrder(Order.descending);
        config.setOperator(Operator.OR);
        // The page number and page size go straight to the query. The summary below compares the
        // size of the returned list with getTotalElem().
        int _pageNum = 1;
        int _perPage = 500;

        try {
        	// Row counter, pre-incremented inside the print so rows are numbered from 1. After the
        	// loop it equals the number of documents in the returned list.
        	int i = 0;

            //test sorted by relevance descending
        	long start = System.currentTimeMillis();
        	// The two timestamps bracket only this call. The printing loop runs after end is
        	// taken, so end - start excludes printing.
        	PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
        	long end = System.currentTimeMillis();
        	for (DocInfoWithCats docInfo : pagedResult.getList()) {
        		System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
        	}
        	// For example, 500 printed rows out of 1200 matches print "Displayed 500 results from
        	// 1200 total", followed by the list size and the query time in milliseconds.
        	System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Term query on music, sorted by category descending with document flags shown. Each row is
     * preceded by the number of category ids the document matched.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_ForceInForceOut() {

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_forceInOut_3probs";
        List<String> termList = new ArrayList<String>();
        termList.add("music");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        // Category sort descending. setShowDocumentFlags(true) a few lines down adds flag output
        // to the same rows.
        config.setSortField(Field.category);
        config.setSortOrder(Order.descending);
        config.setOperator(Operator.OR);
        config.setShowDocumentFlags(true);
        int _pageNum = 1;
        int _perPage = 500;

        try {
        	int i = 0;

        	long start = System.currentTimeMillis();
        	// Same call shape as the other term tests: repository, config, term list, page number,
        	// page size.
        	PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
        	long end = System.currentTimeMillis();
        	for (DocInfoWithCats docInfo : pagedResult.getList()) {
                // getMatchedCategoryIds() is read on every row. A null collection would throw here
                // and end the loop through the catch below.
                System.out.println("NB Cats: " + docInfo.getMatchedCategoryIds().size());
        	    // Prints the whole DocInfoWithCats through its toString, after the running row
        	    // number and a tab.
        	    System.out.println((++i) + "\t" + docInfo);
        	} 
        	System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Term query on friendly with flags shown. It prints only rows whose snippet contains the
     * capitalised word Friendliness.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_ForceInAndFlags() {

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_ForceInsAndFlags";
        List<String> termList = new ArrayList<String>();
        termList.add("friendly");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        config.setSortField(Field.NONE);
        config.setSortOrder(Order.descending);
        config.setOperator(Operator.OR);
        config.setShowDocumentFlags(true);
        int _pageNum = 1;
        int _perPage = 500;

        try {
            int i = 0;

            //test sorted by relevance descending
            long start = System.currentTimeMillis();
            // No timing summary follows in this test; start and end are taken but only the
            // filtered rows are printed.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                // String.contains is case-sensitive, so a snippet holding only lower-case
                // friendliness is skipped. i counts only the rows that pass the filter.
                if (docInfo.getSnippet().contains("Friendliness")) {
                    System.out.println(docInfo);
                    System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
                }
            } 

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Works in two stages. First it sorts hand-built DocInfo objects by document flag in memory.
     * Then it flags four documents in a repository and queries that repository sorted by flag.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_DocumentFlags() {

        // Test the sort by DocumentFlag
        List<DocInfo> docInfos = new ArrayList<DocInfo>();
        // Two objects carry IMPORTANT and two carry COMPLETE, so the comparator sees pairs of
        // equal flags.
        DocInfo d = new DocInfo();
        d.setDocumentFlag("IMPORTANT");
        DocInfo d2 = new DocInfo();
        d2.setDocumentFlag("IMPORTANT");
        DocInfo d3 = new DocInfo();
        d3.setDocumentFlag("COMPLETE");
        DocInfo fd4 = new DocInfo();
        fd4.setDocumentFlag("COMPLETE");
        // d5 and d6 never get a flag, so the comparator also has to handle DocInfo objects whose
        // flag was never set.
        DocInfo d5 = new DocInfo();
        DocInfo d6 = new DocInfo();

        // Inserted in mixed order: IMPORTANT, COMPLETE, unflagged, unflagged, IMPORTANT, COMPLETE.
        // The sort therefore has to bring equal flags together.
        docInfos.add(d);
        docInfos.add(d3);
        docInfos.add(d5);
        docInfos.add(d6);
        docInfos.add(d2);
        docInfos.add(fd4);

        // Because descending was just set, the ternary below picks DocInfo.BY_DOCUMENT_FLAG as it
        // is; any other order would wrap it in Collections.reverseOrder. Collections.sort is
        // stable, so among equal flags d stays before d2 and d3 stays before fd4.
        config.setSortOrder(Order.descending);
        Collections.sort(docInfos, config.getSortOrder() == Order.descending ? DocInfo.BY_DOCUMENT_FLAG : Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_testForceIns";
        // A second API object bound to this test's repository does the flag writes. The later
        // query goes through the shared dataDisplayAPI, which receives the same path as an
        // argument.
        DataDisplayAPI_Lucene docFlagApi = new DataDisplayAPI_Lucene(repository);

        // Flag some documents
        try {
            List<String> taDocIds = new ArrayList<String>();
            // Document ids are passed as decimal strings. The first two get the DocFlagAPI
            // COMPLETE constant and the next two get the IMPORTANT constant.
            taDocIds.add("8589934630");
            taDocIds.add("12884901912");
            docFlagApi.markDocuments(repository, taDocIds, DocFlagAPI.SPSSML_LEXGROUP_ROLE_COMPLETE);
            // The same list is emptied and refilled, so the second markDocuments call receives
            // only the two ids added after clear().
            taDocIds.clear();
            taDocIds.add("12884901973");
            taDocIds.add("18");
            docFlagApi.markDocuments(repository, taDocIds, DocFlagAPI.SPSSML_LEXGROUP_ROLE_IMPORTANT);
        } catch (DataDisplayAPIException e1) {
            e1.printStackTrace();
            // Assert.fail throws AssertionError, so a failure while flagging ends the test as
            // failed before the query runs.
            Assert.fail("Marking documents failed: " + e1.getMessage());
        }

        List<String> termList = new ArrayList<String>();
        termList.add("songs");

        // Categories and relevance off, flags on, sorted by documentFlag. This is the setup under
        // which the flags written above should show in the rows.
        config.setShowCategories(false);
        config.setShowRelevance(false);
        config.setSortField(Field.documentFlag);
        // Overwrites the descending order used for the in-memory sort, so the repository query
        // itself runs ascending.
        config.setSortOrder(Order.ascending);
        config.setOperator(Operator.OR);
        config.setShowDocumentFlags(true);
        int _pageNum = 1;
        int _perPage = 500;

        try {
            int i = 0;
            long start = System.currentTimeMillis();
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                // The flag is printed before the id and snippet, so the ordering by flag can be
                // read down the first data column.
                System.out.println((++i) + "\t" + docInfo.getDocumentFlag() + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }

            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Term query on anatomy, sorted by the document field ascending, with 40 rows per page instead
     * of 500.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_sortByDocument() {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_sortOrderOnBhl";
        List<String> termList = new ArrayList<String>();
        termList.add("anatomy");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);
        config.setOperator(Operator.OR);
        int _pageNum = 1;
        int _perPage = 40;

        try {
            int i = 0;

            long start = System.currentTimeMillis();
            // The page size of 40 travels with the call; the summary line then shows how many of
            // the total matches landed in this list.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList,
                                                                                                 _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Term query on kind, sorted ascending by documentUserId, printing each whole row object.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_UserDocIdSort() {

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_userId_sort";
        List<String> termList = new ArrayList<String>();
        termList.add("kind");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        config.setSortField(Field.documentUserId);
        config.setSortOrder(Order.ascending);
        config.setOperator(Operator.OR);
        int _pageNum = 1;
        int _perPage = 500;

        try {
            int i = 0;

            long start = System.currentTimeMillis();
            // Rows come back in the requested user-id order. The printed row object shows whether
            // that order holds.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList,
                                                                                                 _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo);
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Term query on sulfates with relevance shown and no sort field, printing each whole row
     * object.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_Defect_75949() {
        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_besthl_empty";
        List<String> termList = new ArrayList<String>();
        termList.add("sulfates");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        config.setSortField(Field.NONE);
        config.setSortOrder(Order.descending);
        config.setOperator(Operator.OR);
        int _pageNum = 1;
        int _perPage = 500;

        try {
            int i = 0;

            //test sorted by relevance descending
            long start = System.currentTimeMillis();
            // Same term-query call as the first test, with only the repository and the term
            // changed.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
            } 
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Term query on music sorted ascending by documentId. Each row is printed both as an object
     * and as a numbered id and snippet line.
     */
    @Test
    public final void test_getMatchingDocInfoForTerms_Defect_77163() {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_77163";

        List<String> termList = new ArrayList<String>();
        termList.add("music");

        config.setShowCategories(true);
        config.setShowRelevance(true);
        // documentId is a separate sort field from document and documentUserId, which the other
        // term tests use.
        config.setSortField(Field.documentId);
        config.setSortOrder(Order.ascending);
        config.setOperator(Operator.OR);
        int _pageNum = 1;
        int _perPage = 500;

        try {
            int i = 0;

            long start = System.currentTimeMillis();
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
            long end = System.currentTimeMillis();
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            System.out.println("Got " + pagedResult.getList().size() + " docs in " + (end - start) + " msec");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Category query for one category id. The leadterm reader is opened before the query and
	 * closed in the inner finally.
	 */
	@Test
    public final void test_getMatchingDocInfoForCategories() throws StorageException {
		
		try {
			String repository = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/13537/af/taEnvir/repositories/ta_session_09805e2fb5b4bec9000001629a6257db8000";

	        // The storage manager is pointed at the repository, so the reader built next reads
	        // that repository's leadterm index.
	        StorageManagerLucene storageEnv = new StorageManagerLucene();
	        storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
	                storageEnv, "leadterm");
			// The reader is opened on the leadterm index before it is handed to the category
			// query. It is closed in the finally block once the result rows are printed or the
			// query fails.
			extractedtermIndexReader.open();
			try {
			
	        config.setShowCategories(true);
	        config.setSortField(Field.NONE);
	        config.setSortOrder(Order.descending);
	        config.setShowRelevance(true);
	        config.setOperator(Operator.OR);
	        

	        // Category ids are opaque strings passed in a list; this test selects exactly one.
	        List<String> userSelectedCatUIDs = new ArrayList<>();
	        userSelectedCatUIDs.add("1e1ede0a:1629a62559c:-7ff1");
	        
	        int _pageNum = 1;
	        int _perPage = 100;
	        PagedResult<DocInfoWithCats> pagedResult;
	        int i = 0;
	        // The open reader is the last argument. Repository, config and paging come first, in
	        // the same order as the term queries.
	        pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
	
	        // Each row is printed twice: once through toString, then as a numbered id and snippet
	        // line.
	        for (DocInfoWithCats docInfo : pagedResult.getList()) {
	        	System.out.println(docInfo);
	        	System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
	        }
	
	        System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
	
			} finally {
	            extractedtermIndexReader.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Category query sorted by category ascending. For each document it prints the number of
	 * matched categories, then a numbered row.
	 */
	@Test
    public final void test_getMatchingDocInfoForCategories_ForceIns() throws StorageException {
        
        try {
            String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_forceInOut_3probs";

            StorageManagerLucene storageEnv = new StorageManagerLucene();
            storageEnv.setStoragePath(repository);
            ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
                    storageEnv, "leadterm");
            extractedtermIndexReader.open();
            
            config.setShowCategories(true);
            config.setSortField(Field.category);
            config.setSortOrder(Order.ascending);
            config.setShowRelevance(true);
            config.setOperator(Operator.OR);
            
            List<String> userSelectedCatUIDs = new ArrayList<>();
            userSelectedCatUIDs.add("7d5b6899:163cb4ccb12:-7ffc");
            
            int _pageNum = 1;
            int _perPage = 100;
            PagedResult<DocInfoWithCats> pagedResult;
            int i = 0;
            // Same category-query call as above; only the selected id and the sort settings
            // differ.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
    
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println("NB Cats: " + docInfo.getMatchedCategoryIds().size());
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
    
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
    
            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Category query on one category with relevance off. It asserts that the returned list holds
     * exactly 317 documents.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_73289() throws StorageException {

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_frenchHotelSatisfaction";

        String catUpgrade = "119b7139:1579f55991d:-7fec";
        String catHotelAmenities = "119b7139:1579f55991d:-7ff9";

        // Only catHotelAmenities goes into the selection list.
        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add(catHotelAmenities);

        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        // open() runs before the try, so the finally below closes the reader whether the query
        // succeeds or throws. A failure inside open() itself never reaches that finally.
        extractedtermIndexReader.open();

        config.setShowCategories(true);
        config.setSortField(Field.NONE);
        config.setSortOrder(Order.descending);
        config.setShowRelevance(false);
        config.setOperator(Operator.OR);
        
        int _pageNum = 1;
        // A page size of 500 leaves room for the 317 expected rows in one list.
        int _perPage = 500;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);

            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }

            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            
            // AssertionError is an Error, not an Exception, so the catch below does not intercept
            // it. A list size other than 317 fails the test, and the finally still closes the
            // reader.
            Assert.assertTrue("Expect 317 docs for category Hotel Amenities", pagedResult.getList().size() == 317);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractedtermIndexReader.close();
        }
    }
    
    /**
     * Category query on the __ROOT__ id, sorted by documentFlag ascending with flags and relevance
     * shown.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_74183() throws StorageException {
        
        String repository = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/5632/af/taEnvir/repositories/ta_session_09805ef00cc49f35000001665de5d76f8001";
        // __ROOT__ is passed in the place where other tests pass a generated category id.
        String catId = "__ROOT__";
        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add(catId);
        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        extractedtermIndexReader.open();
        config.setShowCategories(true);
        config.setSortField(Field.documentFlag);
        config.setSortOrder(Order.ascending);
        config.setShowRelevance(true);
        config.setOperator(Operator.OR);
        config.setShowDocumentFlags(true);
        int _pageNum = 1;
        int _perPage = 500;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            // The config asks for flags and a flag sort, so each printed row object should carry
            // its document flag.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Category query on cat103 with 25 rows per page. It prints only rows whose user document id
     * is 222.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_76640() throws StorageException {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_besthl_pourri"; 
        
        String catId = "cat103";
        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add(catId);
        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        extractedtermIndexReader.open();
        
        config.setShowCategories(true);
        config.setSortField(Field.NONE);
        config.setSortOrder(Order.descending);
        config.setShowRelevance(false);
        config.setOperator(Operator.OR);
        
        int _pageNum = 1;
        // With a page size of 25, only the documents in page 1 of that size are scanned for user
        // id 222.
        int _perPage = 25;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(
            		repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                
                // The user id is compared as a string, and a null user id would throw here. i
                // counts only matching rows, so the summary reports matches within this page, not
                // the page size.
                if (docInfo.getUserDocid().equals("222")) {
                    System.out.println(docInfo);
                    System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
                }
            } 
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Category query on __UNCAT__, sorted by document ascending with up to 1000 rows, and the
     * reader closed in finally.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_77134() throws StorageException {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_CrashSortUncategorized"; 

        String catId = "__UNCAT__";
        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add(catId);

        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        extractedtermIndexReader.open();

        config.setShowCategories(true);
        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);
        config.setShowRelevance(true);
        config.setOperator(Operator.OR);

        int _pageNum = 1;
        int _perPage = 1000;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            // The page size of 1000 lets a large result set come back in one list.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractedtermIndexReader.close();
        }
    }

    /**
     * The same __UNCAT__ category query as the test above, but sorted descending with document
     * flags shown.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_225() throws StorageException {

        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect_225";

        String catId = "__UNCAT__";
        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add(catId);

        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        extractedtermIndexReader.open();

        config.setShowCategories(true);
        config.setShowDocumentFlags(true);
        config.setSortField(Field.document);
        config.setSortOrder(Order.descending);
        config.setShowRelevance(true);
        config.setOperator(Operator.OR);

        int _pageNum = 1;
        int _perPage = 1000;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            // Only the sort direction and the flag setting differ from the previous __UNCAT__
            // test, so comparing the two outputs shows the effect of reversing the order.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
	/**
	 * __UNCAT__ query with no sort field and relevance shown. Each row is printed as an object and
	 * as a numbered id and snippet line.
	 */
	@Test
	public final void test_getMatchingDocInfoForCategories_Uncategorized() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_biochemistry";
		
		String catId = "__UNCAT__";
		List<String> userSelectedCatUIDs = new ArrayList<>();
		userSelectedCatUIDs.add(catId);
		
		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
		        storageEnv, "leadterm");
		extractedtermIndexReader.open();
		
		config.setShowCategories(true);
		config.setSortField(Field.NONE);
		config.setSortOrder(Order.descending);
		config.setShowRelevance(true);
		config.setOperator(Operator.OR);
		
		int _pageNum = 1;
		int _perPage = 500;
		PagedResult<DocInfoWithCats> pagedResult;
		
		try {
			int i = 0;
			// Uses a page size of 500 on the same call shape as the other __UNCAT__ tests.
			pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(docInfo);
				System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
			extractedtermIndexReader.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Descriptor query on category cat104 with one descriptor expression that joins bracketed type
	 * names with the | character.
	 */
	@Test
	public final void test_getMatchingDocInfoForDescriptors() throws StorageException {
		
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Spanish_Sentiments";
		
		String catId = "cat104";
		
		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
		        storageEnv, "leadterm");
		extractedtermIndexReader.open();
		
		config.setShowCategories(true);
		config.setSortField(Field.NONE);
		config.setSortOrder(Order.descending);
		config.setShowRelevance(true);
		config.setOperator(Operator.OR);
		List<String> userSelecteDescriptors = new ArrayList<>();
		// The whole alternation is a single list element, so the API receives it as one descriptor
		// string.
		userSelecteDescriptors.add("[<Negative> | <NegativeAttitude> | <NegativeBudget> | <NegativeCompetence> | <NegativeFeeling> | <NegativeFunctioning> | <NegativeRecommendation>]");
		
		int _pageNum = 1;
		int _perPage = 100;
		PagedResult<DocInfoWithCats> pagedResult;
		
		try {
			int i = 0;
			// Unlike the category query, this call takes the category id separately, then the
			// descriptor list, then paging and the open reader.
			pagedResult = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, catId, userSelecteDescriptors, _pageNum, _perPage, extractedtermIndexReader);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(docInfo);
				System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
			extractedtermIndexReader.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Descriptor query on cat103 using the Positive type names instead of the Negative ones,
     * sorted by document ascending with flags shown.
     */
    @Test
    public final void test_getMatchingDocInfoForDescriptors_Defect_214() throws StorageException {
        String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect_214";
        String catId = "cat103";
        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        extractedtermIndexReader.open();
        config.setShowCategories(true);
        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);
        config.setShowRelevance(true);
        config.setOperator(Operator.OR);
        config.setShowDocumentFlags(true);
        List<String> userSelecteDescriptors = new ArrayList<>();
        userSelecteDescriptors
                .add("[<Positive> | <PositiveAttitude> | <PositiveBudget> | <PositiveCompetence> | <PositiveFeeling> | <PositiveFunctioning> | <PositiveRecommendation>]");
        int _pageNum = 1;
        int _perPage = 100;
        PagedResult<DocInfoWithCats> pagedResult;

        try {
            int i = 0;
            // The reader opened above is passed in and closed after the summary line.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, catId, userSelecteDescriptors, _pageNum, _perPage,
                    extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Descriptor query on cat100 whose expression applies ! to a parenthesised alternation of two
	 * type names.
	 */
	@Test
	public final void test_getMatchingDocInfoForDescriptors_Defect_75927() throws StorageException {
		
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_incompleteSourceDisplay";
		
		String catId = "cat100";
		
		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
				storageEnv, "leadterm");
		extractedtermIndexReader.open();
		
		config.setShowCategories(true);
		config.setSortField(Field.NONE);
		config.setSortOrder(Order.descending);
		config.setShowRelevance(true);
		config.setOperator(Operator.OR);
		List<String> userSelecteDescriptors = new ArrayList<>();
		// The ! and the parentheses are part of the descriptor text itself; the Java literal
		// contains no escapes.
		userSelecteDescriptors.add("!([<Problem> | <NoiseIssues>])");
		
		int _pageNum = 1;
		int _perPage = 100;
		PagedResult<DocInfoWithCats> pagedResult;
		
		try {
			int i = 0;
			// Same descriptor call shape as the other descriptor tests: repository, config,
			// category id, descriptors, paging and reader.
			pagedResult = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, catId, userSelecteDescriptors, _pageNum, _perPage, extractedtermIndexReader);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(docInfo);
				System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
			extractedtermIndexReader.close();
			
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type query combining two type names, sorted descending by nbCategory. It prints a shortened
     * snippet and the matched category paths for each row.
     */
    @Test
    public final void test_getMatchingDocInfoForTypes() {

        List<String> typeList = new ArrayList<String>();
        typeList.add("Positive");
        typeList.add("Contextual");
        config.setSortField(Field.nbCategory);
        config.setSortOrder(Order.descending);
        // AND appears only here; every other test that sets an operator uses OR. The two type
        // names are combined under it.
        config.setOperator(Operator.AND);

        int _pageNum = 1;
        int _perPage = 1000;
        try {
            // Uses the repository field unchanged, which is the same path the shared API object
            // was built with.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTypes(repository, config, typeList, _pageNum,
                                                                                        _perPage);
            int i = 0;
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                // The snippet is cut to its first ten characters; a shorter snippet is printed
                // whole.
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet().substring(0, Math.min(10, docInfo.getSnippet().length())) + "\t" + docInfo.getMatchedCategoryPaths());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TL-term query with two patterns converted by DescriptorExpr before the call, sorted by
     * document ascending with categories off.
     */
    @Test
    public final void test_getMatchingDocInfoForTLTerms() {

        repository = "\\\\fileserver.example\\public\\devuser\\fromColleague\\costoso_fixedUTF8";
        repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\6148\\af\\taEnvir\\repositories\\ta_session_09b4d5985db242ca0000015a8b1f780c8000";

        List<String> termList = new ArrayList<String>();

        // normalFormTermPatternToLuceneForm turns the bracketed pattern into the form the TL-term
        // query takes. The converted string, not the bracketed one, is what goes into the list.
        String luceneForm = DescriptorExpr.normalFormTermPatternToLuceneForm("[capacity+large]");
        termList.add(luceneForm);
        // luceneForm is reused for the second pattern. The first converted value is already stored
        // in the list, so reassigning the variable does not change that entry.
        luceneForm = DescriptorExpr.normalFormTermPatternToLuceneForm("[storage capacity+large]");
        termList.add(luceneForm);

        config.setShowCategories(false);
        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);

        int _pageNum = 1;
        int _perPage = 100;
        try {
            int i = 0;

            // This test sets no operator, so whatever operator a new DataDisplayConfig starts with
            // applies to the two entries.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTLTerms(repository, config, termList, _pageNum,
                    _perPage);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet() + "\t" + docInfo.getMatchedCategoryPaths());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TL-term query on a term with a leading !, passed as a raw string without the DescriptorExpr
     * conversion used in the test above.
     */
    @Test
    public final void test_getMatchingDocInfoForTLTerms_specialChars() {

        repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\notFriendly_040716";

        List<String> termList = new ArrayList<String>();
        termList.add("!friendly");

        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);

        int _pageNum = 1;
        int _perPage = 100;
        try {
            int i = 0;

            // Categories stay hidden from setUp, yet getMatchedCategoryPaths() is still printed
            // for each row.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTLTerms(repository, config, termList, _pageNum,
                    _perPage);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet() + "\t" + docInfo.getMatchedCategoryPaths());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TL-term query on the plain term misplaced, sorted by document ascending, with categories
     * left hidden by setUp.
     */
    @Test
    public final void test_getMatchingDocInfoForTLTerms_misplaced() {

        repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_getMatchingDocInfoForTLTerms";

        List<String> termList = new ArrayList<String>();
        termList.add("misplaced");

        config.setSortField(Field.document);
        config.setSortOrder(Order.ascending);

        int _pageNum = 1;
        int _perPage = 100;
        try {
            int i = 0;

            // Same TL-term call as the test above; only the repository and the single term differ.
            PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTLTerms(repository, config, termList, _pageNum,
                    _perPage);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet() + "\t" + docInfo.getMatchedCategoryPaths());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the concepts of documents 1 through 24 from the repository field. It asserts that at
     * least one concept anywhere among them has follow terms.
     */
    @Test
    public final void test_getConceptsInDoc() {
        try {
            boolean foundFollows = false;
                // The bound is exclusive, so i runs from 1 to 24.
                for (int i=1;i<25;i++){
                // The loop counter is cast to long for the document id argument.
                List<TermInfo> result = dataDisplayAPI.getConceptsInDoc(repository, (long)i);
                for (TermInfo res: result){
                    // foundFollows only ever goes from false to true, so a single concept with
                    // follow terms in any of the 24 documents is enough.
                    if (!res.getFollowTerms().isEmpty()){
                        foundFollows = true;
                    }
                System.out.println(res);
                }
            }
            // AssertionError passes through the DataDisplayAPIException catch. If no concept in
            // any of the documents has follow terms, the test fails.
            Assert.assertTrue("No follow terms found - it's probably an error", foundFollows);
        } catch (DataDisplayAPIException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lists the TL matches of documents 1 through 49 with their pattern, start and end offsets and
     * text. Nothing is asserted.
     */
    @Test
    public final void test_getTLsInDoc(){
        String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_colleague_260516";
        try{
            for (int i=1;i<50;i++){
                // Each id from 1 to 49 is widened to long; the result list is printed entry by
                // entry, and an empty list prints nothing.
                List<TLAInfo> result = dataDisplayAPI.getTLsInDoc(repository, (long)i);
                for (TLAInfo res: result){
                    System.out.println(res.getFancyTermPattern_v2() + " " + res.getStartOffset() + " " + res.getEndOffset() + " " + res.getText());
                }
            }
        } catch(DataDisplayAPIException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Category query on one id with relevance shown and no sort field. The reader is closed after
     * the summary line.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_73829() {

        repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\repositoryBestHighLight";
        
        try {
            StorageManagerLucene storageEnv = new StorageManagerLucene();
            storageEnv.setStoragePath(repository);
            ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
                    storageEnv, "leadterm");
            extractedtermIndexReader.open();
            
            config.setShowCategories(true);
            config.setSortField(Field.NONE);
            config.setSortOrder(Order.descending);
            config.setShowRelevance(true);
            config.setOperator(Operator.OR);
            

            List<String> userSelectedCatUIDs = new ArrayList<>();
            
            userSelectedCatUIDs.add("5714683f:1570967e9a9:-7fe9");
            
            int _pageNum = 1;
            int _perPage = 100;
            PagedResult<DocInfoWithCats> pagedResult;
            int i = 0;
            // The call and its arguments match the first category test, with a different
            // repository and category id.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage,
                    extractedtermIndexReader);

            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }

            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");

            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * __ROOT__ query sorted by nbCategory ascending, with flags and relevance shown.
     */
    @Test
    public final void test_getMatchingDocInfoForCategories_Defect_213() {

        repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect_213";

        try {
            StorageManagerLucene storageEnv = new StorageManagerLucene();
            storageEnv.setStoragePath(repository);
            ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
            extractedtermIndexReader.open();
            
            config.setShowCategories(true);
            config.setSortField(Field.nbCategory);
            config.setSortOrder(Order.ascending);
            config.setShowRelevance(true);
            config.setShowDocumentFlags(true);
            config.setOperator(Operator.OR);
            
            List<String> userSelectedCatUIDs = new ArrayList<>();
            
            userSelectedCatUIDs.add("__ROOT__");
            
            int _pageNum = 1;
            int _perPage = 100;
            PagedResult<DocInfoWithCats> pagedResult;
            int i = 0;
            
            // The nbCategory sort here runs ascending, while the type query earlier uses
            // descending.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage,
                    extractedtermIndexReader);

            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println(docInfo);
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }

            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");

            extractedtermIndexReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Fetches the text of one document for a single selected category and prints it.
     */
    @Test
    public void test_getDocumentTextForCategories(){
        
        repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\14920\\af\\taEnvir\\repositories\\ta_session_09b4d598857465dc0000015862d856ac8001";

        List<String> userSelectedCatUIDs = new ArrayList<>();
        userSelectedCatUIDs.add("5277e7fc:158634c7ee2:-7fff");
        int docId = 5;
        docId = 4;
        
        try {
            // Takes the repository, the selected category ids and an int document id, and returns
            // a single String.
            String docText = dataDisplayAPI.getDocumentTextForCategories(repository, userSelectedCatUIDs, docId);
            System.out.println("Text:" + docText);
        } catch (DataDisplayAPIException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the text of one document for one descriptor; the document id here does not fit in an
     * int.
     */
    @Test
    public void test_getDocumentTextForDescriptors() {

        repository = "\\\\fileserver.example\\public\\otheruser\\_devuser\\ta_session_09b4d57a6925ff3d0000015bd41819fa8000";
        List<String> userSelectedDescriptors = new ArrayList<>();
        userSelectedDescriptors.add("h1n1");
        // 12884902541 exceeds Integer.MAX_VALUE (2147483647), so the literal needs the L suffix to
        // compile.
        long docId = 12884902541L;

        try {
            // The descriptor variant takes a long id, whereas the category variant above is called
            // with an int.
            String docText = dataDisplayAPI.getDocumentTextForDescriptors(repository, userSelectedDescriptors, docId);
            System.out.println("Text:" + docText);
        } catch (DataDisplayAPIException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Category query on a repository with a large category set. The timing covers the call
	 * together with the printing loop.
	 */
	@Test
    public final void test_getMatchingDocInfoForCategories_10K_cats() throws StorageException {
		
		try {
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_clientA_NewMesh";
	
	        StorageManagerLucene storageEnv = new StorageManagerLucene();
	        storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(
	                storageEnv, "leadterm");
			extractedtermIndexReader.open();
			
	        config.setShowCategories(true);
	        config.setSortField(Field.NONE);
	        config.setSortOrder(Order.descending);
	        config.setShowRelevance(true);
	        config.setOperator(Operator.OR);
	        

	        List<String> userSelectedCatUIDs = new ArrayList<>();
	        userSelectedCatUIDs.add("14d51106:15b157027b8:-7168");
	        
	        int _pageNum = 1;
	        int _perPage = 100;
	        PagedResult<DocInfoWithCats> pagedResult;
	        int i = 0;
	        // start is taken before the query and the elapsed time is computed inside the summary
	        // print. Unlike the term tests, the figure therefore includes printing every row.
	        long start = System.currentTimeMillis();
	        pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
	        
	        for (DocInfoWithCats docInfo : pagedResult.getList()) {
	        	System.out.println(docInfo);
	        	System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
	        }

	        System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total in " + (System.currentTimeMillis()-start ) + " msec");
	
	        extractedtermIndexReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Descriptor query whose expression joins two type names with &. It sorts by document
     * descending with relevance off and sets no operator.
     */
    @Test
    public final void test_getMatchingDocInfoForDescriptors_Defect_76547() throws StorageException {

        String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_crashWhenSorting";
        String catId = "101ce864:15b43b84120:-8000";
        List<String> userSelecteDescriptors = new ArrayList<>();
        userSelecteDescriptors.add("<Anatomy> & <Unknown>");

        int _pageNum = 1;
        int _perPage = 1000;
        PagedResult<DocInfoWithCats> pagedResult;
        StorageManagerLucene storageEnv = new StorageManagerLucene();
        storageEnv.setStoragePath(repository);
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
        // Opened before the try, so the finally closes the reader after either outcome of the
        // query.
        extractedtermIndexReader.open();

        config.setShowCategories(true);
        config.setSortField(Field.document);
        config.setSortOrder(Order.descending);
        config.setShowRelevance(false);


        try {
            int i = 0;
            // Up to 1000 rows come back in one list, each printed as a numbered id and snippet
            // line.
            pagedResult = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, catId, userSelecteDescriptors, _pageNum, _perPage,
                    extractedtermIndexReader);
            for (DocInfoWithCats docInfo : pagedResult.getList()) {
                System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
            }
            System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractedtermIndexReader.close();
        }
    }
    
	/**
	 * Descriptor query whose text contains parentheses and a comma, each preceded by a backslash.
	 */
	@Test
	public final void test_getMatchingDocInfoForDescriptors_Defect_comma() throws StorageException {
		
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_comma";
		
		String catId = "48448830:15bf763aef7:-7fff";
		
		List<String> userSelecteDescriptors = new ArrayList<>();
		// Each doubled backslash in the Java literal becomes one backslash at run time. The API
		// therefore receives a single backslash before each parenthesis and before the comma.
		userSelecteDescriptors.add("n-\\(1\\,1-dimethylethyl\\)- 3-methyl-2- pyridinecarboxamide");
		
		int _pageNum = 1;
		int _perPage = 1000;
		PagedResult<DocInfoWithCats> pagedResult;
		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
		extractedtermIndexReader.open();
		
		config.setShowCategories(true);
		config.setSortField(Field.document);
		config.setSortOrder(Order.descending);
		config.setShowRelevance(false);
		
		
		try {
			int i = 0;
			// Same descriptor call as the test above. The reader is closed only after the summary
			// line is printed.
			pagedResult = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, catId, userSelecteDescriptors, _pageNum, _perPage, extractedtermIndexReader);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println((++i) + "\t" + docInfo.getDocid() + "\t" + docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from " + pagedResult.getTotalElem() + " total");
			extractedtermIndexReader.close();
			
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
}
