/*
 * Exercises the category extension and generalization operations of CategoryBuilderAPI_Lucene
 * against category stores kept in fixed repository folders. Most tests build a small CategoryInfo
 * tree, store it with createCategory, pass the new category's UID to extendCategories together
 * with a CategoryParams that switches the algorithms on or off, and then check names, counts,
 * flags and exact descriptor strings of the returned tree. A few tests also read the result back
 * through getCategory or searchCategories, and one rolls the extension back through
 * buildCategories. The repository, api and root fields are shared between clearStore and the test
 * body, so a test that changes the repository field must do so before it calls clearStore.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for extending and generalizing categories through CategoryBuilderAPI_Lucene. Most tests
 * call clearStore first so each one starts from an empty category store in its repository. Each
 * test catches CategoryAPIException and rethrows it unchecked, so it marks the test as failed
 * just as a failed Assert does.
 */
public class CategoryBuilderAPITest_EXT {

	/**
	 * Default repository used by the no-argument clearStore() and by every test that doesn't
	 * reassign it. JUnit 4 creates a new instance of the class for each test method, so a test
	 * that assigns another path here changes only its own run.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";

	/**
	 * One API instance per test instance. Every call below goes through it, with the repository
	 * path as the first argument.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Root of the store that clearStore last created. It stays null until clearStore runs, and the
	 * undo test reads it to list the top-level categories.
	 */
	CategoryInfo root = null;
	/**
	 * Retrieval config for top-level categories. It is created with the instance and filled in by
	 * setUp, so each test gets it freshly configured.
	 */
	GetCategoriesConfig getTopLevelCatsConfig = new GetCategoriesConfig();

	/**
	 * Rebuilds the store at the current value of the repository field, so a test that points the
	 * field at another path must reassign it before calling this, as the tests below do.
	 */
	private void clearStore() {
		clearStore(repository);
	}

	/**
	 * Removes the store at the given repository and creates an empty one. Any CategoryAPIException
	 * is rethrown unchecked, so the caller stops when the store could not be
	 * rebuilt.
	 */
	private void clearStore(String repository) {
		// Order matters: delete first, check that the store is gone, and only then create a fresh
		// one whose root is kept in the root field.
		try {
			// Removes the existing store so that categories left from an earlier run can't change
			// the counts or the used-descriptor checks in the tests.
			api.delete(repository, null);
			// make sure there is no store
			CategoryInfo rootTest = api.getRootCategory(repository, new GetCategoriesConfig());
			// This is a Java assert statement, evaluated only when the JVM runs with assertions
			// enabled (-ea). Otherwise the lookup above still happens, but its result is not
			// checked.
			assert rootTest == null;

			// The new root is kept so that tests can address the top-level categories through
			// root.getId().
			root = api.createCategoryStore(repository);

		} catch (CategoryAPIException e) {
			// Wrapping the exception keeps clearStore free of a throws clause, so tests can call
			// it before and outside their own try blocks.
			throw new RuntimeException(e);
		}
	}

	/**
	 * JUnit runs this before every test method, on the fresh instance created for that test.
	 */
	@Before
	public void setUp() throws Exception {

		// set-up config for retrieving Top level categories and building
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);

		// Results fetched with this config are sorted on nbDescriptorsR in descending order.
		getTopLevelCatsConfig.setSortField(SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(SortOrderParamValue.descending);

		// Besides the counts, results include the descriptors themselves, the subcategories and
		// their ids.
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
	}

	/**
	 * concept node - Careful with shared descriptors, this gets complicated.
	 * 
	 */

	@Test
	public final void test_concept_EXT_INC_SEM_Merge() {
		// Builds a three-level chain cheese > grilled cheese > milk, where the third constructor
		// argument is the single subcategory. Each level mixes corpus terms with a user-written
		// descriptor. The top is then extended with inclusion and semantics both on, merging on
		// and subcategories also extended.
		clearStore();

		CategoryInfo cat = new CategoryInfo("cheese",
				Arrays.asList(new String[] { "cheese", "cheese slices" }), new CategoryInfo("grilled cheese",
						Arrays.asList(new String[] { "grilled cheese", "USER CREATED DESCRIPTOR FOR CHEESE" }),
						new CategoryInfo("milk",
								Arrays.asList(new String[] { "milk", "USER CREATED DESCRIPTOR FOR MILK" }))));

		try {
			// A non-null id is required because extendCategories addresses categories only by UID.
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			// Descriptors are extended, each new category needs at least two elements, only the
			// type Unknown is allowed, and no descriptor may be shared between categories.
			CategoryParams params = new CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);

			params.setStartFromUnused(false);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);

			// Generalization stays off, and that setting later decides the sort field used when
			// the category is read back.
			params.setGeneralizeWStar(false);

