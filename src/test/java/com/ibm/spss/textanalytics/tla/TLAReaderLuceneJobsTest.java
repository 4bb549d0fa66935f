/*
 * Builds a two-document repository once and adds one category whose descriptors flag some pattern
 * matches. It then checks the TLA reader: top-frequency pages with descriptor and rule flags,
 * type-pattern and slot filters, per-occurrence matches, document lists with highlighted text,
 * snippets, TLAs of a document and the type-pattern maps. Each test gets its own opened reader.
 * The context-length limits are static and are set back to 20 after use. The last test builds a
 * second repository with a match far into a long document.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig.SearchKind;
import com.ibm.spss.textanalytics.TopMostFreqConfig.SortKind;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the TLA readers on a repository written by the example from two documents.
 */
public class TLAReaderLuceneJobsTest {
	/**
	 * Class-level so the repository built once stays for every test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String repository;
	/**
	 * Opened before and closed after each test, so a test that closes and reopens it leaves no
	 * state for the next.
	 */
	private TLAReaderLucene reader;

	@BeforeClass
	public static void buildRepository() throws Exception {
		File input = folder.newFile("docs.txt");
		// U1 has three marked matches and U2 two. The rule names and ranks after each brace show
		// up later as tooltips and as each TLA's output rank.
		Files.write(input.toPath(), Arrays.asList(
				"U1\tThe {[case|Unknown] was [closed|Negative]|Opinions|NegRule12|1} quickly. {[Staff|Person] [not friendly|Negative]|Opinions|NegRule3|1} at all. {[Manager|Person]|Opinions|Mention|3} left.",
				"U2\t{[Case|Unknown] [closed|Negative]|Opinions|NegRule12|1}. {[Staff|Person] [nice|Positive]|Opinions|PosRule1|2} & helpful."),
				StandardCharsets.UTF_8);
		repository = folder.newFolder("repo").getPath();
		ExtractionExample.buildRepository(input.getPath(), repository);
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene(repository);
		categoryWriter.open();
		// "[case+closed]" makes case_+_closed a descriptor (D). The type-pattern descriptors mark
		// Person_+_Positive as a descriptor in a category rule (D R) and Person_+_Negative as a
		// descriptor. The staff term patterns they cover are marked in a category rule (R).
		CategoryInfo category = new CategoryInfo("C", Arrays.asList("[case+closed]", "[<Person> & <Positive>]", "[<Person>+<Negative>]"));
		category.setId("C");
		categoryWriter.write(category);
		categoryWriter.close();
	}

	@Before
	public void open() throws Exception {
		reader = new TLAReaderLucene();
		reader.setStoragePath(repository);
		reader.open();
	}

	@After
	public void close() throws Exception {
		reader.close();
	}

	/**
	 * Shows the term pattern, or the type pattern when there is no term pattern, then document
	 * frequency "/" global frequency and the D and R flags.
	 */
	private static String patterns(List<TLAInfo> tlaInfos) {
		StringBuilder sb = new StringBuilder();
		for (TLAInfo tlaInfo : tlaInfos) {
			sb.append(tlaInfo.getTermPattern() == null ? tlaInfo.getTypePattern() : tlaInfo.getTermPattern()).append(' ').append(tlaInfo.getDocFreq())
					.append('/').append(tlaInfo.getGlobalFreq()).append(tlaInfo.isDescriptor() ? " D" : "").append(tlaInfo.isInCategoryRule() ? " R" : "").append(';');
		}
		return sb.toString();
	}

