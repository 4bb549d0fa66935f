/*
 * Exercises the interactive scoring, category builder and data display APIs against Lucene
 * repositories on disk, and prints what they return. Most scoring tests run in one order. They
 * clear a repository and create categories through a builder method that records each new id in
 * categoryName2id. They then score every category with a linguistic resource file read from disk,
 * and query per-category scores, category pair rows and matching documents by id. Calls that
 * return document text take a "leadterm" extraction index reader, which the test opens before
 * those calls and closes after them. The repository field, scoringAPI and the name-to-id map are
 * shared instance state that builder methods and several tests overwrite, and most tests print
 * checked exceptions instead of rethrowing them.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DocInfoWithCats;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CatScoreInfoTree;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CategoryWebTableSortConfig;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreCategoriesResult;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreConfig;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit 4 builds a new instance of this class for each test method, so field values reassigned by
 * one test, including the API objects and the scoring flags set on scoringAPI, do not reach the
 * next test through these fields.
 */
public class InteractiveScoringAPITest {

	/**
	 * Default repository for tests that do not set their own. scoringAPI and dataDisplayAPI below
	 * are constructed with the value this field holds when the instance is created. Reassigning
	 * repository later does not reconstruct them, while every API call in the tests still passes
	 * repository explicitly.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
	private CategoryBuilderAPI_Lucene categoryBuilderAPI = new CategoryBuilderAPI_Lucene();
	private InteractiveScoringAPI_Lucene scoringAPI = new InteractiveScoringAPI_Lucene(repository);
	DataDisplayAPI dataDisplayAPI = new DataDisplayAPI_Lucene(repository);
	private CategoryInfo root = null;
	/**
	 * Maps the display names used by the builder methods to the ids the category builder assigned.
	 * Only the builder methods fill it, so looking up a name that the running test did not create
	 * returns null.
	 */
	private Map<String,String> categoryName2id = new HashMap<String,String>();
	public  String myCorpus = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\corpora\\food4students_noIDs.txt";
	/**
	 * Resource file read by the music scoring tests. Some tests reassign this field, and others
	 * declare a local variable of the same name that hides it.
	 */
	String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";


	private CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig = new GetCategoriesConfig();

	/**
	 * Does nothing, so the only per-test state is what the field initialisers and the test itself
	 * set up.
	 */
	@Before
	public void setUp() throws Exception {
	}


