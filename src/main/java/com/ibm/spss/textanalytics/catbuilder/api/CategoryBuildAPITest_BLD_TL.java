/*
 * Runs category building through the Lucene API against extraction repositories on disk. Each test
 * first calls clearCategoryStore, which deletes and recreates the category store and keeps its
 * root in the root field. That call has to come first, because the later getSubcategories call
 * reads root.getId(). A test then fills a CategoryParams, calls buildCategories, fetches the
 * root's subcategories sorted by descriptor count in descending order, and prints them. One test
 * first writes hand-made links through write_Test_TL_TL_Links, and any CategoryAPIException or
 * StorageException becomes a failed assertion that carries the exception text.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.BuildCategoriesResult;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryBuildAPITest_BLD_TL {
	
	/**
	 * JUnit 4 creates a fresh instance of this class for each test method, so api and root start
	 * over for every test. root stays null until clearCategoryStore succeeds.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Set by clearCategoryStore. If the store cannot be created, the test fails.
	 */
	CategoryInfo root = null;
	GetCategoriesConfig getTopLevelCatsConfig = new GetCategoriesConfig();


	@Before
	public void setUp() throws Exception {
	}


	/**
	 * Calls delete on the repository, then getRootCategory, then creates a new store and keeps its
	 * root category in root. root must come from the store created last, because each test looks
	 * up subcategories under root.getId(). A CategoryAPIException from any of the three calls
	 * fails the test at once: assertTrue with false always fails and shows the exception text as
	 * its message.
	 */
	private void clearCategoryStore(String myRepository) {
		try {
		    api.delete(myRepository, null);
		    api.getRootCategory(myRepository, new GetCategoriesConfig());
		    root = api.createCategoryStore(myRepository);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}
	
    /**
     * Each link is written to the named index under the repository. If a write throws
     * StorageException, the test fails.
     */
    public void write_Test_TL_TL_Links(String repository, String tl_tl_index_name, List<LinkInfo> linksToAdd){
    	try{
	        // A new writer is built on each call for the given repository and index name. It is
	        // opened once before the loop and closed once after it.
	        LinkWriter linkWriter = new LinkWriterLucene(
	        		repository, tl_tl_index_name
	          );
	        linkWriter.open();
	        
	        int nbLinks =0;
	        // nbLinks counts the writes that returned, so after a full loop it equals
	        // linksToAdd.size(), which is 7 in test_tl_BLD_INC. An empty list still opens and
	        // closes the writer and prints 0.
	        for(LinkInfo linkToAdd : linksToAdd){
	            linkWriter.write( linkToAdd );
	            nbLinks++;
	        }
	        linkWriter.close();
	        System.out.println("NbLinks written:"+nbLinks);

    	}catch(StorageException e){
    		Assert.assertTrue("" + e, false);
    	}
    }
	@Test
	public final void test_tl_BLD_INC() {
   	   String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_221116";
	   // The store is reset before the links are written, so the links go into the repository
	   // after its category store has been recreated.
	   clearCategoryStore(repository);
	   List<LinkInfo> linksToAdd = new ArrayList<LinkInfo>();
	   // All seven links are HAS_SPE links and form one tree rooted at "food". "food" links to
	   // four forms (food+good, food+nice, food+bad, food+small), and three of those four each
	   // link on to one more form.
	   linksToAdd.add( new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+good", "Unknown_+_Positive") );
	   linksToAdd.add( new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+nice", "Unknown_+_Positive") );
	   linksToAdd.add( new LinkInfo("food+good", "Unknown_+_Positive", LinkType.HAS_SPE, "food quality+good", "Unknown_+_Positive") );
	   linksToAdd.add( new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+bad", "Unknown_+_Negative") );
	   linksToAdd.add( new LinkInfo("food+bad", "Unknown_+_Negative", LinkType.HAS_SPE, "food quality+bad", "Unknown_+_Negative") );
	   linksToAdd.add( new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+small", "Unknown_+_Contextual") );
	   linksToAdd.add( new LinkInfo("food+small", "Unknown_+_Contextual", LinkType.HAS_SPE, "food portions+small", "Unknown_+_Contextual") );
	   
	   // The links are stored under the index name "tl_tl_link", and the writer is closed before
	   // buildCategories is called.
	   write_Test_TL_TL_Links( repository, "tl_tl_link", linksToAdd  );
 
 	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           categoryParams.setSemanticsAlgorithm(true);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setStartFromUnused(false);
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setSemanticsAlgorithm(false);
           categoryParams.setGeneralizeWStar(false);
           // A cap of 30 top-level categories sits well above the single category the assertion
           // below expects from the one tree of links.
           categoryParams.setMaxTopLevelCats(30);
		   
		   try{
	               // The parameters are printed as formatted JSON before the build, so the log
	               // shows the settings the build received.
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
		       // The test requires exactly one top-level category; any other count fails with this
		       // message.
		       Assert.assertTrue("Expect 1 top level cat", buildCategoriesResult.getNbTopLevelCategories()==1);
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   // The sort field follows the generalize-with-star flag. When the flag is false,
                   // categories sort by nbDescriptorsR, and when it is true, by nbDescriptorsGenR.
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   // Subcategories of the root kept by clearCategoryStore are requested with the
                   // arguments 1 and 100. Only the list in the returned result is checked.
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   for(CategoryInfo cat : builtCategories.getList()){
 	               // With shared descriptors disallowed, every returned category must report none;
 	               // the first one that does fails the test.
 	               if(!categoryParams.isAllowSharedDescriptors()){
                           Assert.assertTrue(!cat.hasSharedDescriptors());
                       }
                       System.out.println(cat.toJSON_Formatted());
                       // Names are collected in the sorted order and printed once after the loop.
                       names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}
	
	
	@Test
	public final void test_tl_BLD_INC_prebuilt_TLTL_links() {
   	   String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_221116";
 	   // Unlike test_tl_BLD_INC, no links are written here, so the build runs on the repository as
 	   // it stands after clearCategoryStore.
 	   clearCategoryStore(repository);
 	   
 	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           categoryParams.setSemanticsAlgorithm(true);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setStartFromUnused(false);
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setSemanticsAlgorithm(false);
           categoryParams.setGeneralizeWStar(false);
           categoryParams.setMaxTopLevelCats(30);
           
           // Four allowed type names are added: the three Unknown_+_ variants and plain Unknown.
           // These are the same type names the links in test_tl_BLD_INC carry.
           categoryParams.addAllowedTypeName("Unknown_+_Negative");
           categoryParams.addAllowedTypeName("Unknown_+_Positive");
           categoryParams.addAllowedTypeName("Unknown_+_Contextual");
           categoryParams.addAllowedTypeName("Unknown");
		   
		   try{
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               // The top-level count is only printed here and not asserted.
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   for(CategoryInfo cat : builtCategories.getList()){
 	               if(!categoryParams.isAllowSharedDescriptors()){
                           Assert.assertTrue(!cat.hasSharedDescriptors());
                       }
                       System.out.println(cat.toJSON_Formatted());
                       names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}
	
	@Test
	public final void test_tl_BLD_INC_Features() {
   	   String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_081216_Features";
	   // Uses the same base settings as test_tl_BLD_INC_prebuilt_TLTL_links, but with a different
	   // repository and a different list of allowed types.
	   clearCategoryStore(repository);
	   
	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           categoryParams.setSemanticsAlgorithm(true);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setStartFromUnused(false);
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setSemanticsAlgorithm(false);
           categoryParams.setGeneralizeWStar(false);
           categoryParams.setMaxTopLevelCats(30);
           
           // Eleven allowed type names are added: ten combine Features with other labels in either
           // position, and the last is plain Features.
           categoryParams.addAllowedTypeName("Features_+_NegativeFeeling_+_Unknown");
           categoryParams.addAllowedTypeName("Features_+_Positive");
           categoryParams.addAllowedTypeName("Features_+_Negative");
           categoryParams.addAllowedTypeName("Unknown_+_Positive_+_Features");
           categoryParams.addAllowedTypeName("Features_+_Uncertain");
           categoryParams.addAllowedTypeName("Features_+_PositiveFunctioning");
           categoryParams.addAllowedTypeName("Features_+_NegativeAttitude");
           categoryParams.addAllowedTypeName("Unknown_+_Negative_+_Features");
           categoryParams.addAllowedTypeName("Features_+_Contextual");
           categoryParams.addAllowedTypeName("Features_+_Positive_+_Products");
           categoryParams.addAllowedTypeName("Features");
		   
		   try{
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   for(CategoryInfo cat : builtCategories.getList()){
 	               if(!categoryParams.isAllowSharedDescriptors()){
                           Assert.assertTrue(!cat.hasSharedDescriptors());
                       }
                       System.out.println(cat.toJSON_Formatted());
                       names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}
	
	
	@Test
	public final void test_tl_BLD__prebuilt_TLTL_links_Backslashes() {
   	   String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_music_TL_backslash";
 	   // The settings and allowed types match test_tl_BLD_INC_prebuilt_TLTL_links; only the
 	   // repository differs.
 	   clearCategoryStore(repository);
 	   
 	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           categoryParams.setSemanticsAlgorithm(true);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setStartFromUnused(false);
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setSemanticsAlgorithm(false);
           categoryParams.setGeneralizeWStar(false);
           categoryParams.setMaxTopLevelCats(30);
           
           categoryParams.addAllowedTypeName("Unknown_+_Negative");
           categoryParams.addAllowedTypeName("Unknown_+_Positive");
           categoryParams.addAllowedTypeName("Unknown_+_Contextual");
           categoryParams.addAllowedTypeName("Unknown");
		   
		   try{
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   // This loop only prints and collects names, with no shared-descriptor assertion
                   // and no count check. The test fails only if a CategoryAPIException is thrown.
                   for(CategoryInfo cat : builtCategories.getList()){
                       System.out.println(cat.toJSON_Formatted());
                       names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}
	
	@Test
	public final void test_tl_BLD_Defect_77879() {
   	   // Each \\ in the Java literal is a single backslash in the path at runtime.
   	   String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_77879";
 	   clearCategoryStore(repository);
 	   
 	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           // Here the semantics algorithm is set only once, to false, and StartFromUnused is also
           // set once. The earlier tests set each of these twice.
           categoryParams.setSemanticsAlgorithm(false);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setGeneralizeWStar(false);
           categoryParams.setMaxTopLevelCats(30);
           // This test and the next set a topic type name and a maximum element count, which no
           // earlier test sets.
           categoryParams.setTopicTypeName("<Component>");
           
           categoryParams.addAllowedTypeName("Component_+_ActionPerformed");
           // Together with setMinElementsPerCat(2) above, the per-category element limits are 2 at
           // least and 10000 at most.
           categoryParams.setMaxElementsPerCat(10000);
           

		   
		   try{
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   // i exists only so that just the first category is printed. i++ == 0 compares
                   // the old value, so it is true for the first category (0) and false for every
                   // later one (1, 2, ...).
                   int i =0;
                   for(CategoryInfo cat : builtCategories.getList()){
                       if(i++ == 0)System.out.println(cat.toJSON_Formatted());
 	               // The shared-descriptor assertion still runs for every category, whether or not
 	               // it was printed.
 	               if(!categoryParams.isAllowSharedDescriptors()){
                           Assert.assertTrue(!cat.hasSharedDescriptors());
                       }
 	               names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}
	
	@Test
	public final void test_tl_BLD_Defect_135() {
   	   String repository = "/Users/jdoe/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect_135";
 	   clearCategoryStore(repository);
 	   
 	   //Build categories
	   CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
           categoryParams.setUsePatterns(true);
           categoryParams.setInclusionAlgorithm(true);
           // The semantics algorithm stays on in this test, since this is its only setting here,
           // whereas the test above turns it off.
           categoryParams.setSemanticsAlgorithm(true);
           categoryParams.setMinElementsPerCat(2);
           
           categoryParams.setAllowSharedDescriptors(false);
           categoryParams.setStartFromUnused(true);
           categoryParams.setGeneralizeWStar(false);
           categoryParams.setMaxTopLevelCats(30);
           // A topic type name is set, but no allowed type names are added, unlike the test above,
           // which adds one.
           categoryParams.setTopicTypeName("<Unknown>");
           categoryParams.setMaxElementsPerCat(10000);
           

		   
		   try{
	               System.out.println(categoryParams.toJSON_formatted());
        	       BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
	               System.out.println("Built "+buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
                   GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
                   SortFieldParamValue sortField = categoryParams.isGeneralizeWStar() ? SortFieldParamValue.nbDescriptorsGenR: SortFieldParamValue.nbDescriptorsR;
                   getCatsConfig.setSortField(sortField);
                   getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
                   PagedResult<CategoryInfo>  builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
                   List<String> names = new ArrayList<String>();
                   // This is the same first-only printing as in the test above: only the category
                   // seen while i is 0 is written out as JSON.
                   int i =0;
                   for(CategoryInfo cat : builtCategories.getList()){
                       if(i++ == 0)System.out.println(cat.toJSON_Formatted());
 	               if(!categoryParams.isAllowSharedDescriptors()){
                           Assert.assertTrue(!cat.hasSharedDescriptors());
                       }
 	               names.add(cat.getName());
                   }
                   System.out.println("Top-level category names:"+names);
		 }catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		    }

		
	}

}
