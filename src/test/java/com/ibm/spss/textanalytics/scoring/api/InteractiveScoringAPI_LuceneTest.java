/*
 * Builds a five-document repository once, creates a category tree that uses boolean, wildcard,
 * type-pattern, negated and forced-in descriptors, and scores it with relevance on. The tests then
 * read that shared result: the document counts, the descriptor, relevance and document-match
 * indexes, the category score trees, category sorting, and the paged web tables. One test writes a
 * hand-made match index into its own folder and reads it back. Another captures what the
 * pure-Lucene scorer prints. Every test relies on the static repository path, category ids and
 * result that score() fills before any of them runs.
 */
package com.ibm.spss.textanalytics.scoring.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory.CategorySort;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocMatchRecordInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene.MatchStatus;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriterLucene;
import com.ibm.spss.textanalytics.scoring.ScoreRecord;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CatScoreInfoTree;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CategoryWebTableSortConfig;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreCategoriesResult;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchWriterLucene;

/**
 * The scoring jobs on a repository of five documents written by the example (the fourth without
 * concepts, the fifth blank), with categories of every descriptor kind, scored once.
 */
public class InteractiveScoringAPI_LuceneTest {
	/**
	 * Class-level rule, so the repository and the input file live for the whole class and are
	 * removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by score() and read by every test; the category ids are the only way the tests can find
	 * their categories' rows and trees.
	 */
	private static String repository;
	private static String food, salad, sauce, praise, storage, music;
	private static ScoreCategoriesResult result;

	@BeforeClass
	public static void score() throws Exception {
		// The five lines are an id, a tab and a text. Brackets give a concept and its type, and
		// braces wrap a pattern match followed by a set name, a rule name and a rank. Document 4
		// has no marks and document 5 is blank, and the counts checked first depend on both.
		File input = folder.newFile("docs.txt");
		Files.write(input.toPath(), Arrays.asList("1\tThe {[pizza|Food] was [great|Positive]|Opinions|Pos1|1} with [salad|Food].",
				"2\tThe [pizza|Food] came with [sauce|Food]; {[staff|Person] [rude|Negative]|Opinions|Neg1|1}.",
				"3\tI store [music|Media] in {[storage space|Unknown]|Opinions|Mention|3}.", "4\tNothing here.", "5\t "), StandardCharsets.UTF_8);
		repository = folder.newFolder("repo").getPath();
		ExtractionExample.buildRepository(input.getPath(), repository);
		CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
		// Empties the category store so only the categories created below exist, which the
		// expected counts and orderings assume.
		api.clearStore(repository);
		// Food holds documents whose pizza comes with salad or great, which here is only document
		// 1. Its subcategories are Salad, the wildcard sal* that matches document 1, and Sauce,
		// which matches document 2. The two ids are read back in the order the subcategories were
		// given.
		CategoryInfo cat = api.createCategory(repository, new CategoryInfo("Food", Arrays.asList("pizza & (salad | great)"),
				new CategoryInfo("Salad", Arrays.asList("sal*")), new CategoryInfo("Sauce", Arrays.asList("sauce"))));
		food = cat.getId();
		salad = cat.getSubcatIds().get(0);
		sauce = cat.getSubcatIds().get(1);
		// Document 1 matches the first descriptor because pizza+great is Food+Positive. Document 2
		// matches the second because it has staff with rude and no salad.
		praise = api.createCategory(repository, new CategoryInfo("Praise", Arrays.asList("[<Food>+<Positive>]", "[staff+rude] & !salad"))).getId();
		// Both descriptors are meant for document 3, one as a word pattern around storage and one
		// as a pattern match that starts with storage space.
		storage = api.createCategory(repository, new CategoryInfo("Storage", Arrays.asList("* storage *", "[storage space+.]"))).getId();
		music = api.createCategory(repository, new CategoryInfo("Music", Arrays.asList("music"))).getId();
		// A forced-in child of Music that holds document 4 by its id. Document 4 has no concepts,
		// so only this puts it in a category; its relevance of 0 and Music's count of 2 below show
		// it.
		CategoryInfo forceIns = new CategoryInfo("Force Ins");
		forceIns.setParentId(music);
		forceIns.setSort(CategorySort.FORCEIN);
		CategoryInfo forcedDoc = new CategoryInfo("4");
		forcedDoc.setDocId("4");
		forcedDoc.setSort(CategorySort.FORCEIN);
		forceIns.addSubcat(forcedDoc);
		api.createCategory(repository, forceIns);

		// Relevance must be on, or the relevance index read in the first test is not written.
		ScoreConfig config = new ScoreConfig();
		config.setCalculateRelevance(true);
		result = new InteractiveScoringAPI_Lucene().scoreCategories(repository, config, null);
	}

