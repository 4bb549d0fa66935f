/*
 * Exercises the create, read, update, delete, tree-editing, descriptor, search and code jobs of
 * CategoryBuilderAPI_Lucene. Each test uses a category store created fresh in a temporary folder.
 * Most tests write the meals tree from meals() and read it back with byName, which sorts by name
 * in ascending order. Ids assigned by createCategory are taken from the returned objects and
 * reused in later calls.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of CategoryBuilderAPI_Lucene, each on a store of its own.
 */
public class CategoryBuilderAPI_LuceneTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test gets its own API instance; test_storeLifecycle closes it before deleting the
	 * store.
	 */
	private CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	private String repo;
	private GetCategoriesConfig byName = new GetCategoriesConfig();

	@Before
	public void setUp() throws Exception {
		repo = folder.getRoot().getPath();
		api.createCategoryStore(repo);
		byName.setSortField(SortFieldParamValue.name);
		byName.setSortOrder(SortOrderParamValue.ascending);
	}

	/** meals { roll over meals { week }, home meals }: 5 descriptors, 3 subcats at all depths */
	private CategoryInfo meals() {
		return new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"),
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"), new CategoryInfo("week", Arrays.asList("meals of the week"))),
				new CategoryInfo("home meals", Arrays.asList("home meals")));
	}

	/**
	 * Names are collected in list order, so the assertions check order as well as content.
	 */
	private List<String> names(List<CategoryInfo> cats) {
		List<String> names = new ArrayList<String>();
		for (CategoryInfo cat : cats) {
			names.add(cat.getName());
		}
		return names;
	}

	@Test
	public void test_storeLifecycle() throws Exception {
		api.createCategory(repo, meals());
		// clearStore is expected to return the emptied root, which has no subcategories.
		assertEquals(0, api.clearStore(repo).getNbSubcats());
		assertEquals(0, api.getCategories(repo, byName, 1, 10).getTotalElem());
		api.close();
		// With a null list, delete removes the whole store, root included. After that, reads give
		// null or empty pages instead of throwing.
		api.delete(repo, null); // the root goes too
		assertNull(api.getRootCategory(repo, byName));
		assertEquals(0, api.getCategories(repo, byName, 1, 10).getTotalElem());
		assertEquals(0, api.createCategoryStore(repo).getNbSubcats());
		// A path with no store is expected to give null rather than an exception.
		assertNull(api.getCategory(repo + "/absent", "x", byName));
	}

	@Test(expected = CategoryAPIException.class)
	public void test_createWithoutStore() throws Exception {
		// The new folder has no category store, so creating a category in it must fail.
		api.createCategory(folder.newFolder().getPath(), new CategoryInfo("a"));
	}

	@Test
	public void test_create() throws Exception {
		CategoryInfo meals = meals();
		// createCategory returns the same instance it was given, with ids filled in for the
		// category and its subcategories.
		assertTrue(api.createCategory(repo, meals) == meals);
		assertEquals(2, meals.getSubcatIds().size());
		assertEquals(meals.getSubcats().get(0).getId(), meals.getSubcatIds().get(0));
		assertEquals(meals.getId(), meals.getSubcats().get(1).getParentId());

		// The second argument is the parent id, and an empty string means the top level. Default
		// names are numbered after the highest suffix among siblings: once the category made
		// between "New Category" and "New Category2" is renamed "New Category11", the next one is
		// "New Category12". Under meals, plain "New Category" is free again.
		assertEquals("New Category", api.createCategory(repo, "").getName());
		CategoryInfo cat1 = api.createCategory(repo, "");
		assertEquals("New Category2", api.createCategory(repo, "").getName());
		api.renameCategory(repo, cat1.getId(), "New Category11", null, null);
		assertEquals("New Category12", api.createCategory(repo, "").getName());
		assertEquals("New Category", api.createCategory(repo, meals.getId()).getName());

		// a clash among siblings only
		CategoryInfo homeMeals = new CategoryInfo("home meals");
		CategoryInfo dinner = new CategoryInfo("dinner");
		CategoryInfo homeMealsInWeek = new CategoryInfo("home meals");
		homeMealsInWeek.setParentId(meals.getSubcats().get(0).getSubcatIds().get(0));
		homeMeals.setParentId(meals.getId());
		// Only homeMeals clashes, with the existing "home meals" under meals. The batch still
		// creates dinner and the one under week, while the clashing entry gets an error and no id.
		api.createCategories(repo, Arrays.asList(homeMeals, dinner, homeMealsInWeek));
		assertEquals(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME, homeMeals.getError());
		assertNull(homeMeals.getId());
		assertNull(dinner.getError());
		assertNull(homeMealsInWeek.getError());
		// Six top-level categories remain: meals, the four default-named ones and dinner.
		assertEquals(6, api.getRootCategory(repo, byName).getNbSubcats());
	}

	@Test
	public void test_failedCreateChangesNothing() throws Exception {
		try {
			// The subcategory descriptor "(q | r" is unbalanced, so the whole batch must fail,
			// including the valid "o".
			api.createCategories(repo, Arrays.asList(new CategoryInfo("o"), new CategoryInfo("p", Arrays.asList("p"), new CategoryInfo("q", Arrays.asList("(q | r")))));
			fail();
		} catch (CategoryAPIException e) {
			// expected: a malformed descriptor
		}
		SearchCategoriesConfig config = new SearchCategoriesConfig();
		config.setSearchForm("o");
		config.setSearchAnchor(Anchor.EXACT);
		// No "o" may be left behind, and creating it again must meet no duplicate-name error.
		assertEquals(0, api.searchCategories(repo, config, 1, 10).getTotalElem());
		assertNull(api.createCategory(repo, new CategoryInfo("o")).getError());
		assertEquals(1, api.searchCategories(repo, config, 1, 10).getTotalElem());
	}

	@Test
	public void test_read() throws Exception {
		CategoryInfo meals = api.createCategory(repo, meals());
		api.createCategory(repo, new CategoryInfo("a", Arrays.asList("a")));
		CategoryInfo root = api.getRootCategory(repo, byName);
		// meals and a are the direct subcategories. At any depth there are five: meals, its three
		// and a. Descriptors total 5 + 1 = 6.
		assertEquals(2, root.getNbSubcats());
		assertEquals(5, root.getNbSubcatsR());
		assertEquals(6, root.getNbDescriptorsR());

		// Sorted by name, the list is [a, meals]. Pages of one category put meals alone on page 2,
		// and two categories give two pages.
		PagedResult<CategoryInfo> page = api.getCategories(repo, byName, 2, 1);
		assertEquals(2, page.getTotalElem());
		assertEquals(2, page.getLastPage());
		CategoryInfo shown = page.getList().get(0);
		assertEquals("[meals]", names(page.getList()).toString());
		assertEquals("[home meals, roll over meals]", names(shown.getSubcats()).toString());
		assertEquals(5, shown.getNbDescriptorsR());

		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setSortField(SortFieldParamValue.nbDescriptorsR);
		config.setShowSubcats(false);
		config.setShowDescriptors(false);
		// Sorted by recursive descriptor count in the default order, meals (5) comes before a (1).
		assertEquals("[meals, a]", names(api.getCategories(repo, config, 1, 10).getList()).toString());
		shown = api.getCategory(repo, meals.getId(), config);
		// Hiding subcategories and descriptors empties those lists, but the recursive counts stay.
		assertTrue(shown.getSubcats().isEmpty() && shown.getDescriptors().isEmpty());
		assertEquals(3, shown.getNbSubcatsR());

		assertEquals(meals.getSubcatIds(), api.getSubcategories(repo, meals.getId()));
		page = api.getSubcategories(repo, meals.getId(), byName, 1, 10);
		assertEquals("[home meals, roll over meals]", names(page.getList()).toString());
		List<String> ids = Arrays.asList(meals.getSubcatIds().get(0), meals.getId());
		// getCategoriesLite keeps the order of the given ids, while getCategories with byName
		// sorts them.
		assertEquals("[roll over meals, meals]", names(api.getCategoriesLite(repo, ids, 1, 10).getList()).toString());
		assertEquals("[meals, roll over meals]", names(api.getCategories(repo, ids, byName, 1, 10).getList()).toString());
	}

	@Test
	public void test_update() throws Exception {
		CategoryInfo meals = api.createCategory(repo, meals());
		CategoryInfo cat = meals.getSubcats().get(0);
		cat.setLabel("label");
		cat.setAnnotation("note");
		// updateCategory writes label and annotation from the object and marks the result
		// modified.
		CategoryInfo updated = api.updateCategory(repo, cat);
		assertTrue(updated.isModified());
		cat = api.getCategory(repo, cat.getId(), byName);
		assertEquals("note", cat.getAnnotation());
		assertEquals("label", cat.getLabel());

		// "home meals" clashes with a sibling, so the update reports DUPLICATE_CATEGORY_NAME and
		// the stored descriptors stay unchanged, without "x".
		updated = api.updateCategory(repo, cat.getId(), "home meals", "", "C", "", Arrays.asList("x"));
		assertEquals(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME, updated.getError());
		assertEquals("[roll over meals]", api.getCategory(repo, cat.getId(), byName).getDescriptors().toString());
		assertEquals("rolls", api.renameCategory(repo, cat.getId(), "rolls", "", "").getName());

		api.createCategory(repo, new CategoryInfo("a"));
		// Codes follow byName order at each level. a is 1 and meals is 2. Under meals, home meals
		// is 2.1 and the renamed rolls is 2.2, whose week subcategory is 2.2.1.
		api.autogenerateCategoryCodes(repo, byName);
		CategoryInfo root = api.getRootCategory(repo, byName);
		assertEquals("1", root.getSubcats().get(0).getCode());
		assertEquals("2.2", root.getSubcats().get(1).getSubcats().get(1).getCode());
		assertEquals("2.2.1", root.getSubcats().get(1).getSubcats().get(1).getSubcats().get(0).getCode());
	}

	@Test
	public void test_descriptors() throws Exception {
		String id = api.createCategory(repo, new CategoryInfo("a", Arrays.asList("a"))).getId();
		String id2 = api.createCategory(repo, new CategoryInfo("b", Arrays.asList("b"))).getId();
		api.addDescriptors(repo, id, Arrays.asList("c", "a"));
		// Position 1 places "b" after the first descriptor, so once "a" is removed, "b" comes
		// before "c".
		api.addDescriptors(repo, id, 1, Arrays.asList("b"));
		api.removeDescriptors(repo, id, Arrays.asList("a"));
		assertEquals("[b, c]", api.getCategory(repo, id, byName).getDescriptors().toString());
		// The moved "c" is appended after b's own descriptor, so page 2 with a page size of 1
		// holds "c".
		api.moveDescriptors(repo, id, Arrays.asList("c"), id2);
		assertEquals("[b]", api.getDescriptors(repo, id, 1, 10).getList().toString());
		assertEquals("[c]", api.getDescriptors(repo, id2, 2, 1).getList().toString());
	}

	@Test
	public void test_treeEdits() throws Exception {
		CategoryInfo meals = api.createCategory(repo, meals());
		String rollOver = meals.getSubcatIds().get(0);
		String a = api.createCategory(repo, new CategoryInfo("a", Arrays.asList("a"))).getId();
		String b = api.createCategory(repo, new CategoryInfo("b", Arrays.asList("b"))).getId();
		// Roll over meals moves under a together with its week subcategory, and so does b. meals
		// keeps one subcategory, and a counts 1 + 1 + 1 + 1 = 4 descriptors.
		assertEquals(2, api.addSubcategories(repo, a, Arrays.asList(rollOver, b)).getSubcatIds().size());
		assertEquals(4, api.getCategory(repo, a, byName).getNbDescriptorsR());
		assertEquals(1, api.getCategory(repo, meals.getId(), byName).getNbSubcats());

		// Removing b from a puts it back at the top level, as does moving roll over meals to a
		// null parent.
		api.removeSubcategories(repo, a, Arrays.asList(b));
		api.moveCategories(repo, Arrays.asList(rollOver), null);
		assertEquals("[a, b, meals, roll over meals]", names(api.getCategories(repo, byName, 1, 10).getList()).toString());

		// The new category holds b and a as subcategories, in the order given.
		CategoryInfo merged = api.mergeToNewCategory(repo, Arrays.asList(b, a));
		assertEquals("[b, a]", names(api.getCategory(repo, merged.getId(), new GetCategoriesConfig()).getSubcats()).toString());

		// Flattening lifts each subcategory's descriptors into the category and drops the
		// subcategories. The merged category gets [b, a], and roll over meals gets the descriptor
		// of week.
		List<CategoryInfo> flat = api.flattenCategories(repo, Arrays.asList(merged.getId(), rollOver));
		assertEquals("[b, a]", flat.get(0).getDescriptors().toString());
		CategoryInfo rolls = api.getCategory(repo, rollOver, byName);
		assertEquals("[roll over meals, meals of the week]", rolls.getDescriptors().toString());
		assertEquals(0, rolls.getNbSubcatsR());

		// Deleting meals and the merged category removes their subtrees too. Only roll over meals
		// remains, with its two descriptors.
		api.delete(repo, Arrays.asList(meals.getId(), merged.getId()));
		CategoryInfo root = api.getRootCategory(repo, byName);
		assertEquals(1, root.getNbSubcatsR());
		assertEquals(2, root.getNbDescriptorsR());
	}

	@Test
	public void test_search() throws Exception {
		api.createCategory(repo, meals());
		SearchCategoriesConfig config = new SearchCategoriesConfig();
		config.setSearchForm("meals");
		config.setSearchAnchor(Anchor.CONTAINS);
		// "meals" appears in three category names, exactly equals one of them, and one name starts
		// with "roll ov".
		assertEquals(3, api.searchCategories(repo, config, 1, 10).getTotalElem());
		config.setSearchAnchor(Anchor.EXACT);
		assertEquals(1, api.searchCategories(repo, config, 1, 10).getTotalElem());
		config.setSearchForm("roll ov");
		config.setSearchAnchor(Anchor.STARTWITH);
		assertEquals(1, api.searchCategories(repo, config, 1, 10).getTotalElem());
		config.setSearchField(SearchCategoriesConfig.SearchFieldParamValue.descriptors);
		config.setSearchForm("meals");
		config.setSearchAnchor(Anchor.CONTAINS);
		PagedResult<CategoryInfo> found = api.searchCategories(repo, config, 1, 10);
		// Among descriptors, "meals" appears in four categories, including week through "meals of
		// the week". Each match comes back with the found word wrapped in <B> tags.
		assertEquals(4, found.getTotalElem());
		assertEquals("[value <B>meals</B>, theme <B>meals</B>]", found.getList().get(0).getMatches().toString());
	}

	@Test
	public void test_getTypes() throws Exception {
		// The sample documents are read through a path relative to the working directory. A term
		// that was not extracted gets a null type, so the result stays aligned with the input
		// list.
		ExtractionExample.buildRepository("example/docs.txt", repo);
		assertEquals("[Food, Location, null]", api.getTypes(repo, Arrays.asList("pizza", "new york", "plane")).toString());
	}
}
