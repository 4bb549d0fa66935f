/*
 * Runs the build, extend, generalize and undo jobs of CategoryBuilderAPI_Lucene, plus
 * ConceptModelBuilder, against a repository extracted from nine tagged sample documents. setUp
 * rebuilds the repository and an empty category store before each test, so every test starts from
 * the same concepts and TLs. Each test layers its own CategoryParams settings on the shared
 * defaults. Results are compared as getCategoryTreeAsString text, so each expected string fixes
 * both the grouping and the order of categories and descriptors.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Building, extending and generalizing categories, undo and the concept model, on a small
 * repository of concepts ([text|Type]) and TLs ({slots|set|rule|rank}).
 */
public class CategoryBuildJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each line holds a document id, a tab, then text from which the extractor reads concepts and
	 * TLs. Document counts in the tests come from these lines: "eggs", for example, appears in
	 * documents 7 and 8, so it meets a minimum of two documents.
	 */
	private static final String DOCS = "1\tThe [food|Unknown] was [good|Positive]. {[pizza|Unknown] was [good|Positive]|Op|Pos|1}\n"
			+ "2\t[fast food|Unknown] at the [food court|Unknown]: {[pizza|Unknown] [great|Positive]|Op|Pos|1}\n"
			+ "3\tA [fast food place|Unknown] by the [food court|Unknown] sells [cheese pizza|Unknown]\n"
			+ "4\tThe [school cafeteria|Unknown] has [cafeteria food|Unknown] and [food|Unknown]\n"
			+ "5\tThe [cafeteria|Unknown] and the [café|Unknown] serve [cheddar cheese|Unknown]\n"
			+ "6\t[cheese|Unknown], [cheddar|Unknown] and [milk|Unknown] in the [system|Unknown]\n"
			+ "7\t{[eggs|Unknown] were [cold|Negative]|Op|Neg|1} and {[scrambled eggs|Unknown] [too much|Negative]|Op|Neg|1}\n"
			+ "8\t{[eggs|Unknown] [bad|Negative]|Op|Neg|1} with [fast food|Unknown]\n"
			+ "9\t{[pizza crust|Unknown] [good|Positive]|Op|Pos|1}, [food|Unknown] and [cafeteria|Unknown]\n";

	private CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	private String repo;
	private CategoryParams params = new CategoryParams();

	@Before
	public void setUp() throws Exception {
		repo = folder.newFolder("repo").getPath();
		File docs = folder.newFile("docs.txt");
		Files.write(docs.toPath(), DOCS.getBytes(StandardCharsets.UTF_8));
		ExtractionExample.buildRepository(docs.getPath(), repo);
		api.createCategoryStore(repo);
		// Every test starts with at least two elements per category and no descriptor shared
		// between categories. A test that replaces params with a new CategoryParams loses these
		// settings.
		params.setMinElementsPerCat(2);
		params.setAllowSharedDescriptors(false);
	}

	private List<CategoryInfo> topLevel() throws CategoryAPIException {
		return api.getCategories(repo, new GetCategoriesConfig(), 1, 100).getList();
	}

	private String trees() throws CategoryAPIException {
		StringBuilder sb = new StringBuilder();
		for (CategoryInfo cat : topLevel()) {
			sb.append(cat.getCategoryTreeAsString());
		}
		return sb.toString();
	}

	/**
	 * The new category is named "C" plus the current top-level count. With only "Used" present,
	 * the first call makes "C1" and the next makes "C2". Only the new id is passed to
	 * extendCategories, and the first extended category is returned.
	 */
	private CategoryInfo extend(String... descriptors) throws CategoryAPIException {
		CategoryInfo cat = api.createCategory(repo, new CategoryInfo("C" + topLevel().size(), Arrays.asList(descriptors)));
		return api.extendCategories(repo, params, Collections.singletonList(cat.getId())).get(0);
	}

	@Test
	public void test_buildByFrequency() throws Exception {
		api.createCategory(repo, new CategoryInfo("Meals", Arrays.asList("food")));
		params.setCreateCategoriesByFrequency();
		params.setMinNbD(2);
		params.setMaxTopLevelCats(3);
		params.setNonClassifiedCatName("Dustbin");
		params.addAllowedTypeName("Unknown");
		params.setStartFromUnused(true);
		// "Meals" already uses "food", so setStartFromUnused makes the build skip it. Four
		// top-level categories are expected: Meals, two categories from frequent unused terms, and
		// Dustbin with every leftover allowed term.
		assertEquals(4, api.buildCategories(repo, params).getNbTopLevelCategories());
		// "food" is used: the next most frequent terms, then the dustbin of the rest
		assertEquals("Meals [food]\ncafeteria [cafeteria]\neggs [eggs]\nDustbin [fast food, food court, pizza, cafeteria food, café, cheddar, cheddar cheese, "
				+ "cheese, cheese pizza, fast food place, milk, pizza crust, school cafeteria, scrambled eggs, system]\n", trees());
	}

	@Test
	public void test_buildByInclusionAndSemantics() throws Exception {
		// This specialization link from cheese to milk is written before the build, so the
		// semantic algorithm can place "milk" in the cheese category.
		LinkWriterLucene links = new LinkWriterLucene(repo);
		links.open();
		links.write("cheese", LinkType.HAS_SPE, 90, "milk");
		links.close();
		params.setSemanticsAlgorithm(true);
		params.setMaxTopLevelCats(2);
		assertEquals(2, api.buildCategories(repo, params).getNbTopLevelCategories());
		assertEquals("food [food, food court, cafeteria food]\n  fast food [fast food, fast food place]\n"
				+ "cheese [cheese, cheddar cheese, cheese pizza, milk]\n", trees());

		// clearStore empties the categories so the generalized build starts afresh, while the
		// extracted concepts remain available to it.
		api.clearStore(repo);
		params.setGeneralizeWStar(true);
		params.setAlsoGeneralizeSubcat(true);
		params.setMaxTopLevelCats(1);
		api.buildCategories(repo, params);
		CategoryInfo food = topLevel().get(0);
		assertEquals("food [* food *]\n", food.getCategoryTreeAsString());
		// The generalized count is expected to be 5. That matches the three food descriptors plus
		// the two of the former fast food subcategory, although only one wildcard descriptor is
		// listed.
		assertEquals(5, food.getNbDescriptorsGenR());
	}

	@Test
	public void test_buildFromPatterns() throws Exception {
		// [eggs+cold] is taken up front, so the pattern build groups only the other negative eggs
		// TLs.
		api.createCategory(repo, new CategoryInfo("Used", Arrays.asList("[eggs+cold]")));
		params.setUsePatterns(true);
		params.setStartFromUnused(true);
		params.addAllowedTypeName("Unknown_+_Negative");
		api.buildCategories(repo, params);
		assertEquals("Used [[eggs+cold]]\neggs+<Negative> [[eggs+bad], [scrambled eggs+too much]]\n", trees());

		// links of the tl_tl_link index, if there is one, take the place of the patterns
		api.clearStore(repo);
		LinkWriterLucene links = new LinkWriterLucene(repo, "tl_tl_link");
		links.open();
		links.write(new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+good", "Unknown_+_Positive"));
		links.write(new LinkInfo("food+good", "Unknown_+_Positive", LinkType.HAS_SPE, "food quality+good", "Unknown_+_Positive"));
		links.write(new LinkInfo("food", "Unknown", LinkType.HAS_SPE, "food+bad", "Unknown_+_Negative"));
		links.close();
		// Fresh params drop startFromUnused and the allowed type set earlier, so the link build
		// sees every TL.
		params = new CategoryParams();
		params.setUsePatterns(true);
		assertEquals(1, api.buildCategories(repo, params).getNbTopLevelCategories());
		// The expected tree follows the chain of links. food+good, which is linked on to food
		// quality+good, becomes a subcategory. food+bad stays a descriptor of food.
		assertEquals("food [food, [food+bad]]\n  food+good [[food+good], [food quality+good]]\n", trees());
	}

	@Test
	public void test_buildFromTerm() throws Exception {
		// Building from one term returns just that tree, which becomes the only top-level
		// category. The same tree is expected in frequency mode.
		assertEquals("food [food, food court, cafeteria food]\n  fast food [fast food, fast food place]\n",
				api.buildCategories(repo, params, "food", "Unknown").getCategoryTreeAsString());
		assertEquals(1, topLevel().size());
		assertNull(api.buildCategories(repo, params, "system", "Unknown")); // on the exclude list
		assertNull(api.buildCategories(repo, params, "food", "Person"));
	}

	@Test
	public void test_buildFromTermInFrequencyMode() throws Exception {
		params.setCreateCategoriesByFrequency();
		assertEquals("food [food, food court, cafeteria food]\n  fast food [fast food, fast food place]\n",
				api.buildCategories(repo, params, "food", "Unknown").getCategoryTreeAsString());
		assertEquals(1, topLevel().size());
	}

	@Test
	public void test_extend() throws Exception {
		// "Used" takes "school cafeteria", so with startFromUnused the only extension left for
		// "cafeteria" is "cafeteria food".
		api.createCategory(repo, new CategoryInfo("Used", Arrays.asList("school cafeteria")));
		params.setStartFromUnused(true);
		params.setMaxExtension(2);
		CategoryInfo cat = extend("cafeteria & café");
		// The operand "cafeteria" becomes an OR group with its extension, while "café" has none
		// and stays as it is.
		assertEquals("[(cafeteria | cafeteria food) & café]", cat.getDescriptors().toString());
		assertTrue(cat.isExtended());

		cat = extend("food");
		assertEquals("C2 [food, food court, cafeteria food]\n  fast food [fast food, fast food place]\n", cat.getCategoryTreeAsString());
		// The stored recursive count is 3 + 2 = 5, covering the category and its fast food
		// subcategory.
		assertEquals(5, api.getCategory(repo, cat.getId(), new GetCategoriesConfig()).getNbDescriptorsR());

		cat = api.createCategory(repo, new CategoryInfo("Top", Arrays.asList("xxxxx"), new CategoryInfo("Sub", Arrays.asList("yyyy"))));
		params.setAlsoExtendSubcat(true);
		cat = api.extendCategories(repo, params, Collections.singletonList(cat.getId())).get(0);
		// These descriptors match no concept in the sample texts, so there is nothing to extend
		// and neither category is flagged extended.
		assertFalse(cat.isExtended() || cat.getSubcats().get(0).isExtended());

		// Fresh params again drop the earlier limits, and only positive TLs may be added. The new
		// category is "C4", coming after Used, C1, C2 and Top.
		params = new CategoryParams();
		params.setUsePatterns(true);
		params.addAllowedTypeName("Unknown_+_Positive");
		cat = extend("pizza");
		assertEquals("C4 [pizza]\n  pizza+<Positive> [[pizza+good], [pizza+great], [pizza crust+good]]\n", cat.getCategoryTreeAsString());
	}

	@Test
	public void test_generalize() throws Exception {
		// With extension off, only wildcard generalization applies. It wraps each term operand as
		// "* term *" and keeps the existing operators.
		params.setWantToExtendDescriptors(false);
		params.setGeneralizeWStar(true);
		assertEquals("[* cafeteria * & * café *]", extend("cafeteria & café").getDescriptors().toString());
		// "cafeteria food" is expected to drop out because "* cafeteria *" covers it. The operands
		// of the negation are wrapped too.
		assertEquals("[!(* pizza * & * cheese *), * cafeteria *]", extend("!(pizza & cheese)", "cafeteria", "cafeteria food").getDescriptors().toString());

		params.setAlsoGeneralizeSubcat(true);
		CategoryInfo cat = api.createCategory(repo,
				new CategoryInfo("TLs", Arrays.asList("[pizza+good] | [pizza+great]"), new CategoryInfo("Sub", Arrays.asList("[pizza crust+good]"))));
		// With subcategory generalization on, the subcategory's TL folds into the parent's single
		// generalized TL, so the stored tree has no subcategories left.
		cat = api.extendCategories(repo, params, Collections.singletonList(cat.getId())).get(0);
		assertEquals("TLs [[(* pizza * & <Positive>)]]\n", cat.getCategoryTreeAsString());
		assertEquals(0, api.getCategory(repo, cat.getId(), new GetCategoriesConfig()).getNbSubcatsR());

		// Term2Type also replaces the second slot with its type. This merges the eggs TLs into one
		// expression and the pizza TLs into another.
		params.setGeneralizeTerm2Type(true);
		assertEquals("[[(eggs & <Negative>)], [(* pizza * & <Positive>)]]",
				extend("[eggs+cold] | [eggs+bad]", "[pizza+good]", "[pizza crust+good]").getDescriptors().toString());
	}

	@Test
	public void test_undo() throws Exception {
		api.createCategory(repo, new CategoryInfo("Meals", Arrays.asList("food")));
		// Building on top of Meals adds five categories, making six top-level categories in all.
		// Undo then reverts that build and leaves only Meals.
		api.buildCategories(repo, params);
		assertEquals(6, topLevel().size());
		params.setUndoBuildOrExtend(true);
		assertEquals(1, api.buildCategories(repo, params).getNbTopLevelCategories());
		assertEquals("Meals [food]\n", trees());
	}

	@Test
	public void test_conceptModel() throws Exception {
		// These SPSSML parameters ask for at least two documents per concept, at most three
		// concepts, and the Unknown type only.
		String parameters = "<SPSSML><textService name=\"CategoryBuilder\"><defGroup role=\"PARAMETERS\">"
				+ "<def name=\"minNbDoc\"><val v=\"2\"/></def><def name=\"maxNbConcepts\"><val v=\"3\"/></def><def name=\"types\"><val v=\"Unknown\"/></def>"
				+ "</defGroup></textService></SPSSML>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ConceptModelBuilder(repo).build(new ByteArrayInputStream(parameters.getBytes(StandardCharsets.UTF_8)), out);
		// The concepts are read back from the first lex group of the first text model in the
		// produced SPSSML. They must come out in the order food, cafeteria, eggs.
		SPSSMLLexGroupBean concepts = SPSSMLUtils.loadSPSSML(new ByteArrayInputStream(out.toByteArray())).getTextModels().get(0).getLexGroups().get(0);
		List<String> forms = new ArrayList<String>();
		for (SPSSMLTermBean tm : concepts.getTms()) {
			forms.add(tm.getF());
		}
		assertEquals(Arrays.asList("food", "cafeteria", "eggs"), forms);
	}
}
