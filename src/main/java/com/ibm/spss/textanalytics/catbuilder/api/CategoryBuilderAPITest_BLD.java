/*
 * Runs a category-building API end to end against extraction repositories on disk. Each test
 * resets a category store, fills a CategoryParams object, calls buildCategories or
 * extendCategories, then reads the result back with getCategories, getSubcategories, getCategory
 * or searchCategories and asserts on counts, names, descriptors and order. The fields api,
 * repository and root link these steps: a clear helper deletes every category, creates a fresh
 * store and records its root, and later reads list that root's children through root.getId().
 * setUp runs that reset on the default repository before every test, so a test that points
 * repository at another directory must reset again after switching. A CategoryAPIException never
 * escapes a test; it becomes a failed assertion carrying the exception text, and many tests also
 * print what they built as formatted JSON.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit 4 builds a new instance of this class for each test method, so a test that reassigns
 * repository or root changes only its own instance, and the next test starts again from the field
 * initialisers below.
 */
public class CategoryBuilderAPITest_BLD {

	/**
	 * Default extraction directory, read by setUp and by every test that does not reassign it
	 * first. Several tests overwrite it with another directory and then call clearCategoryStore,
	 * which reads the field and so resets the new directory.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";

	/**
	 * Every store operation in a test goes through this one object. It is created with the
	 * instance, so each test method gets its own.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();

	/**
	 * Stays null until a clear helper succeeds. Because setUp resets the default repository, a
	 * test that switches repository without clearing again still holds the default store's root,
	 * and getSubcategories(root.getId(), ...) would then ask for a parent id from that other
	 * store.
	 */
	CategoryInfo root = null;

	/**
	 * Listing configuration that setUp fills in: descriptor and subcategory counts, including the
	 * R variant of the subcategory count, are shown, along with descriptors, subcategories and
	 * subcategory ids, sorted on nbDescriptorsR in descending order.
	 */
	CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