	@Test
	public void topMostFreqPagedFlaggedCachedAndFromHolders() throws Exception {
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// The size comes before the page number. Four term patterns in pages of 2 give 2 pages,
		// and manager is the one-term mention from U1.
		PagedResult<TLAInfo> page = reader.getTopMostFreq(config, 2, 1);
		Assert.assertEquals("case_+_closed 2/2 D;manager 1/1;", patterns(page.getList()));
		page = reader.getTopMostFreq(config, 2, 2);
		Assert.assertEquals(4, page.getTotalElem());
		Assert.assertEquals(2, page.getLastPage());
		Assert.assertEquals("staff_+_nice 1/1 R;staff_+_not friendly 1/1 R;", patterns(page.getList()));

		config.setSearchKind(SearchKind.TYPE);
		// Type search returns type patterns. Person 1/1 comes from the Manager mention, which
		// pairs with no second type.
		Assert.assertEquals("Unknown_+_Negative 2/2 D;Person 1/1;Person_+_Negative 1/1 D;Person_+_Positive 1/1 D R;",
				patterns(reader.getTopMostFreq(config, 10, 1).getList()));
		// the type patterns are part of the cache key
		config.addTypePattern("Person_+_Positive");
		Assert.assertEquals("Person_+_Positive 1/1 D R;", patterns(reader.getTopMostFreq(config, 10, 1).getList()));

		config = new TLATopMostFreqConfig();
		// With a minimum of 2 documents only case_+_closed is left, and the V2 result carries no D
		// flag.
		config.setSortKind(SortKind.BY_DOC_FREQ);
		config.setMinNbD(2);
		Assert.assertEquals("case_+_closed 2/2;", patterns(reader.getTopMostFreq_V2(config)));
	}

	@Test
	public void slotFilterAndMatches() throws Exception {
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// The query filters on the slot types. Unknown in the first slot, or a type starting with
		// Pos in the second, keeps case_+_closed and staff_+_nice.
		config.setFilterQuery("type1:Unknown OR type2:Pos*");
		Assert.assertEquals("case_+_closed 2/2 D;staff_+_nice 1/1 R;", patterns(reader.getTopMostFreq(config, 10, 1).getList()));

		// The reader is closed and reopened before the match query, which then works on a freshly
		// opened index.
		reader.close();
		reader.open();
		// One entry per occurrence: two for case closed and one for staff not friendly give 3.
		List<TLAInfo> matches = reader.getTlaMatches("type2:Neg*");
		Assert.assertEquals(3, matches.size());
		Assert.assertEquals(Arrays.asList("Unknown", "Negative"), matches.get(0).getTypes());
	}

	@Test
	public void docsAndHighlightedTexts() throws Exception {
		PagedResult<DocInfo> docs = reader.getDocsForTerm(10, 1, "case_+_closed");
		Assert.assertEquals(2, docs.getTotalElem());
		// The second document in the list is U1. Its best highlight starts with "..." and nests
		// each concept's type span inside the hit span.
		Assert.assertEquals("U1", docs.getList().get(1).getUserDocid());
		Assert.assertTrue(docs.getList().get(1).getBesthl(), docs.getList().get(1).getBesthl().startsWith(
				"...The <span class=\"hit\"><span class=\"Unknown\">case</span> was <span class=\"Negative\">closed</span></span> quickly. <span class=\"Person\">Staff</span>"));

		StorageManagerLucene env = new StorageManagerLucene();
		env.setStoragePath(repository);
		// Reads the lead-term index of the same storage. The document-text methods below take it
		// as an argument and it is closed on its own.
		ExtractionIndexReaderLucene leadterm = new ExtractionIndexReaderLucene(env, "leadterm");
		leadterm.open();
		// Lucene document 1 is U2. Only the requested pattern is wrapped as a hit, and "&" comes
		// out as "&amp;".
		Assert.assertEquals("Case closed. <span class=\"hit\">Staff nice</span> &amp; helpful.",
				reader.getDocTextForTermByLuceneDocId(1, "staff_+_nice", false, false, leadterm));
		// With the first flag true, the text comes back with leading and trailing "..." and two
		// line breaks.
		Assert.assertEquals("...<span class=\"hit\">Case closed</span>. Staff nice &amp; helpful....\n\n",
				reader.getNthDocTextForTerm(1, "case_+_closed", true, false, leadterm));
		reader.setShowTLARuleNameInDocumentMarkup(true);
		// With rule names on, each match is wrapped in a pattern span whose tooltip reads "pattern
		// - rule".
		Assert.assertEquals("<span class=\"pattern\"><span class=\"tooltip\" title=\"case_+_closed - NegRule12\">Case closed</span> </span>. "
				+ "<span class=\"hit\"><span class=\"pattern\"><span class=\"tooltip\" title=\"staff_+_nice - PosRule1\">Staff nice</span></span> </span> &amp; helpful.",
				reader.getDocTextForTermByLuceneDocId(1, "staff_+_nice", false, false, leadterm));
		leadterm.close();

		// Static limits that hold for every reader; 20 characters each side cut U1's text to the
		// snippet below.
		TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH = 20;
		TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 20;
		Assert.assertEquals(" closed quickly. <span class=\"hit\">Staff not friendly</span> at all. Manager",
				reader.getTermPatternSnippetByLuceneDocId(0, reader.getDocTextByLuceneDocId(0, null), "staff_+_not friendly"));
	}