	/**
	 * Renders each tree as name, own match count, a slash, the second count and the descriptor
	 * counts, then its subcategories in the same form, each closed by ';'. This nests so a whole
	 * tree compares as one string, for example "Food 1/2[1]Salad 1/1[1];Sauce 1/1[1];;". The
	 * double ';' ends Sauce and then Food.
	 */
	private static String scores(List<CatScoreInfoTree> trees) {
		StringBuilder sb = new StringBuilder();
		for (CatScoreInfoTree tree : trees) {
			sb.append(tree.getName()).append(' ').append(tree.getNbMatches()).append('/').append(tree.getNbMatchesR())
					.append(tree.getDescriptorNbMatches()).append(scores(new ArrayList<CatScoreInfoTree>(tree.getSubcats()))).append(';');
		}
		return sb.toString();
	}

	@Test
	public void scoreCategoriesCountsAndWritesTheIndexes() throws Exception {
		// Five documents: one empty (5) and two without concepts (4 and 5). Only one is
		// uncategorized, because document 4 is held by the forced-in category.
		assertEquals("5 1 1 2", result.getNbDocuments() + " " + result.getNbEmptyDocuments() + " " + result.getNbDocumentsUncategorized() + " "
				+ result.getNbDocumentsWithoutExtractedConcepts());

		// The descriptor index maps each descriptor's text to the ids of the documents it matched.
		// The negated one gives only document 2 because document 1 has no staff in it.
		DescriptorMatchReaderLucene descriptors = new DescriptorMatchReaderLucene(repository);
		descriptors.open();
		assertEquals("[3] [1] [2]", descriptors.getDocIdsForDescriptor("* storage *") + " " + descriptors.getDocIdsForDescriptor("[<Food>+<Positive>]")
				+ " " + descriptors.getDocIdsForDescriptor("[staff+rude] & !salad"));
		descriptors.close();

		CatDocRelevanceReaderLucene relevance = new CatDocRelevanceReaderLucene(repository);
		relevance.open();
		// Food is scored 3 for document 1 and Music 0 for the forced-in document 4. Food has no
		// entry for document 2 (null) because its own descriptor fails there; only its subcategory
		// Sauce matches it.
		assertEquals("3 1 0 null", relevance.getRelevance(food, "1") + " " + relevance.getRelevance(praise, "2") + " "
				+ relevance.getRelevance(music, "4") + " " + relevance.getRelevance(food, "2"));
		relevance.close();

		DocumentMatchReaderLucene matches = new DocumentMatchReaderLucene(repository);
		matches.open();
		// The blank document 5 gets no match record. The TreeSet only sorts the ids so the string
		// compares the same on every run.
		assertEquals("[1, 2, 3, 4]", new java.util.TreeSet<String>(matches.getDocIds()).toString());
		// Pattern keys join their terms with "_+_"; a plain term or multiword such as storage
		// space is keyed as it stands.
		assertEquals(Arrays.asList(MatchStatus.IN_CATEGORY, MatchStatus.IN_RULE, MatchStatus.IN_CATEGORY, MatchStatus.NONE),
				Arrays.asList(matches.getTLMatchStatus("pizza_+_great"), matches.getTLMatchStatus("staff_+_rude"),
						matches.getTLMatchStatus("storage space"), matches.getTLMatchStatus("salad")));
		// Keeps only Praise's records. Each carries an empty term-match list and the single
		// pattern match that triggered it, in the index's own record order.
		String praiseRecords = "";
		for (DocMatchRecordInfo record : matches.getDocMatchRecordInfos()) {
			if (praise.equals(record.getCatId())) {
				praiseRecords += record.getDocId() + record.getCatPath() + record.getTermMatches() + record.getTLMatches() + ";";
			}
		}
		assertEquals("1Praise[][pizza_+_great];2Praise[][staff_+_rude];", praiseRecords);
		matches.close();
	}

