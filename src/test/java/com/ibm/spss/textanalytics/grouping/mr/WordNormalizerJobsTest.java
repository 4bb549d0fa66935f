/*
 * Writes word and term list files for a small corpus into a temporary folder. It then derives word
 * links from them with the in-memory WordNormalizer_SQ and with a simulated map-reduce normalizer,
 * and compares the links. corpus() must run before runSQ or the simulator, because it sets the
 * dictionary and both file fields they read. The tests also feed the links to a TermNormalizer,
 * switch options off to remove link types, and check that French and German corpora yield no false
 * links.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordNormalizerJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each link type has a case here: "apples" for base, "applecart" for split, "airconditioning"
	 * beside "air conditioning" for join, "buterrfly" beside two "butterfly" for misspelling, and
	 * "colorectal" with "rectum" for lead.
	 */
	private static final String[] CORPUS = { "apple pie", "apples", "dog cart", "applecart", "capabilities", "capable",
			"colorectal tumour", "tumour of the rectum", "air conditioning", "airconditioning", "butterfly", "butterfly",
			"buterrfly", "51yrs old", "5 yrs old" };

	/**
	 * Set by corpus() and read by runSQ and the map-reduce test; each corpus() call replaces it.
	 */
	private Dictionary dictionary;
	private File wordList;
	private File termList;

	/** Writes the word and term lists of the terms (as WordNormalizerTest does). */
	private void corpus(Language language, String... terms) throws GrouperException, IOException {
		dictionary = new Dictionary(language);
		dictionary.loadGoWords();
		// The LinkedHashMap keeps words in first-seen order and counts every occurrence across all
		// terms.
		Map<String, Integer> words = new LinkedHashMap<String, Integer>();
		for (String term : terms) {
			for (String word : dictionary.componentize(term, false)) {
				words.put(word, words.containsKey(word) ? words.get(word) + 1 : 1);
			}
		}
		List<String> lines = new ArrayList<String>();
		for (String word : words.keySet()) {
			// Each word line has three quoted fields: the word, its count, and 1 if the word is
			// also a whole term, else 0. For example, "butterfly" occurs in two terms and is
			// itself a term, giving "butterfly","2","1".
			lines.add("\"" + word + "\",\"" + words.get(word) + "\",\"" + (Arrays.asList(terms).contains(word) ? 1 : 0) + "\"");
		}
		wordList = tmp.newFile();
		Files.write(wordList.toPath(), lines, Charset.forName("UTF-8"));
		lines.clear();
		// The HashSet drops repeated terms, so each term line appears once, with type Unknown and
		// count 1.
		for (String term : new HashSet<String>(Arrays.asList(terms))) {
			lines.add("\"" + term + "\",\"Unknown\",\"1\"");
		}
		termList = tmp.newFile();
		Files.write(termList.toPath(), lines, Charset.forName("UTF-8"));
	}

	/**
	 * Loads the files written by corpus(). The result goes into a HashSet so that comparisons
	 * ignore order and repeats.
	 */
	private Set<WordLink> runSQ(WordNormalizerParams params) {
		WordNormalizer_SQ sq = new WordNormalizer_SQ(dictionary, params);
		sq.setGlobalWordListFile(wordList.getPath());
		sq.setTermListFile(termList.getPath());
		sq.loadWordsAndTerms();
		return new HashSet<WordLink>(sq.run());
	}

	private static WordLink link(String source, LinkType type, String target) {
		return new WordLink(source, type, target);
	}

	@Test
	public void normalizesInMemory() throws GrouperException, IOException {
		corpus(Language.en, CORPUS);
		WordNormalizerParams params = new WordNormalizerParams(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS);
		Set<WordLink> links = runSQ(params);
		assertTrue(links.toString(), links.containsAll(Arrays.asList(link("apples", LinkType.HAS_BASE, "apple"),
				link("capabilities", LinkType.HAS_BASE, "capability"), link("capabilities", LinkType.HAS_LEAD, "capable"),
				link("colorectal", LinkType.HAS_LEAD, "rectum"),
				link("applecart", LinkType.HAS_COMPONENTS_SPLIT, "apple cart"),
				link("51yrs", LinkType.HAS_COMPONENTS_SPLIT, "51 yrs"),
				link("airconditioning", LinkType.HAS_COMPONENTS_JOIN, "air conditioning"),
				link("buterrfly", LinkType.MISSPELLING_OF, "butterfly"))));
		TermNormalizer normalizer = new TermNormalizer(dictionary);
		normalizer.load(links);
		// Through the HAS_LEAD link from "colorectal" to "rectum", both phrasings of the same
		// concept must get one key.
		assertEquals(normalizer.makeNormalizedKey("tumour of the rectum", "Unknown"),
				normalizer.makeNormalizedKey("colorectal tumour", "Unknown"));

		// With spell correction and join analysis off, no MISSPELLING_OF or HAS_COMPONENTS_JOIN
		// link may come out.
		params.options.spellCorrector = false;
		params.options.compoundAnalyser_Join = false;
		for (WordLink l : runSQ(params)) {
			assertTrue(l.toString(), l.linkType != LinkType.MISSPELLING_OF && l.linkType != LinkType.HAS_COMPONENTS_JOIN);
		}
	}

	@Test
	public void normalizesInMapReduceCyclesAsInMemory() throws GrouperException, IOException {
		corpus(Language.en, CORPUS);
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		WordNormalizer_MRSimulator mr = new WordNormalizer_MRSimulator(dictionary, params);
		mr.setGlobalWordListFile(wordList.getPath());
		mr.setTermListFile(termList.getPath());
		// Each cycle maps the records and then shuffles and reduces them into output. That output
		// becomes the next cycle's input until shuffleAndReduce returns false. nbCycles counts the
		// cycles run, starting at 1.
		List<String> records = mr.buildInputRecords(1000);
		int nbCycles = 1;
		List<String> output = new ArrayList<String>();
		while (mr.shuffleAndReduce(mr.map(records), output)) {
			records = output;
			output = new ArrayList<String>();
			nbCycles++;
		}
		// More than two cycles must run, so links built across several cycles are covered.
		assertTrue(nbCycles > 2);
		// Links made from the final cycle's output must equal those of the in-memory run on the
		// same files.
		assertEquals(runSQ(params), new HashSet<WordLink>(mr.makeLinks(output)));
	}

	@Test
	public void guardsAgainstFalseLinks() throws GrouperException, IOException {
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		// an inflected dictionary word is no compound; dictionary words are no misspellings
		corpus(Language.fr, "propre", "propres", "pro", "pres", "limite", "limité", "cocotte", "cocote", "cocteau");
		Set<WordLink> links = runSQ(params);
		// Equality, not containment: any link other than these two fails the test.
		assertEquals(new HashSet<WordLink>(Arrays.asList(link("propres", LinkType.HAS_BASE, "propre"),
				link("cocote", LinkType.MISSPELLING_OF, "cocotte"))), links);
		// a link morpheme is no component; two forms do not take each other as base; numbers are not joined
		corpus(Language.de, "abstimmungsergebnis", "ergebnis der abstimmung", "kinderfreundlich", "kinderfreundliche",
				"12 16", "1216");
		links = runSQ(params);
		assertTrue(links.toString(), links.containsAll(Arrays.asList(
				link("abstimmungsergebnis", LinkType.HAS_COMPONENTS_SPLIT, "abstimmung ergebnis"),
				link("abstimmungsergebnis", LinkType.HAS_COMPONENTS_JOIN, "ergebnis abstimmung"),
				link("kinderfreundliche", LinkType.HAS_BASE, "kinderfreundlich"))));
		// Only one direction of the base link may exist between the two German forms.
		assertFalse(links.contains(link("kinderfreundlich", LinkType.HAS_BASE, "kinderfreundliche")));
		assertFalse(links.contains(link("1216", LinkType.HAS_COMPONENTS_JOIN, "12 16")));
	}
}
