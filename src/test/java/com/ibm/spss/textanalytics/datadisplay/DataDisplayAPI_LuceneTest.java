/*
 * Builds one repository for the whole class: four tagged documents, three categories (Food with
 * subcategory Salad, Praise from a TL rule, and Music) and a scoring pass with relevance. The
 * tests then list the documents matching categories, terms, types, TLs and descriptors, sort them
 * by each field, render one document and flag documents. The repository path and the ids of Food
 * and Praise sit in static fields set once by the class setup, and the api field is initialised
 * per test after that setup has run, so it gets the path.
 */
package com.ibm.spss.textanalytics.datadisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig.Operator;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Field;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Order;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreConfig;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI_Lucene;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The display and flag jobs on four documents written by the example, with categories, scored.
 */
public class DataDisplayAPI_LuceneTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String repository, food, praise;
	private final DataDisplayAPI api = new DataDisplayAPI_Lucene(repository);

	@BeforeClass
	public static void score() throws Exception {
		File input = folder.newFile("docs.txt");
		// Documents get internal ids in file order, so id 1 is u4 and id 4 is u1, the one without
		// concepts; [pizzas|Food|pizza] makes pizzas a follow of pizza.
		Files.write(input.toPath(), Arrays.asList("u4\tThe {[pizza|Food] was [great|Positive]|Opinions|Pos1|1} with [salad|Food].",
				"u3\tThe [pizza|Food] came with [sauce|Food] and [pizzas|Food|pizza].", "u2\tI like [music|Media].", "u1\tNothing here."),
				StandardCharsets.UTF_8);
		repository = folder.newFolder("repo").getPath();
		ExtractionExample.buildRepository(input.getPath(), repository);
		CategoryBuilderAPI_Lucene categories = new CategoryBuilderAPI_Lucene();
		// Clearing first means the store holds only the three categories created below.
		categories.clearStore(repository);
		food = categories.createCategory(repository, new CategoryInfo("Food", Arrays.asList("pizza", "sauce"), new CategoryInfo("Salad", Arrays.asList("salad"))))
				.getId();
		praise = categories.createCategory(repository, new CategoryInfo("Praise", Arrays.asList("[<Food>+<Positive>]"))).getId();
		categories.createCategory(repository, new CategoryInfo("Music", Arrays.asList("music")));
		ScoreConfig config = new ScoreConfig();
		config.setCalculateRelevance(true);
		// Relevance is computed here; the relevance sort and the getRelevance values checked later
		// depend on it.
		new InteractiveScoringAPI_Lucene().scoreCategories(repository, config, null);
	}

	private static DataDisplayConfig config(Field field, Order order, Operator operator) {
		DataDisplayConfig config = new DataDisplayConfig();
		config.setSortField(field);
		config.setSortOrder(order);
		config.setOperator(operator);
		return config;
	}

	/**
	 * Renders a page as total, slash, last page, colon, then the document ids, e.g. "2/1:2 1" for
	 * two documents on one page with document 2 first.
	 */
	private static String ids(PagedResult<DocInfoWithCats> page) {
		String ids = page.getTotalElem() + "/" + page.getLastPage() + ":";
		for (DocInfoWithCats doc : page.getList()) {
			ids += doc.getDocId() + " ";
		}
		return ids.trim();
	}

	/**
	 * Always page 1 with up to 10 documents and no lead-term reader.
	 */
	private PagedResult<DocInfoWithCats> cats(DataDisplayConfig config, String... catIds) throws DataDisplayAPIException {
		return api.getMatchingDocInfoForCategories(repository, config, Arrays.asList(catIds), 1, 10, null);
	}

	@Test
	public void listsTheDocumentsOfASelection() throws Exception {
		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		ExtractionIndexReaderLucene leadtermReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
		leadtermReader.open();
		// Food sorted by relevance descending: document 2 (pizza and sauce, relevance 2) comes
		// before document 1 (relevance 1), which is u4 and also matches Salad and Praise.
		PagedResult<DocInfoWithCats> page = api.getMatchingDocInfoForCategories(repository, config(Field.relevance, Order.descending, Operator.OR),
				Collections.singletonList(food), 1, 10, leadtermReader);
		leadtermReader.close();
		DocInfoWithCats doc = page.getList().get(1);
		assertEquals("2/1:2 1 2 1 u4 [Food, Food/Salad, Praise]", ids(page) + " " + page.getList().get(0).getRelevance() + " " + doc.getRelevance()
				+ " " + doc.getUserDocid() + " " + doc.getMatchedCategoryPaths());
		assertTrue(doc.getSnippet(), doc.getSnippet().contains("<span title=\"Food - pizza\" class=\"FoodAndHit\">pizza</span>"));
		DataDisplayConfig and = config(Field.NONE, Order.descending, Operator.AND);
		// AND across Food and Praise leaves only document 1, the one holding the Food plus
		// Positive TL.
		assertEquals("1/1:1", ids(cats(and, food, praise)));
		assertEquals("2/1:1 2", ids(api.getMatchingDocInfoForTerms(repository, config(Field.NONE, Order.descending, Operator.OR), Arrays.asList("salad", "sauce"), 1, 10)));
		assertEquals("1/1:1", ids(api.getMatchingDocInfoForTerms(repository, and, Arrays.asList("pizza", "salad"), 1, 10)));
		assertEquals("1/1:3", ids(api.getMatchingDocInfoForTypes(repository, and, Collections.singletonList("Media"), 1, 10)));
		assertEquals("1/1:1", ids(api.getMatchingDocInfoForTLTerms(repository, and, Collections.singletonList("pizza_+_great"), 1, 10)));
		page = api.getMatchingDocInfoForDescriptors(repository, and, food, Collections.singletonList("sauce"), 1, 10, null);
		assertEquals("1/1:2 2", ids(page) + " " + page.getList().get(0).getRelevance());
		// Both special ids pick document 4 alone, the one with no concepts and no category; with
		// __ROOT__, page 2 of size 3 holds the fourth of four documents.
		assertEquals("1/1:4 1/1:4", ids(cats(and, "__UNCAT__")) + " " + ids(cats(and, "__NOCON__")));
		assertEquals("4/2:4", ids(api.getMatchingDocInfoForCategories(repository, and, Collections.singletonList("__ROOT__"), 2, 3, null)));
		try {
			// An unknown category id throws with a message naming it.
			cats(and, "nocat");
			fail();
		} catch (DataDisplayAPIException e) {
			assertEquals("No category with id nocat", e.getMessage());
		}
	}

	@Test
	public void sortsByEachField() throws Exception {
		// Flagging document 3 gives the documentFlag sort one flagged document, which sorts last
		// in ascending order.
		api.markDocuments(repository, Arrays.asList("3"), "IMPORTANT");
		String sorted = "";
		for (Field field : Field.values()) {
			DataDisplayConfig config = config(field, Order.ascending, Operator.OR);
			config.setShowDocumentFlags(true);
			// Food and __ROOT__ with OR select all four documents, so substring(4) drops the
			// "4/1:" prefix and keeps only the ordered ids.
			sorted += field + " " + ids(cats(config, food, "__ROOT__")).substring(4) + ";";
		}
		// Flags are cleared before the assertion, so a failure there does not leave the shared
		// repository flagged.
		api.clearFlags(repository);
		assertEquals("NONE 1 2 3 4;relevance 3 4 1 2;nbCategory 4 2 3 1;category 1 2 3 4;document 3 4 2 1;documentId 1 2 3 4;documentUserId 4 3 2 1;"
				+ "documentFlag 1 2 4 3;", sorted);
	}

	@Test
	public void showsOneDocument() throws Exception {
		List<TermInfo> concepts = api.getConceptsInDoc(repository, 2);
		assertEquals("pizza [pizzas] 3", concepts.get(0).getForm() + " " + concepts.get(0).getFollowTerms() + " " + concepts.size());
		List<TLAInfo> tls = api.getTLsInDoc(repository, 1);
		// The offsets 4 and 19 cover "pizza was great" in u4's text: "The " takes 4 characters and
		// the 15 characters of the span end at 19.
		assertEquals("pizza_+_great 4 19", tls.get(0).getTermPattern() + " " + tls.get(0).getStartOffset() + " " + tls.get(0).getEndOffset());
		String text = api.getDocumentTextForCategories(repository, Collections.singletonList(food), 2);
		assertTrue(text, text.startsWith("The <span") && text.contains("class=\"FoodAndHit\">sauce</span>"));
		text = api.getDocumentTextForDescriptors(repository, Collections.singletonList("sauce"), 2);
		assertTrue(text, text.contains("class=\"Food\">pizza</span>") && text.contains("class=\"FoodAndHit\">sauce</span>"));
	}

	@Test
	public void flagsDocuments() throws Exception {
		String dir = folder.newFolder().getPath();
		// A fresh folder keeps these flags apart from the shared repository; document 2 is marked
		// twice and reads back with the later flag.
		api.markDocuments(dir, Arrays.asList("1", "2"), "COMPLETE");
		api.markDocuments(dir, Arrays.asList("2"), DocFlagAPI.SPSSML_LEXGROUP_ROLE_IMPORTANT);
		DocFlagReaderLucene reader = new DocFlagReaderLucene(dir);
		reader.open();
		assertEquals("COMPLETE IMPORTANT null", reader.getFlag("1") + " " + reader.getFlag("2") + " " + reader.getFlag("3"));
		assertEquals("<lexGroup role=\"COMPLETE\">\n<doc id=\"1\"/>\n</lexGroup>\n<lexGroup role=\"IMPORTANT\">\n<doc id=\"2\"/>\n</lexGroup>\n",
				reader.toSPSSML());
		reader.close();
		// ensureOpen reopens a closed reader.
		reader.ensureOpen();
		assertEquals("COMPLETE", reader.getFlag("1"));
		reader.close();
		api.clearFlags(dir);
		reader.open();
		// After clearFlags and a reopen there is no flag and the XML is empty, so "null" plus ""
		// gives "null".
		assertEquals("null", reader.getFlag("1") + reader.toSPSSML());
		reader.close();
	}
}
