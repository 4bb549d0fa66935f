/*
 * Runs the Lucene-backed category API end to end against category stores on disk. Each test resets
 * a store, builds CategoryInfo trees in memory and writes them through create, update, move,
 * merge, flatten, delete or descriptor calls. It then reads them back with getCategory,
 * getCategories, getSubcategories, getRootCategory or searchCategories and asserts on names, ids,
 * order and direct or recursive counts. setUp runs before every test, resetting the default store
 * and filling one shared read configuration. Most tests catch CategoryAPIException and print it,
 * so their outcome rests on their assertions and on fail calls.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.PerfTimer;
import com.ibm.spss.textanalytics.utils.RandomString;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class CategoryBuilderAPITest_CRUD {

	/**
	 * Store path used by clearStore and by most calls. Several tests assign a different path
	 * before resetting. JUnit 4 builds a fresh instance of the class for each test method, so such
	 * a reassignment lasts only for that one test.
	 */
	String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_031016";
	
	/**
	 * A single API object serves every call in a test, including the reset done by clearStore.
	 * Tests that reset a different repository call clearStore on this object directly, and those
	 * resets do not update the root field.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Holds the category returned by the last clearStore. Tests pass its id to getSubcategories to
	 * list the top-level categories of the freshly reset store. It stays null until a reset has
	 * succeeded, so it is only read after clearStore has run.
	 */
	CategoryInfo root = null;
	/**
	 * Shared read configuration that setUp fills before each test. Reads that use it get direct
	 * and recursive subcategory counts, descriptor counts, descriptors, nested subcategories and
	 * their ids. Results are ordered by recursive descriptor count, largest first, which later
	 * index-based assertions depend on.
	 */
	CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

	/**
	 * This resets the store and keeps the returned root, whose id is used to list top-level
	 * categories. If the reset throws, the calling test fails.
	 */
	private void clearStore(){
		try {
			root = api.clearStore(repository);		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			// fail ends the test at once. No test can then run on a store whose reset threw, or
			// with a root left null or left over from an earlier reset.
			fail("Could not clear the category store");
		}
	}

	@Before
	public void setUp() throws Exception {
		// The reset comes before the config setters, so every test starts with an empty store at
		// the default path. Tests that point repository elsewhere reset again themselves after the
		// reassignment.
		clearStore();
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);	
		// With this sort, the first element of a result is the category whose whole subtree holds
		// the most descriptors. For example, in the meals tree, "roll over meals" (2 recursive)
		// comes before "home meals" (1). test_getSubcategories_2 asserts exactly that order.
		getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);		

	}

	@Test 
	/**
	 * CategoryStore is NOT created on disk before trying to create a new category
	 */
	final public void test_createCategory_STORE_NOT_CREATED() {
		// The path is expected to hold no category store. The test has no assertion, and an
		// exception from createCategory is only printed, so it passes whether creation fails or
		// not. Its output shows how the API reports a missing store.
		String nonExistantRepository = "C:/Users/devuser/tmp/test";	
		CategoryInfo toto = new CategoryInfo("toto");
		try {
			@SuppressWarnings("unused")
			CategoryInfo _toto = api.createCategory(nonExistantRepository, toto);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_getTypes(){
		// Reads types from an existing extraction instead of the reset store. The expected type
		// strings come from the content of that repository.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_TLA_260416";
		try {
			List<String> terms = new ArrayList<String>();
			terms.add("music");
			terms.add("60gb");
			terms.add("ludwig van");
			// The last term holds a backslash before a comma and a trailing space. It exercises
			// how escaped separators reach the type lookup.
			terms.add("backslash\\,comma ");
			List<String> types = api.getTypes(repository, terms);
			System.out.println(types);
			// The assertion expects one type per input term, in the same order as the terms. The
			// last, escaped term has no known type, so its slot is null and prints as "null" in
			// the list's string form.
			assertTrue(api.getTypes(repository, terms).toString().equals("[Unknown, Weights-Measures, Person, null]"));
			
			// Serializes the same terms as a JSON array, then parses the text back and prints both
			// forms. This shows how the escaped comma and the trailing space survive a JSON round
			// trip. Nothing here is asserted.
			JSONArray jsonarray = new JSONArray();
			for(String term : terms){
				jsonarray.add(term);
			}
			String json = jsonarray.serialize();
			System.out.println (jsonarray.serialize());

			JSONArray jsonarray2 = (JSONArray) JSON.parse(json);
			System.out.println(jsonarray2);
		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_getDescriptors(){

		clearStore();
		// The descriptors are given deliberately out of alphabetical order. The paging assertions
		// below can then tell stored order apart from sorted order.
		CategoryInfo cat = new CategoryInfo("abc",Arrays.asList("c","a","b","e","d"));
        
        try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			// This checks the object passed in, not the returned copy. It expects createCategory
			// to write the new id back onto the CategoryInfo it was given.
			assertTrue(cat.getId() != null);
			// Now GET category and read its descriptors page by page
			_cat = api.getCategory(repository, cat.getId(), getTopLevelCatsConfig);
			// getDescriptors takes a page number and then a page size. Page 2 of size 3 holds
			// items 4 and 5 of the five stored descriptors, [e, d]. Page 1 holds [c, a, b]. This
			// shows descriptors keep insertion order rather than being sorted.
			PagedResult<CategoryBuilderAPI.DescriptionString> result = api.getDescriptors(repository, _cat.getId() , 2, 3);
			assertTrue(result.getList().toString().equals("[e, d]"));
			result = api.getDescriptors(repository, _cat.getId() , 1, 3);
			assertTrue(result.getList().toString().equals("[c, a, b]"));
			System.out.println(result.getList());
			// Prints the JSON form of a single DescriptionString element for inspection only.
			System.out.println(result.getList().get(0).toJSON());
			
		} catch (CategoryAPIException e) {

			e.printStackTrace();
            
		} 
        
	}
	
	@Test 
	final public void test_moveDescriptors(){

		clearStore();
		CategoryInfo catABC = new CategoryInfo("ABC",Arrays.asList("c","a","b"));        
		CategoryInfo catDEF = new CategoryInfo("DEF",Arrays.asList("f","e","d"));
        
        try {
			CategoryInfo _catABC = api.createCategory(repository, catABC);
			CategoryInfo _catDEF = api.createCategory(repository, catDEF);
			// move "c" and "b"
			List<String> descriptorsToMove = new ArrayList<String>();
			descriptorsToMove.add("c");
			descriptorsToMove.add("b");
			// moveDescriptors takes the source id, the descriptors to move and the target id. The
			// assertions expect the moved descriptors to be appended after the target's own
			// descriptors, in list order. That gives [f, e, d, c, b] for DEF and leaves only [a]
			// in ABC.
			api.moveDescriptors(repository, _catABC.getId(), descriptorsToMove, _catDEF.getId());
			// Now GET category and test if we find c and b in catDEF and only a in catABC
			_catABC = api.getCategory(repository, _catABC.getId(), getTopLevelCatsConfig);
			assertTrue(_catABC.getDescriptors().toString().equals("[a]"));
			_catDEF = api.getCategory(repository, _catDEF.getId(), getTopLevelCatsConfig);
			assertTrue(_catDEF.getDescriptors().toString().equals("[f, e, d, c, b]"));
			System.out.println(_catDEF.toJSON_Formatted());
		} catch (CategoryAPIException e) {

			e.printStackTrace();
            
		} // catch
        
	}
	
	@Test 
	final public void test_createCategoryStore(){
		try {
			String tempRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/test";
			// Deletes the category folder of the temporary repository first. createCategoryStore
			// then builds a store where none exists, and the following createCategory proves the
			// new store accepts writes.
			FileUtils.deletePath(tempRepository + File.separator + "category", true);
			api.createCategoryStore(tempRepository);
			// The String overload takes a parent id. An empty string creates a top-level category
			// with a generated default name, as test_createCategory shows.
			CategoryInfo cat = api.createCategory(tempRepository ,"");
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} // catch
	}

	@Test 
	final public void test_createCategory_2(){
        
        try {
    		String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
    		// Resets a different repository directly on the API, so the root field keeps the value
    		// from setUp. Later steps here do not use root.
    		api.clearStore(myRepository);
    		CategoryInfo persons = new CategoryInfo("Persons",Arrays.asList("<Person>"));
    		CategoryInfo _persons = api.createCategory(myRepository, persons);
    		// close runs between the two creates. The second create must still see the first
    		// Persons category and report the clash.
    		api.close();

    		persons = new CategoryInfo("Persons",Arrays.asList("person"));
    		CategoryInfo _persons2 = api.createCategory(myRepository, persons);
    		// A name clash is not raised as an exception. It comes back on the returned object
    		// through getError. This holds even though the second Persons has a different
    		// descriptor.
    		assertTrue(_persons2.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
    		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}


	@Test 
	final public void test_createCategory_fromCategoryInfo(){
        clearStore();
        try {
			CategoryInfo toto = new CategoryInfo("toto");
			CategoryInfo _toto = api.createCategory(repository, toto);
			// Passing toto's id as the parent creates a default-named child under toto. That child
			// is the "New Category" the assertions below find.
			CategoryInfo newCat = api.createCategory(repository, _toto.getId());
			CategoryInfo titi = new CategoryInfo("titi");
			// Setting parentId before creation places titi under the new child. This gives three
			// levels: toto, then New Category, then titi.
			titi.setParentId(newCat.getId());
			api.createCategory(repository, titi);
			
			// Now get the Categories from server
			PagedResult<CategoryInfo> toplevelCats = api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			for(CategoryInfo _cat : toplevelCats.getList()) {
				System.out.println(_cat.toJSON_Formatted());
			}		
			// Serializes the whole page to JSON and rebuilds a PagedResult of CategoryInfo from
			// the parsed object. The tree assertions below therefore run on the rebuilt copy and
			// also prove that parentId and nested subcats survive serialization.
			String jsonString = toplevelCats.toJSON();
			System.out.println(jsonString);

			JSONObject entries = (JSONObject) JSON.parse(jsonString);
			PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(CategoryInfo.class,entries);
			List<CategoryInfo> cats = result.getList();

			// Only toto is top-level, since New Category and titi were both created with a parent.
			assertTrue( "Expect just one toplevel cat (Toto)" , cats.size() == 1 );
			
			for(CategoryInfo _cat : cats) {
				System.out.println(_cat);
				// See if Toto has subcat titi
				assertTrue("Expect Toto to have subcat New Cat", _cat.getSubcats().size() == 1 );
				CategoryInfo _newCat = _cat.getSubcats().get(0);
				assertTrue(_newCat.getParentId().equals(_cat.getId()));
				assertTrue("Expect NewCat to have subcat Titi", _newCat.getSubcats().get(0).getParentId().equals(_newCat.getId()));
				System.out.println(_cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} // catch
	}
	
	@Test 
	final public void test_createCategory_fromCategoryInfo_comma(){
        clearStore();
        try {
			CategoryInfo toto = new CategoryInfo("toto");
			// The term mixes a comma, a hyphen and a backslash-escaped closing parenthesis.
			// addDescriptorAsTerm must store it as a single descriptor.
			toto.addDescriptorAsTerm("1,2-b\\) pyridine");
			api.createCategory(repository, toto);
			// Now get the Categories from server
			PagedResult<CategoryInfo> toplevelCats = api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			for(CategoryInfo _cat : toplevelCats.getList()) {
				System.out.println(_cat.toJSON_Formatted());
				// One descriptor means the comma did not split the term into two descriptors.
				assertTrue(_cat.getNbDescriptors() == 1);
				// The stored text must equal the input exactly. No backslash may be added before
				// the comma, and the existing backslash before the parenthesis must stay.
				assertTrue("Do not expect backslash before comma", _cat.getDescriptors().toString().equals("[1,2-b\\) pyridine]"));
			}		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}


	
	
	@Test 
	final public void test_createCategories(){
        clearStore();
        try {

        	// first add persons made up as a term
    		CategoryInfo persons = new CategoryInfo("Persons",Arrays.asList("<Person>"));
    		// Persons is created on its own first, so the Persons entry in the batch below clashes
    		// by name with an existing category.
    		api.createCategory(repository, persons);
        	
    		List<CategoryInfo> categoriesToCreate = new ArrayList<CategoryInfo>();
    		categoriesToCreate.add(new CategoryInfo("Vegetables",Arrays.asList("vegetable")));
    		categoriesToCreate.add(new CategoryInfo("Persons",Arrays.asList("<Person>")));
    		categoriesToCreate.add(new CategoryInfo("Fruit",Arrays.asList("fruit")));
    		categoriesToCreate.add(new CategoryInfo("BlahBlah",Arrays.asList("blahblah")));


    		// createCategories returns one entry per input, each carrying its own error state. One
    		// clash does not stop the other categories in the batch from being created.
    		List<CategoryInfo> createdCats = api.createCategories(repository, categoriesToCreate);
    		
    		for(CategoryInfo cat : createdCats){
    			if(cat.getName().equals("Persons")){
    				// Only the Persons entry must carry DUPLICATE_CATEGORY_NAME. Every other entry
    				// must have a null error, showing errors are reported per category.
    				assertTrue(cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
    			}
    			else{
    				assertTrue(cat.getError() == null);
    			}
    			System.out.println(cat.toJSON_Formatted());
     		}
		        		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}

	@Test 
	final public void test_createCategory_ForceInOuts(){
		// Uses a store kept apart for force-in categories, and clearStore then resets that store
		// rather than the default one.
		repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_testForceIns";
		
		clearStore();
        try {
    		CategoryInfo tunes = new CategoryInfo("Tunes",Arrays.asList("tunes"));
    		CategoryInfo _tunes = api.createCategory(repository, tunes);
    		
    		// Builds a FORCEIN-sorted container under Tunes. It holds one FORCEIN child that names
    		// a document through setDocId. Both are written by the single createCategory call on
    		// the container, which also writes nested subcats.
    		CategoryInfo forceIns = new CategoryInfo("Force Ins");
    		forceIns.setParentId(_tunes.getId());
    		forceIns.setSort(AbstractCategory.CategorySort.FORCEIN);
    		CategoryInfo forceInDocCat = new CategoryInfo("245");
    		forceInDocCat.setDocId("245");
    		forceInDocCat.setSort(AbstractCategory.CategorySort.FORCEIN);
    		forceIns.addSubcat(forceInDocCat);
    		forceInDocCat.setParentId(forceIns.getId());
    		CategoryInfo _forceIns = api.createCategory(repository, forceIns);

    		
    		// Now get the Categories from server
			PagedResult<CategoryInfo> toplevelCats = api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			for(CategoryInfo _cat : toplevelCats.getList()) {
				System.out.println(_cat.toJSON_Formatted());
			}		
    		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}


    @Test 
    /**
     * Add a category and get root category, to test it has one subcat - call it "Apple"
     * then add a second category and get again Root, and test that Root has 2 subcats - Orange and Apple
     */
    final public void test_getRootSubCatIds(){
               
        try {
    		String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
    		// Resets another repository directly, so root is not updated. The root category is
    		// fetched below with getRootCategory instead.
    		api.clearStore(myRepository);

    		CategoryInfo apple = new CategoryInfo("Apple",Arrays.asList("apple"));
    		CategoryInfo _apple = api.createCategory(myRepository, apple);


    		// Asks only for subcategory ids. The assertions count top-level categories through
    		// getSubcatIds without loading their contents.
    		GetCategoriesConfig configRoot = new GetCategoriesConfig();
    		configRoot.setShowSubcats(false);
    		configRoot.setShowSubcatIds(true);
    		configRoot.setShowNbSubcatsR(false);
    		configRoot.setShowDescriptors(false);
    		configRoot.setShowNbDescriptorsR(false);    				
    		
    		CategoryInfo _root = api.getRootCategory(myRepository,configRoot);
    		// After one create the root lists exactly one id, and after the second, two. Each
    		// top-level category is linked to the root as soon as it is created.
    		assertTrue(_root.getSubcatIds().size() == 1);
    		
    		CategoryInfo orange = new CategoryInfo("Orange",Arrays.asList("orange"));
    		CategoryInfo _orange = api.createCategory(myRepository, orange);
    		_root = api.getRootCategory(myRepository,configRoot);
    		assertTrue(_root.getSubcatIds().size() == 2);

    		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}


	@Test 
	/**
	 * Renaming a category to an existing name should return a duplicate name error
	 */
	final public void test_createUpdateWithNameClash(){
		String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
        
        try {
    		api.clearStore(myRepository);
    		CategoryInfo apple = new CategoryInfo("Apple",Arrays.asList("apple"));

    		CategoryInfo _apple = api.createCategory(myRepository, apple);
    		// Fruit reuses the descriptor apple. A descriptor may appear in more than one
    		// category, and the clash tested below concerns names only.
    		CategoryInfo fruit = new CategoryInfo("Fruit",Arrays.asList("apple"));
    		CategoryInfo _fruit = api.createCategory(myRepository, fruit);
    		String fruitId = _fruit.getId();
    		
    		// Try renaming fruit as Apple and try updating category
    		String newName = "Apple";
    		List<String> descriptors = _fruit.getDescriptors();
    		// The expanded updateCategory takes id, name, label, code, annotation and descriptors
    		// in that order. Renaming Fruit to Apple, which already exists, must come back with
    		// DUPLICATE_CATEGORY_NAME on the result.
    		CategoryInfo renamedCat = api.updateCategory(myRepository, fruitId, newName, "", "", "", descriptors);
    		assertTrue(renamedCat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
    		
    		// Now delete Fruit
    		List<String> catsToDelete = new ArrayList<String>();
    		catsToDelete.add(fruitId);
    		// delete takes a list of ids, and here Fruit is the only one.
    		api.delete(myRepository, catsToDelete);
    		
    		GetCategoriesConfig configRoot = new GetCategoriesConfig();
    		configRoot.setShowSubcats(true);
    		configRoot.setShowSubcatIds(true);
    		configRoot.setShowNbSubcatsR(false);
    		configRoot.setShowDescriptors(false);
    		configRoot.setShowNbDescriptorsR(false);    		
    		
    		CategoryInfo _root = api.getRootCategory(myRepository,configRoot);
    		// After the delete the root shows subcats, and its first and only subcategory must be
    		// Apple. This shows the failed rename did not change Apple or leave a second Apple
    		// behind.
    		assertTrue("Expect to find  the Apple category", _root.getSubcats().get(0).getName().equals("Apple"));
    		assertTrue("Expect to find  ONLY the Apple category", _root.getSubcatIds().size() == 1);
    		
    		api.close();
    	} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} // catch
	}

	
	@Test 
	final public void test_updateCategory(){
        clearStore();

        CategoryInfo cat = new CategoryInfo("Apple",Arrays.asList("apple"));
        CategoryInfo pear = new CategoryInfo("Pear",Arrays.asList("pear"));

        try {
        	
        	// Add pear to test
        	// Then we should get DUPLICATE_CATEGORY_NAME when rename a category as Pear 
        	api.createCategory(repository, pear);
        	
        	CategoryInfo _cat = api.createCategory(repository, cat);
        	_cat.setAnnotation("blah blah");
        	_cat.setLabel("coucou");
        	// The object overload writes the label and annotation set on the object. The returned
        	// copy must carry both values.
        	CategoryInfo __cat = api.updateCategory(repository, _cat);

        	System.out.println(__cat.toJSON_Formatted());
        	assertTrue(__cat.getLabel().equals("coucou"));
        	assertTrue(__cat.getAnnotation().equals("blah blah"));

        	// These two renames, away from Apple and back to it, are only printed. The name check
        	// is asserted only for Pear, a name held by another category.
        	_cat.setName("A new name");
        	__cat = api.updateCategory(repository, _cat);
        	System.out.println(__cat.toJSON_Formatted());

        	_cat.setName("Apple");
        	__cat = api.updateCategory(repository, _cat);
        	System.out.println(__cat.toJSON_Formatted());

        	_cat.setName("Pear");
        	__cat = api.updateCategory(repository, _cat);
        	// Renaming to Pear must return DUPLICATE_CATEGORY_NAME on the result, for the object
        	// overload here and for the expanded overload further down.
        	assertTrue(__cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
        	System.out.println(__cat.toJSON_Formatted());


        	// Passes the original Apple object's code and descriptors with new name, label and
        	// annotation values, through the overload that takes each field separately.
        	__cat = api.updateCategory(repository, _cat.getId(), "Updated Name","Updated label", cat.getCode(), "Updated", cat.getDescriptors());
        	System.out.println(__cat.toJSON_Formatted());
        	
        	__cat = api.updateCategory(repository, _cat.getId(), "Pear","Updated label", cat.getCode(), "Updated", cat.getDescriptors());
        	assertTrue(__cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);


        	
		} catch (CategoryAPIException e) {
			e.printStackTrace();
        } // catch

	}

	@Test 
	final public void test_updateCategory_Performance(){
		// Points to a large copied session store. clearStore resets that store, and the update
		// timing below runs against it.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_IRS_2003_33k - Copy";
        clearStore();

        // The single descriptor is a bracketed expression combining type references with and/or
        // operators. Parsing it is part of the timed update.
        CategoryInfo myCat = new CategoryInfo("CorporateLife_Neg",Arrays.asList("[<CorporateLife> & (<Negative> | <NegativeBudget> | more)]"));

        try {
        	
        	CategoryInfo _myCat = api.createCategory(repository, myCat);
        	long start = System.currentTimeMillis();
        	// The update sends the just-created category back unchanged, yet the result must
        	// report isModified. The clock is read after that check, so the 100 ms limit covers
        	// the update and the assertion together.
        	CategoryInfo myCatUpdated = api.updateCategory(repository, _myCat);
        	assertTrue(myCatUpdated.isModified());
        	long end = System.currentTimeMillis();
        	System.out.println(myCatUpdated.toJSON_Formatted());
        	System.out.println("Updated in " + (end - start) + " msec");
        	assertTrue("Expect less than 100 msec" , (end-start) < 100);
        	
		} catch (CategoryAPIException e) {
			e.printStackTrace();
        } // catch

	}

	/**
	 * format the creation time of a new category as a date
	 */
	@Test 
	final public void test_createCategory_annotationDate(){
		
		clearStore();
		
		try {
			CategoryInfo cat1 = api.createCategory(repository, "");
			// getCreationTime returns a long that is passed to Date, so it is read as milliseconds
			// since the epoch.
			long creationTime = cat1.getCreationTime();
			System.out.println("Creation time: " + cat1.getCreationTime());
			// DateFormat.getInstance formats in the short date and short time style of the default
			// locale. The printed text therefore differs between machines, and nothing is asserted
			// on it.
			String annotation = DateFormat.getInstance().format(new Date(creationTime));
			System.out.println("Creation time: " + annotation);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_createCategory(){
		
		clearStore();
		
		try {
			CategoryInfo cat1 = api.createCategory(repository, "");
			CategoryInfo cat2 = api.createCategory(repository, "");
			CategoryInfo cat3 = api.createCategory(repository, "");
			assertTrue(cat1 != null && cat2 != null );
			// Default names take a numeric suffix when the plain name is taken. The first three
			// creates give "New Category", "New Category1" and "New Category2".
			assertTrue(cat1.getName().equals("New Category")) ;
			assertTrue(cat2.getName().equals("New Category1")) ;
			assertTrue(cat3.getName().equals("New Category2")) ;
			// Renames the second default category to "New Category11" so that the next default
			// name shows how the suffix is chosen.
			api.renameCategory(repository, cat2.getId(), "New Category11", "", "An annotation")  ;
			CategoryInfo cat4 = api.createCategory(repository, "");
			// The assertion expects the next suffix to be one past the highest one in use. With 11
			// present the name is "New Category12", not a reused 1 or 3.
			assertTrue(cat4.getName().equals("New Category12")) ;
			// cat4's id is passed as the parent, so cat5 becomes its child. Its JSON form must
			// then carry a non-null parentId.
			CategoryInfo cat5 = api.createCategory(repository, cat4.getId()  );
			JSONObject cat5json = (JSONObject) cat5.toJSONObject();
			assertTrue("Expect non-null parentId in JSON", cat5json.get("parentId") != null);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	
	@Test 
	/**
	 * creates a category structure of 
	 * ParentCategory
	 * | toto
	 *   |  titi
	 *      | subcat of titi
	 */
	final public void test_createCategory_catTree(){
		
		clearStore();
		
		try{
            CategoryInfo parent = new CategoryInfo("ParentCategory");
            CategoryInfo _parent = api.createCategory(repository, parent);            

            CategoryInfo toto = new CategoryInfo("Toto");
            toto.addDescriptorAsTerm("toto");
            CategoryInfo titi = new CategoryInfo("Titi");
            titi.addDescriptorAsTerm("titi");
            CategoryInfo subcatOfTiti = new CategoryInfo("SubcatOfTiti");
            subcatOfTiti.addDescriptorAsTerm("titi2");
            // The three-level tree is assembled in memory. Only toto gets a parentId, the stored
            // id of ParentCategory, so the whole subtree is written under it in one createCategory
            // call.
            titi.addSubcat(subcatOfTiti);
            toto.addSubcat(titi);
            toto.setParentId(_parent.getId());
            // Round-trips toto through toJSONObject and the JSONObject constructor and prints the
            // copy. That constructor can throw DescriptorParseException, which is why the test
            // catches it.
            JSONObject catObj = (JSONObject) toto.toJSONObject();
            CategoryInfo _catInfo = new CategoryInfo(catObj);
            System.out.println(_catInfo.toJSON_Formatted());
            api.createCategory(repository, toto);
			// Now get the Categories from server
			PagedResult<CategoryInfo> toplevelCats = api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			for(CategoryInfo _cat : toplevelCats.getList()) {
				System.out.println(_cat.toJSON_Formatted());
			}			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		} 
	}

	@Test 
	final public void test_createCategory_3(){
		
		clearStore();
		
		int maxEmptyCats = 100;

		try{
			long start = System.currentTimeMillis();
			// Each pass creates one empty, default-named top-level category through the parent-id
			// overload with an empty id.
			for (int i =0; i< maxEmptyCats;i++ ){
				@SuppressWarnings("unused")
				CategoryInfo catInfo = new CategoryInfo("Category" + i ,Arrays.asList("desc" + i));
				api.createCategory(repository,"");
				System.out.println(i + " ");
			}
			long time = System.currentTimeMillis() - start;
			// Integer division truncates. For example, 250 ms total for 100 categories reports 2
			// ms per category.
			long mSecPerCat = time / maxEmptyCats;

			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);

			// Sort by num descriptors
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);

			// The page size exceeds the number of categories, so one page covers them all.
			int _perPage = 1000000;
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			// getTotalElem counts every top-level category matching the query, not only those on
			// the page. It must equal the 100 created.
			int nbTopLevelCats = topLevelCategories.getTotalElem();
			System.out.println(nbTopLevelCats + " top-level cats created in " + time + "msec ie " + mSecPerCat + " mSec/cat");
			assertTrue(nbTopLevelCats == maxEmptyCats);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_addDescriptors(){
        clearStore();
        
        try {
			CategoryInfo cat1 = api.createCategory(repository, "");
			List<String> toAdd = new ArrayList<String>();
			toAdd.add("apple"); toAdd.add("orange"); toAdd.add("lemon"); toAdd.add("grapefruit");
			// Descriptors are appended to the end of the category's list, giving four after the
			// first call.
			api.addDescriptors(repository, cat1.getId(), toAdd);
			CategoryInfo _cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());			
			assertTrue(_cat.getNbDescriptors() == 4);
			// Add a duplicate and check it is counted as well
			toAdd = new ArrayList<String>();
			toAdd.add("grapefruit");
			// Adding grapefruit a second time raises the count to 5. The store keeps repeated
			// descriptors, so descriptors behave as a list, not a set.
			api.addDescriptors(repository, cat1.getId(), toAdd);
			_cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());						
			assertTrue(_cat.getNbDescriptors() == 5);
			// Add two more at position 1
			toAdd = new ArrayList<String>();
			toAdd.add("more apples"); toAdd.add("even more apples");
			// The overload with an index inserts the new descriptors at position 1. Two more bring
			// the count to 7.
			api.addDescriptors(repository, cat1.getId(), 1, toAdd);
			_cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());			
			assertTrue(_cat.getNbDescriptors() == 7);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}


	@Test 
	final public void test_removeDescriptors(){
        clearStore();
        
        try {
			CategoryInfo cat1 = api.createCategory(repository, "");
			List<String> toAdd = new ArrayList<String>();
			toAdd.add("apple"); toAdd.add("orange"); toAdd.add("lemon"); toAdd.add("grapefruit");
			api.addDescriptors(repository, cat1.getId(), toAdd);
			CategoryInfo _cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());			
			assertTrue(_cat.getNbDescriptors() == 4);
			// Remove orange and grapefruit
			List<String> toRemove = new ArrayList<String>();
			toRemove.add("orange");
			toRemove.add("grapefruit");
			// Removing orange and grapefruit from [apple, orange, lemon, grapefruit] leaves
			// [apple, lemon]. Position 1 is then lemon, which shows the survivors keep their
			// relative order.
			api.removeDescriptors(repository, cat1.getId(), toRemove);
			_cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());						
			assertTrue(_cat.getNbDescriptors() == 2);
			assertTrue(_cat.getDescriptors().get(1).equals("lemon"));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	@Test 
	/**
	 * 250 descriptors, removing 245 of them
	 */
	final public void test_removeDescriptors_PERFORMANCE(){
        clearStore();
        
        try {
			CategoryInfo cat1 = api.createCategory(repository, "");
			List<String> toAdd = new ArrayList<String>();
			// Builds 250 distinct descriptors, apple_0 to apple_249, and then queues the first 245
			// of them for removal.
			int maxDescriptors = 250;
			for(int i =0;i < maxDescriptors; i++){
				toAdd.add("apple_" + i);				
			}
			api.addDescriptors(repository, cat1.getId(), toAdd);
			CategoryInfo _cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());			
			// Remove all but the last 5
			List<String> toRemove = new ArrayList<String>();
			for(int i =0;i < maxDescriptors -5; i++){
				toRemove.add(toAdd.get(i));				
			}
			PerfTimer timer = new PerfTimer();timer.start();
			api.removeDescriptors(repository, cat1.getId(), toRemove);
			// Prints the elapsed time of the removal. secs receives a label that already embeds
			// the millisecond reading.
			System.out.println(timer.secs("Removed  " + toRemove.size() + " descriptors (" + timer.milliSecs("" )));
			timer.clear();
			_cat = api.getCategory(repository, cat1.getId(), new GetCategoriesConfig());						
			// 250 added minus 245 removed leaves 5 descriptors.
			assertTrue(_cat.getDescriptors().size() == (toAdd.size() - toRemove.size()));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}


	@Test 
	/**
	 * CategoryStore is NOT created on disk before trying to get a category
	 */
	final public void test_getCategory_STORE_NOT_CREATED() {
				
		String nonExistantRepository = "C:/Users/devuser/directoryWhichDoesNotExist";
		try {
			// Both reads must return null, not throw, when the repository has no store. This
			// applies to the root and to an id that was never stored.
			CategoryInfo cat = api.getRootCategory(nonExistantRepository, getTopLevelCatsConfig);
			assertTrue(cat == null);
			cat = api.getCategory(nonExistantRepository, "ID_Which_DOES_NOT_EXIST", getTopLevelCatsConfig);
			assertTrue(cat == null);
	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_getRootCategory(){
		
		// Reads an existing session store without resetting it and prints its root using the
		// default configuration.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_categ_doubles";
		GetCategoriesConfig config = new GetCategoriesConfig();
        
        try {
			CategoryInfo cat = api.getRootCategory(repository, config);			
			System.out.println(cat.toJSON_Formatted());
					
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
		
	}

	@Test 
	/**
	 * Returns just NbSubcats in order to do bottom up testing from AUI index page
	 */
	final public void test_getRootCategory_STATS_ONLY(){
		
		String localRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_sortNbDocs";
		GetCategoriesConfig config = new GetCategoriesConfig();
		// Turns everything off except the direct and recursive subcategory counts. This is the
		// smallest root read, used to fetch statistics alone.
		config.setShowNbSubcats(true);
		config.setShowNbSubcatsR(true);
		config.setShowNbDescriptors(false);
		config.setShowNbAnnotationsR(false);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowDescriptors(false);
		config.setShowSubcats(false);
		config.setShowSubcatIds(false);
		config.setShowId(false);
		config.setShowParentId(false);
		config.setSortField(SortFieldParamValue.NONE);
		
		try {
			CategoryInfo cat = api.getRootCategory(localRepository, config);			
			System.out.println(cat.toJSON_Formatted());
			// The store holds 76 top-level categories. Direct and recursive counts are both 76, so
			// none of those categories has a subcategory of its own.
			assertTrue(cat.getNbSubcats() == 76 && cat.getNbSubcatsR()==76);
			// clearStore resets the field repository, not the local one above. The next two reads
			// therefore look at the emptied default store.
			this.clearStore();			
			cat = api.getRootCategory(repository, config);			
			System.out.println(cat.toJSON_Formatted());
			assertTrue(cat.getNbSubcats() == 0 && cat.getNbSubcatsR()==0);
			// Passing null as the id list deletes every category. On an already empty store the
			// root must still report zero.
			api.delete(repository, null);
			cat = api.getRootCategory(repository, config);
			System.out.println(cat.toJSON_Formatted());
			assertTrue(cat.getNbSubcats() == 0 && cat.getNbSubcatsR()==0);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
		
	}


	@Test 
	final public void test_getCategory(){
        clearStore();

        // The third constructor argument adds Pizza Crust as a nested subcategory. It is written
        // together with pizza in one createCategory call.
        CategoryInfo cat = new CategoryInfo("pizza",Arrays.asList("pizza","cheese pizza"),new CategoryInfo("Pizza Crust",Arrays.asList("deep-crust pizza","this-crust pizza")));
        
        try {
			api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			// Now GET category and test if we find pizza in there
			CategoryInfo _cat = api.getCategory(repository, cat.getId(), getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(cat.getId().equals(_cat.getId()));
			// Pizza holds 2 descriptors of its own. Adding Pizza Crust's 2 gives a recursive count
			// of 4.
			assertTrue(_cat.getNbDescriptors() == 2 &&  _cat.getNbDescriptorsR() == 4 );
			// With one child that has no children, the direct and recursive subcategory counts are
			// both 1.
			assertTrue(_cat.getNbSubcats() == 1 &&  _cat.getNbSubcatsR() == 1);
			assertTrue(_cat.getSubcatIds().size() == 1 && _cat.getSubcats().size() == 1);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);
			System.out.println(_cat.toJSON_Formatted());

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	@Test 
	final public void test_getSubcategories(){
        clearStore();

        CategoryInfo cat = new CategoryInfo("pizza",Arrays.asList("pizza","cheese pizza"),new CategoryInfo("Pizza Crust",Arrays.asList("deep-crust pizza","this-crust pizza")));
        
        try {
			api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			// Now GET subcategory and test if we find pizza in there
			CategoryInfo _cat = api.getCategory(repository, cat.getId(), getTopLevelCatsConfig);
			assertTrue(cat.getId().equals(_cat.getId()));
			
			// Lists the children of the root from clearStore, which are the top-level categories.
			// Only pizza is expected, because Pizza Crust was created as its child.
			PagedResult<CategoryInfo> res = api.getSubcategories(repository, root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(resList.get(0).getName().equals("pizza"));
			assertTrue(_cat.getNbDescriptors() == 2 &&  _cat.getNbDescriptorsR() == 4 );
			assertTrue(_cat.getNbSubcats() == 1 &&  _cat.getNbSubcatsR() == 1);
			assertTrue(_cat.getSubcatIds().size() == 1 && _cat.getSubcats().size() == 1);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_addSubcategories() {
        clearStore();

        CategoryInfo cat = new CategoryInfo("Pizza",Arrays.asList("pizza","cheese pizza"));
        
        try {
			api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			// Now GET subcategory and test if we find pizza in there
			CategoryInfo _cat = api.getCategory(repository, cat.getId(), getTopLevelCatsConfig);
			assertTrue(cat.getId().equals(_cat.getId()));
			// Now add pizza crust and pizza topping categories
			CategoryInfo subCat = new CategoryInfo("Pizza Crust",Arrays.asList("deep-crust pizza","this-crust pizza"));	
			// Both categories are first created as top-level categories, and addSubcategories then
			// moves them under Pizza.
			CategoryInfo _subCat = api.createCategory(repository, subCat);
			CategoryInfo subCat2 = new CategoryInfo("Pizza Topping",Arrays.asList("four seasons","other filling"));	
			CategoryInfo _subCat2 = api.createCategory(repository, subCat2);
			List<String> subcatIdsToAdd = new ArrayList<String>();
			subcatIdsToAdd.add(_subCat.getId());
			subcatIdsToAdd.add(_subCat2.getId());
			// addSubcategories reparents the listed categories under Pizza. The next read finds
			// Pizza as the only top-level category.
			api.addSubcategories(repository, _cat.getId(), subcatIdsToAdd);
			// Get top level cats and add test the Pizza cat
			PagedResult<CategoryInfo> res = api.getSubcategories(repository,  root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(resList.get(0).getName().equals("Pizza"));
			System.out.println(_cat.toJSON_Formatted());
			// 2 descriptors in Pizza plus 2 in each of its two subcats gives 6 recursive
			// descriptors.
			assertTrue(_cat.getNbDescriptors() == 2 &&  _cat.getNbDescriptorsR() == 6 );
			assertTrue(_cat.getNbSubcats() == 2 &&  _cat.getNbSubcatsR() == 2);
			assertTrue(_cat.getSubcatIds().size() == 2 && _cat.getSubcats().size() == 2);
			// Test first subcat (Pizza Crust)
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	

	@Test 
	final public void test_getSubcategories_2() {
        clearStore();

        // Builds meals (2 descriptors) with roll over meals (1), which itself contains roll over
        // meals from week (1), and home meals (1).
        CategoryInfo meals = new CategoryInfo("meals",Arrays.asList("value meals","theme meals")
        ,new CategoryInfo("roll over meals",Arrays.asList("roll over meals")
        ,new CategoryInfo("roll over meals from week",Arrays.asList("roll over meals from week")))
        ,new CategoryInfo("home meals",Arrays.asList("home meals")));

		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);
			// Now GET subcategory and test if we find Meals in there
			CategoryInfo _cat = api.getCategory(repository, meals.getId(), getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(meals.getId().equals(_cat.getId()));
			// 2 + 1 + 1 + 1 = 5 recursive descriptors. There are 2 direct subcats, and 3 subcats
			// in total once the grandchild is counted.
			assertTrue(_cat.getNbDescriptors() == 2 &&  _cat.getNbDescriptorsR() == 5 );
			assertTrue(_cat.getNbSubcats() == 2 &&  _cat.getNbSubcatsR() == 3);
			assertTrue(_cat.getSubcatIds().size() == 2 && _cat.getSubcats().size() == 2);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 1);
			// Now get top level categories - here we should just find meals
			PagedResult<CategoryInfo> res = api.getSubcategories(repository, root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(_cat.getName().equals("meals"));
			assertTrue(_cat.getNbSubcatsR() == 3);
			// Lists meals' children with the shared descending sort on recursive descriptor count.
			// roll over meals (2, counting its child) comes before home meals (1).
			res = api.getSubcategories(repository, meals.getId(), getTopLevelCatsConfig, 1, 100);
			resList = res.getList();
			assertTrue(resList.size() == 2);
			_cat = resList.get(0);
			assertTrue(_cat.getName().equals("roll over meals"));
			assertTrue(_cat.getNbSubcatsR() == 1);
			_cat = resList.get(1);
			assertTrue(_cat.getName().equals("home meals"));
			// Sort by name
			GetCategoriesConfig sortByName = new GetCategoriesConfig();
            sortByName.setSortField(SortFieldParamValue.name);
			sortByName.setSortOrder(SortOrderParamValue.ascending);
			res = api.getSubcategories(repository, meals.getId(), sortByName, 1, 100);
			resList = res.getList();
			assertTrue(resList.size() == 2);
			_cat = resList.get(0);
			assertTrue(_cat.getName().equals("home meals"));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}


	@Test 
	final public void test_removeSubcategories() {
        clearStore();

        CategoryInfo meals = new CategoryInfo("meals",Arrays.asList("value meals","theme meals")
        ,new CategoryInfo("roll over meals",Arrays.asList("roll over meals")
        ,new CategoryInfo("roll over meals from week",Arrays.asList("roll over meals from week")))
        ,new CategoryInfo("home meals",Arrays.asList("home meals")));

		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);
			// Now GET subcategory and test if we find Meals in there
			CategoryInfo _cat = api.getCategory(repository, meals.getId(), getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(meals.getId().equals(_cat.getId()));
			assertTrue(_cat.getNbDescriptors() == 2 &&  _cat.getNbDescriptorsR() == 5 );
			assertTrue(_cat.getNbSubcats() == 2 &&  _cat.getNbSubcatsR() == 3);
			assertTrue(_cat.getSubcatIds().size() == 2 && _cat.getSubcats().size() == 2);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 1);
			// Now get the subcategories of meals
			PagedResult<CategoryInfo> res = api.getSubcategories(repository, _cat.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 2);
			CategoryInfo rollOverMeals = resList.get(0);
			assertTrue(rollOverMeals.getName().equals("roll over meals"));
			// Now remove the roll over meals subcat
			List<String> subcatIdsToRemove = new ArrayList<String>();
			subcatIdsToRemove.add(rollOverMeals.getId());
			// removeSubcategories takes the parent id and the ids to detach. Afterwards only home
			// meals must remain under meals.
			api.removeSubcategories(repository, _cat.getId(), subcatIdsToRemove);
			// Now get the subcategories again and ensure we find only home meals
			res = api.getSubcategories(repository, _cat.getId(), getTopLevelCatsConfig, 1, 100);
			resList = res.getList();
			assertTrue(resList.size() == 1);
			assertTrue(resList.get(0).getName().equals("home meals"));			
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	
	@Test 
	final public void test_renameCategory() {
        clearStore();

        CategoryInfo meals = new CategoryInfo("meals",Arrays.asList("value meals","theme meals")
        ,new CategoryInfo("roll over meals",Arrays.asList("roll over meals")
        ,new CategoryInfo("roll over meals from week",Arrays.asList("roll over meals from week")))
        ,new CategoryInfo("home meals",Arrays.asList("home meals")));

		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);
			// Reads the child id straight from the object passed to createCategory. This relies on
			// creation writing ids into the in-memory subcats, with roll over meals first.
			String rollovermealsId = meals.getSubcatIds().get(0) ;
			String newName = "rollover meals";
			// renameCategory returns the renamed category. A fresh getCategory then confirms the
			// new name was stored, not just returned.
			CategoryInfo renamed = api.renameCategory(repository, rollovermealsId, "rollover meals", "", "" );
			assertTrue(renamed.getName().equals(newName));
			CategoryInfo _renamed = api.getCategory(repository, rollovermealsId, getTopLevelCatsConfig);
			assertTrue(_renamed.getName().equals(newName));
			System.out.println(_renamed.toJSON_Formatted());

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	@Test 
	final public void test_mergeToNewCategory() {
        clearStore();

        CategoryInfo catA = new CategoryInfo("A",Arrays.asList("a","aa"));
		CategoryInfo catB = new CategoryInfo("B",Arrays.asList("b","bb"));
		// C's descriptor list repeats "c". It is accepted as given, as the duplicate in
		// test_addDescriptors is.
		CategoryInfo catC = new CategoryInfo("C",Arrays.asList("c","c"));
		
		List<CategoryInfo> toCreate = new ArrayList<CategoryInfo>();
		toCreate.add(catA);
		toCreate.add(catB);
		toCreate.add(catC);
		
		
		
		try {
			// The created list matches the input order, so index 0 is A and index 2 is C.
			List<CategoryInfo> created = api.createCategories(repository, toCreate);
			assertTrue(created.size() == 3);
			
			List<String> toMerge = new ArrayList<String>();
			toMerge.add(created.get(0).getId());
			toMerge.add(created.get(2).getId());
			// Merging A and C creates a new category. The assertions expect A and C as its two
			// subcats, with C second, the same order as in the id list.
			CategoryInfo createdCat = api.mergeToNewCategory(repository, toMerge);
			
			CategoryInfo _createdCat = api.getCategory(repository, createdCat.getId(), new GetCategoriesConfig());
			
			System.out.println(_createdCat.toJSON_Formatted());
			assertTrue(_createdCat.getNbSubcats()==2);
			assertTrue(_createdCat.getSubcats().get(1).getName().equals("C"));			
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	
	
	@Test 
	final public void test_moveCategories_1(){
		clearStore();
	        
		CategoryInfo dairyProducts = new CategoryInfo("Dairy products",Arrays.asList("dairy products"));
		CategoryInfo cheese        = new CategoryInfo("Cheese",Arrays.asList("cheese","cheese slices"));
		CategoryInfo milk          = new CategoryInfo("Milk",Arrays.asList("milk","skimmed milk"));
		CategoryInfo meat          = new CategoryInfo("Meat",Arrays.asList("meat"));
		
		// No sort is applied, so subcategories come back in the order they were added. The
		// assertion that Cheese is first depends on this.
		GetCategoriesConfig getCateogriesConfig = new GetCategoriesConfig();
		getCateogriesConfig.setSortField(SortFieldParamValue.NONE);
		
		
		try {
			List<CategoryInfo> createdCats = api.createCategories(repository, Arrays.asList(dairyProducts,cheese,milk,meat)); 
			CategoryInfo dairyProducts_ = createdCats.get(0);
			CategoryInfo cheese_ = createdCats.get(1);
			System.out.println("Cheese id = " + cheese_.getId());
			CategoryInfo milk_ = createdCats.get(2);
			// Now add Cheese and Milk to Dairy products
			api.moveCategories(repository,Arrays.asList(cheese_.getId(),milk_.getId()), Arrays.asList(dairyProducts_.getId())); 	
			
			// Now get Dairy Products and make sure Milk and Cheese have moved into it
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			System.out.println("Dairy Products looks like this;");
			System.out.println("original id = " + dairyProducts_.getId());
			System.out.println(dairyProducts_.toJSON_Formatted());
			assertTrue(dairyProducts_.getNbSubcats() == 2);
			assertTrue("Expect first subcat of DairyProducts to be Cheese",dairyProducts_.getSubcatIds().get(0).equals(cheese_.getId()));
			// Now get the top level categories
			PagedResult<CategoryInfo> result = api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			// Should be 2 categroies left - Dairy products and meat
			assertTrue("Expect 2 top level categories - dairyProducts, meat", result.getList().size() ==2);
			
		} catch (CategoryAPIException e) {

			e.printStackTrace();
            
		} // catch
		
	}
	
	@Test 
	/**
	 * moves a subcat from one top-level category to another
	 */
	final public void test_moveCategories_2(){
		clearStore();
	        
		try{
			CategoryInfo cheese        = new CategoryInfo("Cheese",Arrays.asList("cheese","cheese slices"));
			CategoryInfo cheese_ = api.createCategory(repository, cheese);
			CategoryInfo milk          = new CategoryInfo("Milk",Arrays.asList("milk","skimmed milk"));
			CategoryInfo milk_ = api.createCategory(repository, milk);
			CategoryInfo dairyProducts = new CategoryInfo("Dairy products",Arrays.asList("dairy products"));
			CategoryInfo dairyProducts_ = api.createCategory(repository, dairyProducts);
			// addSubcategories returns the updated parent, so dairyProducts_ is refreshed here.
			// Cheese and Milk become its children.
			dairyProducts_ = api.addSubcategories(repository, dairyProducts_.getId(), Arrays.asList(cheese_.getId(), milk_.getId()));
			CategoryInfo food          = new CategoryInfo("Food",Arrays.asList("food"));
			CategoryInfo food_ = api.createCategory(repository, food);
			// Nesting Dairy products under Food leaves Food as the only top-level category. Dairy
			// products sits one level down with Cheese and Milk under it.
			food_ = api.addSubcategories(repository, food_.getId(), Arrays.asList(dairyProducts_.getId()));
			GetCategoriesConfig getCateogriesConfig = new GetCategoriesConfig();
			getCateogriesConfig.setSortField(SortFieldParamValue.NONE);
			PagedResult<CategoryInfo> res = api.getSubcategories(repository, root.getId(), getCateogriesConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue("Expect just one top level category - Food", resList.size() == 1 );
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			assertTrue("Expect Dairy Products to have 2 subcats", dairyProducts_.getNbSubcats() == 2 );
			// Moves Cheese out of Dairy products into Food. The move works from any depth, not
			// only from the top level.
			api.moveCategories(repository,Arrays.asList(cheese_.getId()), Arrays.asList(food_.getId()));
			food_ = api.getCategory(repository, food_.getId(), getCateogriesConfig);
			System.out.println("Food now  looks like this;");
			System.out.println(food_.toJSON_Formatted());
			// Food now holds Dairy products and Cheese, and Dairy products keeps only Milk.
			assertTrue("Food has 2 subcats - Cheese, DairyProducts", food_.getSubcats().size() == 2 );
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			System.out.println("DairyProducds now  looks like this;");
			System.out.println(dairyProducts_.toJSON_Formatted());
			assertTrue("Dairy products now  has 1 subcat - Milk", dairyProducts_.getSubcats().size() == 1 );

		} catch (CategoryAPIException e) {

			e.printStackTrace();
            
		} // catch

	}

	@Test 
	final public void test_moveCategories_3(){
		
		clearStore();
	        
		
		CategoryInfo dairyProducts = new CategoryInfo("dairy products",Arrays.asList("dairy products"));
		CategoryInfo cheese        = new CategoryInfo("cheese",Arrays.asList("cheese","cheese slices"));
		CategoryInfo grilledCheese = new CategoryInfo("grilled cheese",Arrays.asList("grilled cheese"));
		CategoryInfo milk          = new CategoryInfo("milk",Arrays.asList("milk","skimmed milk"));
		CategoryInfo italianCheese = new CategoryInfo("italian cheese",Arrays.asList("mozzarella","gorgonzola"));

		GetCategoriesConfig getCateogriesConfig = new GetCategoriesConfig();
		getCateogriesConfig.setSortField(SortFieldParamValue.NONE);

		try {
			List<CategoryInfo> createdCats = api.createCategories(repository, Arrays.asList(dairyProducts,cheese,grilledCheese,milk,italianCheese)); 
			CategoryInfo dairyProducts_ = createdCats.get(0);
			
			
			CategoryInfo cheese_ = createdCats.get(1);
			System.out.println("Cheese id = " + cheese_.getId());
			CategoryInfo grilledCheese_ = createdCats.get(2);
			CategoryInfo milk_ = createdCats.get(3);
			CategoryInfo italianCheese_ = createdCats.get(4);


			// Now move all the other categories into Dairy products
			api.moveCategories(repository,Arrays.asList(cheese_.getId(),grilledCheese_.getId(),milk_.getId(),italianCheese_.getId()), Arrays.asList(dairyProducts_.getId())); 	
			
			// Now get Dairy Products and make sure they have moved into it
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			System.out.println("Dairy Products looks like this;");
			System.out.println("original id = " + dairyProducts_.getId());
			System.out.println(dairyProducts_.toJSON_Formatted());
			assertTrue(dairyProducts_.getNbSubcats() == 4);

			// Now move grilledCheese and italianCheese into Cheese
			api.moveCategories(repository, Arrays.asList(grilledCheese_.getId(),italianCheese_.getId()),Arrays.asList(cheese_.getId())); 	
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			// dairyProducts_ should now have 2 subcats - cheese and milk
			cheese_ = api.getCategory(repository, cheese.getId(), getCateogriesConfig);
			System.out.println(cheese_.toJSON_Formatted());

			assertTrue(cheese_.getNbSubcats() == 2);
			
			// Now Move italian cheese to top level
			api.moveCategories(repository,Arrays.asList(italianCheese_.getId()), null);

			// Now should have 2 subats in dairyProducts
			dairyProducts_ = api.getCategory(repository, dairyProducts_.getId(), getCateogriesConfig);
			assertTrue(dairyProducts_.getNbSubcats() == 2);
			// And just 1 in Cheese
			cheese_ = api.getCategory(repository, cheese.getId(), getTopLevelCatsConfig);
			// cheese keeps only grilled cheese, and the top level holds dairy products and italian
			// cheese.
			assertTrue("Expect cat cheese to have just one subcat", cheese_.getNbSubcats() == 1);
			
			
			// Now get the top level categories
			PagedResult<CategoryInfo> result = api.getCategories(repository, getCateogriesConfig, 1, 10000);
			// Should be 2 categroies left - Dairy products and italianCheese
			assertTrue("Expect 2 top level categories - dairyProducts, italianCheese", result.getList().size() ==2);
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}




	@Test 
	final public void test_deleteCategories_1(){
        clearStore();
        
        try {
        	
			CategoryInfo fruit      = new CategoryInfo("Fruit",Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie"));
			CategoryInfo meals      = new CategoryInfo("Meals",Arrays.asList("meals")
	                                     ,new CategoryInfo("Lunch",Arrays.asList("lunches")));
			int nbTopLevelCats = 3;

			CategoryInfo _fruit = api.createCategory(repository, fruit); 
			// The recursive counts of the stored copy must equal those computed on the in-memory
			// object before it was written.
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			@SuppressWarnings("unused")
			CategoryInfo _vegetables = api.createCategory(repository, vegetables); 
			CategoryInfo _meals = api.createCategory(repository, meals); 
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);

			// A page size of 1000 fits all three categories, so the last page number is 1.
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 1000);				
			
			assertTrue("Created " + nbTopLevelCats + " categories", topLevelCategories.getList().size() == nbTopLevelCats);
			assertTrue("Last page is 1", topLevelCategories.getLastPage() == 1);
			System.out.println(topLevelCategories.getLastPage());
			for (Iterator<CategoryInfo> iterator = topLevelCategories.getList().iterator(); iterator.hasNext();) {
			    CategoryInfo info = iterator.next();
			}
			
			System.out.println("Deleting cats: " + _fruit.getId() + ", " + _meals.getId());
		    // Deletes Fruit and Meals, with Meals carrying its Lunch child. Vegetables should be
		    // the only category left.
		    api.delete(repository, Arrays.asList(_fruit.getId(), _meals.getId()));
		    // Now get top level cats again but with paging and see we have Vegetables left
		    
		    int _perPage = 4;
		    int _pageNum = 1;
		    topLevelCategories = api.getCategories(repository, config, _pageNum, _perPage);
		    System.out.println(topLevelCategories.getLastPage());
		    System.out.println("Page " + _pageNum);
		    // Re-reads with a page size of 4, and the single remaining top-level category must be
		    // Vegetables.
		    assertTrue("Just 1 category after deleting the other two",topLevelCategories.getList().size() == 1);
			CategoryInfo remainingCat = topLevelCategories.getList().get(0);
			assertTrue(remainingCat.getName().equals("Vegetables"));

			// Now see if just 1 top level category is returned
			GetCategoriesConfig configRoot = new GetCategoriesConfig();

			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);    
			
			// The root's subcategory ids must shrink to one after the delete, so deletion also
			// unlinks the categories from the root.
			CategoryInfo _root = api.getRootCategory(repository,configRoot);
			assertTrue(_root.getSubcatIds().size() == 1);
	        System.out.println(_root.toJSON_Formatted());

			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}

	
	@Test 
	final public void test_deleteCategories_2(){
        clearStore();
        
        try {
        	
			CategoryInfo fruit      = new CategoryInfo("Fruit",Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie"));
			CategoryInfo meals      = new CategoryInfo("Meals",Arrays.asList("meals")
	                                     ,new CategoryInfo("Lunch",Arrays.asList("lunches")));
			CategoryInfo restaurants      = new CategoryInfo("Restaurants",Arrays.asList("restaurant")
	                                     ,new CategoryInfo("KFC",Arrays.asList("kfc","kentucy fried chicken")));			
			CategoryInfo _fruit = api.createCategory(repository, fruit); 
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			@SuppressWarnings("unused")
			CategoryInfo _vegetables = api.createCategory(repository, vegetables); 
			CategoryInfo _meals = api.createCategory(repository, meals); 
			
			@SuppressWarnings("unused")
			CategoryInfo _res = api.createCategory(repository, restaurants); 
			int nbTopLevelCats = 4;
			
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);

			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 1000);				
			
			assertTrue("Created 4 categories", topLevelCategories.getList().size() == nbTopLevelCats);
			assertTrue("Last page is 1", topLevelCategories.getLastPage() == 1);
			System.out.println(topLevelCategories.getLastPage());
			for (Iterator<CategoryInfo> iterator = topLevelCategories.getList().iterator(); iterator.hasNext();) {
			    CategoryInfo info = iterator.next();
			}
			
			GetCategoriesConfig configRoot = new GetCategoriesConfig();

			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);    
			
			CategoryInfo _root = api.getRootCategory(repository,configRoot);
	        System.out.println(_root.toJSON_Formatted());
			
			System.out.println("Deleting: " + _fruit.getId() + ", " + _meals.getId());
			long start = System.currentTimeMillis();
		    // Times the deletion of two of the four top-level categories, one of them with a
		    // child, against a limit of 300 ms.
		    api.delete(repository, Arrays.asList(_fruit.getId(), _meals.getId()));
			long end = System.currentTimeMillis();
			System.out.println("Deleted in " + (end - start) + " msec");
			assertTrue("Expected time should be < 300 msec" , (end-start) < 300);
			System.out.println("ROOT - after");

			_root = api.getRootCategory(repository,configRoot);
	        System.out.println(_root.toJSON_Formatted());
			
		    int _perPage = 4;
		    int _pageNum = 1;
		    topLevelCategories = api.getCategories(repository, config, _pageNum, _perPage);
		    assertTrue("Expect last page == 1", topLevelCategories.getLastPage() == 1);
		    // Four top-level categories minus the two deleted leaves 2, still on a single page of
		    // size 4.
		    assertTrue("2 remaining top-level cats",topLevelCategories.getList().size() == 2);

		    
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}


	@Test 
	final public void test_deleteCategories_3(){
        clearStore();
        
        try {
        	
			CategoryInfo fruit      = new CategoryInfo("Fruit",Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie"));

			CategoryInfo _fruit = api.createCategory(repository, fruit); 
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			@SuppressWarnings("unused")
			CategoryInfo _vegetables = api.createCategory(repository, vegetables); 
			
			int nbTopLevelCats = 2;
			
			System.out.println("Deleting: " + _fruit.getId() + ", " + _vegetables.getId());
	
		    // Deletes both top-level categories by id, so the root must end with an empty id list.
		    api.delete(repository, Arrays.asList(_fruit.getId(), _vegetables.getId()));
		    
		    GetCategoriesConfig configRoot = new GetCategoriesConfig();

			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);    
			
			CategoryInfo _root = api.getRootCategory(repository,configRoot);
			assertTrue(_root.getSubcatIds().isEmpty());
	        System.out.println(_root.toJSON_Formatted());
		
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}

	@Test 
	final public void test_deleteCategories_4(){
        clearStore();
        
        try {
        	
			CategoryInfo fruit      = new CategoryInfo("Fruit",Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie"));
			CategoryInfo meals      = new CategoryInfo("Meals",Arrays.asList("meals")
            ,new CategoryInfo("Lunch",Arrays.asList("lunches")));
			int nbTopLevelCats = 3;

			CategoryInfo _fruit = api.createCategory(repository, fruit); 
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			@SuppressWarnings("unused")
			CategoryInfo _vegetables = api.createCategory(repository, vegetables); 
			@SuppressWarnings("unused")
			CategoryInfo _meals = api.createCategory(repository, meals); 
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);

			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 1000);				
			
			assertTrue("Created " + nbTopLevelCats + " categories", topLevelCategories.getList().size() == nbTopLevelCats);
			assertTrue("Last page is 1", topLevelCategories.getLastPage() == 1);
			System.out.println(topLevelCategories.getLastPage());
			for (Iterator<CategoryInfo> iterator = topLevelCategories.getList().iterator(); iterator.hasNext();) {
			    CategoryInfo info = iterator.next();
			}
			
			System.out.println("Deleting all cats: ");
			
		    // Passing null instead of an id list deletes every category, and the next listing must
		    // be empty.
		    api.delete(repository, null);
		    // Now get top level cats again but with paging and see none are left
		    
		    int _perPage = 4;
		    int _pageNum = 1;
		    topLevelCategories = api.getCategories(repository, config, _pageNum, _perPage);
		    System.out.println(topLevelCategories.getLastPage());
		    System.out.println("Page " + _pageNum);
		    assertTrue("Zero top level categories",topLevelCategories.getList().size() == 0);
		    
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}

	@Test 
	final public void test_deleteCategories_PERFORMANCE(){
        clearStore();
		PerfTimer timer = new PerfTimer();
        
		// 1000 categories, each with a random name and up to 99 random descriptors of 10
		// characters.
		int maxCategories = 1000;
		int maxDescriptorsPerCat = 100;
		int descriptorLength = 10;
		
	    RandomString descriptorGenerator = new RandomString(descriptorLength); // random descriptors to be passed into cats
	    RandomString catnameGenerator    = new RandomString(descriptorLength); // random cateogry names

	    Random randomGenerator = new Random();
	    
	    int categoryBufferSize = 10000;
	    
        try {

        	// Write bulk categories of max length 100
    		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();

        	System.out.println("Writing ...");
        	
        	for(int i =0;i < maxCategories;i++){
        		CategoryInfo categoryToCreate = new CategoryInfo(catnameGenerator.nextString());
        		
        		// nextInt(100) returns 0 to 99, so a category can have no descriptors at all.
        		int nbDescriptors = randomGenerator.nextInt(maxDescriptorsPerCat);
        		for(int j=0;j<nbDescriptors;j++){
            		categoryToCreate.addDescriptor(descriptorGenerator.nextString());
        		}
        		// With 1000 categories and a buffer of 10000, the modulo is zero only at i = 0. At
        		// that point the buffer is still empty, so all 1000 categories go through the
        		// final, timed createCategories call.
        		if(i % categoryBufferSize == 0){
           			// Create the categories in batches
           			List<CategoryInfo> created = api.createCategories(repository, cats);
           			cats = new ArrayList<CategoryInfo>();
           		}
           		cats.add(categoryToCreate);
         	}    		
            timer.start();
    		List<CategoryInfo> created = api.createCategories(repository, cats);
    		
			System.out.println(timer.secs("Created " + maxCategories + " categories (" + timer.milliSecs("" )));
			timer.clear();
    		
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowDescriptors(true);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);

			int _perPage = 1000;
			
			// Read and check the number of Descriptors ranges from 0 ... 100 monotonically <= in sort order
			timer.start();
			System.out.println("Reading ...");
			// One page of 1000 returns every created category in a single read.
			PagedResult<CategoryInfo> result = api.getCategories(repository, config, 1, _perPage);
			List<CategoryInfo> res = result.getList();
			int i = 0;
			
			List<String> catIdsToDelete = new ArrayList<String>();
			int nbDescriptorsR = Integer.MAX_VALUE;

			for(CategoryInfo cat : res){
				// Each category's recursive descriptor count must be no larger than the one before
				// it, which means descending order for this config. The starting bound of
				// Integer.MAX_VALUE lets the first category pass.
				assertTrue(cat.getNbDescriptorsR() <= nbDescriptorsR);
				nbDescriptorsR = cat.getNbDescriptorsR();
				catIdsToDelete.add(cat.getId());
			}
			System.out.println(timer.secs("Read " + maxCategories + " categories (" + timer.milliSecs("" )));

			// Shuffling the ids means the timed delete runs in random order rather than in sort
			// order.
			Collections.shuffle(catIdsToDelete);
			
			// Delete and see what happens the performance
			timer.clear();

            timer.start();
		    api.delete(repository, catIdsToDelete);
			System.out.println(timer.secs("Deleted " + maxCategories + " categories (" + timer.milliSecs("" )));

		
			// Now see that no top level categories are returned
			GetCategoriesConfig configRoot = new GetCategoriesConfig();

			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);    
			
			CategoryInfo _root = api.getRootCategory(repository,configRoot);
			// After every category is deleted the root must list no subcategory ids.
			assertTrue(_root.getSubcatIds().isEmpty());

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	}

	@Test 
	/**
	 * Deleting ALL categories does same as above but no need to pass categories
	 */
	final public void test_deleteCategories_PERFORMANCE_2(){
        clearStore();
		PerfTimer timer = new PerfTimer();
        
		int maxCategories = 1000;
		int maxDescriptorsPerCat = 100;
		int descriptorLength = 10;
		
	    RandomString descriptorGenerator = new RandomString(descriptorLength); // random descriptors to be passed into cats
	    RandomString catnameGenerator    = new RandomString(descriptorLength); // random cateogry names

	    Random randomGenerator = new Random();
	    
	    int categoryBufferSize = 10000;
	    
        try {

        	// Write bulk categories of max length 100
    		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();

        	System.out.println("Writing ...");
        	
        	for(int i =0;i < maxCategories;i++){
        		CategoryInfo categoryToCreate = new CategoryInfo(catnameGenerator.nextString());
        		
        		int nbDescriptors = randomGenerator.nextInt(maxDescriptorsPerCat);
        		for(int j=0;j<nbDescriptors;j++){
            		categoryToCreate.addDescriptor(descriptorGenerator.nextString());
        		}
        		// The same batching as in test_deleteCategories_PERFORMANCE: the only mid-loop
        		// flush happens at i = 0 with an empty buffer. The final call creates all 1000
        		// categories.
        		if(i % categoryBufferSize == 0){
           			// Create the categories in batches
           			List<CategoryInfo> created = api.createCategories(repository, cats);
           			cats = new ArrayList<CategoryInfo>();
           		}
           		cats.add(categoryToCreate);
         	}    		
            timer.start();
    		List<CategoryInfo> created = api.createCategories(repository, cats);
    		
			System.out.println(timer.secs("Created " + maxCategories + " categories (" + timer.milliSecs("" )));
			timer.clear();
            timer.clear(); timer.start();
		    // Deletes everything with null instead of building an id list, and times that path.
		    api.delete(repository, null);
			System.out.println(timer.secs("Deleted ALL categories : " + timer.milliSecs("" )));
		
		
			// Now see if just NO top level categories are returned
			GetCategoriesConfig configRoot = new GetCategoriesConfig();

			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);    
			
			CategoryInfo _root = api.getRootCategory(repository,configRoot);
			assertTrue(_root.getSubcatIds().isEmpty());

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	}

	@Test 
	/**
	 * Reads the categories of an existing repository and deletes them by id
	 */
	final public void test_deleteCategories_PERFORMANCE_3(){
		
		// This local repository hides the field of the same name. The reads and deletes below use
		// the path in tmpRepositoryPath, not either repository value.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository_forLongDelete";
		String categoryPath = repository + "/"+ "category";
		String tmpRepositoryPath = "C:/tmp/repository_forLongDelete";
		
		PerfTimer timer = new PerfTimer();
        
        try {
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowDescriptors(true);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);

			int _perPage = 1000;
			
			// Read and check the number of Descriptors ranges from 0 ... 100 monotonically <= in sort order
			timer.start();
			System.out.println("Reading ...");
			// Reads up to 1000 top-level categories from an existing store, checks their
			// descending order by recursive descriptor count, and collects their ids.
			PagedResult<CategoryInfo> result = api.getCategories(tmpRepositoryPath, config, 1, _perPage);
			List<CategoryInfo> res = result.getList();
			
			List<String> catIdsToDelete = new ArrayList<String>();
			int nbDescriptorsR = Integer.MAX_VALUE;

			for(CategoryInfo cat : res){
				assertTrue(cat.getNbDescriptorsR() <= nbDescriptorsR);
				nbDescriptorsR = cat.getNbDescriptorsR();
				catIdsToDelete.add(cat.getId());
			}
			
			System.out.println(timer.secs("Read " + res.size() + " categories (" + timer.milliSecs("" )));

			timer.clear();
			
			// Delete and see what happens the performance
            timer.start();
		    api.delete(tmpRepositoryPath, catIdsToDelete);
			System.out.println(timer.secs("Deleted " + catIdsToDelete.size() + " categories (" + timer.milliSecs("" )));

		} catch (CategoryAPIException e) {
			e.printStackTrace();
			// Unlike most tests here, a CategoryAPIException fails this test after printing.
			fail();
		} 
	}

	@Test 
	final public void test_flattenCategories(){
        clearStore();
		
	      CategoryInfo meals = new CategoryInfo("meals",Arrays.asList("value meals","theme meals")
	      ,new CategoryInfo("roll over meals",Arrays.asList("roll over meals")
	      ,new CategoryInfo("roll over meals from week",Arrays.asList("roll over meals from week")))
	      ,new CategoryInfo("home meals",Arrays.asList("home meals")));

			CategoryInfo pizza = new CategoryInfo("pizza",Arrays.asList("pizza","cheese pizza"),new CategoryInfo("Pizza Crust",Arrays.asList("deep-crust pizza","this-crust pizza")));

		
		try {
			
			CategoryInfo _meals = api.createCategory(repository, meals);			
			CategoryInfo _pizza = api.createCategory(repository, pizza);
		
			// flattenCategories returns one category per id given. Each result keeps every
			// descriptor from its subtree and drops the subcategories.
			List<CategoryInfo> flatCats = api.flattenCategories(repository, Arrays.asList(_meals.getId(), _pizza.getId()));
			assertTrue(flatCats.size() == 2);
			for(CategoryInfo flatCat : flatCats){
				// Flattened so nbSubcatsR == 0  and nbDescriptorsR == total no. of descs
				assertTrue(flatCat.getNbSubcatsR() == 0);
				// After flattening, meals holds 2 + 1 + 1 + 1 = 5 descriptors and pizza holds 2 +
				// 2 = 4. Both exceed 2, and the recursive count equals the direct one because no
				// subcats remain.
				assertTrue(flatCat.getNbDescriptors() > 2);
				assertTrue(flatCat.getNbDescriptorsR() == flatCat.getNbDescriptors());
				System.out.println(flatCat.toJSON_Formatted());    					
			}

		    
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}
	
	@Test 
	final public void test_Search(){
		
	    clearStore();
	        
	      // The meals tree has four children: roll over meals with its own child, home meals,
	      // dinner and breakfast.
	      CategoryInfo meals = new CategoryInfo("meals",Arrays.asList("value meals","theme meals")
	      ,new CategoryInfo("roll over meals",Arrays.asList("roll over meals")
	      ,new CategoryInfo("roll over meals from week",Arrays.asList("roll over meals from week")))
	      ,new CategoryInfo("home meals",Arrays.asList("home meals"))
	      ,new CategoryInfo("dinner",Arrays.asList("dinner","evening meals"))
	      ,new CategoryInfo("breakfast",Arrays.asList("breakast","continental breakfast")));

			try {
				api.createCategory(repository, meals);
				SearchCategoriesConfig config = new SearchCategoriesConfig();
				// Search for home meals
				config.setSearchField(SearchCategoriesConfig.SearchFieldParamValue.name);
				String searchForm = "home meals";
				config.setSearchForm(searchForm);
				config.setSearchAnchor(Anchor.EXACT);
				PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);
				List<CategoryInfo> foundCats = searchRes.getList();
				// An EXACT name search for "home meals" must match that one category only.
				assertTrue(foundCats.size() == 1 && foundCats.get(0).getName().equals(searchForm));
				// Search for 'meal'
				searchForm = "meals";
				config.setSearchForm(searchForm);
				config.setSearchAnchor(Anchor.CONTAINS);
				searchRes = api.searchCategories(repository, config, 1, 10);
				foundCats = searchRes.getList();
				// CONTAINS "meals" on names matches meals, roll over meals, roll over meals from
				// week and home meals. That is 4, as dinner and breakfast lack the word.
				assertTrue(foundCats.size() == 4);
				// Search for roll ov
				searchForm = "roll ov";
				config.setSearchForm(searchForm);
				config.setSearchAnchor(Anchor.STARTWITH);
				searchRes = api.searchCategories(repository, config, 1, 10);
				foundCats = searchRes.getList();
				// STARTWITH "roll ov" matches the two names that begin with "roll over".
				assertTrue(foundCats.size() == 2);
				// Search for descriptor meals
				searchForm = "meals";
				config.setSearchField(SearchCategoriesConfig.SearchFieldParamValue.descriptors);
				config.setSearchForm(searchForm);
				config.setSearchAnchor(Anchor.CONTAINS);
				searchRes = api.searchCategories(repository, config, 1, 10);
				foundCats = searchRes.getList();
				// Searching descriptors for "meals" matches meals (value meals, theme meals), roll
				// over meals, roll over meals from week, home meals and dinner (evening meals).
				// That is 5 categories.
				assertTrue(foundCats.size() == 5);
				// assert tha tthere is a match tag in all the matches, then all good with highlighting 
				int nbMatches = 0;
				// Each highlighted match is marked with a <B> tag. Counting tags across all
				// matches gives 2 for meals plus 1 each for the other four, 6 in total.
				Pattern matchStartPattern = Pattern.compile("<B>");
				for(CategoryInfo cat : foundCats){
					for(String match : cat.getMatches()){
						nbMatches += StringUtil.count(match, matchStartPattern);
					}
				}
				assertTrue(nbMatches == 6);

				
			} catch (CategoryAPIException e) {
				e.printStackTrace();
			}
	}

	
	
	final public void test_VOLUME_getSubcategories(){
		
	    clearStore();
        	    
		int maxDescriptorsPerCat = 100;
		int maxSubcatsPerCat = 1000000;

		PerfTimer timer = new PerfTimer();
        
		int descriptorLength = 10;
		
	    RandomString descriptorGenerator = new RandomString(descriptorLength); // random descriptors to be passed into cats
	    RandomString subcatNameGenerator    = new RandomString(descriptorLength); // random cateogry names
	    
        CategoryInfo vbg = new CategoryInfo("Very Big Category");

        System.out.println("Constructing ...");

        // Builds one category with 100 random descriptors and 1,000,000 empty, randomly named
        // subcategories, all written by a single createCategory call.
        for(int i =0;i < maxDescriptorsPerCat;i++) vbg.addDescriptor(descriptorGenerator.nextString());
    	for(int i=0;i < maxSubcatsPerCat; i++) vbg.addSubcat(new CategoryInfo(subcatNameGenerator.nextString()));        

        System.out.println("Writing ...");

        try {
    		CategoryInfo _vbg = api.createCategory(repository,vbg);
        	assertTrue(_vbg.getNbDescriptors() == maxDescriptorsPerCat);

        	GetCategoriesConfig config = new GetCategoriesConfig();
	
        	config.setShowSubcats(false);
        	config.setShowDescriptors(false);
        	config.setSortField(SortFieldParamValue.NONE);
	
        	timer.start();
        	System.out.print("Reading (subcatIds)...");
        	
        	// This overload returns just the ids of the direct subcategories. Those ids are then
        	// passed to the id-list reads below.
        	List<String> subcatIds = api.getSubcategories(repository, _vbg.getId());
        	System.out.println(timer.secs(subcatIds.size()+""));
        	
        	timer.start();
        	
        	int _perPage = 10000;
        	timer.start();
        	// Read page 5 of 10000 subcategories
        	PagedResult<CategoryInfo> page2 = api.getSubcategories(repository, _vbg.getId(), config, 5, _perPage);
        	assertTrue(page2.getList().size() == _perPage);

        	System.out.println(timer.secs("getSubcateorieCategories(pageNum=5,perPage=10000):"));
        	timer.start();
        	api.getCategories(repository,subcatIds, config, 5, _perPage);
        	System.out.println(timer.secs("getCategories(pageNum=5,perPage=10000):"));
        	timer.start();
        	// maxSubcatsPerCat / _perPage is 100, so each loop reads pages 1 to 99. The three
        	// loops time getCategoriesLite, getCategories over the id list and getSubcategories on
        	// the same pages.
        	for(int j=1;j < (maxSubcatsPerCat/_perPage);j++ )
            {System.out.print("."); api.getCategoriesLite(repository,subcatIds, j, _perPage);}
        	System.out.println(timer.secs("getCategoriesLite():"));
        	timer.start();
        	for(int j=1;j < (maxSubcatsPerCat/_perPage);j++ )
        	{System.out.print("."); api.getCategories(repository,subcatIds, config, j, _perPage);}
        	System.out.println(timer.secs("getCategories():"));
        	timer.start();
        	System.out.println("Reading ...");
        	for(int j=1;j < (maxSubcatsPerCat/_perPage);j++ )
        	{System.out.print("."); api.getSubcategories(repository, _vbg.getId(),config, j, _perPage);}
        	System.out.println();
        	
	        System.out.println(timer.secs("getSubcategories()"));
	
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 

	}
	
	@Test
	/**
	 * Call getCategories on index 'musicSurvey_DescriptorColours_1611206' and print the results
	 * @throws CategoryAPIException
	 */
	final public void test_getCategories_TypeMap() throws CategoryAPIException{
		
		// Prints the first ten top-level categories of an existing store, in full, with subcats
		// and descriptors, sorted by recursive descriptor count. Nothing is asserted.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_DescriptorColours_1611206";
		GetCategoriesConfig config = new GetCategoriesConfig();
		
		config.setShowSubcats(true);
		config.setShowSubcatIds(false);
		config.setShowNbSubcatsR(true);
		config.setShowDescriptors(true);
		config.setShowNbDescriptorsR(true);
		config.setSortField(SortFieldParamValue.nbDescriptorsR);

		int _perPage = 10;
		
		PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);				
		for(CategoryInfo cat : topLevelCategories.getList()){
			System.out.println(cat.toJSON_Formatted());
		}

	}

	
	@Test 
	final public void test_JSON(){

		JSONObject obj = new JSONObject();
		int v0 = 20;
		// The int is autoboxed to an Integer when put, so the value read back can be cast to
		// Integer. It is then widened to a Long, with null kept as null.
		obj.put("Nimportequoi",  v0);
		Integer vInt  = (Integer) obj.get("Nimportequoi");		
		
		Long v =  vInt == null ? null : Long.valueOf(vInt.longValue());		
		if(v == null){
			System.out.println("val is null");
		}
	}
	
	@Test 
	final public void test_getCategories(){
        clearStore();
        
		PerfTimer timer = new PerfTimer();
        
        // Lets make a few cats
		CategoryInfo fruit = new CategoryInfo("Fruit",Arrays.asList("fruit")
	    ,new CategoryInfo("Apple",Arrays.asList("apple"),new CategoryInfo("Dessert Apple",Arrays.asList("dessert apple","eating apple")))	
        ,new CategoryInfo("Orange",Arrays.asList("orange","navel orange"))
        ,new CategoryInfo("Lemon",Arrays.asList("lemon","citron"))
        ,new CategoryInfo("Soft Fruit",Arrays.asList("soft fruit","berries")));
        
		
		// Vegetables holds 2 descriptors. Root vegetables (1) contains Carrot (1), Cabbage has 1,
		// and Salad (2) contains Tomato (1) and Lettuce (1).
		CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie")
	    ,new CategoryInfo("Root vegetables",Arrays.asList("root vegetables")
	                   , new CategoryInfo("Carrot",Arrays.asList("carrot")))	
        ,new CategoryInfo("Cabbage",Arrays.asList("cabbage"))
        ,new CategoryInfo("Salad",Arrays.asList("salad","salad vegetables")
        		          ,new CategoryInfo("Tomato",Arrays.asList("tomato")) 
        		          ,new CategoryInfo("Lettuce",Arrays.asList("lettuce")))
        );
 
        
        try {
			CategoryInfo _fruit = api.createCategory(repository, fruit);
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());

			@SuppressWarnings("unused")
			CategoryInfo _vegetables = api.createCategory(repository, vegetables);
	        
	        GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);

			// Sort by num descriptors
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);

			int _perPage = 10;
			
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);				
			
			for(CategoryInfo cat : topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());
				if(cat.getName().equals("Vegetables")){
					// Recursive totals for Vegetables are 2 + 1 + 1 + 1 + 2 + 1 + 1 = 9
					// descriptors and 6 subcategories below it.
					assertTrue(cat.getNbDescriptorsR()==9);
					assertTrue(cat.getNbSubcatsR()==6);
				}
			}	
			
			// Try different configurations for the cat

			config = new GetCategoriesConfig();

			config.setShowSubcats(true);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(true);
			config.setShowNbDescriptorsR(false);
			
			// Sort by num descriptors		 
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			
			config.setShowId(false);
			config.setShowParentId(false);
			
			topLevelCategories = api.getCategories(repository, config, 1, _perPage);				
			
			for(CategoryInfo cat : topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());
				if(cat.getName().equals("Vegetables")){
					assertTrue(cat.getSubcats().size() == 3);
					assertTrue(cat.getNbSubcats() == 3);
					assertTrue(cat.getNbDescriptors() == 2);
				}
			}			

			System.out.println("TEST 3");
			config = new GetCategoriesConfig();
			topLevelCategories = api.getCategories(repository, config, 1, _perPage);				
			
			for(CategoryInfo cat : topLevelCategories.getList()){
				JSONObject catObj = (JSONObject) cat.toJSONObject();
				// Rebuilds each category from its own JSON through fromJSON and prints the rebuilt
				// copy, as a round trip of the default read.
				CategoryInfo _cat = new CategoryInfo();
				_cat.fromJSON(catObj);
				System.out.println(_cat.toJSON_Formatted());
			}			

			
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	}

	
	
	@SuppressWarnings("unused")
	final public void test_VOLUME_getCategories(){
        clearStore();
        
		PerfTimer timer = new PerfTimer();
        
		int maxCategories = 50000;
		int maxDescriptorsPerCat = 100;
		int descriptorLength = 10;
		
	    RandomString descriptorGenerator = new RandomString(descriptorLength); // random descriptors to be passed into cats
	    RandomString catnameGenerator    = new RandomString(descriptorLength); // random cateogry names

	    Random randomGenerator = new Random();
	    
	    int categoryBufferSize = 10000;
	    timer.start();
	    
        try {

        	// Write bulk categories of max length 100
    		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();

        	System.out.println("Writing ...");
        	
        	for(int i =0;i < maxCategories;i++){
        		CategoryInfo categoryToCreate = new CategoryInfo(catnameGenerator.nextString());
        		
        		int nbDescriptors = randomGenerator.nextInt(maxDescriptorsPerCat);
        		for(int j=0;j<nbDescriptors;j++){
            		categoryToCreate.addDescriptor(descriptorGenerator.nextString());
        		}
        		if(i % categoryBufferSize == 0){
           			// Create the categories in batches
           			List<CategoryInfo> created = api.createCategories(repository, cats);
           			cats = new ArrayList<CategoryInfo>();
           		}
           		cats.add(categoryToCreate);
         	}    		
    		List<CategoryInfo> created = api.createCategories(repository, cats);
        		
			System.out.println(timer.secs("Wrote categories:"));
    		
			GetCategoriesConfig config = new GetCategoriesConfig();

			config.setShowSubcats(false);
			config.setShowDescriptors(true);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);

			int _perPage = 10;
			
			// Read and check the number of Descriptors ranges from 0 ... 100 monotonically <= in sort order
			System.out.println("Reading ...");
			PagedResult<CategoryInfo> result = api.getCategories(repository, config, 50, _perPage);
			List<CategoryInfo> res = result.getList();
			assertTrue(res.size() == _perPage);
			int i = 0; 
			int nbDescriptorsR = Integer.MAX_VALUE;
			for(CategoryInfo cat : res){
				assertTrue(cat.getNbDescriptorsR() <= nbDescriptorsR);
				
				nbDescriptorsR = cat.getNbDescriptorsR();
				
				if(i++<10) System.out.println(cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	}

	
	
	@Test 
	final public void test_getCategoryStoreStatistics(){
        clearStore();
        
        // Lets make a few cats
	    CategoryInfo fruit = new CategoryInfo("Fruit",Arrays.asList("fruit")
        ,new CategoryInfo("Apple",Arrays.asList("apple"),new CategoryInfo("Dessert Apple",Arrays.asList("dessert apple","eating apple")))	
        ,new CategoryInfo("Orange",Arrays.asList("orange","navel orange"))
        ,new CategoryInfo("Lemon",Arrays.asList("lemon","citron"))
        ,new CategoryInfo("Soft Fruit",Arrays.asList("soft fruit","berries")));
        
		
		CategoryInfo vegetables = new CategoryInfo("Vegetables",Arrays.asList("vegetable","veggie")
	    ,new CategoryInfo("Root vegetables",Arrays.asList("root vegetables")
	                   , new CategoryInfo("Carrot",Arrays.asList("carrot")))	
        ,new CategoryInfo("Cabbage",Arrays.asList("cabbage"))
        ,new CategoryInfo("Salad",Arrays.asList("salad","salad vegetables")
        		          ,new CategoryInfo("Tomato",Arrays.asList("tomato")) 
        		          ,new CategoryInfo("Lettuce",Arrays.asList("lettuce")))
        );
 
        
        try {
			CategoryInfo _fruit = api.createCategory(repository, fruit);
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());

			CategoryInfo _vegetables = api.createCategory(repository, vegetables);

			// Lets add some codes and annotations
			CategoryInfo _cabbage = _vegetables.getSubcatNamedR("Cabbage");
			_cabbage.setCode("CAB1");
			_cabbage.setAnnotation("Hate it!");
			api.updateCategory(repository, _cabbage);

			CategoryInfo _lemon = _fruit.getSubcatNamedR("Lemon");
			_lemon.setCode("LEM1");
			_lemon.setAnnotation("Sharp");
			api.updateCategory(repository, _lemon);

			GetCategoriesConfig config = new GetCategoriesConfig();
			
			config.setShowNbSubcats(true);  // So we can bottom up
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(true);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE); // No sort in stats

			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);

			// Root statistics: Fruit and Vegetables are the 2 direct subcats. Fruit adds 5 below
			// it and Vegetables 6, so 2 + 5 + 6 = 13 recursive. Descriptors are 10 in Fruit plus 9
			// in Vegetables, 19 in total. Only Cabbage and Lemon received a code and an
			// annotation, giving 2 of each.
			CategoryInfo _root = api.getRootCategory(repository, config);
			assertTrue(_root.getNbSubcats() == 2);
			assertTrue(_root.getNbSubcatsR() == 13);
			assertTrue(_root.getNbDescriptorsR() == 19);
			assertTrue("Expect 2 codes", _root.getNbCodesR() == 2);
			assertTrue("Expect 2 annotations", _root.getNbAnnotationsR() == 2);
			System.out.println(_root.toJSON_Formatted());


			// Now see if we put some subcatIds in there
			config = new GetCategoriesConfig();
			
			config.setShowNbSubcats(true);
			config.setShowSubcats(false);
			config.setShowSubcatIds(true);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(true);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE); // No sort in stats
			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);
			// Should be the same as before except that we should get a list of subcats in RootCat
			_root = api.getRootCategory(repository, config);
			assertTrue(_root.getNbSubcats() == 2);
			assertTrue(_root.getSubcatIds().size() == 2);
			System.out.println(_root.toJSON_Formatted());

			config = new GetCategoriesConfig();
			config.setShowNbSubcats(true);
			config.setShowNbSubcatsR(true);
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE); // No sort in stats
			config.setShowNbCodesR(false);
			config.setShowNbAnnotationsR(false);
			config.setShowId(false);
			config.setShowParentId(false);
			
			// Should be the same as before except that we should not get any details of the documents
			_root = api.getRootCategory(repository, config);
			
			assertTrue(_root.getNbSubcats() == 2);
			assertTrue(_root.getNbSubcatsR() == 13);
			System.out.println(_root.toJSON_Formatted());

			// Delete Lemon and Cabbage and test the root counts again
			List<String> catIdsToDelete = new ArrayList<String>();
			catIdsToDelete.add(_lemon.getId());
			catIdsToDelete.add(_cabbage.getId());
			// Deleting Lemon and Cabbage, both leaves, lowers the recursive subcategory count from
			// 13 to 11. The 2 top-level categories stay.
			api.delete(repository, catIdsToDelete);

			_root = api.getRootCategory(repository, config);
			System.out.println(_root.toJSON_Formatted());
			assertTrue(_root.getNbSubcats() == 2);
			assertTrue(_root.getNbSubcatsR() == 11);


		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
		
	       
	}

	
	@Test
	/**
	 * test for root with no subcats
	 */
	final public void test_getCategoryStoreStatistics_EmptyStore(){
		
		clearStore();
        try {
			GetCategoriesConfig config2 = new GetCategoriesConfig();
			config2.setShowNbSubcats(true);
			// Even with no categories, the root is returned and reports 0 subcategories rather
			// than null.
			CategoryInfo _root = api.getRootCategory(repository, config2);
			System.out.println(_root.getNbSubcats());
			assertTrue("Expect 0 subcats for Root in empty store" , _root.getNbSubcats() == 0);

        } catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	
	@Test
	final public void test_CategoryInfo_JSON(){
        clearStore();

        CategoryInfo food = new CategoryInfo("Food",Arrays.asList("foods","otherfoods")
        	,new CategoryInfo("Meals",Arrays.asList("value meals","theme meals")
        		,new CategoryInfo("Roll over meals",Arrays.asList("roll over meals")
                    ,new CategoryInfo("Roll over meals from week",Arrays.asList("roll over meals from week")))
                ,new CategoryInfo("home meals",Arrays.asList("home meals")))
                ,new CategoryInfo("Vegetables",Arrays.asList("vegetables","veggies")));
        
        try {
			// Purely in memory: the tree is turned into JSON and rebuilt. Below Food it holds
			// Meals, Roll over meals, Roll over meals from week, home meals and Vegetables, which
			// is 5 recursive subcats.
			Object jsonObj = food.toJSONObject();
			CategoryInfo food2 = new CategoryInfo((JSONObject) jsonObj);
			assertTrue("Expected 5 subcats", food2.getNbSubcatsR() == 5);
			System.out.println(food2.toJSON_Formatted());

		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}        
	}
	
	
	private void run_test_getCategories_SORT(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField){
		clearStore();
        // A has children AB, AC and AA, and AA holds AAB and AAA, with AAAA under AAA. The
        // top-level categories are created in the order A, E, F, D, so a sorted result differs
        // from creation order.
        CategoryInfo A = new CategoryInfo("A",Arrays.asList("a")
        		,new CategoryInfo("AB",Arrays.asList("ab"))
        		,new CategoryInfo("AC",Arrays.asList("ac"))
        		,new CategoryInfo("AA",Arrays.asList("aa")
        		   ,new CategoryInfo("AAB",Arrays.asList("ab")) // dummy
        		   ,new CategoryInfo("AAA",Arrays.asList("aaa")
        				   ,new CategoryInfo("AAAA",Arrays.asList("aaaa")))
        		           ));
        		
		CategoryInfo E = new CategoryInfo("E",Arrays.asList("e"));
		CategoryInfo F = new CategoryInfo("F",Arrays.asList("f"));
		CategoryInfo D = new CategoryInfo("D",Arrays.asList("d"));

		
		try{
			CategoryInfo _A = api.createCategory(repository, A);
			@SuppressWarnings("unused")
			CategoryInfo _E = api.createCategory(repository, E);
			@SuppressWarnings("unused")
			CategoryInfo _F = api.createCategory(repository, F);
			@SuppressWarnings("unused")
			CategoryInfo _D = api.createCategory(repository, D);
			
			GetCategoriesConfig config = new GetCategoriesConfig();
			
			config.setShowSubcats(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			// The same config is reused for the listing and for getCategory on A. The sort field
			// and order therefore also govern the order of A's subcats.
			config.setSortField(sortField);
			config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);
			
			
			
			int _perPage = 10;
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			List<String> toplevelNames = new ArrayList<String>();
			for(CategoryInfo cat : topLevelCategories.getList()){
				toplevelNames.add(cat.getName());
				System.out.println(cat.toJSON_Formatted());
			}
			// Every caller expects ascending [A, D, E, F]. For the document-count sorts, which run
			// on a store without document scoring, this means the same alphabetical result.
			assertTrue("Expect ascending alpha order",toplevelNames.toString().equals("[A, D, E, F]"));
			toplevelNames.clear();

			CategoryInfo __A = api.getCategory(repository, _A.getId(), config);
			
			for(CategoryInfo subcat : __A.getSubcats()){
				toplevelNames.add(subcat.getName());
				System.out.println(subcat.toJSON_Formatted());				
			}
			assertTrue("Expect ascending alpha order in subcats",toplevelNames.toString().equals("[AA, AB, AC]"));
			toplevelNames.clear();

			// Switching only the order to descending must reverse A's children to [AC, AB, AA].
			config.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);

			__A = api.getCategory(repository, _A.getId(), config);
			for(CategoryInfo subcat : __A.getSubcats()){
				toplevelNames.add(subcat.getName());
				System.out.println(subcat.toJSON_Formatted());				
			}
			assertTrue("Expect descending alpha order in subcats",toplevelNames.toString().equals("[AC, AB, AA]"));
						
						
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} // catch
		
	}
	 
	@Test
	/**
	 * Prints the top-level category names sorted by descending nbDescriptorsR
	 */
	final public void test_getCategories_SORT_NBDOCSR_Defect_76760() {
		// Prints the names of the top 20 categories of a stored session, ordered by recursive
		// descriptor count, largest first. Nothing is asserted.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_defect76760_issue1";
        
        try {

           	GetCategoriesConfig config = new GetCategoriesConfig();
		
        	config.setShowSubcats(true);
        	config.setShowDescriptors(false);
        	config.setShowNbDescriptors(false);
        	config.setShowNbDescriptorsR(false);
        	config.setShowSubcatIds(false);
        	config.setShowNbSubcatsR(false);
            config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
            config.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
        	            
        	int _perPage = 20;
	
        	PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
        	List<String> toplevelNames = new ArrayList<String>();
        	for(CategoryInfo cat : topLevelCategories.getList()){
        		toplevelNames.add(cat.getName());
        		System.out.println(cat.getName());
        	}
	    
        } catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
        
	}

	@Test
	final public void test_getCategories_SORT_BY_NAME() {
		run_test_getCategories_SORT(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.name);
	}

	@Test
	/**
	 * Sorts a restored index by name and reports duplicate ids
	 */
	final public void test_getCategories_SORT_BY_NAME_Defect_78913() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_sortCrash_Defect_78913";
        
        GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcats(true);
		config.setShowDescriptors(true);
		config.setShowNbDescriptors(false);
		config.setShowNbDescriptorsR(false);
		config.setShowSubcatIds(true);
		config.setShowNbSubcatsR(false);
        config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.name);
        config.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.ascending);

        int _perPage = 100;
        
        Set<String> ids = new HashSet<String>();
	    
        try {
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
			List<String> toplevelNames = new ArrayList<String>();
			for(CategoryInfo cat : topLevelCategories.getList()){
				toplevelNames.add(cat.getName());
				System.out.println(cat.toJSON_Formatted());
				System.out.println(cat.getName());
				// getIdsR yields the ids of a category and its subtree. HashSet.add returns false
				// for an id already seen, which prints the duplicate and stops scanning the rest
				// of that category's ids.
				for(String id : cat.getIdsR()){
					if(!ids.add(id)){
						System.out.println("Found duplicate id " + id);
						break;
					}
				}
			}
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	}

	
	@Test
	/**
	 * When no doc scoring is available do we still get a sort order for nbDocsR? 
	 */
	final public void test_getCategories_SORT_BY_NBDOCSR_noScoringAvailable() {
		run_test_getCategories_SORT(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDocsR);
	}
	
	@SuppressWarnings("unused")
	@Test
	final public void test_getCategories_SORT_BY_NBDOCS_noScoringAvailable() {
		run_test_getCategories_SORT(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDocs);
	}
	
	
	@SuppressWarnings("unused")
	@Test
	/**
	 * Sorts ta_session_sortNbDocs by ascending nbDocsR
	 */
	final public void test_getCategories_SORT_BY_NBDOCSR_Defect_76397() {
		// Lists and prints the first ten top-level categories of a stored session by ascending
		// nbDocsR. Nothing is asserted.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_sortNbDocs";
        
		  GetCategoriesConfig config = new GetCategoriesConfig();

        // Sorted list of category stats
        config.setShowSubcats(true);
        config.setShowDescriptors(false);
        config.setShowNbDescriptors(false);
        config.setShowNbDescriptorsR(false);
        config.setShowSubcatIds(false);
        config.setShowNbSubcatsR(false);
            
        config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDocsR);
        config.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.ascending);
            
        int _perPage = 10;
        
        try {

           	PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);
        	List<String> toplevelNames = new ArrayList<String>();
        	for(CategoryInfo cat : topLevelCategories.getList()){
        		toplevelNames.add(cat.getName());
        		System.out.println(cat.toJSON_Formatted());
        	}
       
        } catch (CategoryAPIException e) {
			e.printStackTrace();
		} 
	    
	}

	
	@SuppressWarnings("unused")
	@Test
	final public void test_autogenerateCodes(){
		clearStore();
        CategoryInfo B = new CategoryInfo("B",Arrays.asList("b"));        
        
        CategoryInfo A = new CategoryInfo("A",Arrays.asList("a")
        		,new CategoryInfo("AB",Arrays.asList("ab"))
        		,new CategoryInfo("AC",Arrays.asList("ac"))
        		,new CategoryInfo("AA",Arrays.asList("aa")
        		   ,new CategoryInfo("AAB",Arrays.asList("ab")) // dummy
        		   ,new CategoryInfo("AAA",Arrays.asList("aaa")
        				   ,new CategoryInfo("AAAA",Arrays.asList("aaaa")))
        		           ));
        		
		CategoryInfo E = new CategoryInfo("E",Arrays.asList("e"));
		CategoryInfo F = new CategoryInfo("F",Arrays.asList("f"));
		
		
		try{
			CategoryInfo _B = api.createCategory(repository, B);
			CategoryInfo _A = api.createCategory(repository, A);
			CategoryInfo _E = api.createCategory(repository, E);
			CategoryInfo _F = api.createCategory(repository, F);
			
			CategorySortConfig sortConfig = new CategorySortConfig();
			sortConfig.setSortField(CategorySortConfig.SortFieldParamValue.name);
			sortConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);
			// Assigns codes to every category, ordered by name ascending. Top-level categories get
			// 1 to 4 in name order A, B, E, F, and children get the parent's code plus a dot and
			// their own position.
			api.autogenerateCategoryCodes(repository, sortConfig);
			
			// Get the cats and see codes 1,2,3,4
			// Now get the cats and see they are sorted correctly
			GetCategoriesConfig config = new GetCategoriesConfig();
			
			config.setShowSubcats(true);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(false);
			
			// Sort by name
		    config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.name);
		    config.setSortOrder(CategorySortConfig.SortOrderParamValue.ascending);

		    int _perPage = 10;
		    PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, _perPage);				
			List<String> codes = new ArrayList<String>();
			for(CategoryInfo cat : topLevelCategories.getList()){
				codes.add(cat.getCode());
				System.out.println(cat.toJSON_Formatted());
			}
		    
			System.out.println(codes);
			
			// Name-sorted top-level codes must read [1, 2, 3, 4].
			assertTrue(codes.toString().equals("[1, 2, 3, 4]"));
			
			codes = new ArrayList<String>();
			CategoryInfo __A = api.getCategory(repository, _A.getId() , config);
			for(CategoryInfo cat :  __A.getSubcats()){
				codes.add(cat.getCode());
				System.out.println(cat.toJSON_Formatted());
			}
			System.out.println(codes);
			// A's children sorted by name are AA, AB, AC, so their codes are 1.1, 1.2 and 1.3.
			assertTrue(codes.toString().equals("[1.1, 1.2, 1.3]"));
			
			
			config = new GetCategoriesConfig();
			
			config.setShowNbSubcats(false);
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE); // No sort in stats

			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);
			
			CategoryInfo _root = api.getRootCategory(repository, config);
			// Ten categories exist: B, A, AB, AC, AA, AAB, AAA, AAAA, E and F. A count of 10 codes
			// means every level was coded, while annotations stay at 0.
			assertTrue(_root.getNbCodesR() ==  10);
			assertTrue(_root.getNbAnnotationsR() ==  0);
		
        } catch (CategoryAPIException e1) {
			e1.printStackTrace();
		}
	}


}
