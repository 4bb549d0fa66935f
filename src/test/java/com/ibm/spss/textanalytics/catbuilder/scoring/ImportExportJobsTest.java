/*
 * Builds the example repository and two category trees before each test, then exports them as XML
 * in several format versions and term-model modes, imports the exports into fresh or existing
 * stores, and builds a term model from descriptor references. The private helpers fix the call
 * shapes: export asks for page 1 with up to 100 categories, trees renders every tree as JSON with
 * ids and timestamps removed so two stores compare as plain strings, and importInto maps three
 * booleans onto the import config.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.TermModel;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ImportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Export and import of categories as SPSSML, and the term model, on the example repository.
 */
public class ImportExportJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One API instance serves every test and every repository, since each call takes the
	 * repository path.
	 */
	private CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	private String repo;

	@Before
	public void setUp() throws Exception {
		// A new subfolder per test, so the round-trip test can create further sibling stores in
		// the same temporary root.
		repo = folder.newFolder().getPath();
		ExtractionExample.buildRepository("example/docs.txt", repo);
		api.createCategoryStore(repo);
		// Five categories in all: Food with children Fruit and Good, Pie under Fruit, and Places;
		// test_export relies on this count for its save thresholds.
		api.createCategory(repo, new CategoryInfo("Food", Arrays.asList("pizza", "apple*"),
				new CategoryInfo("Fruit", Arrays.asList("apples", "pears | plums"), new CategoryInfo("Pie", Arrays.asList("[apple pie+.]"))),
				new CategoryInfo("Good", Arrays.asList("[!(* apple *) & <Unknown>]", "drag \\& drop"))));
		api.createCategory(repo, new CategoryInfo("Places", Arrays.asList("<Location>", "new york & !(pizza)")));
	}

	private String export(SPSSMLVersion version, TermModel termModel) throws CategoryAPIException {
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(version);
		config.setTermModel(termModel);
		// The third argument is the resources XML that test_exportWithResources supplies; null
		// leaves it out.
		return api.exportCategories(repo, config, null, 1, 100);
	}

	/** The trees of the store as JSON, without ids and times. */
	private String trees(String repository) throws CategoryAPIException {
		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowId(false);
		config.setShowParentId(false);
		config.setShowSubcatIds(false);
		StringBuilder sb = new StringBuilder();
		for (CategoryInfo cat : api.getCategories(repository, config, 1, 100).getList()) {
			// The regex removes each of the three volatile fields with its value up to the next
			// comma or closing brace, plus a trailing comma, so "creationTime":123, goes whole and
			// an imported tree compares equal to the original.
			sb.append(cat.toJSON().replaceAll("\"(creationTime|modificationTime|imported)\":[^,}]*,?", "")).append('\n');
		}
		return sb.toString();
	}

	private List<CategoryInfo> importInto(String repository, boolean legacy, boolean overwrite, boolean merge, String spssml) throws CategoryAPIException {
		ImportCategoriesConfig config = new ImportCategoriesConfig();
		config.setLegacyFormat(legacy);
		config.setOverwriteExistingCategories(overwrite);
		config.setMergeDuplicates(merge);
		return api.importCategories(repository, config, spssml);
	}

	@Test
	public void test_export() throws Exception {
		String v18 = export(SPSSMLVersion.v18, TermModel.MINIMAL);
		assertTrue(v18.contains("<category name=\"Pie\">"));
		assertTrue(v18.contains("<tm idx=\"5\" id=\"t1\" f=\"pizza\"/>")); // referred to
		assertTrue(v18.contains("<lexGroup role=\"CATEGORY_TERMS\">\n<tm id=\"t6\" f=\"drag &amp; drop\"/>"));
		assertFalse(v18.contains("world health organization"));
		// AUTO adds repository terms that no descriptor refers to, which MINIMAL left out just
		// above.
		assertTrue(export(SPSSMLVersion.v18, TermModel.AUTO).contains("f=\"world health organization\""));
		// The v17_18 format writes a nested category under one name holding its whole path, joined
		// by backslashes.
		assertTrue(export(SPSSMLVersion.v17_18, TermModel.MINIMAL).contains("<category name=\"Food\\Fruit\\Pie\">"));
		String flat = export(SPSSMLVersion.v17_18_flatCats, TermModel.MINIMAL);
		assertFalse(flat.contains("Fruit"));
		assertTrue(flat.contains("<sd s=\"apple\" wStar=\"BOTH\"/>"));
		// Document 2 is flagged only after the flat export was taken, so that string still ends at
		// the categories, while the v18 export made next ends with a docFlags block for the
		// flagged document.
		new DataDisplayAPI_Lucene(repo).markDocuments(repo, Arrays.asList("2"), "IMPORTANT");
		assertTrue(flat.endsWith("</categories>\n</SPSSML>\n"));
		assertTrue(export(SPSSMLVersion.v18, TermModel.MINIMAL).endsWith("<docFlags>\n<lexGroup role=\"IMPORTANT\">\n<doc id=\"2\"/>\n</lexGroup>\n</docFlags>\n</SPSSML>\n"));

		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSaveFileDir(folder.getRoot().getPath());
		// With a save directory set, five categories against a limit of 4 make the export go to a
		// file and return only its name; a limit of 5 returns the XML itself.
		config.setSaveThreshold_maxNbCategories(4); // 5 categories
		String fileName = api.exportCategories(repo, config, null, 1, 100);
		assertTrue(fileName.startsWith("spssml") && fileName.endsWith(".xml") && new File(folder.getRoot(), fileName).isFile());
		config.setSaveThreshold_maxNbCategories(5);
		assertTrue(api.exportCategories(repo, config, null, 1, 100).startsWith("<?xml"));
	}

	@Test
	public void test_exportWithResources() throws Exception {
		String resources = "<?xml version=\"1.0\"?>\n<SPSSML><types role=\"TYPES\"><type id=\"T1\" name=\"Unknown\"/></types><textModel>"
				+ "<lexGroup role=\"TLA_PSEUDO_TERM\" type=\"T1\"><tm idx=\"1\" f=\"staff\"/></lexGroup>"
				+ "<lexGroup role=\"TYPE_TERM\" type=\"T1\"><tm idx=\"2\" f=\"service\"/></lexGroup></textModel></SPSSML>";
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setTermModel(TermModel.MINIMAL);
		String spssml = api.exportCategories(repo, config, resources, 1, 100); // pseudo-terms: NONE
		assertTrue(spssml.contains("\n<SPSSML><types role=\"TYPES\"><type id=\"T1\""));
		// Splitting on the XML declaration and subtracting one counts its occurrences, so the
		// resources are merged into one document rather than appended as a second.
		assertEquals(1, spssml.split("<\\?xml").length - 1);
		assertFalse(spssml.contains("name=\"Unknown\">\n<tm")); // staff left to the resources, service typed there
		config.setPseudoTermHandling(PseudoTermHandling.EXPORT_AS_PSEUDOTERMS);
		// Exported as pseudo-terms, staff gets its own lexGroup under the type id y1; the next
		// handling changes only the role of that group.
		assertTrue(api.exportCategories(repo, config, resources, 1, 100).contains("<lexGroup role=\"TLA_PSEUDO_TERM\" type=\"y1\" name=\"Unknown\">\n<tm idx=\"8\" f=\"staff\"/>"));
		config.setPseudoTermHandling(PseudoTermHandling.EXPORT_AS_TERMS);
		assertTrue(api.exportCategories(repo, config, resources, 1, 100).contains("<lexGroup role=\"XT_LEAD_TERMS\" type=\"y1\" name=\"Unknown\">\n<tm idx=\"8\" f=\"staff\"/>"));
	}

	@Test
	public void test_importRoundTrip() throws Exception {
		// Snapshot of the original trees that each imported store must reproduce exactly.
		String before = trees(repo);
		for (SPSSMLVersion version : Arrays.asList(SPSSMLVersion.v18, SPSSMLVersion.v17_18)) {
			String repo2 = folder.newFolder().getPath();
			api.createCategoryStore(repo2);
			// The legacy flag is set only for v17_18, whose categories carry backslash paths, and
			// the tree comparison below expects the hierarchy rebuilt from them.
			List<CategoryInfo> imported = importInto(repo2, version == SPSSMLVersion.v17_18, false, false, export(version, TermModel.MINIMAL));
			// Only the two top-level categories, Food and Places, come back in the list; the
			// subcategories sit inside Food.
			assertEquals(2, imported.size());
			assertEquals(before, trees(repo2));
			assertTrue(api.getCategories(repo2, new GetCategoriesConfig(), 1, 10).getList().get(0).isImported());
		}

		String repo3 = folder.newFolder().getPath();
		api.createCategoryStore(repo3);
		api.createCategory(repo3, new CategoryInfo("Food", Arrays.asList("pasta", "pizza"), new CategoryInfo("Fruit", Arrays.asList("figs"))));
		String spssml = export(SPSSMLVersion.v18, TermModel.MINIMAL);
		// repo3 already holds Food and Fruit, so merging appends the imported descriptors after
		// the existing ones and adds Good and Pie, giving Food 3 subcategories in all.
		importInto(repo3, false, false, true, spssml); // merge
		CategoryInfo food = api.getCategories(repo3, new GetCategoriesConfig(), 1, 10).getList().get(0);
		assertEquals(Arrays.asList("pasta", "pizza", "apple*"), food.getDescriptors());
		assertEquals(Arrays.asList("figs", "apples", "pears | plums"), food.getSubcats().get(0).getDescriptors());
		assertEquals(3, food.getNbSubcatsR());
		// Overwrite replaces the merged Food in place, so the store again matches the original
		// trees exactly.
		importInto(repo3, false, true, false, spssml); // overwrite, in place
		assertEquals(before, trees(repo3));
		// With neither merge nor overwrite, the clashing tree is added after the existing ones
		// under the name Food_1.
		importInto(repo3, false, false, false, spssml); // else renamed
		assertTrue(trees(repo3).startsWith(before));
		assertTrue(trees(repo3).contains("\"name\":\"Food_1\""));
	}

	@Test
	public void test_termModel() throws Exception {
		TermAndTypeReferencesWithIds refs = new TermAndTypeReferencesWithIds();
		DescriptorParser parser = new DescriptorParser();
		parser.parse("apple*").toSPSSML_v17(refs);
		parser.parse("[!(* apple *) & <Unknown>]").toSPSSML_v17(refs);
		// The model is built from the references registered while writing the two descriptors,
		// with an empty third map.
		CategoryTermModelBuilder builder = new CategoryTermModelBuilder(new CategoryBuildContext(repo), refs, new HashMap<String, Map<String, List<String>>>());
		CategoryTermModelBuilder.CategoryTermModel model = builder.buildMinimalModel();
		// the negated wildcard brings in the type of its matches (apple pie)
		assertEquals(new HashSet<String>(Arrays.asList("apples", "apple pie", "fruits", "pears", "pizza", "plums")), model.getTerms("Food"));
		assertEquals(new HashSet<String>(Arrays.asList("Food", "Unknown")), model.getTypes());
	}

	@Test
	public void test_importMalformed() throws Exception {
		// Two bad inputs: a truncated document and a descriptor pointing to a term id t9 that the
		// input never defines. Each import must throw and leave the store with its 2 top-level
		// categories.
		for (String spssml : Arrays.asList("<SPSSML><category name=\"x\">", "<category name=\"x\"><descriptors op=\"OR\"><td t=\"t9\"/></descriptors></category>")) {
			try {
				importInto(repo, false, false, false, spssml);
				fail(spssml);
			} catch (CategoryAPIException e) {
				assertEquals(2, api.getCategories(repo, new GetCategoriesConfig(), 1, 10).getTotalElem());
			}
		}
	}
}
