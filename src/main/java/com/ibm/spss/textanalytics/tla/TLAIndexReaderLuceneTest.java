/*
 * Exercises the Lucene-backed text-analysis readers: the static left and right context helpers are
 * checked with assertions against a fixed sentence, while the other tests open a TLAReaderLucene
 * on a repository path, run one kind of query (document text, occurrence sums, documents for a
 * term, or paged top-frequency lists) and mostly print the results. Each repository test follows
 * setStoragePath, open, query, close, and some first write category rules with
 * CategoryWriterLucene into the same repository, closing it before the reader opens. The context
 * tests change static length limits on TLAIndexReaderLucene, and those values stay changed for any
 * test that runs after them in the same JVM.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig.SearchKind;
import com.ibm.spss.textanalytics.TopMostFreqConfig.SortKind;
import com.ibm.spss.textanalytics.TopMostFreqConfig.SortOrder;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TLAIndexReaderLuceneTest {
	
	
	/**
	 * The same words with and without spaces, so the same context limits can be compared when the
	 * window has no space to cut at.
	 */
	static String docTextSpaces = "Mary had a little lamb. It's fleece was white as snow";
	static String docTextNoSpaces = "Maryhadalittlelamb.It'sfleecewaswhiteassnow";
	/**
	 * Offsets are a start index and an exclusive end. With spaces, Mary is 0..4, lamb 18..22 and
	 * snow 49..53 (text length 53). Without spaces, Mary is 0..4, lamb 14..18 and snow 39..43
	 * (text length 43).
	 */
	int MarySpacesStart = docTextSpaces.indexOf("Mary");
	int MarySpacesEnd = MarySpacesStart+"Mary".length();
	int MaryNoSpacesStart = docTextNoSpaces.indexOf("Mary");
	int MaryNoSpacesEnd = MaryNoSpacesStart+"Mary".length();
	
	int lambSpacesStart = docTextSpaces.indexOf("lamb");
	int lambSpacesEnd = lambSpacesStart+"lamb".length();
	int lambNoSpacesStart = docTextNoSpaces.indexOf("lamb");
	int lambNoSpacesEnd = lambNoSpacesStart+"lamb".length();

	int snowSpacesStart = docTextSpaces.indexOf("snow");
	int snowSpacesEnd = snowSpacesStart+"snow".length();
	int snowNoSpacesStart = docTextNoSpaces.indexOf("snow");
	int snowNoSpacesEnd = snowNoSpacesStart+"snow".length();

	
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void testGetLeftContext() {
		// The limit is a static field, so it is set before each group of calls. At 10, lamb (start
		// 18) gets substring 8..18 = " a little " and snow (start 49) gets 39..49 = " white as ",
		// the raw ten characters before the start.
		TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH=10;
		// A start of 0 leaves nothing to the left, so the expected result is the empty string.
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, MarySpacesStart).equals(""));
		System.out.println(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, lambSpacesStart).equals(" a little "));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart).equals(" white as "));
		
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, MaryNoSpacesStart).equals(""));
		// Without spaces the windows are the same ten raw characters: lamb at 14 gives 4..14 =
		// "hadalittle", and snow at 39 gives 29..39 = "waswhiteas".
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, lambNoSpacesStart).equals("hadalittle"));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, snowNoSpacesStart).equals("waswhiteas"));