	@Test
	public void scoreTreesFromIdsAndTreesCachedOrNot() throws Exception {
		// Besides real ids the list takes two pseudo ids: "__ROOT__" returns the whole tree under
		// RootCategory with 5/5, and "__UNCAT__" returns Uncategorized 1/1. Trees come back in the
		// order the ids were given.
		InteractiveScoringAPI_Lucene api = new InteractiveScoringAPI_Lucene(repository);
		List<String> ids = Arrays.asList(sauce, food, "__ROOT__", "__UNCAT__");
		// Praise and Storage show two descriptor counts, one per descriptor. Music shows one,
		// because its forced-in child is listed as a subcategory rather than as a descriptor.
		String expected = "Sauce 1/1[1];Food 1/2[1]Salad 1/1[1];Sauce 1/1[1];;RootCategory 5/5[]Food 1/2[1]Salad 1/1[1];Sauce 1/1[1];;"
				+ "Praise 2/2[1, 1];Storage 1/1[1, 1];Music 2/2[1];;Uncategorized 1/1[];";
		assertEquals(expected, scores(api.getCategoryScoresFromIds(repository, ids)));
		// An unsaved tree is scored directly. "<Food> & !pizza" matches nothing because both Food
		// documents contain pizza, "<Negative> | sauce" matches document 2, and Sub's "great"
		// matches document 1. That gives New 1/2[0, 1].
		CategoryInfo tree = new CategoryInfo("New", Arrays.asList("<Food> & !pizza", "<Negative> | sauce"), new CategoryInfo("Sub", Arrays.asList("great")));
		assertEquals("New 1/2[0, 1]Sub 1/1[1];;", scores(api.getCategoryScoresFromTrees(repository, Collections.singletonList(tree))));
		// With the tree cache, the descriptor match index and the descriptor doc-id cache all
		// turned off, scores are recomputed from scratch. The same expected string shows both
		// paths agree.
		api.USE_CATSCOREINFOTREECACHE = false;
		api.USE_DESCRIPTOR_MATCH_INDEX = false;
		api.USE_DESCRIPTOR_DOCID_CACHE = false;
		assertEquals(expected, scores(api.getCategoryScoresFromIds(repository, ids)));
	}

	/**
	 * Renders a page as total rows "/" last page ":" and then, for each row, the two names, each
	 * one's document count and the shared count.
	 */
	private static String rows(PagedResult<CategoryWebTableRow> page) {
		String rows = page.getTotalElem() + "/" + page.getLastPage() + ":";
		for (CategoryWebTableRow row : page.getList()) {
			rows += row.getCategory1() + "-" + row.getCategory2() + " " + row.getNbDocsCat1() + " " + row.getNbDocsCat2() + " " + row.getNbSharedDocs() + ";";
		}
		return rows;
	}

	@Test
	public void categoriesSortByTheirScoredDocuments() throws Exception {
		// Descending by nbDocsR puts Food (2, its own document plus Sauce's) ahead of Storage (1).
		// By nbDocs, Food has only its own document 1 and falls after Storage.
		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setSortOrder(SortOrderParamValue.descending);
		config.setSortField(SortFieldParamValue.nbDocsR);
		assertEquals(Arrays.asList("Praise", "Music", "Food", "Storage"), names(config));
		config.setSortField(SortFieldParamValue.nbDocs);
		assertEquals(Arrays.asList("Praise", "Music", "Storage", "Food"), names(config));
	}

	private static List<String> names(GetCategoriesConfig config) throws Exception {
		List<String> names = new ArrayList<String>();
		for (CategoryInfo cat : new CategoryBuilderAPI_Lucene().getCategories(repository, config, 1, 10).getList()) {
			names.add(cat.getName());
		}
		return names;
	}

	@Test
	public void webTablesPagedAndSorted() throws Exception {
		InteractiveScoringAPI_Lucene api = new InteractiveScoringAPI_Lucene(repository);
		CategoryWebTableSortConfig sortConfig = new CategoryWebTableSortConfig();
		// Food paired with each category that shares documents with it gives 3 rows; with 2 rows a
		// page that is 2 pages, and only the first page is shown. Food counts 2 documents against
		// Praise's 2, and shares both.
		assertEquals("3/2:Food-Praise 2 2 2;Food-Salad 2 1 1;",
				rows(api.getCategoryWebInfoForCategories(repository, sortConfig, Collections.singletonList(food), 1, 2)));
		sortConfig.setSortField(CategoryWebTableSortConfig.SortFieldParamValue.category2);
		// Rows for Salad's descriptor sal* against other categories, sorted on the second column.
		// sal* matches only document 1, which it shares with both Praise and Food.
		assertEquals("2/1:sal*-Praise 1 2 1;sal*-Food 1 2 1;",
				rows(api.getCategoryWebInfoForDescriptors(repository, sortConfig, salad, Collections.singletonList("sal*"), 1, 10)));
	}