	/**
	 * Does the same reset as clearCategoryStore, but on the directory passed in rather than the
	 * field. Tests use it to reset a store without changing the field's value first. It still
	 * overwrites the shared root, so later root.getId() calls refer to this store.
	 */
	private void clearStore(String myRepository) {
		// Start with a clean store
		try {
			// The delete has to come first: the null-root check below and the fresh
			// createCategoryStore both assume an empty store.
			api.delete(myRepository, null); // name=null delete all
			CategoryInfo rootTest = api.getRootCategory(myRepository, new CategoryBuilderAPI.GetCategoriesConfig());
			// A Java assert statement runs only when the JVM starts with assertions enabled (-ea).
			// Without that flag a root left behind by the delete is not reported here.
			assert rootTest == null;
			// If delete, getRootCategory or this call throws, the test fails.
			root = api.createCategoryStore(myRepository);
		} catch (CategoryAPIException e) {
			// Joining the exception to an empty string calls its toString, and a literal false
			// condition always fails. A checked CategoryAPIException therefore becomes a JUnit
			// failure whose message is the exception text. Every test below ends with the same
			// catch for the same reason.
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Resets the store named by the current value of the repository field: delete all categories,
	 * confirm getRootCategory finds no root, create a new store and keep its root. Tests that
	 * reassign repository must call this after the assignment, not before it.
	 */
	private void clearCategoryStore() {
		// Start with a clean store
		try {
			api.delete(repository, null); // name=null delete all
			CategoryInfo rootTest = api.getRootCategory(repository, new CategoryBuilderAPI.GetCategoriesConfig());
			assert rootTest == null;
			// The root returned here is the parent id that getSubcategories uses later. A test
			// listing top-level categories without a reset on the same repository would read
			// children of another store's root.
			root = api.createCategoryStore(repository);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Runs before every test method. It resets the default store, then configures
	 * getTopLevelCatsConfig.
	 */
	@Before
	public void setUp() throws Exception {

		// The field still holds its initial value at this point, because JUnit creates a new
		// instance per test. The store reset here is therefore always the default one, even for
		// tests that later switch directory.
		clearCategoryStore();

		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);
		// With nbDescriptorsR as the sort field and a descending order, the category with the
		// largest nbDescriptorsR comes first in a listing that uses this config.
		getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
	}

	/**
	 * Frequency-based build over terms on the default repository. It checks that the category
	 * named as non-classified comes last in an unsorted listing, and that its descriptor count
	 * lies between 1 and the configured cap.
	 */
	@Test
	public final void test_concept_BLD_FRQ_terms_simple() {
		// Repeats the reset setUp already ran, so root and the store contents both come from this
		// call.
		clearCategoryStore();
		try {
			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			// The frequency threshold passed to the build. The frequency tests here use values of
			// 1, 2, 5, 15 and 20.
			categoryParams.setMinNbD(5);
			categoryParams.setNonClassifiedCatName("Dustbin");
			// Cap on the non-classified category. The assertion below reads it back through
			// getMaxElementsInNonClassifiedCat rather than this constant, so the two stay in step
			// if the constant changes.
			final int MAX_NB_TERMS_IN_DUSTBIN = 20000;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setStartFromUnused(true);
			// The top-level cap. No assertion in this test depends on the category count, so the
			// cap only affects the result if the build would otherwise go past it.
			final int MAX_TOP_LEVEL_CATS = 10000000;
			categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			// With sort field NONE, the test depends on the listing keeping the non-classified
			// category at the end. The name assertion below checks exactly that placement.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			// The arguments 1 and 1000 go straight to getCategories. All the checks below work on
			// the list held by this one result.
			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository, getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			// On an empty list, cats.size() - 1 is -1 and get throws IndexOutOfBoundsException.
			// That is not a CategoryAPIException, so a build that produced nothing fails here as
			// an error rather than at the name check.
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);

			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			// Worked example: with the cap at 20000, a dustbin of 0 descriptors or of 20001
			// descriptors fails, and any count from 1 to 20000 passes.
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0
					&& dustbinCat.getNbDescriptors() <= categoryParams.getMaxElementsInNonClassifiedCat());
			System.out.println("NB cats: " + cats.size() + " Dusbin size:" + dustbinCat.getNbDescriptors());
			System.out.println("Build catgories result:" + buildCategoriesResult);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Frequency build with the lowest threshold, 1, and only the Room type allowed, starting from
	 * all terms rather than only unused ones. It prints the categories and the summary; it fails
	 * only on an API error or an empty listing.
	 */
	@Test
	public final void test_concept_BLD_FRQ_Defect76805() {
		// No reset follows this assignment. The build therefore runs against whatever categories
		// this directory already holds, while root still refers to the default store that setUp
		// reset.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_76805";

		try {
			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(1);
			categoryParams.setNonClassifiedCatName("Other");
			final int MAX_NB_TERMS_IN_DUSTBIN = 20000;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Room");
			categoryParams.setStartFromUnused(false);
			final int MAX_TOP_LEVEL_CATS = 10000000;
			categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository, getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			// Fetched only for its printed size. Unlike the first frequency test, nothing here
			// checks its name or bounds.
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);

			System.out.println("NB cats: " + cats.size() + " Dusbin size:" + dustbinCat.getNbDescriptors());
			System.out.println("Build catgories result:" + buildCategoriesResult);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Frequency build with threshold 15 and two allowed types, Unknown and Chemicals, on a store
	 * reset through clearStore. Only printing and API errors decide the outcome.
	 */
	@Test
	public final void test_cocncept_BLD_FREQ_termsWithParentheses() {
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_termsWithParentheses";
		// This assignment replaces the previous one before either is used, so the reset and the
		// build both run against this second directory.
		repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\7036\\af\\taEnvir\\repositories\\ta_session_09b4d5989126abce0000015bd8c055d38002";
		// The path is passed explicitly. root is updated to this store's root even though this
		// test never lists by root.
		clearStore(repository); // delete categories

		try {
			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(15);
			categoryParams.setNonClassifiedCatName("Dustbin");
			final int MAX_NB_TERMS_IN_DUSTBIN = 20000;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.addAllowedTypeName("Chemicals");
			categoryParams.setStartFromUnused(true);
			final int MAX_TOP_LEVEL_CATS = 10000000;
			categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository, getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);

			System.out.println("NB cats: " + cats.size() + " Dusbin size:" + dustbinCat.getNbDescriptors());
			System.out.println("Build catgories result:" + buildCategoriesResult);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Pattern-based frequency build over terms with threshold 2. No allowed type names are added
	 * here. The number of categories built is printed before the listing.
	 */
	@Test
	public final void test_concept_BLD_FRQ_term_patterns() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_TLA_080916";
		// Must come after the reassignment above: clearCategoryStore reads the field, so swapping
		// the two lines would reset the default store and build on an unreset one.
		clearCategoryStore();

		try {
			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(true);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(2);
			categoryParams.setNonClassifiedCatName("Dustbin");
			final int MAX_NB_TERMS_IN_DUSTBIN = 20000;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.setStartFromUnused(true);
			final int MAX_TOP_LEVEL_CATS = 10000000;
			categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			// getNbCategories comes from the build summary, not the listing, so it can differ from
			// the size printed further down.
			System.out.println("Built " + buildCategoriesResult.getNbCategories() + "  cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository, getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);

			System.out.println("NB cats: " + cats.size() + " Dusbin size:" + dustbinCat.getNbDescriptors());
			System.out.println("Build catgories result:" + buildCategoriesResult);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Seeds a user category, with one subcategory, before a frequency build. It then checks three
	 * things: terms already placed in that tree do not become names of new categories, the listing
	 * has exactly the cap plus one entries, and the last entry is a non-empty dustbin.
	 */
	@Test
	public final void test_concept_BLD_FRQ_terms_existing_cats() {
		clearCategoryStore();
		// The CategoryInfo constructor takes a name, a descriptor list and child categories. The
		// child 'Types of Variety' holds 'variety of food', the term the loop below must not see
		// as a category name.
		CategoryInfo existingCat = new CategoryInfo("Variety", Arrays.asList("variety", "choices"),
				new CategoryInfo("Types of Variety", Arrays.asList("variety of food", "xxxx variety")));
		try {
			api.createCategory(repository, existingCat);

			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(15);
			categoryParams.setNonClassifiedCatName("Dustbin");
			// Dustbin cap of 10, far below the other tests. The assertions here only require the
			// dustbin to hold at least one descriptor.
			final int MAX_NB_TERMS_IN_DUSTBIN = 10;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setStartFromUnused(true);
			// Worked example: with 5 here, the size assertion below requires 6 entries in the
			// getCategories listing.
			categoryParams.setMaxTopLevelCats(5);

			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			// Reads categories of the whole store, not only the root's children, and unsorted, so
			// the check on the last entry relies on the listing order.
			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository, getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
				Assert.assertTrue(!cat.getName().equals("variety of food")); // already a term in existing cat, so should not be created
				Assert.assertTrue(!cat.getName().equals("choices")); // already a term in existing cat, so should not be created
			}

			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats() + 1); // +1 for dustbin
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		}catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		}


	}

	/**
	 * Seeds two categories, one carrying the same name that is later given as the non-classified
	 * name. It then builds over the whole extraction (startFromUnused false) with six allowed
	 * types, threshold 5 and a cap of 10000. Only the printed summary and the absence of an API
	 * error are checked.
	 */
	@Test
	public final void test_concept_BLD_FRQ_terms_existing_cats_EntireExtraction() {
		clearCategoryStore();

		final CategoryInfo existingCat = new CategoryInfo("Variety", Arrays.asList("variety", "choices"),
				new CategoryInfo("Types of Variety", Arrays.asList("variety of food", "xxxx variety")));
		try {
			// Used both for the seeded category and for setNonClassifiedCatName, so the build
			// meets a category that already exists under the dustbin's name.
			final String dustbinCatName = "Other";
			final CategoryInfo other = new CategoryInfo(dustbinCatName, Arrays.asList("breakfast", "food", "dinner"));
			api.createCategory(repository, existingCat);
			api.createCategory(repository, other);

			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(5);
			categoryParams.setNonClassifiedCatName(dustbinCatName);
			final int MAX_NB_TERMS_IN_DUSTBIN = 100000;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.addAllowedTypeName("Personnel");
			categoryParams.addAllowedTypeName("Room");
			categoryParams.addAllowedTypeName("Services");
			categoryParams.addAllowedTypeName("Restaurant");
			categoryParams.addAllowedTypeName("HotelAmenities");
			categoryParams.setStartFromUnused(false);
			categoryParams.setMaxTopLevelCats(10000);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);

			System.out.println(buildCategoriesResult);
		}catch(CategoryAPIException e){
			Assert.assertTrue("" + e, false);
		}
	}


	/**
	 * Frequency build over types rather than terms, threshold 20, dustbin cap 10, top-level cap 5.
	 * The result is read back as the children of the fresh root.
	 */
	@Test
	public final void test_concept_BLD_FRQ_types() {

		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(false);
		categoryParams.setCreateCategoriesByFrequency();
		categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TYPE);
		categoryParams.setMinNbD(20);
		categoryParams.setNonClassifiedCatName("Dustbin");
		categoryParams.setMaxElementsInNonClassifiedCat(10);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setStartFromUnused(true);
		categoryParams.setMaxTopLevelCats(5);

		try {

			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			// Lists only the root's children. Here the assertions expect exactly 5 entries with
			// the dustbin as the fifth, whereas the getCategories check in the existing-categories
			// test expected cap plus one.
			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}

			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Same checks as the type build, but with patterns on, descriptors of kind TERM, and two
	 * allowed type names written with the '_+_' joiner.
	 */
	@Test
	public final void test_tl_BLD_FRQ_termpatterns() {
		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setCreateCategoriesByFrequency();
		categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
		categoryParams.setMinNbD(15);
		categoryParams.setNonClassifiedCatName("Dustbin");
		categoryParams.setMaxElementsInNonClassifiedCat(10);
		categoryParams.addAllowedTypeName("Unknown_+_Positive");
		categoryParams.addAllowedTypeName("Unknown_+_Negative");
		categoryParams.setStartFromUnused(true);
		categoryParams.setMaxTopLevelCats(5);

		try {
			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}

			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Pattern build over types with no allowed type name added, unlike the other pattern tests.
	 * The size, last-name and non-empty dustbin checks are the same as in the two tests above.
	 */
	@Test
	public final void test_tl_BLD_FRQ_typepatterns() {
		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setCreateCategoriesByFrequency();
		categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TYPE);
		categoryParams.setMinNbD(15);
		categoryParams.setNonClassifiedCatName("Dustbin");
		categoryParams.setMaxElementsInNonClassifiedCat(10);

		categoryParams.setStartFromUnused(true);
		categoryParams.setMaxTopLevelCats(5);

		try {
			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;

			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);

			List<CategoryInfo> cats = builtCategories.getList();
			for (CategoryInfo cat : cats) {
				System.out.println(cat.toJSON_Formatted());
			}

			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Grows one category from a single term and type through the four-argument buildCategories,
	 * which returns a CategoryInfo rather than a build summary. The same params are then reused
	 * with a second term that must yield null.
	 */
	@Test
	public final void test_concept_BLD_INC_from_Terms() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		String theTerm = "pizza";
		final String theType = "Unknown";
		try {
			CategoryInfo cat = api.buildCategories(repository, categoryParams, theTerm, theType);
			System.out.println(cat.toJSON_Formatted());
			// Both bounds are strict: a category with exactly 4 for getNbSubcatsR, or exactly 4
			// descriptors, fails.
			Assert.assertTrue(cat.getNbSubcatsR() > 4);
			Assert.assertTrue(cat.getNbDescriptors() > 4);

			theTerm = "system";
			// The assertion accepts only a null return for this term, so cat is not dereferenced
			// after this call.
			cat = api.buildCategories(repository, categoryParams, theTerm, theType);
			Assert.assertTrue("Expect null category because " + theTerm + " is in category exclude list", cat == null);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Build with the inclusion-style parameters and no allowed type name, on a directory of terms
	 * holding special characters. The top-level categories are listed by nbDescriptorsR,
	 * descending, and printed.
	 */
	@Test
	public final void test_concept_BLD_INC_handleAmpersand() {
		// This local shadows the field for the rest of the method. The reset, build and listing
		// all use this directory, and clearStore still sets root for it.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_termsWithParentheses";
		clearStore(repository); // delete categories
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		try {
			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			// isGeneralizeWStar is false here, so the ternary picks nbDescriptorsR. The same
			// expression recurs in later tests, and it picks nbDescriptorsGenR only where
			// generalization is switched on.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
			}
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}


	/**
	 * Builds a single category from the term 'room' on another directory and prints it. The
	 * shadowing local keeps the field untouched.
	 */
	@Test
	public final void test_concept_BLD_INC_handleDoubleQuote() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
		clearStore(repository); // delete categories
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		final String theTerm = "room";
		final String theType = "Unknown";

		try {
			CategoryInfo cat = api.buildCategories(repository, categoryParams, theTerm, theType);

			// A null return throws NullPointerException here. That is outside the
			// CategoryAPIException handler, so it also fails the test, as an error.
			System.out.println(cat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}


	/**
	 * Inclusion-style build on another survey directory with a top-level cap of 15 and threshold
	 * 15. It expects exactly 15 top-level categories both in the build summary and in the root's
	 * children, none with shared descriptors.
	 */
	@Test
	public final void test_concept_BLD_INC_music() {
		// Assigned before the reset below so that clearCategoryStore, and thus root, target this
		// directory.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_111016";
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(15);
		categoryParams.setMinNbD(15);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			System.out.println(buildCategoriesResult.getNbTopLevelCategories() + "(" + buildCategoriesResult.getNbCategories() + ")");
			// The summary count must reach the cap exactly, so a build that stops early fails
			// here, before any listing is read.
			Assert.assertTrue(buildCategoriesResult.getNbTopLevelCategories() == categoryParams.getMaxTopLevelCats());

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				// The no-sharing check is tied to the params flag: turning sharing on skips this
				// check rather than making it fail.
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Inclusion build on the default repository with a cap of 10. The top-level categories are
	 * listed by descriptor count, descending, and each is checked for shared descriptors.
	 */
	@Test
	public final void test_concept_BLD_INC() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		try {
			api.buildCategories(repository, categoryParams);
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			// With generalization off, the sort field is nbDescriptorsR, so this guarded
			// comparison of the first two entries does not run in this test. The same guard runs
			// in the generalization test further down.
			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR)
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >=
						builtCategories.getList().get(1).getNbDescriptorsGenR());

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Calls buildCategories twice with identical params on the same store, with a cap of 3 and an
	 * anti-link between two terms. It then requires that no listed top-level category holds shared
	 * descriptors after the second run.
	 */
	@Test
	public final void test_concept_BLD_INC_repeated() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(3);
		// addAntiLink takes a pair of terms. Its effect on the result is printed but not asserted.
		categoryParams.addAntiLink("apple", "orange");

		try {
			api.buildCategories(repository, categoryParams);
			// The second call runs on a store that already holds the first build's categories; the
			// loop below inspects the store as it stands after both runs.
			api.buildCategories(repository, categoryParams);
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Seeds an 'application' category with two subcategories, then builds with
	 * setMergeCategories(true) and a cap of 3. The top-level categories are printed without
	 * assertions.
	 */
	@Test
	public final void test_concept_BLD_INC_mergeExisting() {
		// Must precede the reset on the next line so that both the reset and root apply to this
		// directory.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_mergeCats";
		clearCategoryStore();

		// Existing cat
		CategoryInfo existingCat =
				new CategoryInfo("application", Arrays.asList("ligand compounds"), // will be merged with similar built one
						new CategoryInfo("application subcategory1 (existing)", Arrays.asList("WHATEVER")),
						new CategoryInfo("application subcategory2 (existing)", Arrays.asList("MORE WHATEVER")));
		try {
			api.createCategory(repository, existingCat);

			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setMinElementsPerCat(2);
			categoryParams.setStartFromUnused(false);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setAllowSharedDescriptors(false);
			categoryParams.setStartFromUnused(true);
			categoryParams.setSemanticsAlgorithm(false);
			categoryParams.setGeneralizeWStar(false);
			categoryParams.setMaxTopLevelCats(3);
			categoryParams.setMergeCategories(true);

			api.buildCategories(repository, categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Generalization build. With generalizeWStar true, the listing sorts on nbDescriptorsGenR. The
	 * test expects exactly ten top-level categories, led by 'food' holding only its generalized
	 * descriptor, in non-increasing genR order and without shared descriptors.
	 */
	@Test
	public final void test_concept_BLD_INC_GEN() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(true);
		// Asks for generalization in subcategories as well as at the top level.
		categoryParams.setAlsoGeneralizeSubcat(true);
		categoryParams.setMaxTopLevelCats(10);

		try {
			api.buildCategories(repository, categoryParams);
			//important for following assertions:
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			// The sort order matters from here on: the checks on entry 0 and on the ordering below
			// only make sense for a listing sorted by nbDescriptorsGenR, descending.
			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			CategoryInfo food = builtCategories.getList().get(0);
			Assert.assertTrue(food.getName().equals("food"));
			// getDescriptors() returns a List, and its toString has the form '[a, b]'. Matching
			// '[* food *]' therefore requires exactly one descriptor, '* food *'.
			Assert.assertTrue(food.getDescriptors().toString().equals("[* food *]"));
			// The check only requires nbDescriptorsGenR above 400, whatever figure the message
			// quotes.
			Assert.assertTrue("Expect number of descriptors BEFORE generalization = 450", food.getNbDescriptorsGenR() > 400);

			// Here the sort field is nbDescriptorsGenR, so this comparison of the first two
			// entries does run. It needs at least two entries, which the size check above
			// guarantees.
			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR)
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >=
						builtCategories.getList().get(1).getNbDescriptorsGenR());

			List<String> names = new ArrayList<String>();
			// Starting at Integer.MAX_VALUE lets the first category pass the comparison, and each
			// later one must have a genR count no larger than the one before. Worked example: 450,
			// 120, 120, 80 passes; 450, 80, 120 fails at the third.
			int lastNbDescriptorsGenR = Integer.MAX_VALUE;
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				Assert.assertTrue("Cats sorted by decreasing genR", cat.getNbDescriptorsGenR() <= lastNbDescriptorsGenR);
				lastNbDescriptorsGenR = cat.getNbDescriptorsGenR();
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Inclusion build with the semantics algorithm on and generalization off, cap 10. It expects
	 * at most ten top-level categories, the first named 'food', none with shared descriptors.
	 */
	@Test
	public final void test_concept_BLD_INC_SEM_GEN() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		try {
			api.buildCategories(repository, categoryParams);
			//important for following assertions:
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			// Here the size may be below the cap of 10, unlike the generalization test, which
			// required exactly 10.
			Assert.assertTrue(builtCategories.getList().size() <= categoryParams.getMaxTopLevelCats());

			// With generalization off, this relies on the nbDescriptorsR descending sort putting
			// 'food' first.
			Assert.assertTrue(builtCategories.getList().get(0).getName()
					.equals("food"));

			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR)
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >=
						builtCategories.getList().get(1).getNbDescriptorsGenR());

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Semantics-only build (inclusion off) with no top-level cap set, on a music survey directory.
	 * The summary and the top-level categories are printed; only an API error fails it.
	 */
	@Test
	public final void test_concept_BLD_SEM() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_031016";
		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			System.out.println("Built:" + buildCategoriesResult.toString());
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}


	/**
	 * Semantics-only build restricted to one allowed type on another directory, with no cap. The
	 * result is printed and nothing is asserted beyond the absence of an API error.
	 */
	@Test
	public final void test_concept_BLD_INC_SEM() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_TEVAUncategorized";
		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("InfectiousAgents");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			System.out.println("Built:" + buildCategoriesResult.toString());
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Checks a negative lookahead in java.util.regex without calling the category API, though
	 * setUp still resets the default store before it runs.
	 */
	@Test
	public final void testNeg() {
		// (?!Smith) rejects a position where the word after 'John ' is the excluded surname, and
		// [A-Z]\w+ then requires a capitalised word. Worked example: the text holds four 'John'
		// occurrences; the first fails the lookahead and the other three print.
		String regex = "John (?!Smith)[A-Z]\\w+";
		Pattern pattern = Pattern.compile(regex);
		String candidate = "I think that John Smith ";
		candidate += "is a fictional character. His real name ";
		candidate += "might be John Jackson, John Westling, ";
		candidate += "or John Holmes for all we know.";
		Matcher matcher = pattern.matcher(candidate);
		String tmp = null;
		// Each find() call resumes after the previous match, so every occurrence is reported once.
		// Nothing is asserted.
		while (matcher.find()) {
			tmp = matcher.group();
			System.out.println("MATCH:" + tmp);
		}
	}

	/**
	 * Semantics build over two chemical types with a cap of 35. For each top-level category it
	 * prints the name, nbDescriptorsR and every descriptor on its own tab-indented line.
	 */
	@Test
	public final void test_concept_BLD_SEM_TevaDrugDrug() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Teva_DrugDrug";
		// The field was reassigned just above, so passing it here resets this directory and
		// updates root for the listing below.
		clearStore(repository);
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Chemicals");
		categoryParams.addAllowedTypeName("NLChem");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(35);

		try {

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
			System.out.println("Built:" + buildCategoriesResult.toString());
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.getName() + " " + cat.getNbDescriptorsR());
				for (String descriptor : cat.getDescriptors()) {
					System.out.println("\t" + descriptor);
				}
				cat.toJSON_Formatted();
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}


	/**
	 * Semantics-only build over eight allowed types with no cap, on a session directory. The
	 * top-level categories are printed without assertions.
	 */
	@Test
	public final void test_concept_BLD_SEM_MeSH() {
		repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\7772\\af\\taEnvir\\repositories\\ta_session_09b4d598489cefa10000015aeb1275518003";
		clearCategoryStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Term");
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.addAllowedTypeName("Person");
		categoryParams.addAllowedTypeName("Organization");
		categoryParams.addAllowedTypeName("Disorders");
		categoryParams.addAllowedTypeName("Product");
		categoryParams.addAllowedTypeName("Anatomy");
		categoryParams.addAllowedTypeName("Location");

		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			System.out.println("Built:" + buildCategoriesResult.toString());
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Semantics-only build with Location as the one allowed type. The build summary must report
	 * exactly one top-level category.
	 */
	@Test
	public final void test_concept_BLD_SEM_Defect_74700() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_74700";
		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.addAllowedTypeName("Location");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,
					categoryParams);
			System.out.println("Built:" + buildCategoriesResult.toString());
			// Checked on the summary rather than the listing, so the listing that follows is only
			// printed.
			Assert.assertTrue("Expect top level cat 'us states'", buildCategoriesResult.getNbTopLevelCategories() == 1);
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}


	/**
	 * Grows one category from the term 'cheese' with semantics and generalization both on, checks
	 * it has no shared descriptors, and prints it. It uses the repository field as it stands and
	 * resets nothing itself.
	 */
	public final void test_Build_a_Category_From_a_Term() {
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(true);

		String theTerm = "cheese";
		final String theTermType = "Unknown";
		try {
			CategoryInfo _cat = api.buildCategories(repository, categoryParams, theTerm, theTermType);
			if (!categoryParams.isAllowSharedDescriptors()) {
				// A null return from the build throws NullPointerException at this line, outside
				// the CategoryAPIException handler.
				Assert.assertTrue(!_cat.hasSharedDescriptors());
			}
			System.out.println(_cat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Extends a user-made category tree with inclusion and semantics, merging into existing
	 * categories and extending subcategories too. It then compares the extension result with a
	 * fresh read by id, and searches by name for the nested seeded category.
	 */
	@Test
	public final void test_concept_EXT_INC_SEM_Merge() {

		clearCategoryStore();

		// Three-level seed: 'cheese' holds 'grilled cheese', which holds 'milk'. Each level below
		// the top carries a user-written descriptor that the search checks below expect to survive
		// the extension.
		CategoryInfo cat =
				new CategoryInfo("cheese", Arrays.asList("cheese", "cheese slices"), // will be merged with similar built one
						new CategoryInfo("grilled cheese",
								Arrays.asList("grilled cheese", "USER CREATED DESCRIPTOR FOR CHEESE"),
								new CategoryInfo("milk", Arrays.asList("milk", "USER CREATED DESCRIPTOR FOR MILK"))));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			// createCategory returns the stored category with its id. That id is the only entry in
			// the list handed to extendCategories.
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(false);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(true);
			params.setAlsoExtendSubcat(true);

			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);

			// One id goes in, so exactly one extended category must come back, and it keeps the
			// seed's name.
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("cheese"));

			// At least 5 subcategories are required on the extended top category, against the
			// single one seeded.
			Assert.assertTrue("Extended cat 'cheese' sould have at least 5 subcats", extendedCat.getSubcats().size() >= 5);

			// Retrieve the extended category
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (params.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
			getCatsConfig.setShowSubcats(true);
			// setShowNbDescriptors(false) does not stop the comparison below, which reads
			// nbDescriptorsR and nbSubcatsR.
			getCatsConfig.setShowNbDescriptors(false);

			// Reading the category back by id checks that what extendCategories returned matches
			// what was stored: both recursive counts must agree.
			CategoryInfo retrievedCat = api.getCategory(repository, extendedCat.getId(), getCatsConfig);
			System.out.println(retrievedCat.toJSON_Formatted());

			Assert.assertTrue("Retrieved category tree has unexpected nbDescriptorsR",
					retrievedCat.getNbDescriptorsR() == extendedCat.getNbDescriptorsR());
			Assert.assertTrue("Retrieved category tree has nbSubcatsR" + extendedCat.getNbSubcats() + " expected:" +
							retrievedCat.getNbSubcats(),
					retrievedCat.getNbSubcatsR() == extendedCat.getNbSubcatsR());

			// search for categories
			CategoryBuilderAPI.SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig();
			// An exact-anchor search on the name field for 'milk' must find one category, the
			// seeded grandchild. It must now hold more than ten descriptors and at least one
			// subcategory, and still keep its user descriptor.
			config.setSearchField(CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue.name);
			config.setSearchForm("milk");
			config.setSearchAnchor(Anchor.EXACT);
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);
			List<CategoryInfo> foundCats = searchRes.getList();
			Assert.assertTrue(foundCats.size() == 1);
			CategoryInfo milk = foundCats.get(0);
			Assert.assertTrue(milk.getName().equals("milk"));
			Assert.assertTrue("Expect at least 1O milk descriptors added eg 'bottled milk' ", milk.getDescriptors().size() > 10);
			Assert.assertTrue("Expect at least 1 milk subcat eg 'milk shakes'", milk.getSubcats().size() > 0);
			Assert.assertTrue("Expect 'milk' subcat to have contain user descriptor", milk.getDescriptors().contains("USER CREATED DESCRIPTOR FOR MILK"));
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}

	/**
	 * The same extension with merging and subcategory extension off. The seeded 'grilled cheese'
	 * child must come back untouched: found once by name, with its two original descriptors and no
	 * subcategories.
	 */
	@Test
	public final void test_concept_EXT_INC_SEM_NoMerge() {

		clearCategoryStore();

		CategoryInfo cat =
				new CategoryInfo("Cheese", Arrays.asList("cheese", "cheese slices"),
						new CategoryInfo("grilled cheese",
								Arrays.asList("grilled cheese", "USER CREATED DESCRIPTOR")));

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);


			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false); //TEST KEY  is when merge is false
			params.setAlsoExtendSubcat(false);

			// With setAlsoExtendSubcat(false) only the top category is extended. The search below
			// checks that the child was left as seeded.
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);

			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));
			System.out.println(extendedCat.toJSON_Formatted());

			// search for categories
			CategoryBuilderAPI.SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig();
			config.setSearchField(CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue.name);
			config.setSearchForm("grilled cheese");
			config.setSearchAnchor(Anchor.EXACT);
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);
			List<CategoryInfo> foundCats = searchRes.getList();
			// One exact match also shows that the extension did not add a second category named
			// 'grilled cheese'.
			Assert.assertTrue(foundCats.size() == 1); // Cat not merged
			CategoryInfo grilled_cheese = foundCats.get(0);
			Assert.assertTrue(grilled_cheese.getName().equals("grilled cheese"));
			// Worked example: the seed gave this child 'grilled cheese' and the user descriptor,
			// so any count other than 2 means descriptors were added or lost.
			Assert.assertTrue("Expect  the 2 original descriptors and nothing added", grilled_cheese.getDescriptors().size() == 2);
			Assert.assertTrue(grilled_cheese.getSubcats().size() == 0); // no subcats when merge is false

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Checks that startFromUnused keeps descriptors owned by another category out of a whole
	 * extended tree, while descriptors that merely contain those words may still be added.
	 */
	@Test
	public final void test_concept_EXT_INC_SEM_Unused() {

		clearCategoryStore();

		try {

			// This first category claims 'cheddar' and 'mozzarella' before the extension, so those
			// two count as used when 'Cheese' is extended.
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors",
					Arrays.asList("cheddar", "mozzarella")));
			CategoryInfo cat = new CategoryInfo("Cheese", Arrays.asList("cheese"));

			CategoryInfo _cat = api.createCategory(repository, cat);
			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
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

			// getDescriptorsR gives descriptors across the whole extended tree. The exclusion
			// checks below therefore cover subcategories too, not only the top category.
			List<String> descriptorsInTree = extendedCat.getDescriptorsR();

			System.out.println(extendedCat.toJSON_Formatted());
			Assert
					.assertTrue(descriptorsInTree.size() > 20);
			Assert.assertTrue(
					"Already Used descriptor should not occur anywhere in extended category tree",
					!descriptorsInTree.contains("cheddar"));
			Assert.assertTrue(
					"Already Used descriptor should not occur anywhere in extended category tree",
					!descriptorsInTree.contains("mozzarella"));

			// Exclusion is by whole descriptor: 'cheddar cheese' contains a used word but is a
			// different descriptor, and must be present.
			Assert
					.assertTrue("Expect descriptors containing 'cheddar' as component", descriptorsInTree.contains("cheddar cheese"));

			// getDescriptors here covers only the top category, so the seed descriptor must remain
			// on 'Cheese' itself rather than move into a subcategory.
			Assert.assertTrue("Expect 'cheese' to still be a descriptor in extended category", extendedCat.getDescriptors() .contains("cheese"));

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Pattern-based inclusion build with a cap of 30 and two allowed type names. Each listed
	 * top-level category must be free of shared descriptors.
	 */
	@Test
	public final void test_tl_BLD_INC() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);
		categoryParams.addAllowedTypeName("Unknown_+_Negative");
		categoryParams.addAllowedTypeName("Unknown_+_Positive");

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Seeds two bracketed pattern descriptors so that they count as used, then runs a pattern
	 * build. The category named 'eggs+<Negative>' must exist, and none of its descriptors may
	 * contain either seeded pattern.
	 */
	@Test
	public final void test_tl_BLD_INC_Used() {
		clearCategoryStore();
		try {

			// The bracketed strings have the same form the pattern build uses for its own
			// descriptors, so the build sees them as already placed.
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors",
					Arrays.asList("[eggs+would be good]", "[scrambled eggs+too much]")));

			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(true);
			categoryParams.setMinElementsPerCat(2);
			categoryParams.setStartFromUnused(true);
			categoryParams.setAllowSharedDescriptors(false);
			categoryParams.setStartFromUnused(true);
			categoryParams.setSemanticsAlgorithm(false);
			categoryParams.setGeneralizeWStar(false);
			categoryParams.setMaxTopLevelCats(40);
			categoryParams.addAllowedTypeName("Unknown_+_Negative");

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			boolean foundEggCat = false;
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				// Only the category with this exact name is inspected. The check uses contains on
				// each descriptor string, so a longer descriptor that embeds a seeded pattern also
				// fails.
				if (cat.getName().equals("eggs+<Negative>")) {
					foundEggCat = true;
					List<String> eggDescriptors = cat.getDescriptors();
					for (String eggDescriptor : eggDescriptors) {
						Assert.assertTrue(!eggDescriptor.contains("[eggs+would be good]"));
						Assert.assertTrue(!eggDescriptor.contains("[scrambled eggs+too much]"));
					}
				}

				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			// Without this flag the loop would pass when the category is missing altogether. A
			// listing without 'eggs+<Negative>' fails here.
			Assert.assertTrue("Excepted category 'egg+<Negative>'", foundEggCat);
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}


	/**
	 * Pattern-based semantics build with a cap of 30 and no allowed type name, on a directory
	 * reset through clearStore. The top-level categories are printed without assertions.
	 */
	@Test
	public final void test_tl_BLD_INC_SEM() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_musicSurveyOpinions200716";
		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Pattern-based build with semantics and generalization both on, one allowed type and a cap of
	 * 30. Because generalizeWStar is true, the listing sorts on nbDescriptorsGenR. Results are
	 * printed only.
	 */
	@Test
	public final void test_tl_BLD_INC_SEM_GEN() {
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		categoryParams.setUsePatterns(true);
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(true);
		categoryParams.setMaxTopLevelCats(30);
		categoryParams.addAllowedTypeName("Unknown_+_Negative");

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Inclusion build on a separate directory with a cap of 10. It requires exactly 10 top-level
	 * categories in the build summary and again in the root's children, none with shared
	 * descriptors.
	 */
	@Test
	public final void test_concept_BLD_INC_forcedTerms() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_forcedTerms";
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			// Compared with a literal 10 rather than getMaxTopLevelCats(), so changing the cap
			// above means changing this line too.
			Assert.assertTrue(buildCategoriesResult.getNbTopLevelCategories() == 10);
			final int minimumExpectedCats = 150;

			//important for following assertions:
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			// The sort field is nbDescriptorsR here, so this guarded comparison does not run in
			// this test.
			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR)
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >=
						builtCategories.getList().get(1).getNbDescriptorsGenR());

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}


	/**
	 * Semantics build with two allowed types and a cap of 30. It requires exactly 30 top-level
	 * categories, checked on the listing and again on the collected names.
	 */
	@Test
	public final void test_concept_BLD_Defect_74306() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_jobTitles";
		clearCategoryStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("ImportedJobTitles");
		categoryParams.addAllowedTypeName("Health");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println(buildCategoriesResult.getNbTopLevelCategories() + "(" + buildCategoriesResult.getNbCategories() + ")");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
			// names gets one entry per listed category, so this repeats the size check above on
			// the same list.
			Assert.assertTrue(names.size() == categoryParams.getMaxTopLevelCats());
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

	/**
	 * Pattern-based semantics build with one allowed type and a cap of 30, on a directory reset
	 * through clearStore. The summary count and the top-level categories are printed without
	 * assertions.
	 */
	@Test
	public final void test_tl_BLD_INC_SEM_Defect_74911() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\musicSurvey_200217";
		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);
		categoryParams.addAllowedTypeName("Unknown_+_Positive");

		try {
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult =
					api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = (categoryParams.isGeneralizeWStar() ?
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR :
					CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories =
					api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}

}
