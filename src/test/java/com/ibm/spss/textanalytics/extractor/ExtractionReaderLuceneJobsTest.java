/*
 * Builds the example repository from example/docs.txt before each test and opens an extraction
 * reader on it, closing it afterwards; the tests read lead terms, follow terms, types and counts,
 * page top-frequency lists with category flags, match wildcards and substrings through several
 * readers, render highlighted documents and iterate document records. Some tests write Lucene
 * indexes directly: writeCategory replaces the category index with one document of term-vector
 * fields, and another test deletes a document from a second repository's lead-term index, so the
 * readers opened afterwards see those changes.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.scoring.BuildLeadTermPermuTermIndex;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reading jobs on the repository the example builds from example/docs.txt.
 */
public class ExtractionReaderLuceneJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String repository;
	private ExtractionReaderLucene xr;

	@Before
	public void setUp() throws Exception {
		// The temporary root itself is the repository, so files and folders created later by the
		// rule sit beside its indexes.
		repository = folder.getRoot().getPath();
		ExtractionExample.buildRepository("example/docs.txt", repository);
		xr = new ExtractionReaderLucene();
		xr.setStoragePath(repository);
		xr.open();
	}

	@After
	public void tearDown() throws Exception {
		xr.close();
	}

	@Test
	public void readsLeadTermsFollowsTypesAndCounts() throws Exception {
		TermInfo newYork = null;
		int nbLeadTerms = 0;
		// The loop counts every lead term and keeps the one whose form is new york.
		for (Iterator<TermInfo> it = xr.getLeadTermInfos(); it.hasNext(); nbLeadTerms++) {
			TermInfo termInfo = it.next();
			newYork = termInfo.getForm().equals("new york") ? termInfo : newYork;
		}
		assertEquals(11, nbLeadTerms);
		// 4 counts new york with its follows, 2 the lead form alone, matching the mapping reader's
		// group and own counts checked in resolvesFollowsAndLeads.
		assertEquals(4, newYork.getTermFreq());
		assertEquals(2, newYork.getTermFreq_LeadTerm());
		assertEquals(3, newYork.getDocFreq());
		assertEquals(Arrays.asList("big apple", "ny"), newYork.getFollowTerms());
		assertEquals("new york", xr.getLeadTerm("ny"));
		assertEquals("Food", xr.getLeadTermType("pizza"));
		// paris has no lead-term type in this repository, so null comes back.
		assertNull(xr.getLeadTermType("paris"));
		assertEquals(Arrays.asList("Food", "Location", "Organization", "Unknown"), xr.getTypes());
		assertEquals(3, xr.getLeadTermNbDoc("ny"));
		assertEquals(9, xr.getTypeNbOcc("Food"));
		assertEquals(5, xr.getLeadTermNbDoc());
		assertEquals(2, xr.getNbFollowTerms());
		// closing twice is harmless, and the reader opens again
		xr.close();
		xr.close();
		assertFalse(xr.isOpen());
		xr.open();
		// After the reopen, the Location lead terms, asked for up to 4, are new york alone.
		assertEquals(Arrays.asList("new york"), iteratorToList(xr.getLeadTermsByType("Location", 4)));
	}

	@Test
	public void pagesTopConceptsAndTypesWithCategoryFlags() throws Exception {
		// pizza and <Food> are category literals, apple pie appears only in a rule, and the
		// wildcard "* york" covers new york.
		writeCategory(Arrays.asList("pizza", "<Food>"), Arrays.asList("apple pie"), Arrays.asList("* york"));
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		// Pages of 2 over 11 lead terms give 6 pages, the last holding the single eleventh term
		// (11 = 5 × 2 + 1).
		PagedResult<TermInfo> page = xr.getTopMostFreq(config, 2, 1);
		assertEquals(Arrays.asList("new york", "pizza"), forms(page.getList()));
		assertEquals(11, page.getTotalElem());
		assertEquals(6, page.getLastPage());
		assertTrue(page.getList().get(0).isDescriptor());
		assertTrue(page.getList().get(1).isDescriptor());
		TermInfo applePie = xr.getTopMostFreq(config, 2, 2).getList().get(0);
		assertEquals("apple pie", applePie.getForm());
		// apple pie is only in a rule literal, so it is flagged as in a category rule but not as a
		// descriptor.
		assertTrue(applePie.isInCategoryRule() && !applePie.isDescriptor());
		assertEquals(1, xr.getTopMostFreq(config, 2, 6).getList().size());
		// the mapping reader's lists agree, with full pages
		LeadTermMappingReaderLucene mapping = xr.getLeadTermMappingReader();
		// The V2 and in-memory variants of the mapping reader give the same first page.
		assertEquals(Arrays.asList("new york", "pizza"), forms(mapping.getTopMostFreq_V2(config, 2, 1, null).getList()));
		assertEquals(Arrays.asList("new york", "pizza"), forms(mapping.getTopMostFreq_InMemory(xr, config, 2, 1, null).getList()));
		// the cached page of the leadterm index is not taken for the type index, nor for a filtered list
		ExtractionIndexReaderLucene typeIndex = new ExtractionIndexReaderLucene(xr, StorageManagerLucene.TYPE_INDEX.DIR_NAME);
		typeIndex.open();
		assertEquals("Food", typeIndex.getTopMostFreq(xr, config, 2, 1).getList().get(0).getType());
		typeIndex.close();
		ExtractionIndexReaderLucene leadTerms = new ExtractionIndexReaderLucene(xr, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME);
		leadTerms.open();
		// A filter admitting only pizza, so the page of 2 holds one term.
		DescriptorFilter pizzaOnly = new DescriptorFilter() {
			public boolean isValid(String form) {
				return form.equals("pizza");
			}
		};
		assertEquals(Arrays.asList("pizza"), forms(leadTerms.getTopMostFreq(xr, config, 2, 1, pizzaOnly).getList()));
		leadTerms.close();
		// an unsorted list counts every match, past the requested page too
		XtrTopMostFreqConfig unsorted = new XtrTopMostFreqConfig();
		unsorted.setSortOrder(TopMostFreqConfig.SortOrder.NONE);
		assertEquals(11, mapping.getTopMostFreq(unsorted, 2, 1, null).getTotalElem());
		assertEquals(11, mapping.getTopMostFreq_V2(unsorted, 2, 1, null).getTotalElem());
		assertEquals(11, mapping.getTopMostFreq_InMemory(xr, unsorted, 2, 1, null).getTotalElem());

		// The Food type together with forms containing "pi" leaves pizza and apple pie.
		config.getTypes().add("Food");
		config.setSearchForm("pi");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		assertEquals(Arrays.asList("pizza", "apple pie"), forms(xr.getTopMostFreq(config, 10, 1).getList()));

		XtrTopMostFreqConfig typeConfig = new XtrTopMostFreqConfig();
		typeConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		typeConfig.setSortKind(TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE);
		// The type search lists the 4 types, and only Food, a literal of the written category, is
		// flagged as a descriptor.
		List<TermInfo> types = xr.getTopMostFreq(typeConfig, 10, 1).getList();
		assertEquals(4, types.size());
		for (TermInfo type : types) {
			assertEquals(type.getType(), type.getType().equals("Food"), type.isDescriptor());
		}
		// a cached page gets the flags of the current categories
		writeCategory(Arrays.asList("staff"), Collections.<String>emptyList(), Collections.<String>emptyList());
		// The category now holds only staff, so pizza, second on page 1, is no longer a
		// descriptor.
		assertFalse(xr.getTopMostFreq(new XtrTopMostFreqConfig(), 2, 1).getList().get(1).isDescriptor());
	}

	@Test
	public void resolvesFollowsAndLeads() throws Exception {
		LeadTermMappingReaderLucene mapping = xr.getFollowTermReader();
		assertEquals("new york", mapping.getLeadTerm("big apple"));
		// A lead term resolves to itself.
		assertEquals("pizza", mapping.getLeadTerm("pizza"));
		assertEquals(4, mapping.getLeadTermGroupNboccs("new york"));
		assertEquals(2, mapping.getLeadTermOwnNboccs("new york"));
		assertEquals("Location", mapping.getTermType("ny"));
		assertEquals("Location", xr.getFollowTermType("ny"));
		// new york is a lead term, not a follow term, so it has no follow-term type.
		assertNull(xr.getFollowTermType("new york"));
		assertEquals("ny", xr.getFollowTermInfo("ny").getForm());
		// 11 groups, one per lead term counted in the first test.
		assertEquals(11, xr.getNbLeadFollowGroups());
		assertEquals("new york", xr.getLeadTermMappingReader().getLeadTermTypePair(0).getTerm());
	}

	@Test
	public void countsLiveAndNonEmptyDocumentsAndTypesEachFollow() throws Exception {
		File docs = folder.newFile("cola.txt");
		// coke is typed Drink in d1, with the follow Coca-Cola typed Brand there and the follow
		// cola typed Food in d3; d2 has no concepts.
		java.nio.file.Files.write(docs.toPath(), ("d1\tA [coke|Drink] or a [Coca-Cola|Brand|coke].\nd2\tNothing here.\n"
				+ "d3\tSome [cola|Food|coke].\nd4\tA [tea|Drink].\n").getBytes("UTF-8"));
		String cola = folder.newFolder("cola").getPath();
		ExtractionExample.buildRepository(docs.getPath(), cola);
		// d4 is deleted straight from the lead-term index and the writer closed before the reader
		// opens, so 3 live documents remain, of which only d1 and d3 hold concepts.
		IndexWriter writer = new IndexWriter(FSDirectory.open(new File(cola, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME)),
				new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer()));
		writer.deleteDocuments(new Term(StorageManagerLucene.COMMON_USERDOCID_FIELD, "d4"));
		writer.close();
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(cola);
		reader.open();
		assertEquals(3, reader.getLeadTermReader().getNbLiveDocs());
		assertEquals(2, reader.getLeadTermReader().getNbDocsNonEmpty());
		assertEquals("Food", reader.getFollowTermType("cola"));
		// Each follow keeps the type of its own token, and Coca-Cola is looked up in lower case.
		assertEquals("Brand", reader.getFollowTermType("coca-cola"));
		reader.close();
	}

	@Test
	public void findsLeadTermsMatchingWildcardOrSubstring() throws Exception {
		// The permu-term index must be built before its reader opens.
		new BuildLeadTermPermuTermIndex(repository).build();
		LeadTermPermuTermReaderLucene permuTerms = new LeadTermPermuTermReaderLucene(xr);
		permuTerms.open();
		assertEquals(Arrays.asList("world health organization"), sortedTerms(xr.getLeadTermMappingReader().getLeadTermsWhichContainString("health org", null)));
		// the string is taken literally
		assertTrue(xr.getLeadTermMappingReader().getLeadTermsWhichContainString("y?rk", null).isEmpty());
		assertTrue(xr.getLeadTermMappingReader().getLeadTermsWhichContainString("york)", null).isEmpty());
		// the in-memory copy opens and closes xr; reopened, xr searches its new reader
		xr.close();
		ExtractionReaderRAM ram = new ExtractionReaderRAM(xr);
		ram.init();
		xr.open();
		DescriptorParser parser = new DescriptorParser();
		// the mapping reader may give more (its stars also match spaces); here all four agree
		String[][] cases = { { "app* *", "apple pie,apples" }, { "* apple pie", "apple pie" }, { "* health org*", "world health organization" } };
		for (String[] c : cases) {
			DescriptorExpr wildCard = parser.parse(c[0]);
			List<String> expected = Arrays.asList(c[1].split(","));
			assertEquals(c[0], expected, sortedTerms(xr.getLeadTermsMatching(wildCard, null)));
			assertEquals(c[0], expected, sortedTerms(ram.getLeadTermsMatching(wildCard, null)));
			assertEquals(c[0], expected, sortedTerms(permuTerms.getLeadTermsByPermuTermRegexQuery(wildCard, null, 100)));
			assertEquals(c[0], expected, sortedTerms(permuTerms.getLeadTermsByPermuTermPrefixQuery(wildCard, null, 100)));
		}
		// Restricted to the Food type with a limit of 100.
		assertEquals(Arrays.asList("pears", "plums"), sortedTerms(permuTerms.getLeadTermsByPermuTermRegexQuery(parser.parse("p*s"), "Food", 100)));
		// A limit of 1 leaves pizza alone.
		assertEquals(Arrays.asList("pizza"), sortedTerms(permuTerms.getLeadTermsByPermuTermPrefixQuery(parser.parse("p* *"), "Food", 1)));
		assertEquals(Arrays.asList("apple pie", "apples"), sortedTerms(permuTerms.getLeadTermsWhichContainString("apple", "Food")));
		// the first candidates of "*e*" ("new york", "apple pie") hold a space and are passed over
		assertEquals(Arrays.asList("apples", "pears"), sortedTerms(permuTerms.getLeadTermsByPermuTermPrefixQuery(parser.parse("*e*"), null, 2)));
		permuTerms.close();
	}

	@Test
	public void answersNothingForWhatIsNotIndexed() throws Exception {
		// A field that is not indexed gives null rather than an empty enumeration.
		assertNull(xr.getLeadTermReader().getTermEnums("nosuchfield"));
		File docs = folder.newFile("none.txt");
		java.nio.file.Files.write(docs.toPath(), "d1\tNothing here.\n".getBytes("UTF-8"));
		String none = folder.newFolder("none").getPath();
		// A repository whose only document has no concepts gives no lead-term type for pizza.
		ExtractionExample.buildRepository(docs.getPath(), none);
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(none);
		reader.open();
		assertNull(reader.getLeadTermType("pizza"));
		reader.close();
	}

	@Test
	public void showsDocumentsWithHighlightedConcepts() throws Exception {
		ExtractionIndexReaderLucene leadTerms = xr.getLeadTermReader();
		TermQuery query = new TermQuery(new Term("content", "new york"));
		// Three documents contain new york, so a second page of two holds just the third, ranked
		// 3.
		PagedResult<DocInfo> docs = leadTerms.getDocs(xr, "content", 2, 2, query);
		assertEquals(3, docs.getTotalElem());
		assertEquals(1, docs.getList().size());
		assertEquals(3, docs.getList().get(0).getRank());
		assertTrue(docs.getList().get(0).getBesthl().contains("class=\"LocationAndHit\">"));
		// after a reopen the searcher reads the new reader
		xr.close();
		xr.open();
		String text = leadTerms.getDocTextByLuceneDocId(xr, "content", 1, query, false);
		assertTrue(leadTerms.getDocTextByLuceneDocId(xr, "content", 2, query, false).contains("<span title=\"Location - new york\" class=\"LocationAndHit\">Big Apple</span>"));
		assertTrue(text, text.startsWith("<span title=\"Location - new york\" class=\"LocationAndHit\">NY</span> has the best "
				+ "<span title=\"Food - pizza\" class=\"Food\">pizza</span>"));
		// Terms joined by <OR> are all highlighted, and apple pie gets the hit class.
		assertTrue(xr.getDocForTermByLuceneDocId(1, "pizza <OR> apple pie", false).contains("class=\"FoodAndHit\">apple pie</span>"));
		assertEquals("d2", leadTerms.getUserDocIdFromTADocId("2"));
		assertEquals("3", leadTerms.getTADocIdFromUserDocId("d3"));
	}

	@Test
	public void iteratesRecordsAndStatistics() throws Exception {
		ExtractionIndexReaderLucene leadTerms = xr.getLeadTermReader();
		List<DocumentRecord> records = iteratorToList(leadTerms.getDocumentRecords());
		// 6 records; index 4 is the document with internal id 5, the one without concepts, since
		// internal ids start at 1.
		assertEquals(6, records.size());
		assertEquals(Collections.emptySet(), records.get(4).getTerms());
		assertEquals(2, records.get(1).getTypes().size());
		NbDocStats stats = leadTerms.getNbDocStats();
		assertEquals(6, stats.nbDocs);
		assertEquals(1, stats.nbNoConceptsExtractedDocs);
		assertEquals(Collections.singleton("5"), leadTerms.getNoConceptExtractedDocIds());
		assertEquals(6, leadTerms.getTADocIds().size());
		// Original order keeps repeats: d1 names New York twice, as its record text below shows.
		assertEquals(Arrays.asList("new york", "pizza", "new york"), forms(iteratorToList(xr.getLeadTermInfosByDocInOriginalOrder(0))));
		assertEquals(Arrays.asList("new york", "pizza", "apple pie"), forms(iteratorToList(xr.getLeadTermInfosByDocInOriginalOrder(2L))));
		// The set form drops the repeated new york, leaving 2.
		assertEquals(2, xr.getLeadTermInfoSetByDoc(0, 3).size());

		RecordReaderLucene corpus = new RecordReaderLucene(repository);
		assertEquals(6, corpus.getNbRecords());
		Record first = corpus.getNextRecord();
		assertEquals("d1", first.getId());
		assertEquals("I flew to New York for the pizza. New York is big.", first.getText());
		corpus.close();

		File file = folder.newFile("docs.txt");
		// The second line has no tab, so the test expects it to get the id "2" from its position;
		// reading with the same charset it was written in keeps é.
		java.nio.file.Files.write(file.toPath(), "a\tcaf\u00e9\nno id here\n".getBytes("ISO-8859-1"));
		RecordReaderTextFile textFile = new RecordReaderTextFile();
		textFile.init(file.getPath(), "ISO-8859-1");
		assertEquals(2, textFile.getNbRecords());
		assertEquals("caf\u00e9", textFile.getNextRecord().getText());
		assertEquals("2", textFile.getNextRecord().getId());
		// After the two records the reader returns null.
		assertNull(textFile.getNextRecord());
	}

	/**
	 * CREATE mode replaces the whole category index, so each call leaves one category document;
	 * values are single untokenised tokens with term vectors.
	 */
	private void writeCategory(List<String> literals, List<String> ruleLiterals, List<String> wildCards) throws Exception {
		IndexWriterConfig config = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		IndexWriter writer = new IndexWriter(FSDirectory.open(new File(repository, "category")), config);
		FieldType withVectors = new FieldType(StringField.TYPE_NOT_STORED);
		withVectors.setStoreTermVectors(true);
		Document doc = new Document();
		for (String value : literals) {
			doc.add(new Field("literals", value, withVectors));
		}
		for (String value : ruleLiterals) {
			doc.add(new Field("ruleLiterals", value, withVectors));
		}
		for (String value : wildCards) {
			doc.add(new Field("wildcards", value, withVectors));
		}
		writer.addDocument(doc);
		writer.close();
	}

	private static List<String> forms(List<TermInfo> termInfos) {
		List<String> forms = new ArrayList<String>();
		for (TermInfo termInfo : termInfos) {
			forms.add(termInfo.getForm());
		}
		return forms;
	}

	/**
	 * Sorting makes the comparison independent of the order a reader returns.
	 */
	private static List<String> sortedTerms(List<LeadTermMappingReaderLucene.TermTypePair> pairs) {
		List<String> terms = new ArrayList<String>();
		for (LeadTermMappingReaderLucene.TermTypePair pair : pairs) {
			terms.add(pair.getTerm());
		}
		Collections.sort(terms);
		return terms;
	}

	private static <T> List<T> iteratorToList(Iterator<T> it) {
		List<T> list = new ArrayList<T>();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
}