	@Test
	public void documentMatchesOfAScoredModelWrittenAndRead() throws Exception {
		// A fresh folder, so writing here cannot disturb the shared repository the other tests
		// read.
		String dir = folder.newFolder().getPath();
		DocumentMatchWriterLucene writer = new DocumentMatchWriterLucene(dir);
		writer.open();
		InteractiveScoringAPI_Lucene.DescriptorMatchManager manager = new InteractiveScoringAPI_Lucene.DescriptorMatchManager();
		// Writes two score records for document 7 into the writer and the manager. The first
		// (true) is a category record for c1 with path F, and the second (false) is a descriptor
		// record whose text the manager keeps for the descriptor index.
		new InteractiveScoringAPI_Lucene().writeScoreResult(writer, manager, "7", Arrays.asList(
				new ScoreRecord(true, "F", "c1", 2, new ArrayList<String>(Arrays.asList("pizza")), null),
				new ScoreRecord(false, "pizza | [a+b]", "c1", 2, new ArrayList<String>(Arrays.asList("pizza")), null)).iterator());
		// A descriptor record for document 8 written straight to the writer, with no term matches
		// and one pattern match.
		writer.writeDesc("[a+b]", "8", Collections.<String>emptySet(), Collections.singleton("a_+_b"));
		// The match writer is closed before the manager writes its descriptor index into the same
		// folder.
		writer.close();
		manager.write(dir);

		DocumentMatchReaderLucene reader = new DocumentMatchReaderLucene(dir);
		reader.open();
		assertEquals(2, reader.getNbDocIds());
		String records = "";
		for (DocMatchRecordInfo record : reader.getDocMatchRecordInfos()) {
			records += record.getCatId() + " " + record.getCatPath() + " " + record.getDesc() + " " + record.getDocId() + record.getTermMatches()
					+ record.getTLMatches() + ";";
		}
		// Category records carry a category id and path but no descriptor; descriptor records
		// carry only the descriptor. The pattern match a_+_b appears only on document 8.
		assertEquals("c1 F null 7[pizza][];null null pizza | [a+b] 7[pizza][];null null [a+b] 8[][a_+_b];", records);
		// The in-category cache reports a_+_b as IN_CATEGORY even though only a descriptor record
		// holds it.
		assertEquals(MatchStatus.IN_CATEGORY, reader.new InCategoryFlagsCache().getTLMatchStatus("a_+_b"));
		reader.close();
		DescriptorMatchReaderLucene descriptors = new DescriptorMatchReaderLucene(dir);
		descriptors.open();
		assertEquals("[7]", descriptors.getDocIdsForDescriptor("pizza | [a+b]").toString());
		descriptors.close();
		// reopened, the reader reads the rewritten index
		DescriptorMatchWriterLucene rewrite = new DescriptorMatchWriterLucene(dir);
		rewrite.open();
		rewrite.writeDesc("salad", Arrays.asList("2"));
		rewrite.writeDesc("pizza | [a+b]", Arrays.asList("3"));
		rewrite.close();
		descriptors.open();
		assertEquals("[3]", descriptors.getDocIdsForDescriptor("pizza | [a+b]").toString());
		descriptors.close();
	}

	@Test
	public void pureLuceneScoringPrintsTheMatches() throws Exception {
		// System.out is swapped for an auto-flushing UTF-8 stream and restored in finally, so a
		// failing scorer does not leave the console redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new InteractiveScoringAPI_PureLucene(repository).scoreCategories(repository, null, null);
		} finally {
			System.setOut(out);
		}
		String s = printed.toString("UTF-8");
		// The printout holds the document texts without markup, pattern keys on their own lines, a
		// count of 2 pizzas and the number of records read (5).
		assertTrue(s, s.contains("The pizza was great with salad.") && s.contains("The pizza came with sauce;") && s.contains("pizza_+_great\n")
				&& s.contains("2 pizzas\n") && s.contains("Read 5 records"));
		// the match count starts again for each query
		assertTrue(s, s.contains("\n1 [pizza]\n"));
	}
}