// At 100 the limit exceeds every start offset, so each expected value is the whole prefix of the
// text up to the term.
TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH=100;
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, MarySpacesStart).equals(""));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, lambSpacesStart).equals("Mary had a little "));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart).equals("Mary had a little lamb. It's fleece was white as " ));
		
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, MaryNoSpacesStart).equals(""));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, lambNoSpacesStart).equals("Maryhadalittle"));
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, snowNoSpacesStart).equals("Maryhadalittlelamb.It'sfleecewaswhiteas"));
	}

	
	@Test
	public final void testGetRightContext() {
		// At 10 the right context is cut back to the last space in its window. After Mary (end 4)
		// the window 4..14 is " had a lit", and dropping everything from its last space at 10
		// leaves " had a". After lamb (end 22), ". It's fle" becomes ". It's".
		TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 10;
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, MarySpacesEnd).equals(" had a"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, lambSpacesEnd).equals(". It's"));
		// An end equal to the text length (53) leaves nothing to the right, so an empty string is
		// expected.
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, snowSpacesEnd).equals(""));
		
		// With no space in the window nothing is cut, so the full ten characters are expected:
		// 4..14 = "hadalittle" and 18..28 = ".It'sfleec".
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, MaryNoSpacesEnd).equals("hadalittle"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, lambNoSpacesEnd).equals(".It'sfleec"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, snowNoSpacesEnd).equals(""));
		// At 100 the window reaches the end of the text, and the expected values keep the final
		// word "snow" whole. The cut at the last space therefore applies only when the window
		// stops short of the text's end.
		TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 100;
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, MarySpacesEnd).equals(" had a little lamb. It's fleece was white as snow"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, lambSpacesEnd).equals(". It's fleece was white as snow"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, snowSpacesEnd).equals(""));

		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, MaryNoSpacesEnd).equals("hadalittlelamb.It'sfleecewaswhiteassnow"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, lambNoSpacesEnd).equals(".It'sfleecewaswhiteassnow"));
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, snowNoSpacesEnd).equals(""));

	}
	

	@Test
	public final void testgetDocTextFast() throws StorageException {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_271115";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		String termPattern = "lunch_+_like";
		ExtractionIndexReaderLucene  leadtermIndexReader = null;
		
		// Reads the text of Lucene document 25 for a term pattern whose parts are joined by _+_,
		// passing null as the lead-term index reader. The text is printed, not asserted.
		String text = tlaReader.getDocTextForTermFastByLuceneDocId(25,termPattern, leadtermIndexReader);
		System.out.println(text);
		tlaReader.close();

	}
	
	@Test
	public final void getSumNbOccTermPatternForDoc () throws StorageException {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int docId = 37;
		// The assertion messages break the count down: with true, single terms and patterns are
		// summed (person twice, espresso bar once, times_+_poor once, 4 in all). With false, only
		// the pattern times_+_poor is expected, giving 1.
		int nbOccPattern = tlaReader.getSumNbOccTermPatternForDoc(docId,true); //should be 4
		System.out.println(tlaReader.getDocTextByLuceneDocId(docId, null));
		System.out.println("nbOccPattern for doc "+docId+" : "+nbOccPattern);
		Assert.assertTrue("Expect person=2, espresso bar = 1 times_+_poor = 1", nbOccPattern==4);
		nbOccPattern = tlaReader.getSumNbOccTermPatternForDoc(docId,false);
		Assert.assertTrue( "Expect times_+_poor = 1",nbOccPattern==1);
		tlaReader.close();

	}
	
	@Test
	public final void test_getDocsForTerm() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		String sexp = "music_+_able to store";
		// The term expression uses the same _+_ joiner as the pattern in testgetDocTextFast, and
		// each returned DocInfo is printed.
		PagedResult<DocInfo> result = tlaReader.getDocsForTerm(50, 1, sexp);
		List<DocInfo> docInfos = result.getList();
		for (DocInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
	    tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		// With 100000 rows per page, the first page covers the whole result whenever it has no
		// more than 100000 entries.
		int maxPerPage = 100000;
		int pageNum = 1;
		// Searches over terms ordered by concept, ascending. No type pattern or minimum frequency
		// is set here.
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_CONCEPT);
		config.setSortOrder(SortOrder.ASCENDING);

		
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		
		 tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_InColumn_TypePatterns() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene( repository);
		categoryWriter.open();
		// Clearing and then writing both come before the reader is opened on the same path, so the
		// query below runs on the repository after these writes.
		categoryWriter.deleteAll();
		// The first rule pairs the <Unknown> type with <Positive>, and the second combines types
		// with | and &. Each category is given an explicit id through setId before it is written.
		CategoryInfo typePattern = new CategoryInfo("Unknown+Positive", Arrays.asList("[<Unknown>+<Positive>]"));
		typePattern.setId("typePattern");
		categoryWriter.write(typePattern);

		CategoryInfo typeRule = new CategoryInfo("TypeRule", Arrays.asList("[(<NegativeFeeling> | <Negative>) & <Unknown>]"));
		typeRule.setId("TypeRule");
		categoryWriter.write(typeRule);
	
		// The writer is closed before the reader opens on the same repository path.
		categoryWriter.close();
		
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int maxPerPage = 100000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// Uses the TYPE search kind, matching the type-based rules just written.
		config.setSearchKind(SearchKind.TYPE);
		config.setSortKind(SortKind.BY_CONCEPT);
		config.setSortOrder(SortOrder.ASCENDING);

		
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		
		 tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_InColumn_TermPatterns() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene( repository);
		categoryWriter.open();
		categoryWriter.deleteAll();
		
		// These are term rules. Music carries two patterns in one list, while the others use *
		// wildcards, & and a <PositiveFeeling> type inside a term pattern.
		CategoryInfo music = new CategoryInfo("Music", Arrays.asList("[music+.]","[sound quality+good]"));
		music.setId("music");
		categoryWriter.write(music);

		
		CategoryInfo software = new CategoryInfo("Software", Arrays.asList("[easy* * & software]"));
		software.setId("software");
		categoryWriter.write(software);

		
		CategoryInfo design = new CategoryInfo("Good Design", Arrays.asList("[* design *+<PositiveFeeling>]"));
		design.setId("design");
		categoryWriter.write(design);

		categoryWriter.close();
		
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int maxPerPage = 100000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// Same settings as test_getTopMostFreq; only the categories written above differ.
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_CONCEPT);
		config.setSortOrder(SortOrder.ASCENDING);

		
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		
		 tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_cacheing() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();

		// Page 10 of 1000-row pages is requested, so the result is a slice well into the sorted
		// list rather than its head.
		int maxPerPage = 1000;
		int pageNum = 10;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_CONCEPT);
		config.setSortOrder(SortOrder.ASCENDING);
		long start = 0;
		PagedResult<TLAInfo> result = null;
		long time=0;
		tlaReader.open();
		// The timer starts after open and stops after close, so each printed time covers the query
		// and the close but not the open.
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		tlaReader.close();
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq(): " +time+" msec"+"  Last page="+result.getLastPage());
		
		// The identical config is run again, so this time can be set against the first one.
		tlaReader.open();
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		tlaReader.close();
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq() - same config: " +time+" msec"+"  Last page="+result.getLastPage());
		
		// Switching the sort kind to document frequency gives a different query, which is then run
		// twice like the concept-sorted pair.
		config.setSortKind(SortKind.BY_DOC_FREQ);
		tlaReader.open();
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		tlaReader.close();
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq() -BY_DOC_FREQ: " +time+" msec"+"  Last page="+result.getLastPage());
		
		config.setSortKind(SortKind.BY_DOC_FREQ);
		tlaReader.open();
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		tlaReader.close();
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq() - same config: " +time+" msec"+"  Last page="+result.getLastPage());

		
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
		}
		
		 tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_typePatternFiltration() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		// The reader is opened just before each query and closed after it, so each query runs on
		// its own open.
		tlaReader.setStoragePath(repository);
		
		int maxPerPage = 1000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// Sorting is by global frequency, highest first, with minimums of 1 document and 1
		// occurrence.
		config.addTypePattern("Unknown_+_Negative");
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(SortOrder.DESCENDING);
		config.setMinNbD(1);
		config.setMinNbOcc(1);
		
		long start = 0;
		PagedResult<TLAInfo> result = null;
		long time=0;
		tlaReader.open();
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq(): " +time+" msec"+"  Last page="+result.getLastPage());
		tlaReader.close();
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
		}
		
		// The same config object is reused. The search, sort and minimum settings are set again to
		// the same values, and "Unknown" is added before the second query.
		config.addTypePattern("Unknown");
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(SortOrder.DESCENDING);
		config.setMinNbD(1);
		config.setMinNbOcc(1);
		tlaReader.open();
		start = System.currentTimeMillis();
		result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		time = System.currentTimeMillis()-start;
		
		displayInCategoryColumnResults(result);
		System.out.println("tlaReader.getTopMostFreq(): " +time+" msec"+"  Last page="+result.getLastPage());
		
		 tlaReader.close();
		 

	}

	
	/**
	 * Sorts each row into at most one bucket. A row that is both a descriptor and in a category
	 * rule counts only as Both, never also as Baskets or Fx, and a row with neither flag is not
	 * counted, so the three totals can add up to less than the list size. For example, flag pairs
	 * (true,true), (true,false) and (false,false) print Fx: 0 Baskets: 1 Both: 1.
	 */
	public void displayInCategoryColumnResults(PagedResult<TLAInfo> result){
		int both = 0;
		int baskets = 0;
		int fxs = 0;
		for (TLAInfo tlaInfo : result.getList()){		
			if (tlaInfo.isDescriptor() && tlaInfo.isInCategoryRule())
				both++;
			else if (tlaInfo.isDescriptor())
				baskets++;
			else if (tlaInfo.isInCategoryRule())
				fxs++;
		}
		System.out.println("Fx: "+fxs+" Baskets: "+baskets+ " Both: "+both);
	}

	@Test
	public final void test_getTopMostFreq_InColumn_TypePatterns_2() throws StorageException {
		// Queries a session repository for terms matching the type pattern Unknown, 100 per page,
		// sorted by global frequency descending, and prints each row.
		String repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\6916\\af\\taEnvir\\repositories\\ta_session_09b4d5980eef5be10000015a4bb1f7b28007";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int maxPerPage = 100;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.addTypePattern("Unknown");
		config.setSearchKind(SearchKind.TERM);
		config.setSortKind(SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(SortOrder.DESCENDING);

		
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		
		 tlaReader.close();
	
	}
	
	@Test
	public final void test_refineTextFragment() throws StorageException {
		// The reader is built with no storage path and no open call; refineFragmentText is only
		// given strings here.
		TLAIndexReaderLucene r = new TLAIndexReaderLucene();
		String text;
		// The four inputs place the hit span mid-text with a long tail, at the start with a long
		// hit, after a long lead-in, and twice in a row. Each output is printed, not asserted.
		text = r.refineFragmentText("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx yyyyyyyyyyyyy <span class=\"hit\">No free internet</span>. Room too small blahblah blahblah blahblah blahblah blahblah");
		System.out.println(text);

		text = r.refineFragmentText("<span class=\"hit\">No free internet blah blah blah blah blah blah blah blah blah blah blah blah blah blah blah blah blah and so on</span>. Room too small ");
		System.out.println(text);
		
		
		text = r.refineFragmentText("blah blah blah blah blah blah blah blah  blah blah blah blah blah blahand so on<span class=\"hit\">No free internet</span>. Room too small ");
		System.out.println(text);

		text = r.refineFragmentText("<span class=\"hit\">No free internet</span>. <span class=\"hit\">No free TV</span>. Room too small ");
		System.out.println(text);

	}

}