			// With merging and subcategory extension on, the nested categories are expected to
			// grow too: milk is later found with extra descriptors and a subcategory of its own.
			params.setMergeCategories(true);
			params.setAlsoExtendSubcat(true);

			// One UID goes in, and exactly one extended category must come back.
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("cheese"));
			// The tree started with one direct subcategory, so at least five means the extension
			// added at least four new ones under cheese.
			Assert.assertTrue("Extended cat 'cheese' sould have at least 5 subcats", extendedCat.getSubcats().size() >= 5);

			GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();

			// Picks the sort field from the same params used for the extension. generalizeWStar is
			// false here, so nbDescriptorsR is chosen; with it true, nbDescriptorsGenR would be.
			CategorySortConfig.SortFieldParamValue sortField = params.isGeneralizeWStar()?CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR:CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
			getCatsConfig.setShowSubcats(true);
			getCatsConfig.setShowNbDescriptors(false);
			// Reads the category back from the store by id, so the stored tree can be compared
			// with the object that extendCategories returned.
			CategoryInfo retrievedCat = api.getCategory(repository, extendedCat.getId(), getCatsConfig);
			System.out.println(retrievedCat.toJSON_Formatted());  

			// The recursive counts of the returned tree and the re-read tree must agree. A
			// mismatch means the stored state differs from what the extend call reported.
			Assert.assertTrue("Retrieved category tree has unexpected nbDescriptorsR", retrievedCat.getNbDescriptorsR() == extendedCat.getNbDescriptorsR() );
			Assert.assertTrue("Retrieved category tree has nbSubcatsR" + extendedCat.getNbSubcats() + " expected:" + retrievedCat.getNbSubcats(), retrievedCat.getNbSubcatsR() == extendedCat.getNbSubcatsR() );
			
			// Looks up the milk category, two levels down, by exact name instead of walking the
			// tree.
			SearchCategoriesConfig config = new SearchCategoriesConfig();
			config.setSearchField(SearchFieldParamValue.name);
			config.setSearchForm("milk");
			config.setSearchAnchor(Anchor.EXACT);
			
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10); 
			List<CategoryInfo> foundCats = searchRes.getList();
			// With paging arguments 1 and 10, exactly one hit must come back, so the extension may
			// not leave a second category named milk in the store.
			Assert.assertTrue(foundCats.size() == 1);
			CategoryInfo milk = foundCats.get(0);
			Assert.assertTrue(milk.getName().equals("milk"));
			// Milk started with two descriptors, so more than ten means at least nine were added.
			Assert.assertTrue("Expect at least 1O milk descriptors added eg 'bottled milk' ", milk.getDescriptors().size()> 10);
			Assert.assertTrue("Expect at least 1 milk subcat eg 'milk shakes'", milk.getSubcats().size()> 0);
			
			// The user-written descriptor must still be present after the extension.
			Assert.assertTrue("Expect 'milk' subcat to have contain user descriptor", milk.getDescriptors().contains("USER CREATED DESCRIPTOR FOR MILK"));

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_concept_EXT_INC_SEM_NoMerge() {
		// Same start as the merge test but with two levels, and with merging and subcategory
		// extension both off.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cheese",
				Arrays.asList(new String[] { "cheese", "cheese slices" }), new CategoryInfo("grilled cheese",
						Arrays.asList(new String[] { "grilled cheese", "USER CREATED DESCRIPTOR" })));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);

			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			// With this off, the existing subcategory is expected to keep exactly the descriptors
			// it was created with and to gain no children.
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));

			System.out.println(extendedCat.toJSON_Formatted());
			SearchCategoriesConfig config = new SearchCategoriesConfig();
			config.setSearchField(SearchFieldParamValue.name);
			config.setSearchForm("grilled cheese");
			config.setSearchAnchor(Anchor.EXACT);
			
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10); 
			List<CategoryInfo> foundCats = searchRes.getList();
			Assert.assertTrue(foundCats.size() == 1);
			CategoryInfo grilled_cheese = foundCats.get(0);
			Assert.assertTrue(grilled_cheese.getName().equals("grilled cheese"));
			// Two is the size of the descriptor list given to the constructor for grilled cheese,
			// so any added descriptor fails this check.
			Assert.assertTrue("Expect  the 2 original descriptors and nothing added", grilled_cheese.getDescriptors().size() ==2);
			Assert.assertTrue(grilled_cheese.getSubcats().size() == 0);

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	/***
	 * +test add unused uids to a category
	 ***/
	@Test
	public final void test_concept_EXT_INC_SEM_Unused() {
		// Checks that startFromUnused keeps descriptors that already belong to another category
		// out of the extended tree.
		clearStore();

		try {

			// A separate category claims cheddar and mozzarella first, so both count as used when
			// Cheese is extended.
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors", Arrays.asList(new String[] {"cheddar", "mozzarella"})));

			CategoryInfo cat = new CategoryInfo("Cheese",
					Arrays.asList(new String[] { "cheese" }));

			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			// Starting from unused descriptors is the setting that must keep the terms claimed
			// above out of the new tree.
			params.setStartFromUnused(true);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);

			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));

			// Collects descriptors across the whole extended tree, not just the top category, so a
			// used term placed in a new subcategory would also be caught.
			List<String> descriptorsInTree = extendedCat.getDescriptorsR();
			
			System.out.println(extendedCat.toJSON_Formatted());
			// From a single seed descriptor, more than 20 descriptors are expected across the
			// tree.
			Assert.assertTrue(descriptorsInTree.size() > 20);

			Assert.assertTrue("Already Used descriptor should not occur anywhere in extended category tree",  !descriptorsInTree.contains("cheddar"));
			Assert.assertTrue("Already Used descriptor should not occur anywhere in extended category tree", !descriptorsInTree.contains("mozzarella"));
			// The exclusion works on whole descriptors: cheddar itself is barred, yet the longer
			// term cheddar cheese, which only contains it, is still expected.
			Assert.assertTrue("Expect descriptors containing 'cheddar' as component",  descriptorsInTree.contains("cheddar cheese"));
			Assert.assertTrue("Expect 'cheese' to still be a descriptor in extended category",  extendedCat.getDescriptors().contains("cheese"));
		
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public final void test_concept_EXT_INC_SEM_Undo() {
		// A local variable shadows the field, so this test works on its own repository while the
		// field keeps the default path.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Sample_NewMesh"; 


		// The path must be passed explicitly, because the no-argument clearStore would rebuild the
		// default repository instead.
		clearStore(repository);
		try {
			String catName = "Disorders";
			CategoryInfo cat = new CategoryInfo(catName, Arrays.asList(new String[] { "disease" }));

			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setWantToExtendDescriptors(true);
			// Only the semantics algorithm runs here, and each new category needs at least three
			// elements.
			params.setMinElementsPerCat(3);
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			params.setInclusionAlgorithm(false);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals(catName));

			extendedCat.getDescriptorsR();
			
			System.out.println(extendedCat.toJSON_Formatted());

			// RollBack
			params.setUndoBuildOrExtend(true);

			api.buildCategories(repository, params);
			GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
			// This relies on clearStore having set root. If createCategoryStore threw, clearStore
			// rethrew it and the test stopped before this point.
			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			// Before the extend there was exactly one top-level category, Disorders, so finding
			// exactly one under the root is the sign that the rollback took effect.
			Assert.assertTrue("Expect just one top-level category ie " + catName, builtCategories.getList().size()==1);
			System.out.println("Rolled back extend");

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_concept_EXT_fromName() {
		repository = "\\\\fileserver.example\\public\\analyst\\_tester\\taEnvir\\repositories\\ta_session_09b4d57ac4cd4b45000001557d570dff8000";
		clearStore();

		// The category is seeded through its name: extendFromName is on and patterns are off. The
		// test checks only that one category comes back, and prints it.
		CategoryInfo cat = new CategoryInfo("storage space", Arrays.asList(new String[] {""}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setExtendFromName(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public final void test_concept_EXT_fromName_Defect_77358() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_77358";
		// Same name-driven case on another repository, but extending and generalizing
		// subcategories are also switched off explicitly.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Technical features", Arrays.asList(new String[] {""}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setExtendFromName(true);
			params.setAlsoExtendSubcat(false);
			params.setAlsoGeneralizeSubcat(false);
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public final void test_concept_EXT_fromName_Patterns() {
		
		
		repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\4252\\af\\taEnvir\\repositories\\ta_session_09b4d598a3c41d1700000156e00b81ef801c";
		clearStore();

		// Name-driven extension with patterns enabled, where the phrase used as the name is the
		// seed.
		CategoryInfo cat = new CategoryInfo("Good sound and long battery life", Arrays.asList(new String[] {""}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);
			params.setExtendFromName(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Test
	public final void test_concept_EXT_fromName_Import() {
		repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\2976\\af\\taEnvir\\repositories\\ta_session_09b4d598a3c41d1700000156e00b81ef8000";
		clearStore();

		// Besides its name, this category has one seed descriptor, movies. Extension from the
		// import is enabled together with extension from the name.
		CategoryInfo cat = new CategoryInfo("Video",
				Arrays.asList(new String[] { "movies" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setExtendFromName(true);
			params.setExtendFromImport(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Test
	public final void test_concept_EXT_fromNameAndAnnotation_Import() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_dutchHotelSatisfaction";
		clearStore();

		CategoryInfo cat = new CategoryInfo("Bediening",
				Arrays.asList(new String[] { "klantvriendelijk" }));
		// The annotation text is the seed here: extension from the name is off, while extension
		// from the annotation and from the import is on.
		cat.setAnnotation("Opmerkingen over het personeel");
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setExtendFromName(false);
			params.setExtendFromAnnotation(true);
			params.setExtendFromImport(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * category only 
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_music() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_101016";
		// Reassigned before clearStore, which reads the field.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Music",
				Arrays.asList(new String[] { "music" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			// Semantics is off, so this extension relies on the other algorithms the params leave
			// enabled.
			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			params.setMinNbD(500);
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			// From the single seed music, more than 12 descriptors and exactly two new
			// subcategories are expected at the top.
			Assert.assertTrue(extendedCat.getNbDescriptors()  > 12);

			Assert.assertTrue("Expect subcats 'download music' and 'music files'",
					extendedCat.getNbSubcats() == 2);

			
			// The top category must carry the extended flag once something was added to it.
			// Compare the unchanged test, where nothing is added and the flag stays off.
			Assert.assertTrue("Expect top category flagged as EXTENDED", extendedCat.isExtended());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	/**
	 * category only 
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_1() {
		// Minimal case: one category with one descriptor, semantics off and no merging.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			// Starting from one descriptor, more than five must result, plus at least one new
			// subcategory.
			Assert.assertTrue(extendedCat.getNbDescriptors() > 5);
			Assert.assertTrue(extendedCat.getNbSubcats() >= 1);

			
			Assert.assertTrue("Expect top category flagged as EXTENDED", extendedCat.isExtended());

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Test
	public final void test_concept_EXT_UNCHANGED(){
		// Negative case: the same params as the cases that do extend, but the test expects nothing
		// to be found for these seeds, so the tree must come back as it went in.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Top Category", Arrays.asList(new String[] { "xxxxx"}), new CategoryInfo("A subcat", Arrays.asList(new String[] {"yyyy", "zzzz"}))); 

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
			// Neither the top category nor its child may be flagged, and both counts must equal
			// the input: one top-level descriptor and one subcategory.
			Assert.assertTrue("Top-level cat should not be flagged EXTENDED",  !extendedCat.isExtended() );
			Assert.assertTrue( extendedCat.getNbDescriptors()==1);
			Assert.assertTrue( extendedCat.getNbSubcats()==1);
			// getSubcatNamedR looks the subcategory up by name in the tree. If it were missing,
			// the next call would throw NullPointerException and fail the test.
			CategoryInfo aSubcat = extendedCat.getSubcatNamedR("A subcat");
			Assert.assertTrue("Subcat should not be flagged EXTENDED", !aSubcat.isExtended());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * category only 
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_2() {
		// Extends a category that already has a subcategory while subcategory extension is off.
		// The top category is expected to change, and the existing child must not be flagged.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria", "café" }) ,
				new CategoryInfo("A subcat", Arrays.asList(new String[]{"a subcat descriptor", "another subcat descriptor"})));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);

			params.addAllowedTypeName("Unknown");

			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			
			Assert.assertTrue("Category should be flagged as Extended", extendedCat.isExtended()); 
			Assert.assertTrue(extendedCat.getNbDescriptors() > 5);
			// One subcategory existed before, so at least two means at least one was added by the
			// extension.
			Assert.assertTrue(extendedCat.getNbSubcats() >= 2);
			
			CategoryInfo aSubcat = extendedCat.getSubcatNamedR("A subcat");
			Assert.assertTrue("Subcat should not be flagged as EXTENDED", !aSubcat.isExtended()); 
			
			System.out.println(extendedCat.toJSON_Formatted());

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * category only 
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_3() {
		// Here alsoExtendSubcat is on, so the existing Dinner subcategory is expected to grow as
		// well.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Meals", Arrays.asList(new String[] { "meals", "fish dinner" }),
				new CategoryInfo("Dinner", Arrays.asList(new String[] { "dinner" })));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(true);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat.getNbDescriptors() > 2);
			Assert.assertTrue("Extended cat flagged as EXTENDED", extendedCat.isExtended());
			Assert.assertTrue("At least 2 subcats", extendedCat.getNbSubcats() >= 2);

			CategoryInfo dinner = extendedCat.getSubcatNamedR("Dinner");

			// Dinner started with one descriptor, so more than one shows that something was added
			// to it, and isModified must then report true.
			Assert.assertTrue("Existing subcat modified by addition of decriptors", dinner.getNbDescriptors() > 1);
			Assert.assertTrue("Existing subcat modified by addition of decriptors", dinner.isModified());

			// The check below runs only when the params report startFromUnused. fish dinner
			// already belongs to the parent Meals, so an extension that uses only unused
			// descriptors must not put it into Dinner.
			if (params.startFromUnused()) {
				Assert.assertTrue("Add only unused descriptors", !dinner.getDescriptors().contains("fish dinner"));
			}
			Assert.assertTrue("Category Dinner should be flagged as Extended", dinner.isExtended());
			System.out.println(extendedCat.toJSON_Formatted());

		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_concept_EXT_GEN() {
		// Generalization only: descriptor extension is off and generalizeWStar is on, so existing
		// terms are expected back in starred form.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria",
				Arrays.asList(new String[] { "cafeteria", "café", "cafeteria prices" }) ,
				new CategoryInfo("A subcat", Arrays.asList(new String[]{"a subcat descriptor", "another subcat descriptor"})));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(false);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(true);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			Assert.assertTrue(extendedCat.isExtended());
			// Generalizing wraps a term in stars on both sides: café becomes '* café *' and
			// cafeteria becomes '* cafeteria *'.
			Assert.assertTrue(extendedCat.getDescriptors().contains("* café *"));
			Assert.assertTrue(extendedCat.getDescriptors().contains("* cafeteria *"));

			// No subcategory may be added or removed: one went in, and one must come out.
			Assert.assertTrue(extendedCat.getNbSubcats() == 1);
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * category only : search for & work with A&B logic pattern
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_AndRule() {
		// The single descriptor is an AND rule, and extension is capped by setMaxExtension(2). The
		// rule is expected to be rewritten in place rather than joined by new descriptors.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria & café" }));

		// Counted on the local object before storing, so the comparison further down is against
		// the input count of one.
		int catNbDescriptors = cat.getNbDescriptors();
		
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			params.setMaxExtension(2);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
			System.out.println(extendedCat.getDescriptors().toString());

			Assert.assertTrue(extendedCat.isExtended());
			//test cat has 1 descriptor to extend, so should have exactly 2 terms after extending
			
			Assert.assertTrue("Expect number of descriptors unchanged", extendedCat.getNbDescriptors() == catNbDescriptors);
			// Searching the list's string form finds an OR anywhere in any descriptor. The AND
			// rule is expected to gain at least one alternative term this way.
			Assert.assertTrue("Expect at least one OR",  extendedCat.getDescriptors().toString().contains("|"));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * category only : search for & work with A&B logic pattern
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_AndRule_AvoidAlreadyUsed() {
		clearStore();

		// This term is claimed by a second category before the extension runs. With
		// startFromUnused on, the extension must avoid it.
		String alreadyUsedDescriptor = "café staff"; 
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria & café" }));
		CategoryInfo cat2 = new CategoryInfo("Café Staff", Arrays.asList(new String[] { alreadyUsedDescriptor }));

		int catNbDescriptors = cat.getNbDescriptors();
		
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			// cat2 is stored after cat but before extendCategories, so its descriptor already
			// counts as used when the extension runs.
			api.createCategory(repository, cat2);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			params.setMaxExtension(2);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
			System.out.println(extendedCat.getDescriptors().toString());

			
			//test cat has 1 descriptor to extend to at most 2 terms-anding of 2 terms
			//since second term is already used it should not appear in the extended cat  
			Assert.assertTrue("Expect number of descriptors unchanged", extendedCat.getNbDescriptors() == catNbDescriptors);

			// Checked on the whole list's string form, so the used term must not appear anywhere,
			// even inside a rewritten rule.
			Assert.assertTrue("Extended description should not include " + alreadyUsedDescriptor,  !extendedCat.getDescriptors().toString().contains(alreadyUsedDescriptor));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * category only : search for & work with A&B logic pattern one whose term has already been generalized 
	 *
	 */
	@Test
	public final void test_concept_EXT_INC_GEN_AndRule() {
		// Both generalizing and extending are on, and the assertion expects the generalized AND
		// rule with nothing added to it.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria & café" }));

		cat.getNbDescriptors();
		
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			params.setMaxExtension(2);
			
			params.setGeneralizeWStar(true);//generalize the source cat
			params.setWantToExtendDescriptors(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());

			
			// Exact match on the list's string form. The one descriptor must read '* cafeteria * &
			// * café *', with each operand starred, so within maxExtension 2 no extra term may
			// appear in it.
			Assert.assertTrue( extendedCat.getDescriptors().toString().equals("[* cafeteria * & * café *]"));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * category only : search for & work with A&B logic pattern one whose term has already been generalized 
	 * INC_SEM
	 */
	@Test
	public final void test_concept_EXT_INC_SEM_GEN_AndRule() {
		// Semantics is on and maxExtension is raised to 1000, so the rule may grow. The assertions
		// below look only for substrings.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cheese n'Chicken", Arrays.asList(new String[] { "cheese & chicken" }));

		cat.getNbDescriptors();
		
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(true);
			
			

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			params.setMaxExtension(1000);
			
			params.setGeneralizeWStar(true);//generalize the source cat
			params.setWantToExtendDescriptors(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());

			String extension = extendedCat.getDescriptors().toString();
			
			// Both seed terms must appear starred. At least one added term starting with '*
			// mozzarella', and one starting with '* chicken', must also appear.
			Assert.assertTrue(  extension.contains("* cheese *")  ); 
			Assert.assertTrue(  extension.contains("* mozzarella") );//eg * mozzarella cheese * &
			Assert.assertTrue(  extension.contains("* chicken") );
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * category only : search for & work with A&B logic pattern one whose term has already been generalized 
	 *
	 */
	@Test
	public final void test_concept_GEN_AndRule() {
		// Same input and expected string as the extend-and-generalize AND test, but with extension
		// off, so generalization alone must produce '* cafeteria * & * café *'.
		clearStore();

		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList(new String[] { "cafeteria & café" }));

		cat.getNbDescriptors();
		
		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			params.setMaxExtension(2);
			
			params.setGeneralizeWStar(true);//generalize the source cat
			params.setWantToExtendDescriptors(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());

			
			Assert.assertTrue( extendedCat.getDescriptors().toString().equals("[* cafeteria * & * café *]"));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	@Test
	public final void test_tl_EXT_INC_fromTLs() {
		clearStore();

		// The seed descriptor is an OR of two bracketed pairs that both start with cafeteria. The
		// category name pairs cafeteria with the Negative type.
		CategoryInfo cat = new CategoryInfo("cafeteria+<Negative>", Arrays.asList(new String[] {
				"[cafeteria + open later] | [cafeteria + would be good]", }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			// One descriptor went in, so more than two means at least two were added using
			// patterns.
			Assert.assertTrue(extendedCat.getNbDescriptors() > 2);
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_INC_fromConcepts() {
		clearStore();

		// Two plain concepts are extended with patterns on and only the type 'Unknown_+_Positive'
		// allowed.
		CategoryInfo cat = new CategoryInfo("Simple concepts to extend", Arrays.asList(new String[] { "choices", "pizza" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown_+_Positive");
			params.setAllowSharedDescriptors(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat);

			Assert.assertTrue(extendedCat.getNbSubcats() == 2);
			// Two direct subcategories but three in the whole tree, so exactly one further
			// subcategory sits below one of them.
			Assert.assertTrue(extendedCat.getNbSubcatsR() == 3);

			// Searches the tree by name. The expected name joins the concept with the Positive
			// type, and that category must hold more than one descriptor.
			CategoryInfo goodPizza = extendedCat.getSubcatNamedR("pizza+<Positive>");
			Assert.assertTrue(goodPizza != null);
			Assert.assertTrue(goodPizza.getNbDescriptors() > 1);

			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_INC_fromConcepts_Defect_78753() {
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Extend_music_Defect_78753"; 
		clearStore();
		
		// A single AND rule is extended with patterns on and no allowed type name set. Nothing is
		// asserted: the loop prints every returned category.
		CategoryInfo cat = new CategoryInfo("Simple concepts to extend", Arrays.asList(new String[] { "songs & size" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.setAllowSharedDescriptors(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			for(CategoryInfo extendedCat: extendedCats){
			
				System.out.println(extendedCat.toJSON_Formatted());
			}
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	@Test
	public final void test_tl_EXT_INC_GEN_fromConcepts() {
		// Extending and generalizing together on one concept: exactly one subcategory is expected,
		// and its first descriptor must be in generalized pattern form.
		clearStore();
		CategoryInfo cat = new CategoryInfo("Simple concepts to extend", Arrays.asList(new String[] { "pizza" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown_+_Positive");
			params.setAllowSharedDescriptors(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(true);// generalize existing terms

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);

			Assert.assertTrue(extendedCat.getNbSubcats() == 1);

			CategoryInfo positivePizza = extendedCat.getSubcats().get(0);
			// The brackets belong to the descriptor text itself, since get(0) takes one
			// descriptor. '[(* pizza * & <Positive>)]' is the starred concept ANDed with the
			// Positive type.
			Assert.assertTrue(positivePizza.getDescriptors().get(0).toString().equals("[(* pizza * & <Positive>)]"));

			System.out.println(extendedCat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_GEN_1() {
		clearStore();

		// Generalization only, on a pattern rule whose parent and subcategory descriptors both
		// mention cafeteria.
		CategoryInfo cat = new CategoryInfo("cafeteria+<Negative>", Arrays.asList(new String[] {
				"[cafeteria + open later] | [cafeteria + would have preferred]" }), 
				new CategoryInfo("a subcat",  Arrays.asList(new String[] {"[keep cafeteria + open longer]"})
				));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(false);
			params.setGeneralizeWStar(true);
			// Subcategories are included in generalization but not in extension.
			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);

			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);

			params.setSemanticsAlgorithm(false);
			
			
			params.setMergeCategories(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			String descriptor = extendedCat.getDescriptors().get(0);
			// The OR of two cafeteria pairs must collapse into one first descriptor: the starred
			// cafeteria ANDed with <Negative>.
			Assert.assertTrue(descriptor.equals("[(* cafeteria * & <Negative>)]"));
			
			// Reads back the flag set above. While it is on, the subcategory is expected to be
			// gone after generalization.
			if (params.alsoGeneralizeSubcats()){
				Assert.assertTrue(extendedCat.getSubcats().isEmpty());
			}
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_GEN_2() {
		clearStore();

		// Three input descriptors mention corn or grains, all paired with negative phrases.
		CategoryInfo cat = new CategoryInfo("grains+<Negative>", Arrays.asList(new String[] {
				"[add corn+bad]", "[grains+stagnant] | [grains+bad] | [grains+need more]" , "[corn options+need more]", }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(false);
			params.setGeneralizeWStar(true);
			// Besides starring terms, the second element of each pair is expected to be replaced
			// by its type, Negative in the results below.
			params.setGeneralizeTerm2Type(true);

			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);

			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
			
			params.setMergeCategories(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			List<String> descriptors = extendedCat.getDescriptors();

			// Three descriptors in, two out. The two corn pairs are expected to become '[(* corn *
			// & <Negative>)]' and the OR of grains pairs '[(grains & <Negative>)]', where grains
			// stays without stars.
			Assert.assertTrue(descriptors.size() == 2);
			Assert.assertTrue(descriptors.contains("[(* corn * & <Negative>)]"));
			Assert.assertTrue(descriptors.contains("[(grains & <Negative>)]"));
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_GEN_3() {
		clearStore();

		CategoryInfo cat = new CategoryInfo("range+<Negative>", Arrays.asList(new String[] {
				"[range of choices+greater]", "[range of food+greater]", "[range of price of meal plan+need more]",
				"[range+greater]", "[time range+long]" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(false);
			params.setGeneralizeWStar(true);
			params.setGeneralizeTerm2Type(true);

			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);

			params.setMinElementsPerCat(2);
		
			params.setStartFromUnused(true);
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
		
			params.setMergeCategories(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			List<String> descriptors = extendedCat.getDescriptors();

			// Five range pairs go in and two must come out, both on the starred term range but
			// with different types, Contextual and Negative. The test doesn't fix which inputs map
			// to which type.
			Assert.assertTrue(descriptors.size() == 2);
			Assert.assertTrue(descriptors.contains("[(* range * & <Contextual>)]"));
			Assert.assertTrue(descriptors.contains("[(* range * & <Negative>)]"));
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_concept() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_74117"; 
		
		clearStore();

		// Mixes a plain concept with a pair whose second element is '.'. With extension and
		// patterns on, the test requires exactly one result and prints it.
		CategoryInfo cat = new CategoryInfo("Size", Arrays.asList(new String[] { "size" , "[colour+.]"}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(true);
			params.setGeneralizeWStar(false);
			params.setGeneralizeTerm2Type(false);

			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);

			params.setMinElementsPerCat(2);
		
			params.setStartFromUnused(true);
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);

			params.setSemanticsAlgorithm(false);
			
		
			params.setMergeCategories(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			extendedCat.getDescriptors();
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Test
	public final void test_tl_EXT_fromBuiltCategories() {
		
		repository =  "C:\\Users\\testuser\\AppData\\Local\\Temp\\9608\\af\\taEnvir\\repositories\\ta_session_09b4d5989454d4c300000158d50cee198001"; 

		
		// No clearStore here: these UIDs must already be in the store at this repository, since
		// nothing in this test creates them.
		List<String> catUIDs = new ArrayList<String>();
		catUIDs.add("5dc9caa3:158d50cdcec:-7fab"); 
		catUIDs.add("5dc9caa3:158d50cdcec:-7fa8");
		catUIDs.add("5dc9caa3:158d50cdcec:-7fa1");
		catUIDs.add("5dc9caa3:158d50cdcec:-7f99");
		catUIDs.add("5dc9caa3:158d50cdcec:-7f8e");
		

		// The params can be built outside the try block because none of these setters throws the
		// checked CategoryAPIException; only extendCategories does.
		CategoryParams params = new CategoryParams();
		params.setUsePatterns(true);
		
		params.setWantToExtendDescriptors(true);
		params.setGeneralizeWStar(false);
		params.setGeneralizeTerm2Type(false);
		
		params.setAlsoGeneralizeSubcat(true);
		params.setAlsoExtendSubcat(false);
		
		params.setMinElementsPerCat(2);
	
		params.setStartFromUnused(true);
		params.setAllowSharedDescriptors(false);
		params.setStartFromUnused(true);

		params.setSemanticsAlgorithm(false);
		
	
		params.setMergeCategories(false);
	
			try {
				// Five UIDs are passed and every result is printed. Nothing is asserted, so only
				// an exception fails this test.
				List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
				for(CategoryInfo extendedCat: extendedCats){
				
					System.out.println(extendedCat.toJSON_Formatted());
				}
			} catch (CategoryAPIException e) {
				throw new RuntimeException(e);
			}
		}

		



	
	
	
	/**
	 * category only : search for pattern which becomes & or rule
	 *
	 */
	@Test
	public final void test_tl_GEN() {
		clearStore();

		// One descriptor: an OR of six pizza pairs inside parentheses.
		CategoryInfo cat = new CategoryInfo("Category with OR of TL", Arrays.asList(new String[] {
				"([pizza+good] | [pizza+excellent] | [pizza+available] | [pizza+not crappy] | [pizza+resolve] | [pizza+like] )" }));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(true);

			params.setWantToExtendDescriptors(false);

			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			
			params.addAllowedTypeName("Unknown_+_Positive");

			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(true); // for pattern "[] | [] ..." this gets generalized to &

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			
			// All six pizza pairs must reduce to a first descriptor that is the starred pizza
			// ANDed with Positive. Only get(0) is checked, so further descriptors would not fail
			// the test.
			Assert.assertTrue( extendedCat.getDescriptors().get(0).toString().equals("[(* pizza * & <Positive>)]"));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * category only : search for pattern which becomes & or rule
	 *
	 */
	@Test
	public final void test_concept_GEN_NotAndRule() {
		clearStore();

		// A negated AND rule, with patterns off and only generalization enabled.
		CategoryInfo cat = new CategoryInfo("Category with AND rule", Arrays.asList(new String[] { "!(pizza & choices)"}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);

			params.setWantToExtendDescriptors(false);

			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			
			params.addAllowedTypeName("Unknown");

			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			
			
			params.setGeneralizeWStar(true);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());

			
			// The negation is kept: the '!' prefix and the parentheses stay, and each operand of
			// the AND is starred.
			Assert.assertTrue( extendedCat.getDescriptors().get(0).toString().equals("!(* pizza * & * choices *)"));
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	/**
	 * category only : search for pattern which becomes & or rule
	 *
	 */
	@Test
	public final void test_concept_EXT_byAddingTerms() {
		clearStore();

		// An AND rule extended with maxExtension 4. Nothing is asserted beyond the call
		// succeeding; an empty result would make get(0) throw IndexOutOfBoundsException.
		CategoryInfo cat = new CategoryInfo("Category with AND rule", Arrays.asList(new String[] { "(pizza & choices)"}));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryParams params = new CategoryParams();
			params.setUsePatterns(false);

			params.setWantToExtendDescriptors(true);
			
			params.setMaxExtension(4);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);	
			params.setGeneralizeWStar(false);

			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			CategoryInfo extendedCat = extendedCats.get(0);
			System.out.println(extendedCat.toJSON_Formatted());
			
		} catch (CategoryAPIException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Test
	public final void test_temp() {
		// Checks how the JSON object holds Java primitives. put autoboxes the int and boolean
		// literals, so the casts to Integer and Boolean succeed. With no assertions, only a
		// ClassCastException would fail this test.
		JSONObject props = new JSONObject();
		
		props.put("xxx", 5);
		
		Object val =  props.get("xxx");
		System.out.println((Integer)val);
		
		
		props.put("yyy", true);
		
		val =  props.get("yyy");
		System.out.println((Boolean)val);
		
		
		// A fresh object replaces the first, so only the two keys put below exist in it.
		props = new JSONObject();
		
		props.put("iMaxTopLevelCats", 5);
		props.put("iMaxElementsPerCat", 2);
		
		// The cast and unboxing turn the stored Integer 2 back into an int. If get returned null
		// for a missing key, the unboxing would throw NullPointerException.
		int iMaxElementsPerCat = (Integer)props.get("iMaxElementsPerCat");
		System.out.println(iMaxElementsPerCat);
	}

	

}