	@Test
	public void tlasOfADocument() throws Exception {
		// TLAs come back in text order with their rank and character offsets; "Case closed" spans
		// 0 to 11.
		Iterator<TLAInfo> tlas = reader.getTLAInfosByDocInOriginalOrderByTAdocId(2L);
		String first = tlas.next().toString();
		Assert.assertTrue(first, first.contains("termPattern=case_+_closed") && first.contains("outputRank=1, startOffset=0, endOffset=11, text=Case closed"));
		Assert.assertTrue(tlas.next().toString().contains("outputRank=2, startOffset=13, endOffset=23, text=Staff nice"));
		Assert.assertFalse(tlas.hasNext());
		// Lucene document 0 (U1) sums to 3 occurrences with the flag true and 2 with it false.
		// Document 2 does not exist here and sums to 0.
		Assert.assertEquals(3, reader.getSumNbOccTermPatternForDoc(0, true));
		Assert.assertEquals(2, reader.getSumNbOccTermPatternForDoc(0, false));
		Assert.assertEquals(0, reader.getSumNbOccTermPatternForDoc(2, true));
	}

	@Test
	public void typePatternMapsAndDocumentRecords() throws Exception {
		// Unknown_+_Negative maps to its one term pattern, while its count is 2, the same as
		// case_+_closed's frequency.
		Assert.assertEquals("[case_+_closed]", reader.getTypePattern2TermPatterns().get("Unknown_+_Negative").toString());
		Assert.assertEquals(Integer.valueOf(2), reader.getTypePattern2nbTermPatterns().get("Unknown_+_Negative"));
		Assert.assertEquals(2, reader.getTermPatternIndexReader().getDocumentRecord(1).getTerms().size());
	}

	@Test
	public void contextHelpers() {
		// Runs another class's context checks, then puts the static limits back to 20 in finally
		// so later tests see the same limits whatever those checks set.
		try {
			new TLAIndexReaderLuceneTest().testGetLeftContext();
			new TLAIndexReaderLuceneTest().testGetRightContext();
		} finally {
			TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH = 20;
			TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 20;
		}
	}

	@Test
	public void hitPastTheDefaultHighlightLimitAndDocumentWithoutLinks() throws Exception {
		// 10000 copies of "words " put the match about 60000 characters into L1, and the highlight
		// must still find it.
		StringBuilder filler = new StringBuilder();
		for (int i = 0; i < 10000; i++) {
			filler.append("words ");
		}
		File input = folder.newFile("long.txt");
		Files.write(input.toPath(), Arrays.asList("L1\t" + filler + "{[case|Unknown] [closed|Negative]|Opinions|NegRule12|1}.", "L2\tNo links here."),
				StandardCharsets.UTF_8);
		String longRepository = folder.newFolder("longRepo").getPath();
		ExtractionExample.buildRepository(input.getPath(), longRepository);
		TLAReaderLucene longReader = new TLAReaderLucene();
		longReader.setStoragePath(longRepository);
		longReader.open();
		try {
			String besthl = longReader.getDocsForTerm(10, 1, "case_+_closed").getList().get(0).getBesthl();
			Assert.assertTrue(besthl, besthl.contains("<span class=\"hit\"><span class=\"Unknown\">case</span> <span class=\"Negative\">closed</span></span>"));
			// L2 has no pattern matches, so its snippet for case_+_closed is empty.
			Assert.assertEquals("", longReader.getTermPatternSnippetByLuceneDocId(1, "No links here.", "case_+_closed"));
		} finally {
			longReader.close();
		}
	}
}