	/**
	 * Switches the repository field to the food repository, empties its category store and creates
	 * two top-level categories, the first with two subcategories. Each CategoryInfo here takes a
	 * name, a descriptor list and any subcategories. If creation throws, the trace is printed and
	 * the map keeps only the entries stored before the failure, so later lookups for the missing
	 * names return null.
	 */
	private void buildTestCategories_Food4Students(){
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		CategoryInfo ethnicFoods  = new CategoryInfo("Ethnic Food",Arrays.asList(new String [] {"ethnic dishes" , "ethnic cuisine" , "ethnic foods"}), 
				new CategoryInfo("Pizza", 	    Arrays.asList(new String [] {"pizza" , "pizza bar"}) ) , 
				new CategoryInfo("Pasta", 	    Arrays.asList(new String [] {"pasta", "pasta options"}) )
				);
		CategoryInfo vegetables     = new CategoryInfo("Vegetables",   Arrays.asList(new String [] {"vegetables"}));

		try {		
			// Clearing first means the store holds only the categories created below when scoring
			// runs.
			categoryBuilderAPI.clearStore(repository);
			CategoryInfo cEthnicFood = categoryBuilderAPI.createCategory(repository,ethnicFoods);
			categoryName2id.put("Ethnic Food", cEthnicFood.getId());
			// Subcategory ids are read by position. This relies on getSubcatIds listing them in
			// the order the subcategories were passed to the constructor: Pizza at index 0, Pasta
			// at index 1.
			categoryName2id.put("Pizza",       cEthnicFood.getSubcatIds().get(0));
			categoryName2id.put("Pasta",       cEthnicFood.getSubcatIds().get(1));

			CategoryInfo cVegetables = categoryBuilderAPI.createCategory(repository,vegetables);
			categoryName2id.put("Vegetables", cVegetables.getId());
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same steps as the method above. The only difference is that "Ethnic Food" also carries the
	 * bracketed descriptor "[price+less]", so the category mixes plain terms with a bracketed
	 * pattern.
	 */
	private void buildTestCategories_Food4Students_TLA(){
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		CategoryInfo ethnicFoods  = new CategoryInfo("Ethnic Food",Arrays.asList(new String [] {"ethnic dishes" , "ethnic cuisine" , "ethnic foods","[price+less]"}), 
				new CategoryInfo("Pizza", 	    Arrays.asList(new String [] {"pizza" , "pizza bar"}) ) , 
				new CategoryInfo("Pasta", 	    Arrays.asList(new String [] {"pasta", "pasta options"}) )
				);
				
		CategoryInfo vegetables     = new CategoryInfo("Vegetables",   Arrays.asList(new String [] {"vegetables"}));

		try {		
			categoryBuilderAPI.clearStore(repository);
			CategoryInfo cEthnicFood = categoryBuilderAPI.createCategory(repository,ethnicFoods);
			categoryName2id.put("Ethnic Food", cEthnicFood.getId());
			categoryName2id.put("Pizza",       cEthnicFood.getSubcatIds().get(0));
			categoryName2id.put("Pasta",       cEthnicFood.getSubcatIds().get(1));

			CategoryInfo cVegetables = categoryBuilderAPI.createCategory(repository,vegetables);
			categoryName2id.put("Vegetables", cVegetables.getId());
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Marked as a test, but also called by other tests as a setup step. Clears the current
	 * repository and creates four top-level categories. "Music_Duplicate" repeats the descriptors
	 * and subcategory names of "Music" exactly, so the store holds two categories with identical
	 * rules under different names. Only top-level ids are put into categoryName2id; the
	 * subcategory ids of Music and Storage are not recorded.
	 */
	@Test
	public void buildTestCategories_Music() {
		// One category combines plain terms, a pattern containing asterisks, and several bracketed
		// patterns, so a single scoring run sees each descriptor form.
		CategoryInfo music  = new CategoryInfo("Music",Arrays.asList(new String [] {"music" , "excellent" ,"* storage *","[design+<PositiveFeeling>]","[music+.]","[music]", "[sound quality+good]"}), 
				new CategoryInfo("Music1", 	    Arrays.asList(new String [] {"play music" }) ) , 
				new CategoryInfo("Music2", 	    Arrays.asList(new String [] {"music choice"}) )
				);
		CategoryInfo storage     = new CategoryInfo("Storage",   Arrays.asList(new String [] {"storage"}),
				new CategoryInfo("Storage Capacity",   Arrays.asList(new String [] {"storage capacity"})),
				new CategoryInfo("Capacity",   Arrays.asList(new String [] {"capacity"})),
				new CategoryInfo("Space",   Arrays.asList(new String [] {"space"}))
				);
		
		// A category whose only descriptor is a bracketed pattern of two angle-bracketed parts
		// with no literal term.
		CategoryInfo unknownPositive  = new CategoryInfo("Unknown+Positive",Arrays.asList(new String [] {"[<Unknown>+<Positive>]" }));

		CategoryInfo music2  = new CategoryInfo("Music_Duplicate",Arrays.asList(new String [] {"music" , "excellent" ,"* storage *","[design+<PositiveFeeling>]","[music+.]","[music]", "[sound quality+good]"}), 
				new CategoryInfo("Music1", 	    Arrays.asList(new String [] {"play music" }) ) , 
				new CategoryInfo("Music2", 	    Arrays.asList(new String [] {"music choice"}) )
				);
		

		// Categories are created one at a time and each id is stored right after its creation. If
		// an exception is thrown partway, the names created before it stay mapped and the rest are
		// absent.
		try {		
			categoryBuilderAPI.clearStore(repository);
			CategoryInfo cMusic = categoryBuilderAPI.createCategory(repository,music);
			categoryName2id.put("Music", cMusic.getId());

			CategoryInfo cMusic2 = categoryBuilderAPI.createCategory(repository,music2);
			categoryName2id.put("Music_Duplicate", cMusic2.getId());

			CategoryInfo cStorage = categoryBuilderAPI.createCategory(repository,storage);
			categoryName2id.put("Storage", cStorage.getId());
			
			CategoryInfo cUnknownPositive = categoryBuilderAPI.createCategory(repository,unknownPositive);
			categoryName2id.put("Unknown+Positive", cUnknownPositive.getId());
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches a highlighted snippet for the same document id twice. The first comes from the
	 * extraction reader with an <OR> concept query. The second comes from the TLA reader with a
	 * query whose first alternative joins two terms with "_+_", passing an open "leadterm" index
	 * reader. Each reader on scoringAPI is created only if its getter returns null, and is closed
	 * right after its snippet is printed.
	 */
	@Test
	public final void testBestHighlight() {
		try{

			// Creating the reader only when absent means a reader already held by scoringAPI is
			// reused rather than replaced.
			if(scoringAPI.getExtractionReader()==null){
				scoringAPI.createExtractionReader();
			}

			boolean USE_BEST_HIGHLIGHT=true;
			// Three alternatives joined by the <OR> separator. The same string is passed unchanged
			// as the query.
			String orExpression = "meat choices  <OR> sandwich"+ " <OR> beef base" ;
			String luceneQuery = orExpression;
			int nthDoc = 183;
			String snippet = scoringAPI.getExtractionReader().getDocForTermByLuceneDocId(nthDoc, luceneQuery, USE_BEST_HIGHLIGHT);
			System.out.println("Concept Snippet:"+snippet);
			scoringAPI.getExtractionReader().close();
			
			// The TLA snippet call below takes an open lead-term extraction index over the same
			// repository path. It is opened here and closed once that call returns.
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			
			
			if(scoringAPI.getTlaReader()==null){
				scoringAPI.createTLAReader();
			}

			String tlOrExpression = "sandwiches_+_need more <OR> beef base" ;
			luceneQuery = tlOrExpression;
			// The fourth argument is the flag that the next test names COLORIZE_CONCEPTS; it is
			// true here, and the best-highlight flag is also on.
			snippet = scoringAPI.getTlaReader().getDocTextForTermByLuceneDocId(nthDoc,luceneQuery, USE_BEST_HIGHLIGHT,true,extractedtermIndexReader);
			System.out.println("TLA snippet:" + snippet);
			extractedtermIndexReader.close();
			
			scoringAPI.getTlaReader().close();
			
			
		}catch (StorageException se){
			se.printStackTrace();
		}


	}
	
	/**
	 * Moves this instance to another music repository by rebuilding scoringAPI. It turns on
	 * rule-name markup in the TLA reader and prints the highlighted text of one document for a
	 * two-alternative query, with concept colouring off.
	 */
	@Test
	public final void testBestHighlightTL() {
		try{
			boolean USE_BEST_HIGHLIGHT=true;
			boolean COLORIZE_CONCEPTS = false;
			repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
			// Rebuilt because the instance created by the field initialiser was constructed with
			// the default repository.
			scoringAPI = new InteractiveScoringAPI_Lucene(repository);
			myCorpus = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\corpora\\portableMusic_q1.txt";

			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			
			
			int nthDoc = 357;

					// The TLA reader is created only if scoringAPI does not already hold one.
					if(scoringAPI.getTlaReader()==null){
						scoringAPI.createTLAReader();
					}

					// Set before the snippet call, so the markup returned by that call can include
					// rule names.
					scoringAPI.getTlaReader().setShowTLARuleNameInDocumentMarkup(true);
					
					String tlOrExpression = "look of the product_+_sleek  <OR> well" ;
					String luceneQuery = tlOrExpression;
					
					String snippet = scoringAPI.getTlaReader().getDocTextForTermByLuceneDocId(nthDoc,luceneQuery, USE_BEST_HIGHLIGHT,COLORIZE_CONCEPTS,extractedtermIndexReader);
					System.out.println("TLA snippet:");
					System.out.println(snippet);
					
					scoringAPI.getTlaReader().close();
					// Closed only when non-null. The reader is closed after the TLA reader.
					if(extractedtermIndexReader!=null){
						extractedtermIndexReader.close();
					}


		}catch (StorageException se){
			se.printStackTrace();
		}


	}

	/**
	 * Full food-repository pass. It builds the food categories, scores them with relevance on, and
	 * checks per-category scores for Pasta and its parent. It then checks category pair rows for
	 * the same ids, prints matching documents, and repeats the pair and document queries for the
	 * single descriptor "pizza" in the Pizza subcategory. The lead-term reader is opened after
	 * scoring and closed at the end of the try block.
	 */
	@Test
	public final void testScoreCategories_Food4Students_noTLA(){
		try {
			this.buildTestCategories_Food4Students();
			
			// These locals hide the field of the same name, so this test reads the opinion
			// resource file and never uses the field's value.
			String linguisticResourcesSPSSML = "";
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\Opinions__(English).xml";
			linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
			scoreConfig.setCalculateRelevance(true);
			System.out.println("Test scoreCategories");
			// Scores every category now in the repository that the builder switched to. Both calls
			// pass the same repository, so scoring sees exactly the categories just created.
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
			// Uncategorized documents are part of all documents, so their count can never be
			// larger; for example, 100 documents with 12 uncategorized passes.
			Assert.assertTrue(scoreResult.getNbDocuments()>=scoreResult.getNbDocumentsUncategorized());

			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			System.out.println("Test getCategoryScoresFromIds()");
			List<String> catIds = new ArrayList<String>();
			// A subcategory and its parent are requested in one call, so the returned list covers
			// both levels of the tree.
			catIds.add(categoryName2id.get("Pasta"));
			catIds.add(categoryName2id.get("Ethnic Food"));
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			Assert.assertTrue("Expect non-empty results",!scores.isEmpty());

			// Two checks run on each returned score. First, getNbMatches must not exceed
			// getNbMatchesR. Second, it must not exceed the sum of the per-descriptor counts,
			// because a document hit by several descriptors is counted once for the category but
			// once for each descriptor. For example, descriptors matching 5 and 4 documents with 3
			// in common give 6 category matches against a sum of 9.
			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " "+score);
			}

			System.out.println("Test getCategoryWebInfoForCategories()");
			CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
			// Default sort, page 1, up to 1000 rows. The assertion below requires at least one
			// row.
			PagedResult<CategoryWebTableRow> rowsResult =  scoringAPI.getCategoryWebInfoForCategories(repository, sortConfig, catIds, 1, 1000);
			Assert.assertTrue("Expect scome category web table rows",rowsResult!=null && rowsResult.getList().size()>0);
			for(CategoryWebTableRow row: rowsResult.getList()){
				// Each row pairs two categories. The shared documents are the documents the pair
				// has in common, so for a pair with 40 and 25 documents the shared count can be at
				// most 25.
				Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
						row.getNbSharedDocs()<=row.getNbDocsCat1() && row.getNbSharedDocs()<=row.getNbDocsCat2());
				System.out.println(row);
			}

			System.out.println("Test:getMatchingDocInfoForCategories()");
			DataDisplayConfig config = new DataDisplayConfig();
			// Default display config and the same two ids, with up to 1000 documents on the first
			// page.
			PagedResult<DocInfoWithCats> catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, catIds, 1, 1000, extractedtermIndexReader);
			for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
				System.out.println(catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths());
			}

			System.out.println("Test: getCategoryWebInfoForDescriptors()");
			List<String> userSelectedDescriptors =new ArrayList<String>();
			userSelectedDescriptors.add("pizza");
			// Descriptors are selected within a category: "pizza" is one of the descriptors the
			// builder gave to the Pizza subcategory.
			String categoryContainingDescriptors = categoryName2id.get("Pizza");
			rowsResult = scoringAPI.getCategoryWebInfoForDescriptors(repository, sortConfig, categoryContainingDescriptors, userSelectedDescriptors, 1, 1000);
			for(CategoryWebTableRow row: rowsResult.getList()){
				Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
						row.getNbSharedDocs()<=row.getNbDocsCat1() && row.getNbSharedDocs()<=row.getNbDocsCat2());
				System.out.println(row);
			}

			System.out.println("Test getMatchingDocInfoForDescriptors()");
			// Twenty documents per page, so the printed last page and total show how the
			// descriptor's documents split into pages; for example, 45 matching documents fill
			// pages 1 to 3.
			catDocInfos= dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, categoryContainingDescriptors, userSelectedDescriptors, 1, 20, extractedtermIndexReader);
			System.out.println("Last page number: " + catDocInfos.getLastPage());
			System.out.println("Nb total elementts: " + catDocInfos.getTotalElem());
			List<DocInfoWithCats> list = catDocInfos.getList();
			Assert.assertTrue("Expect non-empty results",!list.isEmpty());
			for(DocInfoWithCats catDocInfo : list){
				System.out.println(catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + "MatchedCatPaths:" +catDocInfo.getMatchedCategoryPaths());
			}
			extractedtermIndexReader.close();

		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Music-repository pass. It builds the music categories in the default repository, scores them
	 * with relevance on, and checks the scores and pair rows for "Music". It prints matching
	 * documents with relevance, then the documents returned for a reserved pseudo id. Finally it
	 * lists the first page of TLA entries and marks those flagged as descriptors or category-rule
	 * members.
	 */
	@Test
	public void testScoreCategories_Music(){
		try {
			buildTestCategories_Music();
			
			// Reads the file named by the field, which is the resource path set at instance
			// creation unless an earlier step in this test changed it.
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);

			InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
			scoreConfig.setCalculateRelevance(true);
			System.out.println("Test scoreCategories");
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
			Assert.assertTrue(scoreResult.getNbDocuments()>=scoreResult.getNbDocumentsUncategorized());

			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			System.out.println("Test getCategoryScoresFromIds()");
			List<String> catIds = new ArrayList<String>();
			// Only "Music" is requested; "Music_Duplicate" has the same rules but is left out of
			// this query.
			catIds.add(categoryName2id.get("Music"));
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);

			Assert.assertTrue("Expect non-empty results",!scores.isEmpty());

			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " "+score);
			}

			System.out.println("Test getCategoryWebInfoForCategories()");
			CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
			PagedResult<CategoryWebTableRow> rowsResult =  scoringAPI.getCategoryWebInfoForCategories(repository, sortConfig, catIds, 1, 1000);
			for(CategoryWebTableRow row: rowsResult.getList()){
				Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
						row.getNbSharedDocs()<=row.getNbDocsCat1() && row.getNbSharedDocs()<=row.getNbDocsCat2());
				System.out.println(row);
			}


			System.out.println("Test:getMatchingDocInfoForCategories()");
			DataDisplayConfig dataDisplayConfig = new DataDisplayConfig();
			PagedResult<DocInfoWithCats> catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, catIds, 1, 1000, extractedtermIndexReader);
			for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
				System.out.println(catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths()+ "\t" + catDocInfo.getRelevance());
			}


			System.out.println("Test:getMatchingDocInfoForCategories_No_Concepts_Extracted()");
			List<String> pseudoCatIds = new ArrayList<String>();
			// A reserved pseudo id is passed where a category id is expected. The preceding print
			// labels this step as the no-concepts-extracted case.
			pseudoCatIds.add("__NOCON__");
			catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, pseudoCatIds, 1, 1000, extractedtermIndexReader);
			for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
				System.out.println(catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths());
			}

			System.out.println("Testing In column display for TLs ");
			
			// A separate TLA reader on the same repository. It is opened here and closed before
			// the lead-term reader.
			TLAReaderLucene tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(repository);
			tlaReader.open();
			int maxPerPage = 500;
			int pageNum = 1;
			// Requests up to 500 entries from page 1, searching by term and sorting ascending on
			// the first concept.
			TLATopMostFreqConfig config = new TLATopMostFreqConfig();
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
			config.setSortKind(TopMostFreqConfig.SortKind.BY_TL_CONCEPT1);
			PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config,maxPerPage,pageNum);
			List<TLAInfo> docInfos = result.getList(); 
			for (TLAInfo tlaInfo:docInfos){
				// Flagged entries get a prefix printed on the same line as the entry, while
				// unflagged entries print without it, so every entry on the page appears in the
				// output.
				if(tlaInfo.isDescriptor()||tlaInfo.isInCategoryRule()){
					System.out.print("In-Rule or In-Cateogry flagged TL: ");
				}
				System.out.println(tlaInfo);
			}
			tlaReader.close();
			extractedtermIndexReader.close();
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prints the record count, then the text of at most 1000 records read in order from the
	 * repository's corpus, and closes the reader.
	 */
	@Test
	public final void testCorpusReader(){
		RecordReaderLucene corpusReader  = new RecordReaderLucene(repository);
		System.out.println("Nb docs in corpus:" + corpusReader.getNbRecords());
		Record record = null;
		int i = 0;
		int maxDocs = 1000;
		// The && check short-circuits, so getNextRecord runs first and the counter is compared and
		// incremented only after a record is found. Records 1 to 1000 print while i goes from 0 to
		// 999. On the next pass record 1001 is read, but i is already 1000, so the loop stops
		// without printing it. If the corpus ends first, the null check stops the loop before the
		// counter moves.
		while(( record = corpusReader.getNextRecord())!=null && i++<maxDocs){
			System.out.println(record.getText());
		}
		corpusReader.close();
	}

	/**
	 * Builds and scores the food categories with relevance requested. It then fetches the
	 * Vegetables documents sorted by relevance and prints each document's relevance, and runs the
	 * same sorted fetch for the descriptor "vegetables" within that category.
	 */
	@Test
	public void test_calculateRelevance_Food4Students(){
		try {
			buildTestCategories_Food4Students();
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\Opinions__(English).xml";
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);

			InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
			scoreConfig.setCalculateRelevance(true);
			System.out.println("Score Categories");
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());

			System.out.println("Test:getMatchingDocInfoForCategories()");
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			List<String> catIds = new ArrayList<String>();
			catIds.add(categoryName2id.get("Vegetables"));
			DataDisplayConfig config = new DataDisplayConfig();
			// The scoring run above requested relevance, and this config sorts by that field.
			config.setSortField(DataDisplaySortConfig.Field.relevance);
			PagedResult<DocInfoWithCats> catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, catIds, 1, 1000, extractedtermIndexReader);
			for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
				System.out.println(catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths()+ "\t" + catDocInfo.getRelevance());
			}
			String userSelectedCatId = categoryName2id.get("Vegetables");
			List<String> descriptors= new ArrayList<String>();
			descriptors.add("vegetables");
			// Reuses the relevance-sorted config, so the descriptor-level query uses the same
			// sort.
			catDocInfos = dataDisplayAPI.getMatchingDocInfoForDescriptors(repository, config, userSelectedCatId, descriptors, 1, 1000 , extractedtermIndexReader);
			extractedtermIndexReader.close();
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the same first page of TLA entries as the music test but prints only the flagged ones.
	 * It does not score first, so it reads whatever TLA and category data the default repository
	 * already holds. StorageException is declared rather than caught, so a storage failure fails
	 * this test.
	 */
	@Test
	public void testTL_In_Column() throws StorageException{
	
			System.out.println("Testing In column display for TLs ");
			
			TLAReaderLucene tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(repository);
			tlaReader.open();
			int maxPerPage = 500;
			int pageNum = 1;
			TLATopMostFreqConfig config = new TLATopMostFreqConfig();
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
			config.setSortKind(TopMostFreqConfig.SortKind.BY_TL_CONCEPT1);
			PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config,maxPerPage,pageNum);
			List<TLAInfo> docInfos = result.getList(); 
			for (TLAInfo tlaInfo:docInfos){
				if(tlaInfo.isDescriptor()||tlaInfo.isInCategoryRule()){
					System.out.print("In-Rule or In-Cateogry flagged TL: ");
					System.out.println(tlaInfo);
				}
				
			}
			tlaReader.close();
			

	}

	/**
	 * Runs the music scoring test first, so the repository holds freshly created and scored
	 * categories. It then lists the first ten top-level categories sorted by nbDocsR in descending
	 * order, with subcategories shown and descriptor details hidden, and prints each one as
	 * formatted JSON.
	 */
	@Test
	public void test_getCategories_SORT_BY_NBDOCSR() throws CategoryAPIException{

		// Any exception inside the called test is printed there and not rethrown, so listing goes
		// ahead even if scoring failed.
		this.testScoreCategories_Music();
		
		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcats(true);
		config.setShowDescriptors(false);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowSubcatIds(false);
		config.setShowNbSubcatsR(false);
		config.setSortField(CategorySortConfig.SortFieldParamValue.nbDocsR);
		config.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);

		int _perPage = 10;
		PagedResult<CategoryInfo> topLevelCategories = categoryBuilderAPI.getCategories(repository, config, 1, _perPage);
		
        List<String> toplevelNames = new ArrayList<String>();
        for(CategoryInfo cat: topLevelCategories.getList()){
        	toplevelNames.add(cat.getName());
        	System.out.println(cat.toJSON_Formatted());
        }
	}
	
	/**
	 * Reads an existing scored repository without scoring it. It collects a fixed category id plus
	 * the id of every top-level category named "Music", checks their score trees, and pages
	 * through the matching documents sorted by number of categories.
	 */
	@Test
	public void test_getMatchingDocInfoForCategories_sort(){
		try {
			String repository  = "\\\\fileserver.example\\public\\analyst\\fromColleague\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";

			System.out.println("Test getCategoryScoresFromIds()");
			List<String> catIds = new ArrayList<String>();
			catIds.add("55961c5:156360f619e:-7fd6");

			// With doScore false, the scoring block is skipped and the repository's stored scores
			// are read as they are.
			boolean doScore=false;
			if(doScore){
				buildTestCategories_Music();
				String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
				InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
				scoreConfig.setCalculateRelevance(true); 
				System.out.println("Test scoreCategories");
				ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
				System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
				Assert.assertTrue(scoreResult.getNbDocuments()>=scoreResult.getNbDocumentsUncategorized());
			}

			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			System.out.println("Test getCategoryScoresFromIds()");
			// get top level categories
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			config.setSortField(CategorySortConfig.SortFieldParamValue.name);
			config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);
			CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
			int _perPage = 100;
			// Only the first page of up to 100 top-level categories, sorted by name, is searched.
			// Every exact "Music" name match is appended, so two categories with that name would
			// add two ids.
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			List<String> toplevelNames = new ArrayList<String>();
			for(CategoryInfo cat: topLevelCategories.getList()){
				toplevelNames.add(cat.getName());
				if(cat.getName().equals("Music")){
					catIds.add(cat.getId());
					System.out.println("Found category:" + cat.getName());
				}
			}


			// The list holds the fixed id plus any ids found above. The assertion requires at
			// least one score tree back.
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			Assert.assertTrue("Expect non-empty results",!scores.isEmpty());

			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " "+score);
			}


			System.out.println("Test:getMatchingDocInfoForCategories()");
			DataDisplayConfig dataDisplayConfig = new DataDisplayConfig();
			// Documents are sorted by how many categories each matches, in descending order, with
			// categories and relevance included. The config is printed as JSON first so the output
			// shows which settings produced the listing.
			dataDisplayConfig.setSortField(DataDisplaySortConfig.Field.nbCategory);
			dataDisplayConfig.setSortOrder(DataDisplaySortConfig.Order.descending);
			dataDisplayConfig.setShowCategories(true);
			dataDisplayConfig.setShowRelevance(true);

			System.out.println(dataDisplayConfig.toJSON());
			int pageSize=30;
			// Requests pages 1 to 4 of 30 documents each, at most 120 documents. The loop does not
			// check getLastPage before asking for the next page, and prints it for each page.
			for(int pageNum = 1; pageNum<5;pageNum++){
				PagedResult<DocInfoWithCats> catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, catIds, pageNum, pageSize, extractedtermIndexReader);
				System.out.println("PAGENUM: " + pageNum + " LAST PAGE:" + catDocInfos.getLastPage());
				for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
					// NbCats is the number of matched category paths for the document, printed
					// next to the ids and relevance so the descending nbCategory order can be read
					// off the output.
					System.out.println("NbCats:" + catDocInfo.getMatchedCategoryPaths().size()+"\t" + catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths()+ "\t" +catDocInfo.getMatchedCategoryIds()+"\t"+ catDocInfo.getRelevance());
				}
			}
			extractedtermIndexReader.close();
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the score tree for the single reserved id "__UNCAT__" and asserts getNbMatches is
	 * at most getNbMatchesR for each returned tree. The descriptor total is summed but not
	 * asserted here.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds() {
		String repository  = "\\\\fileserver.example\\public\\analyst\\fromColleague\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";
		repository = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/87487/af/taEnvir/repositories/ta_session_09805e2f7eb6e8b900000165f1c54e6e8000";
		System.out.println("Test getCategoryScoresFromIds()");
		List<String> catIds = new ArrayList<String>();
		catIds.add("__UNCAT__");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				System.out.println("Score for " + score.getId() + " "+score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Scores one fixed category id in a forced-in/out repository and applies the same two checks
	 * as the other score tests, also printing each category's name.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_WithForceOut() {
		String repository = "/Users/tauser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_forceInOut_3probs";
		System.out.println("Test getCategoryScoresFromIds()");
		List<String> catIds = new ArrayList<String>();
		catIds.add("7d5b6899:163cb4ccb12:-7ffc");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " " + score.getName() + " " +score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Same checks as the test above, for one fixed category id in a different forced-in
	 * repository.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_WithForceInOuts() {
		String repository = "/Users/tauser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_forceInBag37.0";
		System.out.println("Test getCategoryScoresFromIds()");
		List<String> catIds = new ArrayList<String>();
		catIds.add("29070677:163b66e8e84:-7fd8");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " " + score.getName() + " " +score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Compares score trees computed with the score-tree cache off against those computed with it
	 * on. It gathers ids from every top-level category into a set, scores them all uncached, keys
	 * those results by id, scores them again cached, and reports the first difference found.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_Defect_78930() {
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_getScoresFromIds_Defect_78930";

		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcats(true);
		config.setShowDescriptors(true);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowSubcatIds(true);
		config.setShowNbSubcatsR(false);
		config.setSortField(CategorySortConfig.SortFieldParamValue.name);
		config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);

		int _perPage = 1000;
		Set<String> ids = new HashSet<String>();

		try {
			System.out.println("Retrieving category ids");
			CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
			long start = System.currentTimeMillis();
			// Up to 1000 top-level categories sorted by name, with subcategories, descriptors and
			// subcategory ids shown.
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			for(CategoryInfo cat: topLevelCategories.getList()){
				// Collecting into a HashSet drops any id returned more than once, so each category
				// is scored once per pass.
				ids.addAll(cat.getIdsR());
			}
			System.out.println("Retrieved " + ids.size() + " category ids in " + (System.currentTimeMillis() - start) + " msecs");
			
			// The flag is set on scoringAPI itself, so it governs the next call. This first pass
			// runs without the cache to give a baseline.
			scoringAPI.USE_CATSCOREINFOTREECACHE=false;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE);
			
			start = System.currentTimeMillis();

			List<String> catIds = new ArrayList<String>();
			catIds.addAll(ids);
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved scores in " + (System.currentTimeMillis() - start) + " msecs");

			// Keyed by id, so each cached result can be matched to its baseline however the lists
			// are ordered.
			Map<String,CatScoreInfoTree> scoreMap = new HashMap<String,CatScoreInfoTree>();
			for(CatScoreInfoTree score:scores){
				scoreMap.put(score.getId(), score);
			}
			
			// Now re-run cached
			scoringAPI.USE_CATSCOREINFOTREECACHE=true;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE);
			start = System.currentTimeMillis();
			scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved cached scores in " + (System.currentTimeMillis() - start) + " msecs");
			
			System.out.println("Checking for differences between cached and uncached results ");
			// A difference in getNbMatches or in the number of subcategories prints a message and
			// ends the test at once. A difference in getNbMatchesR is only printed, and the loop
			// goes on to the next score.
			for(CatScoreInfoTree score:scores){
				CatScoreInfoTree oldScore=scoreMap.get(score.getId());
				if(oldScore.getNbMatches()!=score.getNbMatches()){
					System.out.println("Difference getNbMatches detectected");
					return;
				}
				if(oldScore.getNbMatchesR() !=score.getNbMatchesR()){
					System.out.println("Difference getNbMatchesR detectected");
				}
				if(oldScore.getSubcats().size() !=score.getSubcats().size()){
					System.out.println("Difference subcats detectected");
					return;
				}
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scores every category id three times with the score-tree cache on, switching the descriptor
	 * match index off, on and off again. It prints the time for each pass; the results themselves
	 * are not compared.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_Defect_78988() {
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_78988";

		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcats(true);
		config.setShowDescriptors(true);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowSubcatIds(true);
		config.setShowNbSubcatsR(false);
		config.setSortField(CategorySortConfig.SortFieldParamValue.name);
		config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);

		int _perPage = 1000;
		Set<String> ids = new HashSet<String>();

		try {
			System.out.println("Retrieving category ids");
			CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
			long start = System.currentTimeMillis();
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			for(CategoryInfo cat: topLevelCategories.getList()){
				ids.addAll(cat.getIdsR());
			}
			System.out.println("Retrieved " + ids.size() + " category ids in " + (System.currentTimeMillis() - start) + " msecs");
			
			// Both flags are set just before each call, so each pass's timing reflects the pair of
			// settings printed with it.
			scoringAPI.USE_CATSCOREINFOTREECACHE=true;
			scoringAPI.USE_DESCRIPTOR_MATCH_INDEX = false;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE+ " and USE_DESCRIPTOR_MATCH_INDEX"+scoringAPI.USE_DESCRIPTOR_MATCH_INDEX);
			
			start = System.currentTimeMillis();
			List<String> catIds = new ArrayList<String>();
			catIds.addAll(ids);
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved scores in " + (System.currentTimeMillis() - start) + " msecs");
			

			scoringAPI.USE_CATSCOREINFOTREECACHE=true;
			scoringAPI.USE_DESCRIPTOR_MATCH_INDEX = true;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE+ " and USE_DESCRIPTOR_MATCH_INDEX"+scoringAPI.USE_DESCRIPTOR_MATCH_INDEX);
			start = System.currentTimeMillis();
			scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved scores in " + (System.currentTimeMillis() - start) + " msecs");
			
			scoringAPI.USE_CATSCOREINFOTREECACHE=true;
			scoringAPI.USE_DESCRIPTOR_MATCH_INDEX = false;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE+ " and USE_DESCRIPTOR_MATCH_INDEX"+scoringAPI.USE_DESCRIPTOR_MATCH_INDEX);
			start = System.currentTimeMillis();
			scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved scores in " + (System.currentTimeMillis() - start) + " msecs");
			
			
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scores three fixed category ids with both the score-tree cache and the descriptor doc-id
	 * cache on, then prints the elapsed time and each returned tree.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_Defect_78915() {
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_scoring_Defect_78915";

		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcats(true);
		config.setShowDescriptors(true);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowSubcatIds(true);
		config.setShowNbSubcatsR(false);
		config.setSortField(CategorySortConfig.SortFieldParamValue.name);
		config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);

		int _perPage = 1000;
		Set<String> ids = new HashSet<String>();

		try {
			// A HashSet of ids, so the order passed to scoring comes from the set's iteration and
			// not from the order added.
			ids.add("-1bbfdff4:15ebe0cb01c:-7f4e");
			ids.add("-1bbfdff4:15ebe0cb01c:-7f4c");
			ids.add("-1bbfdff4:15ebe0cb01c:-7f53");

			scoringAPI.USE_CATSCOREINFOTREECACHE=true;
			scoringAPI.USE_DESCRIPTOR_DOCID_CACHE=true;
			System.out.println("Test getCategoryScoresFromIds()  with cache="+scoringAPI.USE_CATSCOREINFOTREECACHE);
			long start = System.currentTimeMillis();
			List<String> catIds = new ArrayList<String>();
			catIds.addAll(ids);
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			System.out.println("Retrieved scores in " + (System.currentTimeMillis() - start) + " msecs");
			for(CatScoreInfoTree score:scores){
				System.out.println("Score for " + score.getId() + " "+score);
			}

		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Scores one fixed category id in a repository kept for a score mismatch case, and applies the
	 * same two checks on each returned tree.
	 */
	@Test
	public final void test_getScoresDiscrepancy() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_getScoresDiscrepancy";
		System.out.println("Test getCategoryScoresFromIds()");
		List<String> catIds = new ArrayList<String>();
		catIds.add("47218d30:15bb3790300:-8000");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				Assert.assertTrue(score.getNbMatches()<=score.getNbMatchesR());
				int totalNbDescriptorMatches=0;
				for(int nbDescriptorMatch:score.getDescriptorNbMatches()){
					totalNbDescriptorMatches+=nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches()<=totalNbDescriptorMatches);
				System.out.println("Score for " + score.getId() + " "+score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Clears all categories from the default repository, scores with a default config and null
	 * linguistic resources, and asserts a fixed count of 8 documents without extracted concepts.
	 * The count depends on that repository's corpus and on scoring succeeding; an exception is
	 * printed instead of reaching the assertion.
	 */
	@Test
	public final void testScoreCategories_NoCategories(){
		try {
			categoryBuilderAPI.clearStore(repository);
			ScoreConfig scoreConfig = new ScoreConfig();
			ScoreCategoriesResult result = scoringAPI.scoreCategories(repository, scoreConfig, null);
			System.out.println("All Documents:"+result.getNbDocuments());
			System.out.println("No concept extracted:"+result.getNbDocumentsWithoutExtractedConcepts());
			
			Assert.assertTrue(result.getNbDocumentsWithoutExtractedConcepts()==8);
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores the reserved id "__ROOT__" in an existing session repository and prints each returned
	 * tree without assertions.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_AllDocuments() {
		String repository = "C:\\Users\\tauser\\AppData\\Local\\Temp\\12696\\af\\taEnvir\\repositories\\ta_session_09b4d5988f3392140000015867162c5f8000";
		List<String> catIds = new ArrayList<String>();
		catIds.add("__ROOT__");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				System.out.println("Score for " + score.getId() + " "+score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes both reserved ids "__ROOT__" and "__UNCAT__" in one call and prints each returned
	 * tree, so their results can be compared in the output.
	 */
	@Test
	public final void test_GetCategoryScoresFromIds_Uncategorized_Defect_79032() {
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_79032";
		List<String> catIds = new ArrayList<String>();
		catIds.add("__ROOT__");
		catIds.add("__UNCAT__");
		try {
			List<CatScoreInfoTree> scores = scoringAPI.getCategoryScoresFromIds(repository, catIds);
			for(CatScoreInfoTree score:scores){
				System.out.println("Score for " + score.getId() + " "+score);
			}
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Fetches one page of 30 matching documents for a fixed category id straight from stored
	 * scores, with no scoring step, sorted by number of categories in descending order, with
	 * categories and relevance shown.
	 */
	@Test
	public void test_getMatchingDocInfoForCategories_noScore(){
		try {
			String repository  = "\\\\fileserver.example\\public\\analyst\\fromColleague\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";

			List<String> catIds = new ArrayList<String>();
			catIds.add("55961c5:156360f619e:-7fd6");

			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			System.out.println("Test:getMatchingDocInfoForCategories()");
			DataDisplayConfig dataDisplayConfig = new DataDisplayConfig();
			dataDisplayConfig.setSortField(DataDisplaySortConfig.Field.nbCategory);
			dataDisplayConfig.setSortOrder(DataDisplaySortConfig.Order.descending);
			dataDisplayConfig.setShowCategories(true);
			dataDisplayConfig.setShowRelevance(true);

			System.out.println(dataDisplayConfig.toJSON());
			int pageSize=30;
			// With maxPages set to 1 the loop runs once; raising it asks for more pages of the
			// same size.
			int maxPages=1;
			for(int pageNum = 1; pageNum<=maxPages;pageNum++){
				PagedResult<DocInfoWithCats> catDocInfos = dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, catIds, pageNum, pageSize, extractedtermIndexReader);
				System.out.println("PAGENUM: " + pageNum + " LAST PAGE:" + catDocInfos.getLastPage());
				for(DocInfoWithCats catDocInfo : catDocInfos.getList()){
					System.out.println("NbCats:" + catDocInfo.getMatchedCategoryPaths().size()+"\t" + catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet()+ "\t" + catDocInfo.getMatchedCategoryPaths()+ "\t" +catDocInfo.getMatchedCategoryIds()+"\t"+ catDocInfo.getRelevance());
				}
			}
			extractedtermIndexReader.close();
		} catch (DataDisplayAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reassigns the repository and resource fields, clears the store, creates one category whose
	 * only descriptor contains an ampersand, and scores it. The only check is that uncategorized
	 * documents do not outnumber all documents.
	 */
	@Test
	public void testScoreCategories_decriptor_with_ampersand(){
		repository= "C:\\Users\\tauser\\AppData\\Local\\Temp\\4416\\af\\taEnvir\\repositories\\ta_session_09b4d598dffb4d7c00000156eabfb5fd8001";
		linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English CRM\\CRM__(English).xml";

		// As a Java literal, "\\&" becomes a backslash followed by an ampersand, so the descriptor
		// passed to the builder contains both characters.
		CategoryInfo music  = new CategoryInfo("Music",Arrays.asList(new String [] {"[drag \\& dropped + easy]"}));
		ScoreConfig scoreConfig = new ScoreConfig();
		scoreConfig.setCalculateRelevance(true);
		
		System.out.println("Test scoreCategories");
		try {
			// Clearing and creating happen before the resource file is read, so a failed read
			// leaves the store holding only this category.
			categoryBuilderAPI.clearStore(repository);
			categoryBuilderAPI.createCategory(repository,music);
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
			Assert.assertTrue(scoreResult.getNbDocuments()>=scoreResult.getNbDocumentsUncategorized());
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Returns null unchanged. Otherwise it lowercases the text, deletes every <...> tag, then
	 * turns each run of whitespace into a single space. For example, "<b>Fresh</b>\n  Food"
	 * becomes "fresh\n  food" and then "fresh food". Tags are removed before spaces are collapsed,
	 * so "a <i> b" gives "a  b" and then "a b". Leading and trailing spaces are collapsed but not
	 * trimmed.
	 */
	public  String clean(String concept){
		if(concept!=null){
			concept = concept.toLowerCase();
			concept = concept.replaceAll("<[^>]*>", "");
			// A run mixing spaces, tabs and line breaks becomes one space.
			concept = concept.replaceAll("[\\s\n\r]+", " ");
		}
		return concept;
	}

	/**
	 * Scores whatever categories the biochemistry repository already holds, without creating any,
	 * with relevance off. It prints the elapsed time and checks that uncategorized documents do
	 * not outnumber all documents.
	 */
	@Test
	public void testScoreCategories_ExistingRepository()  {
		linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Default Resources\\Basic__Resources__(English).xml";

		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_biochemistry";
		ScoreConfig scoreConfig = new ScoreConfig();
		scoreConfig.setCalculateRelevance(false);

		System.out.println("Test scoreCategories");
		try {
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			// The timer covers only the scoring call; the resource file is read before it starts.
			long start = System.currentTimeMillis();
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			long end = System.currentTimeMillis();
			System.out.println("Scoring time: " + (end-start)+ " msecs");
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
			Assert.assertTrue(scoreResult.getNbDocuments()>=scoreResult.getNbDocumentsUncategorized());
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scores an existing Portuguese repository with relevance on. The repository and resource file
	 * are locals that hide the fields. The counts are printed with no assertion.
	 */
	@Test
	public void testScoreCategories_duplicateDescriptor(){
		String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_nao_respondent";
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\Demographics__(Portuguese).xml";
		
		InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
		scoreConfig.setCalculateRelevance(true);
		// The single module language code "pt" matches the Portuguese resource file being read.
		scoreConfig.setModuleLanguages(new String[] {"pt"});
		System.out.println("Test scoreCategories");
		try {
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments()+" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());

		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores in statistics-only mode with relevance off and prints four document counts and the
	 * elapsed time. Repository is assigned three times, and only the last value reaches the call.
	 */
	@Test
	public void testScoreCategories_DocumentStatisticsOnly() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_colleague";
		repository = "C:\\Users\\tauser\\AppData\\Local\\Temp\\6416\\af\\taEnvir\\repositories\\ta_session_09b4d598489cefa10000015aeb1275518002";
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_UncategorizedNegative";
		linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Default Resources\\Basic__Resources__(English).xml";

		ScoreConfig scoreConfig = new ScoreConfig();
		// Statistics-only mode is set on the config, and the counts printed below are the result's
		// document totals: all, uncategorized, empty, and without extracted concepts.
		scoreConfig.setDocumentStatisticsOnly(true);
		scoreConfig.setCalculateRelevance(false);
		
		System.out.println("Test scoreCategories");
		try {
			String linguisticResourcesSPSSML=FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			// The timer starts after the resource file is read, so the printed time covers scoring
			// and the prints before it.
			long start = System.currentTimeMillis();
			ScoreCategoriesResult scoreResult = scoringAPI.scoreCategories(repository, scoreConfig, linguisticResourcesSPSSML);
			System.out.println("Nb docs: "+scoreResult.getNbDocuments());
			System.out.println(" NbDocsUncategorized: "+scoreResult.getNbDocumentsUncategorized());
			System.out.println("Nb empty docs: "+scoreResult.getNbEmptyDocuments());
			System.out.println(" NbDocs Without Extracted Concepts: "+scoreResult.getNbDocumentsWithoutExtractedConcepts());
			
			System.out.println("DocumentStatisticsOnly ... took " +  (System.currentTimeMillis()-start) + " msecs");

		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds scoringAPI for a large repository and requests category pair rows for two selected
	 * categories, page 1, up to 1000 rows. It prints at most the first 100 rows and the row count
	 * with elapsed time. The lead-term reader is opened and closed around the call, and the
	 * display config built here is not passed to it.
	 */
	@Test
	public final void test_getCategoryWebInfoForCategories_10K_categories() {
		try {		
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_PharmaNewMesh";
			scoringAPI = new InteractiveScoringAPI_Lucene(repository);
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			DataDisplayConfig config = new DataDisplayConfig();
			config.setShowCategories(true);
			config.setSortField(DataDisplayAPI.DataDisplaySortConfig.Field.NONE);
			config.setSortOrder(DataDisplayAPI.DataDisplaySortConfig.Order.descending);
			config.setShowRelevance(true);
			config.setOperator(DataDisplayConfig.Operator.OR);

			List<String> userSelectedCatUIDs = new ArrayList<String>();
			userSelectedCatUIDs.add("-616d99f6:15bf1cd9299:-7fdc");
			userSelectedCatUIDs.add("35b637c4:15b38e7e6b0:-8000");
			int _pageNum = 1;
			int _perPage = 100;
			int i=0;

			// The timer starts just before the query and stops after the reader is closed, so the
			// printed time includes that close.
			long start = System.currentTimeMillis();
			System.out.println("Test getCategoryWebInfoForCategories()");
			CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
			PagedResult<CategoryWebTableRow> rowsResult =  scoringAPI.getCategoryWebInfoForCategories(repository, sortConfig, userSelectedCatUIDs, 1, 1000);
			
			int j=0;
			for(CategoryWebTableRow row: rowsResult.getList()){
				// j is compared before it is incremented, so rows with j from 0 to 99 print, at
				// most the first 100. The loop still walks the rest of the list.
				if(j++<100){
					System.out.println(row);
				}
			}

			extractedtermIndexReader.close();
			System.out.println("Nb rows = " + rowsResult.getList().size() + " in total time:" +  (System.currentTimeMillis()-start ) + " msec");
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same steps as the test above, for one selected category in another session repository.
	 */
	@Test
	public final void test_getCategoryWebInfoForCategories_Defect78() {
		try {		
			String repository = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/14710/af/taEnvir/repositories/ta_session_09805e2f0a9dd4b5000001626b68f0578000";
			
			// Rebuilt so that scoringAPI is constructed with this test's repository rather than
			// the default one.
			scoringAPI = new InteractiveScoringAPI_Lucene(repository);
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repository);
			ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

			DataDisplayConfig config = new DataDisplayConfig();
			config.setShowCategories(true);
			config.setSortField(DataDisplayAPI.DataDisplaySortConfig.Field.NONE);
			config.setSortOrder(DataDisplayAPI.DataDisplaySortConfig.Order.descending);
			config.setShowRelevance(true);
			config.setOperator(DataDisplayConfig.Operator.OR);

			List<String> userSelectedCatUIDs = new ArrayList<String>();
			userSelectedCatUIDs.add("6b60ad54:1626b68edc4:-7ff1");
			int _pageNum = 1;
			int _perPage = 100;
			int i=0;

			long start = System.currentTimeMillis();
			System.out.println("Test getCategoryWebInfoForCategories()");
			CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
			PagedResult<CategoryWebTableRow> rowsResult =  scoringAPI.getCategoryWebInfoForCategories(repository, sortConfig, userSelectedCatUIDs, 1, 1000);
			
			int j=0;
			for(CategoryWebTableRow row: rowsResult.getList()){
				if(j++<100){
					System.out.println(row);
				}
			}

			extractedtermIndexReader.close();
			System.out.println("Nb rows = " + rowsResult.getList().size() + " in total time:" +  (System.currentTimeMillis()-start ) + " msec");
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Requests pair rows for one descriptor within one category, sorted by shared document count,
	 * page 1, up to 1000 rows. It prints at most the first 100 rows and the total with elapsed
	 * time.
	 */
	@Test
	public final void test_getCategoryWebInfoForDescriptor_UnableToLoadTAP() {
		try {		
			String repository = "/Users/tauser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_UnableToUpdateTAP_0";
			scoringAPI = new InteractiveScoringAPI_Lucene(repository);

			List<String> userSelectedDescriptors = new ArrayList<String>();
			// The descriptor contains a non-ASCII letter, so it reaches the API in that form.
			userSelectedDescriptors.add("gène responsable");
			
			String userSelectedCatUID = "-12d6f00b:162aa333f85:-7ff9";

			int _pageNum = 1;
			int _perPage = 1000;
			long start = System.currentTimeMillis();
			System.out.println("Test getCategoryWebInfoForCategories()");
			CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
			// Only the sort field is changed; the rest of the sort config keeps its defaults.
			sortConfig.setSortField(CategoryWebTableSortConfig.SortFieldParamValue.nbSharedDocs);
			PagedResult<CategoryWebTableRow> rowsResult =  scoringAPI.getCategoryWebInfoForDescriptors(repository, sortConfig, userSelectedCatUID, userSelectedDescriptors, _pageNum, _perPage);
			
			int j=0;
			for(CategoryWebTableRow row: rowsResult.getList()){
				if(j++<100){
					System.out.println(row);
				}
			}

			System.out.println("Nb rows = " + rowsResult.getList().size() + " in total time:" +  (System.currentTimeMillis()-start ) + " msec");
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		} 		
	}

	
	
	/**
	 * Only constructs and closes a record reader on the repository. The test passes if neither
	 * step throws.
	 */
	@Test
	public final void test_recordIterator_1K_documents() {
		String repository  = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Pharma_NewMesh";
		RecordReaderLucene corpusReader = new RecordReaderLucene(repository);
		corpusReader.close();
	}
	
	/**
	 * Measures the memory load of document sets held per descriptor by filling a map with 2,000
	 * fully set bit vectors. It prints progress and the sizes of the two maps.
	 */
	@Test
	public final void test_descriptor2docMapSize() {
		final int MAX_NB_DOCS = 1000000;
		final int MAX_NB_DESCRIPTORS = 2000;
		System.out.println("Initialized ...");
		Map<String, Set<String>> descriptor2docIds = new HashMap<String, Set<String>>();
		
		Map<String, BitSet> descriptor2docvect = new HashMap<String, BitSet>();
		// The initial capacity equals MAX_NB_DOCS, so adding the million ids on the first pass
		// needs no resizing.
		List<String> docIdList = new ArrayList<String>(1000000);
		
		for (int i=0; i < MAX_NB_DESCRIPTORS; i++) {
			String descriptor = "descriptor"+i;
			// Each vector gets bits 0 to 999,999 set. A BitSet stores bits in longs, so each one
			// takes 15,625 longs, about 125,000 bytes, and 2,000 of them come to roughly 250 MB
			// kept live in the map.
			BitSet bitvect = new BitSet();
			for (int j=0; j < MAX_NB_DOCS; j++) {
				String docid = "doc+j";
				// The id list is filled only on the first descriptor pass, so it ends with
				// 1,000,000 entries rather than 2,000 times that.
				if  (i==0) {
					docIdList.add(docid);
				}
				bitvect.set(j);
			}
			// One line for every hundredth descriptor: i equal to 0, 100, and so on up to 1,900,
			// which makes 20 lines.
			if (i%100==0) {
				System.out.println(".");
			}
			descriptor2docvect.put(descriptor,bitvect);
		}
		// The bit-vector map ends with one entry per descriptor, 2,000 in all, and that is the
		// second count printed.
		System.out.println("Nb buffer entries : " + descriptor2docIds.size());
		System.out.println("Nb buffer entries : " + descriptor2docvect.size());
	}


}
