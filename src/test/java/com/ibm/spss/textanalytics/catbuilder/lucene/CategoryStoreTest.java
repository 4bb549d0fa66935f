/*
 * Tests CategoryWriterLucene and CategoryReaderLucene directly, without the API layer. setUp
 * writes a root holding a meals tree and dinner, then closes the writer. Each read opens a fresh
 * reader, so it sees only what the writer had committed when it last closed. The tests cover
 * update, delete, backup and restore, tree counts, the static sort and page helpers, anchored
 * search, and the descriptor flags cache.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.StorageManagerLucene.CATEGORY_INDEX;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CategoryStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String repository;
	private CategoryWriterLucene writer;
	private CategoryInfo meals;

	/**
	 * Writes root { meals { roll over meals, home meals }, dinner } as the API would.
	 */
	@Before
	public void setUp() throws Exception {
		repository = folder.getRoot().getPath();
		writer = new CategoryWriterLucene(repository);
		writer.open();
		CategoryInfo root = writer.createRootCategory();
		meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"),
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals")),
				new CategoryInfo("home meals", Arrays.asList("home meals", "a\\,b\\\\c")));
		meals.getSubcats().get(1).setCode("H1");
		writer.writeOrUpdateCategoryTree(meals, root);
		writer.writeOrUpdateCategoryTree(new CategoryInfo("dinner", Arrays.asList("dinner", "evening meals")), root);
		writer.close();
	}

	/**
	 * Opening and closing a reader on each call makes every read reflect the state on disk after
	 * the last writer close.
	 */
	private CategoryInfo read(String id) throws Exception {
		CategoryReaderLucene reader = new CategoryReaderLucene(repository);
		reader.open();
		CategoryInfo cat = reader.getCategoryTree(id);
		reader.close();
		return cat;
	}

	@Test
	public void test_updateDeleteBackupRestore() throws Exception {
		CategoryInfo homeMeals = meals.getSubcats().get(1);
		// The backup is taken while the writer is closed, before the changes that restore must
		// undo.
		writer.backup();
		writer.open(OpenMode.CREATE_OR_APPEND);
		homeMeals.setName("meals at home");
		writer.update(homeMeals);
		writer.delete(meals.getSubcats().get(0).getId());
		writer.close();
		assertEquals("meals at home", read(homeMeals.getId()).getName());
		assertNull(read(meals.getSubcats().get(0).getId()));

		writer.restore();
		assertEquals("home meals", read(homeMeals.getId()).getName());
		// After restore, both the rename and the delete are gone, and there are four categories at
		// all depths again.
		assertEquals(4, read(CATEGORY_INDEX.ROOT_CATEGORY_ID).getNbSubcatsR());

		writer.open(OpenMode.CREATE_OR_APPEND);
		writer.deleteAll();
		writer.close();
		// deleteAll leaves no root either.
		assertNull(read(CATEGORY_INDEX.ROOT_CATEGORY_ID));
	}

	@Test
	public void test_readSortPageSearch() throws Exception {
		CategoryInfo root = read(CATEGORY_INDEX.ROOT_CATEGORY_ID);
		assertEquals(2, root.getNbSubcats());
		assertEquals(4, root.getNbSubcatsR());
		// Descriptors add up to 2 + 1 + 2 + 2 = 7 across meals, its two subcategories and dinner.
		// H1 is the only code.
		assertEquals(7, root.getNbDescriptorsR());
		assertEquals(1, root.getNbCodesR());
		CategoryInfo readMeals = root.getSubcats().get(0);
		assertEquals(meals.getId(), readMeals.getId());
		assertEquals(root.getId(), readMeals.getParentId());
		// Backslash escapes in a descriptor are read back exactly as written.
		assertEquals("[home meals, a\\,b\\\\c]", readMeals.getSubcats().get(1).getDescriptors().toString());
		assertEquals(meals.getCreationTime(), readMeals.getCreationTime());

		// counts stay when the lists are dropped
		readMeals.getSubcats().clear();
		readMeals.getDescriptors().clear();
		// Clearing the lists leaves the stored counts, so the recursive descriptor count still
		// reads 2 + 1 + 2 = 5 and there are still 2 subcategories.
		assertEquals(5, readMeals.getNbDescriptorsR());
		assertEquals(2, readMeals.getNbSubcats());

		List<CategoryInfo> cats = new ArrayList<CategoryInfo>(read(CATEGORY_INDEX.ROOT_CATEGORY_ID).getSubcats());
		// With no comparator, sortR orders by name at every level. Dinner comes first, and home
		// meals comes before roll over meals.
		CategoryReaderLucene.sortR(cats, null, false);
		assertEquals("dinner", cats.get(0).getName());
		assertEquals("home meals", cats.get(1).getSubcats().get(0).getName());
		// The comparator orders by descriptor count and the flag reverses it, so roll over meals
		// (1) moves after home meals (2).
		CategoryReaderLucene.sortR(cats, new Comparator<CategoryInfo>() {
			@Override
			public int compare(CategoryInfo cat1, CategoryInfo cat2) {
				return cat1.getNbDescriptors() - cat2.getNbDescriptors();
			}
		}, true);
		assertEquals("meals", cats.get(0).getName());
		assertEquals("roll over meals", cats.get(0).getSubcats().get(1).getName());
		// Page 2 of size 1 holds the second category, and two categories give two pages.
		assertEquals("dinner", CategoryReaderLucene.getPage(cats, 2, 1).getList().get(0).getName());
		assertEquals(2, CategoryReaderLucene.getPage(cats, 2, 1).getLastPage());

		CategoryReaderLucene reader = new CategoryReaderLucene(repository);
		reader.open();
		assertEquals(1, reader.searchCategories(CATEGORY_INDEX.CATEGORY_NAME, "home meals", Anchor.EXACT).size());
		assertEquals(3, reader.searchCategories(CATEGORY_INDEX.CATEGORY_NAME, "meals", Anchor.CONTAINS).size());
		assertEquals(1, reader.searchCategories(CATEGORY_INDEX.CATEGORY_NAME, "roll", Anchor.STARTWITH).size());
		// The match ignores case: "Meal" finds meals, roll over meals, home meals, and dinner
		// through "evening meals".
		List<CategoryInfo> found = reader.searchCategories(CATEGORY_INDEX.CATEGORY_DESCRIPTION, "Meal", Anchor.CONTAINS);
		assertEquals(4, found.size());
		assertEquals("[value <B>meals</B>, theme <B>meals</B>]", found.get(0).getMatches().toString());
		assertEquals(1, reader.searchCategories(CATEGORY_INDEX.CATEGORY_DESCRIPTION, "even", Anchor.STARTWITH).size());
		// literals of every document, not only the first
		CategoryReaderLucene.InCategoryFlagsCache flags = reader.new InCategoryFlagsCache();
		assertTrue(flags.isDescriptor("evening meals"));
		// "evening meals" is a listed descriptor but does not appear in a category rule.
		assertFalse(flags.isInCategoryRule("evening meals"));
		reader.close();
	}
}
