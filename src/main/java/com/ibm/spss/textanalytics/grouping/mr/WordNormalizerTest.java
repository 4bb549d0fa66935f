/*
 * Runs JUnit regression checks of word normalization over small hand-made term lists in several
 * languages, using two drivers: a sequential normalizer and a simulator that repeats map and
 * shuffle-reduce rounds. Each test calls setLang to build the dictionary, then terms to reset the
 * term set, the component counts and every expectation set, then adds required or excluded links
 * and keys, then calls runSQ, runMR or runMRandSQ. A run writes the words and terms to two CSV
 * files and lets the chosen normalizer produce WordLink relations into foundLinks. TermNormalizer
 * turns those links into one normalized key per term, and checkResults compares links and keys
 * against the expectations. The Algo values given to a run decide which analysers are switched on
 * in the normalizer options and whether the term normalizer corrects spelling.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Fixture state lives in instance fields, so within one test the order setLang, terms, require or
 * exclude, then run matters; JUnit 4 gives each test method a fresh instance, so state does not
 * carry between test methods.
 */
public class WordNormalizerTest {


	/**
	 * Relative resource locations, resolved against the process working directory;
	 * morphoResourceDir also receives the temporary word list and term list written before each
	 * run.
	 */
	public static String goWordResourceDir = "../ResourceProviderGoWords/src/gowords/";
	public static String morphoResourceDir = "../ResourceProviderMorpho/src/morpho/";
	public static String userResourceSPSSMLFileDir = "../RegressionTests/spssml";

	/**
	 * File the map-reduce simulator is told to write to; runMRSimulator sends it each source word
	 * with its analysis path through testWriteToFile.
	 */
	public static String outputFile = "./componentAnalyserOut.txt";


	/**
	 * Language of the last setLang call; the dictionary built there is what componentizes terms
	 * and drives normalization.
	 */
	Language lang = Language.en;



	/**
	 * Maps each component word to how many times it occurred across the term arguments of the last
	 * terms call; written out as the global word list.
	 */
	private Map<String,Integer> words = new HashMap<String, Integer>();
	/**
	 * Distinct terms of the current scenario; requireSameKey with no arguments stores this very
	 * set as one same-key group, and runTermNormalizer computes a key for each member.
	 */
	Set<String> terms = new HashSet<String>();
	/**
	 * Links produced by the last run; null until a run or a terms call creates the set, then
	 * compared against requireLinks and excludeLinks.
	 */
	private Set<WordLink> foundLinks = null;
	private Set<WordLink> requireLinks = new HashSet<WordLink>();
	/**
	 * Excluded links; an entry whose link type is null stands for any link between its two words
	 * and is matched by unordered word pair.
	 */
	private Set<WordLink> excludeLinks = new HashSet<WordLink>();

	/**
	 * HAS_KEY links from each term to its computed key. The two required sets below start null and
	 * only terms creates them, so terms must be called before requireKey or requireSameKey.
	 */
	private Set<WordLink> foundNormalizedKeys = null;
	private Set<WordLink> requireNormalizedKeys = null;
	private Set<Set<String>> requireSameNormalizedKeys = null;

	private Dictionary dictionary;
	private WordNormalizerParams params;

	/**
	 * When true, runMRSimulator prints the input and map output records of each cycle, the cycle
	 * number and the links made at the end.
	 */
	private boolean trace = false;

	/**
	 * Both normalizers are rebuilt on every run by initializeMR or initializeSQ.
	 */
	private WordNormalizer_MRSimulator wordNormalizer_MR;
	private WordNormalizer_SQ wordNormalizer_SQ;

	/**
	 * Set before each test by setUp from the supplier's shared value; many tests pass it or the
	 * supplier field straight to a run.
	 */
	private WordNormalizerParams SMALL_CORPUS_PARAMS;

	/**
	 * Each value switches on one analyser: STRIP the suffix stripper, JOIN and SPLIT the compound
	 * analyser modes, SPELL the spell corrector, which also turns on spell correction in the term
	 * normalizer.
	 */
	enum Algo {STRIP, JOIN, SPLIT, SPELL};

	/**
	 * Flags derived from the Algo list of the latest run; they outlive that run, so a later run
	 * given a null list keeps them.
	 */
	private boolean doStrip = false;
	private boolean doJoin = false;
	private boolean doSplit = false;
	private boolean doCorrect = false;

	/**
	 * Clears all four flags before setting the listed ones, so a run that names its operations
	 * never inherits flags from an earlier run; repeated values and their order make no
	 * difference. Example: operations(STRIP, SPELL) leaves doStrip and doCorrect true and doJoin
	 * and doSplit false.
	 */
	public void operations(Algo... operations) {
		doStrip = false;
		doJoin = false;
		doSplit = false;
		doCorrect = false;
		for (Algo op : operations) {
			switch (op) {
			case STRIP: doStrip = true; break;
			case SPLIT: doSplit = true; break;
			case JOIN: doJoin = true; break;
			case SPELL: doCorrect = true; break;
			default: break;
			}
		}
	}

	/**
	 * Prepares the sequential normalizer: resets the found sets, writes both CSV inputs from the
	 * current words and terms, then builds a WordNormalizer_SQ over the current dictionary and
	 * params and points it at the two files, so the files already hold this scenario's data when
	 * it is handed their paths.
	 */
	private void initializeSQ(Algo... operations) {
		clearFoundLinks();


		String globalWordListFile = morphoResourceDir+ "/" + "tmpGlobalWordList.csv";

		try {
			writeGlobalWordlistFile(globalWordListFile);
			String termListFile = morphoResourceDir+"/"+"tmpTermList.csv";
			writeTermListFile(termListFile);
			wordNormalizer_SQ = new WordNormalizer_SQ(dictionary, params);
			wordNormalizer_SQ.setGlobalWordListFile(globalWordListFile);
			wordNormalizer_SQ.setTermListFile(termListFile);
			// A null list means the caller named no operations, so the options already held by the
			// params stay as they are; a non-null list, even an empty one, overwrites all four
			// options from the flags.
			if (operations != null) {
				wordNormalizer_SQ.getParams().options.compoundAnalyser_Split = doSplit;
				wordNormalizer_SQ.getParams().options.compoundAnalyser_Join = doJoin;
				wordNormalizer_SQ.getParams().options.suffixStripper = doStrip;
				wordNormalizer_SQ.getParams().options.spellCorrector =  doCorrect;
			}
		} catch (IOException e) {
			Assert.assertFalse(e.getMessage(), true);
		}
	}

	/**
	 * Same set-up as initializeSQ, for the map-reduce simulator, plus the output file that
	 * runMRSimulator writes through.
	 */
	private void initializeMR(Algo... operations) {
		clearFoundLinks();

		String globalWordListFile = morphoResourceDir+ "/" + "tmpGlobalWordList.csv";

		try {
			writeGlobalWordlistFile(globalWordListFile);
			String termListFile = morphoResourceDir+"/"+"tmpTermList.csv";
			writeTermListFile(termListFile);
			wordNormalizer_MR = new WordNormalizer_MRSimulator(dictionary, params);
			wordNormalizer_MR.setGlobalWordListFile(globalWordListFile);
			wordNormalizer_MR.setTermListFile(termListFile);
			wordNormalizer_MR.setOutputFile(outputFile);
			if (operations != null) {
				wordNormalizer_MR.getParams().options.compoundAnalyser_Split = doSplit;
				wordNormalizer_MR.getParams().options.compoundAnalyser_Join = doJoin;
				wordNormalizer_MR.getParams().options.suffixStripper = doStrip;
				wordNormalizer_MR.getParams().options.spellCorrector =  doCorrect;
			}
		} catch (IOException e) {
			Assert.assertFalse(e.getMessage(), true);
		}

	}



	/**
	 * New empty found sets at the start of each run keep results of an earlier run in the same
	 * test from satisfying this run's checks.
	 */
	private void clearFoundLinks() {
		foundLinks = new HashSet<WordLink>();
		foundNormalizedKeys = new HashSet<WordLink>();
	}


	// Repeats map and reduce cycles until a cycle reduces nothing further
	private void runMRSimulator(List<String> inputRecords )  {
		// Cycle count serves only the trace output.
		int nbCycles = 1;
		while (true) {
			if (trace) {
				System.out.println("Map (InputRecords):");
				for (String record : inputRecords) {
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					System.out.println(r);

				}
				System.out.println();
			}
			// Each cycle maps the current records, then shuffles and reduces them into
			// reduceOutputRecords; the returned boolean says whether this round reduced anything.
			List<String> mapOutputRecords = wordNormalizer_MR.map(inputRecords);

			if (trace) {
				System.out.println("Reduce (Input Records):");
				for (String record : mapOutputRecords) {
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					System.out.println(r);
				}
				System.out.println(nbCycles);
			}
			List<String> reduceOutputRecords = new ArrayList<String>();
			boolean reduced = wordNormalizer_MR.shuffleAndReduce(mapOutputRecords,   reduceOutputRecords);

			// Final round: the last reduce output is both written to the output file and turned
			// into links.
			if(!reduced) {


				for (
						String record
						: reduceOutputRecords
						) {
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					List<String> path = r.getPath();
					String pathString = StringUtil.join(path);
					// Only spell corrector records and records with a non-empty path are written,
					// as the source word, the FS separator and the joined path; the other records
					// still take part in makeLinks below.
					if (
							r.getRecordType() == WordNormalizerRecord_MR.RecordType.SPELL_CORRECTOR
							|| path.size() >= 1
							){
						String compoundResult =
								r.getSourceWord() + 	WordNormalizerRecord_MR.FS + pathString;
						wordNormalizer_MR.testWriteToFile(compoundResult);
					}
				}


				if (trace)
					System.out.println(nbCycles);
				// Links from the final records go into foundLinks, which initializeMR left empty,
				// so they are the only links checkResults sees for an MR run.
				List<WordLink> componentLinks = wordNormalizer_MR.makeLinks(reduceOutputRecords);
				for (WordLink compLink : componentLinks) {
					if (trace)
						System.out.println(compLink);
					foundLinks.add(compLink);
				}
				return;
			}

			// Reduce output becomes the next map input; the loop has no cycle cap and ends only
			// when shuffleAndReduce returns false.
			inputRecords = reduceOutputRecords;
			++nbCycles;
		}
	}


	/**
	 * Uses fresh default params in place of SMALL_CORPUS_PARAMS and prints a notice saying so.
	 */
	public void runSQ(Algo... operations) {
		System.out.println("WARNIN: Using default parameters - prefer SMALL_CORPUS_PARAMS");
		runSQ(new WordNormalizerParams(), operations);
	}

	/**
	 * Passes a null operation list, so neither the flags nor the params options are overwritten;
	 * the flags keep the values of an earlier run in the same test.
	 */
	public void runSQ(WordNormalizerParams params) {
		System.out.println("WARNIN: Using default parameters - prefer SMALL_CORPUS_PARAMS");
		runSQ(params, null);
	}



	/**
	 * Main sequential path: store params, derive flags, initialize, load words and terms, run,
	 * compute keys, check. The links the run returns are copied into a new set that replaces the
	 * empty one initializeSQ created.
	 */
	public void runSQ(WordNormalizerParams params,  Algo... operations) {
		this.params =  params;
		if (operations != null)
			operations(operations);
		initializeSQ(operations);

		wordNormalizer_SQ.loadWordsAndTerms();
		foundLinks = new HashSet<WordLink>((wordNormalizer_SQ.run())) ;
		runTermNormalizer();
		checkResults();
	}


	/**
	 * Default params, as in runSQ(Algo...), but without the printed notice.
	 */
	public void runMR(Algo... operations) {
		runMR(new WordNormalizerParams(), operations);
	}


	/**
	 * Same sequence as runSQ with the map-reduce simulator in place of the sequential run; the
	 * expectations set since the last terms call are checked at its end.
	 */
	public void runMR(WordNormalizerParams params,  Algo... operations) {
		this.params =  params;
		if (operations != null)
			operations(operations);
		initializeMR(operations);



		// Line limit handed to buildInputRecords.
		int maxLines = 8000000;
		List<String> inputRecords = wordNormalizer_MR.buildInputRecords(maxLines);
		runMRSimulator(inputRecords);
		runTermNormalizer();
		checkResults();
	}

	/**
	 * Runs both drivers against the same expectations, MR first; each run ends with its own
	 * checkResults, so an MR failure stops the test before SQ runs. Each driver here gets its own
	 * fresh default params.
	 */
	public void runMRandSQ(Algo... operations) {
		runMR(operations);
		runSQ(operations);
	}

	/**
	 * Both drivers receive the same params object and operation list.
	 */
	public void runMRandSQ(WordNormalizerParams params,  Algo... operations) {
		runMR(params,operations);
		runSQ(params,operations);
	}

	/**
	 * Null operations: both runs keep the params options and whatever flags an earlier run left.
	 */
	public void runMRandSQ(WordNormalizerParams params) {
		runMR(params, null);
		runSQ(params, null);
	}

	/**
	 * Builds an order-independent key for a word pair by putting the lexicographically smaller
	 * word first. Example: ("groot", "groet") compares positive at the fourth letter, 'o' after
	 * 'e', so the key is "groet_groot", the same as for ("groet", "groot").
	 */
	private String makeWordPairKey(String word1, String word2) {
		String key = word1 + "_" + word2;
		if (word1.compareTo(word2) > 0)
			key = word2 + "_" + word1;
		return key;
	}

	private void showKeys() {
		for (WordLink link : foundNormalizedKeys)
			System.out.println(link);
	}

	/**
	 * Prints only the key links whose term is in the given collection.
	 */
	private void showKeys(Collection<String> terms) {
		for (WordLink link : foundNormalizedKeys)
			if (terms.contains(link.sourceForm))
				System.out.println(link);
	}

	/**
	 * Computes the normalized key of each current term, with type Unknown, from the links of the
	 * run and records it as a HAS_KEY link. Spell correction is switched on in the term normalizer
	 * only when SPELL is among the run's flags.
	 */
	private void runTermNormalizer() {


		foundNormalizedKeys = new HashSet<WordLink>();

		TermNormalizer termNormalizer = new TermNormalizer(dictionary);


		if (doCorrect)
			termNormalizer.setSpellCorrectionEnabled(true);
		termNormalizer.load(foundLinks);
		for (String term : terms) {
			String normalizedKey = termNormalizer.makeNormalizedKey(term, "Unknown");
			foundNormalizedKeys.add(new WordLink(term, LinkType.HAS_KEY, normalizedKey));
		}

	}

	/**
	 * Requires one exact key for a term; the check passes only if the HAS_KEY link from term to
	 * key was computed.
	 */
	private void requireKey(String term, String key) {
		requireNormalizedKeys.add(new WordLink(term, LinkType.HAS_KEY, key));
	}



	/**
	 * With no argument the group is the whole current term set; otherwise the given terms form one
	 * group. The listed terms are looked up among the keys computed for the current term set.
	 */
	private void requireSameKey(String... term) {
		if (term.length == 0)
			requireSameNormalizedKeys.add(terms);
		else {
			Set<String> sameKeySet = new HashSet<String>(Arrays.asList(term));
			requireSameNormalizedKeys.add(sameKeySet);
		}
	}


	/**
	 * Shorthand for terms followed by requireSameKey(), so all terms must end up with one key.
	 */
	public void termsWithSameNormalizedKey(String... terms) {
		terms(terms);
		requireSameKey();
	}


	/**
	 * Checks in this order: required links, excluded links, required keys, same-key groups,
	 * excluded keys. Each failing check prints the found links or keys before its assertion, so
	 * the output shows what the run produced.
	 */
	private void checkResults() {


		// Unordered word pairs of all found links, used for excludes that carry no link type.
		Set<String> foundWordPairs = new HashSet<String>();
		for (WordLink link : foundLinks)
			foundWordPairs.add(makeWordPairKey(link.sourceForm, link.targetForm));


		for (WordLink link : requireLinks) {
			if (!foundLinks.contains(link)) {
				showFoundLinks();
				Assert.assertTrue("Expected: " + link + " - not found" , foundLinks.contains(link));
			}


		}

		for (WordLink link : excludeLinks) {

			// Null link type: fail if the two words are linked in either direction with any type.
			if (link.linkType == null) {
				if (	foundWordPairs.contains(makeWordPairKey(link.sourceForm, link.targetForm)))  {
					showFoundLinks();
					Assert.assertTrue("Did not Expect: " +link , !foundWordPairs.contains(makeWordPairKey(link.sourceForm, link.targetForm)));
				}
			} else {
				if (	foundLinks.contains(link)) {
					showFoundLinks();
					Assert.assertTrue("Did not Expect: " +link , !foundLinks.contains(link));
				}
			}


		}

		// Term-to-key lookup for the same-key groups; runTermNormalizer adds one HAS_KEY link per
		// term.
		Map<String,String> term2normalizedKey = new HashMap<String, String>();
		for (WordLink foundKeyLink : foundNormalizedKeys) {
			term2normalizedKey.put(foundKeyLink.sourceForm, foundKeyLink.targetForm);
		}


		for (WordLink  link : requireNormalizedKeys) {
			if (!foundNormalizedKeys.contains(link)) {
				showKeys();
				Assert.assertTrue("Expected: " + link + " - not found" , foundNormalizedKeys.contains(link));
			}
		}


		// The first term's key becomes the reference and each term of the group must match it.
		// Example: group {times, time} with keys time and time passes; a key times for times would
		// fail on that term.
		for (Set<String> sameKeySet : requireSameNormalizedKeys) {
			String key = null;
			Set<String> normalizedKeys = new HashSet<String>();

			for (String term : sameKeySet) {
				String normalizedKey = term2normalizedKey.get(term);
				normalizedKeys.add(normalizedKey);
				if (key ==  null)
					key  = normalizedKey;
				Assert.assertTrue("Expected normalizedKey"+  key + " for term " + term + "in same key set " + sameKeySet  + " Found "+ normalizedKey, key.equals(normalizedKey));
			}
		}


		// HAS_KEY excludes are tested against foundLinks in the earlier loop, but only here
		// against the computed keys.
		for (WordLink excludeLink : excludeLinks) {
			if (
					excludeLink.linkType == LinkType.HAS_KEY
					&& foundNormalizedKeys.contains(excludeLink)
					) {
				showKeys();
				Assert.assertTrue(	"Excluded: " + excludeLink  + " -  found", !foundNormalizedKeys.contains(excludeLink));
			}
		}



	}

	private void showFoundLinks() {
		for (WordLink link : foundLinks)
			System.out.println(link);

	}

	/**
	 * Prints found links then keys for manual inspection after a run.
	 */
	public void showLinksAndKeys() {
		showFoundLinks();
		showKeys();
	}

	/**
	 * Writes one quoted CSV line per component word in UTF-8: the word, its count across term
	 * arguments, and 1 if the word is itself a whole term, else 0. Example: a word counted 2 that
	 * is also a term gives "word","2","1". Line order follows HashMap iteration.
	 */
	private void writeGlobalWordlistFile(String fileName) throws IOException {


		BufferedWriter  fw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileName),"UTF-8")
		);


		for (String word : words.keySet()) {
			int nbTerms = words.get(word);
			boolean isTerm = terms.contains(word);

			fw.write("\"" + word +  "\"");
			fw.write(",");
			fw.write("\"" + nbTerms + "\"");
			fw.write(",");
			fw.write("\"" + ((isTerm) ? "1" : "0") +  "\"");
			fw.newLine();
		}



		fw.close();
	}

	/**
	 * Writes one quoted CSV line per distinct term with type Unknown and occurrence count 1; a
	 * term listed twice in terms still appears once here with count 1, so repeats only show up in
	 * the word counts.
	 */
	private void writeTermListFile(String fileName) throws IOException {

		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileName),"UTF-8")
		);

		for (String term : terms) {

			int nbOcc = 1;
			String type = "Unknown";

			fw.write("\"" +  term  +  "\"");
			fw.write(",");
			fw.write("\"" + type +  "\"");
			fw.write(",");
			fw.write("\"" + nbOcc +  "\"");
			fw.newLine();
		}
		fw.close();
	}



	/**
	 * Starts a scenario: replaces the term set and word counts, then empties all expectation and
	 * found sets, so requirements added before this call are lost. Components come from
	 * dictionary.componentize with diacritics kept, so setLang must come first. Each argument
	 * occurrence counts: listing a term twice doubles its components' counts while the term set
	 * keeps one copy.
	 */
	private void terms(String... terms) {
		this.terms = new HashSet<String>();
		this.words = new HashMap<String, Integer>();
		boolean stripDiacritcs = false;

		for (String term : terms) {
			this.terms.add(term);
			for (String component : dictionary.componentize(term, stripDiacritcs)) {
				Integer cnt = words.get(component);
				if (cnt == null)
					cnt = 0;
				words.put(component, ++cnt);
			}
		}

		requireLinks = new HashSet<WordLink>();
		excludeLinks = new HashSet<WordLink>();
		requireNormalizedKeys = new HashSet<WordLink>();
		requireSameNormalizedKeys  = new HashSet<Set<String>>();

		foundLinks = new HashSet<WordLink>();
		foundNormalizedKeys = new HashSet<WordLink>();
	}

	/**
	 * Builds a new dictionary for the language, loads its go words and then a user resource file;
	 * a GrouperException here is only printed and does not fail the test.
	 */
	public void setLang(Language lang, String userResoureFile) {
		this.lang = lang;
		try {
			dictionary = new Dictionary(lang);
			dictionary.loadGoWords();
			loadUserResourceFile(lang, userResoureFile);
		} catch (GrouperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the language's default resource file.
	 */
	public void setLang(Language lang) {
		setLang(lang, null);
	}


	/**
	 * An explicit non-empty file name is loaded and nothing else; otherwise a per-language default
	 * file under userResourceSPSSMLFileDir is chosen. A load failure fails the test with the
	 * exception message.
	 */
	private void loadUserResourceFile(Language lang, String resourceFile) {
		if (resourceFile != null && !resourceFile.isEmpty()) {
			try {
				dictionary.loadUserResourceFromSpssml(resourceFile);
			} catch (GrouperException e) {
				Assert.assertTrue(e.getMessage(), false);
			}
			return;
		}


		String userResourceSPSSMLFile  = "";
		switch (lang) {
		case de:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicGerman.xml";
			break;
		case en:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicEnglish.xml";
			break;
		case es:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicSpanish.xml";
			break;
		case fr:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicFrench.xml";
			break;
		case it:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicItalian.xml";
			break;
		case nl:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicDutch.xml";
			break;
		case pt:
			userResourceSPSSMLFile  =
			userResourceSPSSMLFileDir+ "/"+  "extract_inputBasicPortuguese.xml";
			break;
		default:
			break;
		}
		try {
			dictionary.loadUserResourceFromSpssml(userResourceSPSSMLFile);
		} catch (GrouperException e) {
			Assert.assertTrue(e.getMessage(), false);
		}

	}


	/**
	 * Alias of terms.
	 */
	public void linkTerms(String... terms) {
		terms(terms);
	}

	public void requireBASE(String word, String baseForm) {
		require(word, LinkType.HAS_BASE, baseForm);
	}

	public void requireLEAD(String word, String baseForm) {
		require(word, LinkType.HAS_LEAD, baseForm);
	}

	public void requireSPLIT_COMP(String compound, String component) {
		require(compound, LinkType.HAS_COMPONENTS_SPLIT, component);
	}

	public void requireJOIN_COMP(String compound, String component) {
		require(compound, LinkType.HAS_COMPONENTS_JOIN, component);
	}

	public void requireMISSPELLING_OF(String compound, String component) {
		require(compound, LinkType.MISSPELLING_OF, component);
	}

	/**
	 * Adds a required typed link; the Java assert on the type runs only when assertions are
	 * enabled, and it leaves out HAS_KEY, since required keys go through requireKey.
	 */
	public void require(String word, LinkType linkType, String target) {
		assert (	linkType == LinkType.HAS_LEAD || linkType == LinkType.HAS_BASE
				|| linkType == LinkType.HAS_COMPONENTS_SPLIT
				|| linkType == LinkType.HAS_COMPONENTS_JOIN
				|| linkType == LinkType.MISSPELLING_OF
				);
		WordLink link = new WordLink(word, linkType, target);
		requireLinks.add(link);
	}

	/**
	 * Adds an excluded link; unlike require, HAS_KEY is accepted and is checked against the
	 * computed keys.
	 */
	public void exclude(String word, LinkType linkType, String target) {
		assert (	linkType == LinkType.HAS_LEAD|| linkType == LinkType.HAS_BASE
				|| linkType == LinkType.HAS_COMPONENTS_SPLIT
				|| linkType == LinkType.HAS_COMPONENTS_JOIN
				|| linkType == LinkType.MISSPELLING_OF || linkType == LinkType.HAS_KEY
				);
		WordLink link = new WordLink(word, linkType, target);
		excludeLinks.add(link);
	}

	// A link without a type excludes any link between the two words, in either direction
	public void excludeAnyLink(String word1, String word2) {
		WordLink link = new WordLink(word1, null, word2);
		excludeLinks.add(link);
		excludeLinks.add(new WordLink(word2, null, word1));
	}

	/**
	 * JUnit calls this before each test method.
	 */
	@Before
	public void setUp() throws Exception {
		SMALL_CORPUS_PARAMS = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
	}

	/**
	 * German scenarios through MR: with all four operations, two inflected forms must get a
	 * HAS_BASE link to freundlich; with STRIP only, freundlichkeit and freundlichkeiten must lead
	 * to freundlich, the latter occurring only inside a multi-word term.
	 */
	@Test
	public final void test_de_DERIVATION_LR() {
		setLang(Language.de);
		terms("freundlich", "freundliche", "freundlichem", "freundlichen", "freundlicher", "freundliches", "freundlichkeit");
		requireBASE( "freundlichem", "freundlich");
		requireBASE( "freundliches", "freundlich");
		runMR(Algo.STRIP,Algo.SPELL, Algo.JOIN, Algo.SPLIT);
		showFoundLinks();

		terms("freundlich", "freundlichkeit", "yyyy freundlich", "freundlichkeit yyyy", "freundlichkeiten yyyy");
		requireLEAD( "freundlichkeit", "freundlich");
		requireLEAD( "freundlichkeiten", "freundlich");
		runMR(Algo.STRIP);
		showFoundLinks();
	}

	/**
	 * colorectal must lead to whichever of rectum or colon appears in the paired of-phrase, and
	 * coronary to corona; the first scenario runs sequentially and the other two through MR.
	 */
	@Test
	public final void test_en_LR_DERIVATION_EXCEPTIONS(){
		setLang(Language.en);
		terms("colorectal tumour", "tumour of the rectum", "rectum", "colon");
		requireLEAD( "colorectal", "rectum");
		runSQ(Algo.STRIP);

		terms( "coronary thrombosis", "thrombosis of the corona");
		requireLEAD( "coronary", "corona");
		runMR(Algo.STRIP);

		terms("colorectal tumour", "tumour of the colon","rectum", "colon");
		requireLEAD( "colorectal", "colon");
		runMR(Algo.STRIP);
	}


	/**
	 * English derivation scenarios with STRIP; all but one require the terms to share a key. The
	 * reputable case uses default params with go words off and a minimum occurrence of 1, and adds
	 * JOIN.
	 */
	@Test
	public final void test_en_LR_DERIVATION_RULES() {
		setLang(Language.en);

		terms("advance of disease", "advanced diseases");	requireSameKey();
		runSQ(Algo.STRIP);
		showLinksAndKeys();

		termsWithSameNormalizedKey("Bayes network", "Bayesian network");
		runSQ(Algo.STRIP);
		showKeys();

		termsWithSameNormalizedKey("fraudulent behavior", "fraud behavior");
		runSQ(Algo.STRIP);
		showKeys();

		termsWithSameNormalizedKey("staff politeness", "politeness of the staff", "polite staff");
		runSQ(Algo.STRIP);
		showKeys();


		// capabilities and capability must lead to capable and capabilities must have base
		// capability, in both drivers.
		terms("capabilities", "capable", "capability");
		requireLEAD("capabilities", "capable");
		requireLEAD("capability", "capable");
		requireBASE("capabilities", "capability");
		runMRandSQ(Algo.STRIP);


		termsWithSameNormalizedKey("reputable product", "reputation of the product");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_GO_WORDS = false;
		params.getSuffixStripperParams().MIN_NBOCC = 1;
		runSQ(params, Algo.STRIP, Algo.JOIN);
		showFoundLinks();
		showKeys();


		termsWithSameNormalizedKey("terrorist threats", "threat of terrorism");
		runSQ(Algo.STRIP);
		showKeys();

		termsWithSameNormalizedKey("terror threats", "terrorist threat");
		runSQ(Algo.STRIP);
		showKeys();



		termsWithSameNormalizedKey("terroristic threats", "terrorism threat");
		runSQ(Algo.STRIP);
		showKeys();
		termsWithSameNormalizedKey("terrorist threats","threats of terrorism", "terror threat");
		runSQ(Algo.STRIP);
		runMR(Algo.STRIP);
		showKeys();
	}

	/**
	 * Hyphen and space variants of a data mining tool phrase: with components not required to be
	 * terms, datamining must split into data mining and tools must have base tool. No terms call
	 * separates the two runs, so SQ is checked against the same requirements.
	 */
	@Test
	public final void test_en_ECM00217514_4() {
		setLang(Language.en);
		terms("datamining-tools", "datamining tool", "data-mining-tool", "data-mining tool", "data mining-tool", "data mining tools");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;

		require("datamining", LinkType.HAS_COMPONENTS_SPLIT, "data mining");
		require("tools", LinkType.HAS_BASE, "tool");


		runMR(params, Algo.JOIN, Algo.SPLIT, Algo.STRIP);
		showFoundLinks();

		showKeys();
		runSQ(params, Algo.JOIN, Algo.SPLIT, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}


	/**
	 * An explicit resource file and the small-corpus params. iridic and iritic melanoma must share
	 * a key with melanoma of the iris; once the content terms join the list, the last scenario
	 * only groups iritic melanoma with melanoma of the iris, and the two content terms with each
	 * other.
	 */
	@Test
	public final void test_en_DERIVATION_Defect_74008() {
		String userResourceSPSSMLFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Default Resources\\Basic__Resources__(English).xml";
		setLang(Language.en, userResourceSPSSMLFile);
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("iridic melanoma", "iritic melanoma", "melanoma of the iris");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();

		terms("iridic content", "iridium content");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();


		System.out.println("Defect 74008");
		terms("iridic melanoma", "iritic melanoma", "melanoma of the iris","iridic content", "iridium content");
		requireSameKey("iridic melanoma", "iritic melanoma", "melanoma of the iris");
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();


		System.out.println("Defect 74008");
		terms("iridic melanoma", "iritic melanoma", "melanoma of the iris","iridic content", "iridium content", "iridium solutions");
		requireSameKey("iritic melanoma", "melanoma of the iris");
		requireSameKey("iridic content", "iridium content");
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();
	}

	/**
	 * English derivation and inflection scenarios with STRIP and small-corpus params, checking
	 * that adjective, noun and of-phrase forms reach one key; some scenarios only print their
	 * results.
	 */
	@Test
	public final void test_en_DERIVATION(){
		String userResourceSPSSMLFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Default Resources\\Basic__Resources__(English).xml";
		setLang(Language.en, userResourceSPSSMLFile);
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;


		terms("abs brake failure", "abs brakes failed", "failing abs brakes");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showLinksAndKeys();

		terms("secretarial tasks","tasks of the secretary", "tasks of the secretaries");
		runMRandSQ(params, Algo.STRIP);
		showLinksAndKeys();


		terms("wool jumper", "woolen jumper", "woollen jumpers");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();

		terms("wool jumper", "woolen jumper", "woollen jumper");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();


		terms("dental extraction", "extraction  of the tooth");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();

		terms("dentistry", "dental extraction", "extraction  of the tooth");
		requireSameKey("extraction  of the tooth", "dental extraction");
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();

		// dentistry is listed twice, so its word count is 2, above tooth's; the expected keys keep
		// dentistry in dental extraction and tooth in extraction of the tooth, giving the two
		// terms different keys.
		System.out.println("\tnbOcc(dentisitry) >  nb0cc(tooth)");
		terms("dentistry", "dentistry", "dental extraction", "extraction of the tooth");
		requireKey("dental extraction", "dentistry.extraction");
		requireKey("extraction of the tooth", "extraction.tooth");
		runSQ(params,Algo.STRIP);
		showLinksAndKeys();



		terms("software development", "developers of software");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();

		terms("software development", "software developer", "developers of software");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();



		terms("customer satisfaction", "satisfaction of customers");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("polymorphic cell", "polymorphic cells", "cellular polymorphism", "cellular polymorphisms","cellular polymorph", "cellular polymorphs", "cell polymorph","cell polymorphs");
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



		terms("customer xxysatisfaction", "xxysatisfy customers");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("enzymatic action", "actions of enzymes");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



		terms("enzymatic action", "action of enzymes");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("menstrual pain", "menstruation pain");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("polymorphic cells", "polymorphism of cells");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showKeys();

		terms("polymorphic cells", "cellular polymorphism");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



		terms("polymorphic cell", "cellular polymorphism");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showKeys();


		terms("bayesian network", "bayes network");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);


		terms("matrimonial contract", "marriage contracts");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);

		terms("nonsteroidal analgesic", "nonsteroid analgesic");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);

		terms("nosocomial infection", "hospital infection");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);

		terms(	"pulmonic disease", "pulmonary diseases", "intrapulmonary diseases", "lung disease");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);

		terms(	"terrestrial life", "earth life");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);

		// tide is in the term set but not in the group, so only the two tidal phrases must match.
		terms(	"tidal force", "force of the tides", "tide");
		requireSameKey("tidal force", "force of the tides");
		runMRandSQ(params, Algo.STRIP);
		showKeys();



		// iron alloy is outside the group, so its key is not checked.
		terms(	"iranian inhabitant", "inhabitant of iran", "iron alloy");
		requireSameKey("iranian inhabitant", "inhabitant of iran");
		runMRandSQ(params, Algo.STRIP);
		showKeys();

		termsWithSameNormalizedKey("reputable product", "reputation of the product");
		runMRandSQ(params, Algo.STRIP);
		showKeys();


		termsWithSameNormalizedKey("client wwcsatisfaction", "wwcsatisfying client");
		runMRandSQ(params, Algo.STRIP);
		showKeys();

	}



	/**
	 * French inflection: singular and plural noun phrases must share keys; in the second scenario
	 * taxis neufs is outside the group.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_73575_voitures_neuves(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("voiture neuve", "voitures neuves");
		requireSameKey();
		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("voitures neuves", "voiture neuve", "taxis neufs");
		requireSameKey("voitures neuves", "voiture neuve");
		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("voitures neuves", "voiture neuve", "voiture neuf");
		requireSameKey();
		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("taxi neuf", "taxis neufs");
		requireSameKey();
		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}


	/**
	 * Each access noun phrase must share a key with its adjective counterpart, in both drivers.
	 */
	@Test
	public final void test_fr_DERIVATION_Defect_74011(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		setLang(Language.fr, userResourceSPSSMLFile);


		terms("accès des personnes", "personnes accessibles", "accès du parking", "parking accessible");
		requireSameKey("accès des personnes", "personnes accessibles");
		requireSameKey("accès du parking", "parking accessible");

		runMRandSQ(params, Algo.STRIP);
		showLinksAndKeys();
	}

	/**
	 * Accented and unaccented, singular and plural forms must all share one key; default params.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_73576(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("maladie non diagnostiquee",  "maladie non diagnostiquée", "maladies non diagnostiquees",  "maladies non diagnostiquées");
		requireSameKey();

		runMRandSQ(Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * propre and propres must share a key while the short words pro and pres, present with SPLIT
	 * on, are left unchecked.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_74946(){
		String userResourceSPSSMLFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\French Opinions\\Hotel_Satisfaction__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);


		terms("propre", "propres", "pro", "pres");
		requireSameKey("propre", "propres");

		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();
	}


	/**
	 * Gender and number forms of multi-word place adjectives must group; port sri lankais belongs
	 * to neither group.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_73572(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("new yorkaises", "new yorkais", "new yorkaise", "villes sri lankaises", "ville sri lankaise", "port sri lankais");
		requireSameKey("villes sri lankaises", "ville sri lankaise");
		requireSameKey("new yorkaises", "new yorkais", "new yorkaise");
		runMRandSQ(Algo.STRIP, Algo.JOIN);
		showFoundLinks();
		showKeys();
	}



	/**
	 * With STRIP and SPELL, limite and limité must each keep their own key, accent included.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_73705(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("limite",  "limité");
		requireKey("limité",  "limité");
		requireKey("limite",  "limite");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();

	}


	/**
	 * Four gender and number forms of one adjective must share a key.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_73580(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("abusives",  "abusive", "abusif", "abusifs");
		requireSameKey();

		runMRandSQ(Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * vieux and vieille must share a key; ville is outside the group.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_74437(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("vieux", "vieille", "ville");
		requireSameKey("vieux",  "vieille");

		runMRandSQ(Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Four forms of caricatural carrying an xx prefix must all share one key.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect73574_xxxcaricaturales(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("xxcaricatural", "xxcaricaturales", "xxcaricaturale", "xxcaricaturaux");
		requireSameKey();
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Accent and gender-number variants of one participle must share a key; sequential run only.
	 */
	@Test
	public final void test_fr_INFLECTION__Linux() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("diagnostiquées",  "diagnostiquee", "diagnostiquée", "diagnostiquees");
		requireSameKey();
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Same four-form grouping as the xx-prefixed test, with the plain forms and a different
	 * resource file.
	 */
	@Test
	public final void test_fr_INFLECTION_Defect_73582_caricaturales(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);

		terms("caricatural", "caricaturales", "caricaturale", "caricaturaux");
		requireSameKey();
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * The single term must get key proprete.salon, with the accent removed and du left out.
	 */
	@Test
	public final void test_fr_DERIVATiON_1(){
		setLang(Language.fr);
		terms("propreté du salon");

		requireKey( "propreté du salon", "proprete.salon");
		runSQ(  Algo.STRIP);
		showFoundLinks();
		showKeys();
	}


	/**
	 * French derivation: noun-of-noun phrases must match adjective phrases, and proprete must lead
	 * to propre or propres.
	 */
	@Test
	public final void test_fr_DERIVATION_2(){
		setLang(Language.fr);
		terms("mets tendres", "tendresse des mets");
		requireLEAD("tendresse", "tendres");
		requireSameKey();
		runSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("salon propre", "propreté du salon", "salons propres", "proprete du salon", "salons propres");
		requireSameKey();
		runSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("salon propre", "proprete du salon", "salons propres");
		requireLEAD("proprete", "propre");
		requireSameKey("salon propre", "proprete du salon", "salons propres");
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("mets tendres", "tendresse des mets");
		terms("proprete des habits", "habits propres");
		requireLEAD("proprete", "propres");
		requireSameKey("proprete des habits", "habits propres");
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("chambres propres", "propreté des chambres", "proprete de la chambre", "chambre propre");
		requireSameKey();
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("propriétaires larges", "largesse des propriétaires");
		requireSameKey("propriétaires larges", "largesse des propriétaires");
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();
		terms("chaises confortables", "confort des chaises");
		requireSameKey("chaises confortables", "confort des chaises");
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("fauteuil confortable", "confort du fauteuil");
		requireSameKey();
		runMRandSQ( Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * A verb phrase and its noun derivative must share a key, whatever the determiner.
	 */
	@Test
	public final void test_fr_DERIVATION_3_Defect_73581(){
		setLang(Language.fr);

		terms("avertissement des élèves", "avertir les élèves", "avertir ces élèves");
		requireSameKey();
		runMRandSQ(Algo.STRIP);
		showFoundLinks();
		showKeys();
	}




	/**
	 * Hyphenated and joined forms of a compound adjective must match with SPLIT; adding
	 * psychiatrique as a separate term must not break that.
	 */
	@Test
	public final void test_fr_COMPOUND_SPLIT_Defect_75244() {
		setLang(Language.fr);

		terms("décompensations neuro-psychiatriques", "décompensations neuropsychiatriques");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS,Algo.STRIP, Algo.SPLIT);
		showFoundLinks();
		showKeys();


		terms("décompensations neuro-psychiatriques", "décompensations neuropsychiatrique", "psychiatrique");
		requireSameKey("décompensations neuro-psychiatriques", "décompensations neuropsychiatrique");
		runMRandSQ(SMALL_CORPUS_PARAMS,Algo.STRIP, Algo.SPLIT);
		showFoundLinks();
		showKeys();
	}


	/**
	 * Portuguese adjective phrases and de-phrases about the heart must share keys, with and
	 * without accents.
	 */
	@Test
	public final void test_pt_DERIVATION(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Portuguese Opinions\\Opinions__(Portuguese).xml";
		setLang(Language.pt,userResourceSPSSMLFile);

		terms("doenças cardíacas", "doenças do coração");
		requireSameKey("doenças cardíacas", "doenças do coração");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);

		terms("doenças cardiacas", "doenças do coração");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);

		terms("músculo do coração", "músculo cardíaco");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);


		terms("estrutura cardíacas", "estrutura do coração");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);

		showFoundLinks();
		showKeys();


		terms("estrutura cardiaca", "estrutura do coração");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
	}

	/**
	 * Two person-like terms with no requirements; the outcome is only printed.
	 */
	@Test
	public final void test_pt_PERSON_Defect_74102() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Portuguese Opinions\\Opinions__(Portuguese).xml";
		setLang(Language.pt,userResourceSPSSMLFile);

		terms("jane f. doe6", "Jane g. Doe7");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();
	}


	/**
	 * Key calculated from the lemma in the spell corrector; singular and plural, then misspelled
	 * variants, must share one key.
	 */
	@Test
	public final void test_pt_FUZZY_Defect_70597() {
		setLang(Language.pt);
		WordNormalizerParams params =   new WordNormalizerParams(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS);
		params.getSpellCorrectorParams().CALCULATE_KEY_FROM_LEMMA = true;

		terms("profissional",   "profissionais");
		requireSameKey();
		runSQ(params, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();



		terms("xxxprofissional",   "xxxprofesioinal");
		requireSameKey();
		runSQ(params, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();


		terms("profissional",  "profeissional", "profisional", "profesioinais", "profissionais");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP, Algo.SPELL);

		terms("profissional",  "profeissional", "profisional", "profesioinais");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP, Algo.SPELL);

		showFoundLinks();
		showKeys();
	}

	/**
	 * profissional is listed twice, giving it the larger word count beside the two misspellings
	 * that must join it.
	 */
	@Test
	public final void test_pt_FUZZY_Defect_73579() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Portuguese Opinions\\Opinions__(Portuguese).xml";
		setLang(Language.pt, userResourceSPSSMLFile);

		terms("profissional", "profissional", "profeissional", "profisional");
		requireSameKey();
		runMRandSQ( Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();
	}


	/**
	 * Singular and plural with a cedilla must group; in the xx and yy variants the plural also
	 * lacks the tilde.
	 */
	@Test
	public final void test_pt_FUZZY_Defect_73880() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Portuguese Opinions\\Opinions__(Portuguese).xml";
		setLang(Language.pt, userResourceSPSSMLFile);

		terms("acomodação", "acomodações");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();


		terms("xxacomodação", "xxacomodaçoes");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();

		terms("yyacomodação", "yyacomodaçoes");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();
	}


	/**
	 * Three scenarios. With lenient split params the compound must both split and join into
	 * strategie umsetzung and all four variants share a key. With derivation off, the strategie to
	 * strategisch lead is excluded and the join order is umsetzung strategie. With default params
	 * and STRIP, both strategie forms must lead to strategisch and the key must be
	 * strategisch.umsetzung.
	 */
	@Test
	public final void test_de_ECM00217514_1() {
		setLang(Language.de);
		terms("umsetzung der strategien", "umsetzung der strategie", "strategieumsetzung", "strategie-umsetzung");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;

		require("strategieumsetzung", LinkType.HAS_COMPONENTS_SPLIT, "strategie umsetzung");
		require("strategieumsetzung", LinkType.HAS_COMPONENTS_JOIN, "strategie umsetzung");
		require("strategien", LinkType.HAS_BASE, "strategie");
		requireSameKey("umsetzung der strategien", "umsetzung der strategie", "strategieumsetzung", "strategie-umsetzung");
		runMRandSQ(params, Algo.SPLIT, Algo.JOIN, Algo.STRIP);

		terms("umsetzung der strategien", "strategieumsetzung");
		params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_DERIVATION = false;
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		require("strategien", LinkType.HAS_BASE, "strategie");
		exclude("strategie", LinkType.HAS_LEAD, "strategisch");
		require("strategieumsetzung", LinkType.HAS_COMPONENTS_JOIN, "umsetzung strategie");
		requireSameKey("umsetzung der strategien", "strategieumsetzung");
		runMRandSQ(params, Algo.JOIN, Algo.STRIP);


		terms("umsetzung der strategien", "strategisch umsetzung", "strategie");
		requireBASE("strategien", "strategie");
		requireLEAD("strategien", "strategisch");
		requireLEAD("strategie", "strategisch");
		requireSameKey("umsetzung der strategien", "strategisch umsetzung");
		requireKey("umsetzung der strategien", "strategisch.umsetzung");
		runMRandSQ(Algo.STRIP);


		showFoundLinks();
		showKeys();
	}


	/**
	 * Prints the links found for three related Dutch forms through MR; no requirement is set.
	 */
	@Test
	public final void test_nl_INFLECTION_duur_duren() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";
		setLang(Language.nl, userResourceSPSSMLFile);

		terms("duur", "düren", "dure");
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		runMR(params, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Adjective plus noun in singular and plural must share a key; the reden pair only prints.
	 */
	@Test
	public final void test_nl_INFLECTION_Defect_73766(){
		setLang(Language.nl);

		WordNormalizerParams params =   WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("afrikaans land", "afrikaanse landen");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("reden", "redenen");
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


	}

	/**
	 * A compound adjective and its inflected form must share a key while fähig and funktion are
	 * terms too.
	 */
	@Test
	public final void test_de_COMPOUND_75483() {
		setLang(Language.de);
		terms("funktionsfähig", "funktionsfähiger", "fähig", "funktion");
		requireSameKey("funktionsfähig", "funktionsfähiger");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPLIT, Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();

	}

	/**
	 * The joined compound must both split and join into business wissen; the hyphenated form is
	 * listed twice.
	 */
	@Test
	public final void test_de_COMPOUND_ECM00217514_3() {
		setLang(Language.de);

		terms("businesswissen", "business wissen", "business-wissen", "business-wissen");

		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		require("businesswissen", LinkType.HAS_COMPONENTS_SPLIT, "business wissen");
		require("businesswissen", LinkType.HAS_COMPONENTS_JOIN, "business wissen");
		runMRandSQ(params, Algo.SPLIT, Algo.JOIN, Algo.STRIP);

		showFoundLinks();
		showKeys();
	}


	/**
	 * Lenient split params: the compound must split as zeitmanagement bibel, join as bibel
	 * zeitmanagement from the of-phrase, and zeitmanagements must have base zeitmanagement.
	 */
	@Test
	public final void test_de_ECM00217514_2() {
		setLang(Language.de);
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;


		terms("zeitmanagementbibel", "bibel des zeitmanagements", "zeitmanagement");
		require("zeitmanagementbibel", LinkType.HAS_COMPONENTS_SPLIT, "zeitmanagement bibel");
		require("zeitmanagementbibel", LinkType.HAS_COMPONENTS_JOIN, "bibel zeitmanagement");
		require("zeitmanagements", LinkType.HAS_BASE, "zeitmanagement");
		runMRandSQ(params,  Algo.SPLIT, Algo.JOIN, Algo.STRIP);



		showFoundLinks();
		showKeys();
	}


	/**
	 * Each inflected form of kinderfreundlich must get key freundlich.kind, with her and freundlic
	 * as extra short terms.
	 */
	@Test
	public final void test_de_DERIVATION_Defect_75043() {
		String linguisticResource = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\German Opinions\\Opinions__(German).xml";
		setLang(Language.de, linguisticResource);
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		this.terms("her", "freundlic", "freundlich", "kinder", "kinderfreundlich", "kinderfreundliche", "kinderfreundliches",  "kinderfreundlichem", "kinderfreundlicher");
		requireKey("kinderfreundlich", "freundlich.kind");
		requireKey("kinderfreundliche", "freundlich.kind");
		requireKey("kinderfreundliches", "freundlich.kind");
		requireKey("kinderfreundlichem", "freundlich.kind");
		requireKey("kinderfreundlicher", "freundlich.kind");
		runSQ(params, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();
	}

	/**
	 * German derivation and inflection groups that must each share a key, several with prefixed or
	 * doubled forms; the zzkinderfreundlich group is run twice.
	 */
	@Test
	public final void test_de_DERIVATION_Defect_73584() {
		String linguisticResource = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\German Default Resources\\Basic__Resources__(German).xml";
		setLang(Language.de, linguisticResource);
		// Identity rules apply while lemmatising for the rest of this test, since the flag is set
		// on the dictionary itself.
		dictionary.APPLY_IDENTITY_RULES_WHEN_LEMMATISING = true;
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;





		terms("sympatie des mitarbeiters", "sympatischen mitarbeiter", "sympatischer mitarbeiter", "sympatie der mitarbeiterin", "sympatische mitarbeiterin");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showLinksAndKeys();



		terms("persönliches engagement", "persönlichkeit des engagements");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("datenbestand", "datenbestandes", "datenbestände", "datenbeständen");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("aufmerksamkeit des arbeiters",  "aufmerksamem arbeiter");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();
		terms("kompetenz des personals", "kompetenzen des personals", "kompetentes personal");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("zzkinderfreundlich",  "zzkinderfreundliche", "zzkinderfreundlichem",  "zzkinderfreundlichen",  "zzkinderfreundlicher",  "zzkinderfreundliches");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("kompetente Bedienung", "kompetenz der Bedienung", "kompetenzen der Bedienung");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("kompetenten Mitarbeiterinnen", "kompetenz der Mitarbeiterinnen", "kompetenzen der Mitarbeiterinnen");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("zzkinderfreundlich",  "zzkinderfreundliche", "zzkinderfreundlichem",  "zzkinderfreundlichen",  "zzkinderfreundlicher",  "zzkinderfreundliches");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("xxxerreichbar",    "xxxerreichbare",    "xxxerreichbarem",    "xxxerreichbaren",    "xxxerreichbarer",    "xxxerreichbares");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



		terms("xxxerreichbarst",  "xxxerreichbarste",  "xxxerreichbarstem",  "xxxerreichbarsten",  "xxxerreichbarster",  "xxxerreichbarstes");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("Lieblings",  "Lieblinge",  "Lieblingen",  "Liebling");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("bbnutzlos",  "bbnutzlose",  "bbnutzlosem",  "bbnutzlosen",  "bbnutzloser",  "bbnutzloses");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



		terms("führungskraft", "führungskräfte", "führungskräften");
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();



	}




	/**
	 * mitarbeiter and its genitive must share a key with identity rules on.
	 */
	@Test
	public final void test_de_INFLECTION_mitarbeiters() {
		String linguisticResource = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\German Default Resources\\Basic__Resources__(German).xml";
		setLang(Language.de, linguisticResource);
		dictionary.APPLY_IDENTITY_RULES_WHEN_LEMMATISING = true;
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("mitarbeiter",
				"mitarbeiters");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showKeys();
		showFoundLinks();
	}

	/**
	 * German compounds against of-phrases under different operation sets: hyphenated and joined
	 * compounds, compound against genitive phrase, inflected compounds, and SPLIT, JOIN or both
	 * alone. The scenario with schutz der anleger only prints.
	 */
	@Test
	public final void test_de_COMPOUND_Defect_74012() {
		String linguisticResource = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\German Opinions\\Opinions__(German).xml";
		setLang(Language.de, linguisticResource);
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("stereo-bilder des mars", "stereobilder vom mars");
		requireSameKey("stereo-bilder des mars", "stereobilder vom mars");
		runSQ(params, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();


		terms("kurs der aktie",  "aktienkurs", "aktie", "aktien", "kurs");
		requireSameKey("aktienkurs",  "kurs der aktie");
		runSQ(params, Algo.STRIP, Algo.JOIN, Algo.SPLIT);
		showLinksAndKeys();

		terms("kurs der aktie",  "aktienkurs");
		requireSameKey("aktienkurs", "kurs der aktie");
		runSQ(params, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

		terms("anlegerschützer", "anlegerschützern");
		requireSameKey();
		runSQ(params,Algo.STRIP);
		showLinksAndKeys();


		terms("anlegerschützer", "anlegerschützern", "schutz der anleger");
		runSQ(params,Algo.STRIP, Algo.JOIN, Algo.SPLIT);
		showLinksAndKeys();

		terms("abstimmungsergebnis", "ergebnis der abstimmung");
		requireSameKey();
		runSQ(params,Algo.SPLIT);
		showLinksAndKeys();

		terms("abstimmungsergebnis", "ergebnis der abstimmung");
		requireSameKey();
		runSQ(params,Algo.JOIN);
		showLinksAndKeys();

		terms("abstimmungsergebnis", "ergebnis der abstimmung");
		requireSameKey();
		runSQ(params,Algo.SPLIT, Algo.JOIN);
		showLinksAndKeys();


		terms("ergebnis", "ergebnisses");
		requireSameKey();
		runSQ(params, Algo.STRIP, Algo.JOIN, Algo.SPLIT);
		showLinksAndKeys();





		terms("Art von Ergebnis", "Art des Ergebnisses");
		requireSameKey();
		runSQ(params, Algo.STRIP, Algo.JOIN, Algo.SPLIT);
		showLinksAndKeys();

	}


	/**
	 * projektziel phrases only print; abfluss forms and adjective plus noun phrases must share
	 * keys.
	 */
	@Test
	public final void test_de_DERIVATION(){
		setLang(Language.de);
		dictionary.APPLY_IDENTITY_RULES_WHEN_LEMMATISING = true;
		WordNormalizerParams params = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("erreichung des projektziels", "erreichung der projektziele");
		runSQ( params, Algo.STRIP);
		showLinksAndKeys();

		terms("abfluesse", "abfluss", "abfluss");
		requireSameKey();
		runSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("rote planet",
				"roten planeten"
				);
		requireSameKey();
		runMRandSQ(params, Algo.STRIP);
		showFoundLinks();
		showKeys();

	}

	/**
	 * Separator variants with lenient split params. MIN_COMPONENT_LENGTH drops to 2 and dictionary
	 * words stop being required only before the wifi case, where one part has two letters.
	 */
	@Test
	public final void test_en_SEPARATOR_VARIANTS_ECM00217403() {
		setLang(Language.en);
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;

		terms("room air conditioning", "room airconditioning");
		requireSameKey();
		runMRandSQ(params, Algo.SPLIT);


		terms("frontdesk","front desk");
		requireSameKey();
		runMRandSQ(params, Algo.SPLIT);

		terms("frontdesk staff", "front desk staff");
		requireSameKey();
		runMRandSQ(params, Algo.SPLIT);

		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_LENGTH = 2;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;

		terms("room wifi", "room wi-fi");
		requireSameKey();
		runMRandSQ(params, Algo.SPLIT);
	}




	/**
	 * Number-sign forms with and without spaces; results only printed.
	 */
	@Test
	public final void test_en_NUMBER_SPLIT() {
		setLang(Language.en);
		terms("n°1 main wheel", "main wheel n° 1", "n°2");

		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();
	}


	/**
	 * Hyphenated number ages with STRIP, SPLIT and SPELL; results only printed.
	 */
	@Test
	public final void test_en_NUMBERS() {
		setLang(Language.en);
		terms("92-years old","29-years old");

		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT, Algo.SPELL);
		showLinksAndKeys();
	}




	/**
	 * Irregular English plurals must share keys with their singulars; mass and masses run MR then
	 * SQ separately, each checked on its own.
	 */
	@Test
	public final void test_en_INFLECTION() {
		setLang(Language.en);
		terms("analysis", "analyses", "cactus", "cacti", "haemodialysis", "haemodialyses", "taxi", "taxies");

		requireSameKey("analysis", "analyses");
		requireSameKey("cactus", "cacti");
		requireSameKey("haemodialysis", "haemodialyses");
		requireSameKey("taxi", "taxies");
		runMRandSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();


		terms("mass", "masses");
		requireSameKey("mass", "masses");
		runMR(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();

		runSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();


	}

	/**
	 * Loads first names, runs SQ, then builds a term normalizer with person grouping on and
	 * asserts that every person variant gets key kennedy; this check is separate from
	 * checkResults, which has no requirements here.
	 */
	@Test
	public final void test_en_PERSON() {

		setLang(Language.en);
		try {
			dictionary.loadFirstNames();
		} catch (GrouperException e) {
			e.printStackTrace();
		}
		terms("john kennedy", "j. kennedy", "kennedy", "kennedy john");

		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);

		TermNormalizer termNormalizer = new TermNormalizer(dictionary);
		termNormalizer.setPersonGrouping(true);
		termNormalizer.load(foundLinks);

		for (String term : terms) {
			String normalizedKey = termNormalizer.makeNormalizedKey(term, "Person", false);
			System.out.println(term + " =HAS_KEY=> " + normalizedKey);
			Assert.assertTrue(normalizedKey.equals("kennedy"));
		}
	}

	/**
	 * Recomputes keys after the SQ run and prints each term's normalized components; since a
	 * TreeSet keeps sorted order, both triclyic compound forms must print as [compound, triclyic],
	 * the plural reduced to compound.
	 */
	@Test
	public final void test_en_getNormalizedComponentsAsTreeSet() {
		setLang(Language.en);
		terms(
				"compound",
				"triclyic compounds", "triclyic compound",
				"main wheel n°2", "n°2 main wheel",
				"n°1 main wheel");
		runSQ(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS, Algo.STRIP);

		foundNormalizedKeys = new HashSet<WordLink>();
		TermNormalizer termNormalizer = new TermNormalizer(dictionary);

		// doCorrect is false here, left by the STRIP-only run.
		if (doCorrect)
			termNormalizer.setSpellCorrectionEnabled(true);


		termNormalizer.load(foundLinks);
		for (String term : terms) {
			String normalizedKey = termNormalizer.makeNormalizedKey(term, "Unknown");
			foundNormalizedKeys.add(new WordLink(term, LinkType.HAS_KEY, normalizedKey));

			TreeSet<String> normalizedComps = termNormalizer.getNormalizedComponentsAsTreeSet(term, "Unknown", false,true);
			System.out.println(normalizedComps);
			if  (term.startsWith("triclyic compound"))
				Assert.assertTrue(normalizedComps.toString().equals("[compound, triclyic]"));
		}

	}


	/**
	 * k12 and k-12 must share a key under JOIN, while 12 16 and 1216 keep separate keys, the
	 * spaced one joined with a dot.
	 */
	@Test
	public final void test_en_COMPOUND_JOIN_NUMBERS() {
		setLang(Language.en);
		terms("k12", "k-12");

		requireSameKey();


		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

		terms("12 16", "1216");
		requireKey("12 16", "12.16");
		requireKey("1216", "1216");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

	}


	/**
	 * A demonym and its plural must share a key; apple must be a go word, and apples must then
	 * have base apple.
	 */
	@Test
	public final void test_en_LEMMA() {
		setLang(Language.en);

		WordNormalizerParams params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		params.getSuffixStripperParams().MIN_NBOCC = 1;
		terms("north korean", "north koreans");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();
		Assert.assertTrue(dictionary.isGoWord("apple"));
		terms("apples");
		require("apples", LinkType.HAS_BASE, "apple");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
	}

	/**
	 * Forms of time: times and time must share a key, as must the of-phrase and the compound,
	 * while in time and on-time keep their particle as in.time and on.time.
	 */
	@Test
	public final void test_en_IGNORABLES_Defect_79040() {
		setLang(Language.en);

		WordNormalizerParams params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		params.getSuffixStripperParams().MIN_NBOCC = 1;

		terms("timely", "on-time", "in time", "times", "time",  "time of arrival", "arrival time");
		requireSameKey("times", "time");
		requireSameKey("time of arrival", "arrival time");
		requireKey("in time", "in.time");
		requireKey("on-time", "on.time");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();

	}

	/**
	 * losses must have base loss and share its key.
	 */
	@Test
	public final void test_en_INFLECTION_Defect_73886() {
		setLang(Language.en);
		terms("losses", "loss");

		requireSameKey();
		require("losses", LinkType.HAS_BASE, "loss");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();
	}



	/**
	 * Digits allowed at the start of a compound only: 51yrs splits for key 51.old.yrs, 46year old
	 * must match 46 years-olds, and hawai50 stays whole while hawai 50 becomes 50.hawai. With
	 * ANYWHERE, Hawai50 must match Hawai 50 and Hawai50state match Hawai 50 state.
	 */
	@Test
	public final void test_en_COMPOUND_SPLIT_Numbers() {
		setLang(Language.en);

		WordNormalizerParams params = new WordNormalizerParams(SMALL_CORPUS_PARAMS);



		params.getCompoundAnalyserSplitParams().ALLOW_DIGITS_IN_COMPOUND = WordNormalizerParams.Position.START;


		terms("51yrs old", "5 yrs old");
		requireKey("51yrs old", "51.old.yrs");
		runSQ(params, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();




		terms("46year old", "46 years-olds", "year");
		requireSameKey("46year old", "46 years-olds");
		runMRandSQ(params, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();

		terms("hawai50", "hawai 50");
		requireKey("hawai50", "hawai50");
		requireKey("hawai 50",	"50.hawai");
		runMRandSQ(params, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();


		params.getCompoundAnalyserSplitParams().ALLOW_DIGITS_IN_COMPOUND = WordNormalizerParams.Position.ANYWHERE;
		terms("Hawai50", "Hawai 50");
		requireSameKey("Hawai50", "Hawai 50");
		runMRandSQ(params, Algo.SPLIT);
		showLinksAndKeys();
		terms("Hawai50state", "Hawai 50 state");
		requireSameKey("Hawai50state", "Hawai 50 state");
		runMRandSQ(params, Algo.SPLIT);
		showLinksAndKeys();
	}


	/**
	 * Hyphenated and spaced forms must share a key; the hyphenated form is listed twice.
	 */
	@Test
	public final void test_en_SEPARATOR_hyphen() {
		setLang(Language.en);
		terms("mid-sixties", "mid sixties", "mid-sixties");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Misspelled and correct bottle phrases in both word orders must share a key.
	 */
	@Test
	public final void test_en_FUZZY_Defect_75435() {
		String userResourceSPSSMLFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\RegressionTests\\AutomatedUnitTests\\ManhattanManhatten__(English).xml";
		setLang(Language.en, userResourceSPSSMLFile);

		terms("botles of coke", "bottles of coke", "coke botle", "coke bottle");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}






	/**
	 * Spelling variants of a place name; results only printed.
	 */
	@Test
	public final void test_en_FUZZY_Defect_73225() {
		String userResourceSPSSMLFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\RegressionTests\\AutomatedUnitTests\\ManhattanManhatten__(English).xml";
		setLang(Language.en, userResourceSPSSMLFile);
		terms("manhatten", "manhattan", "manhattan", "manhatan");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * An adjective derived from a noun must share the key of the matching of-phrase.
	 */
	@Test
	public final void test_en_DERIVATION_Defect_70609(){
		setLang(Language.en);
		terms("tribal king", "king of the tribe");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);

		showKeys();
	}

	/**
	 * Prints links among look-alike words with go words on and a minimum occurrence of 1; no
	 * requirements.
	 */
	@Test
	public final void test_en_money_moon(){
		setLang(Language.en);
		terms("money", "moon", "monetary", "month", "monthly");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		params.getSuffixStripperParams().MIN_NBOCC = 1;
		runSQ(params, Algo.STRIP, Algo.SPLIT);
		showFoundLinks();

	}

	/**
	 * Both plurals must get base links to their singulars, with go words on and a minimum
	 * occurrence of 1.
	 */
	@Test
	public final void test_en_INFLECTION_houses_campuses(){
		setLang(Language.en);
		terms("houses", "campuses");
		require("houses", LinkType.HAS_BASE, "house");
		require("campuses", LinkType.HAS_BASE, "campus");

		WordNormalizerParams params = new WordNormalizerParams();
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		params.getSuffixStripperParams().MIN_NBOCC = 1;
		runSQ(params, Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();
	}


	/**
	 * Hyphenated, spaced and joined particle compounds with their plurals must each group; the
	 * last three scenarios use default params with JOIN and STRIP.
	 */
	@Test
	public final void test_en_COMPOUND_JOIN_checkins_checkouts(){
		setLang(Language.en);
		terms("commander-in-chief", "commanders-in-chief");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

		terms("pop-up", "pop-ups");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

		terms("check in", "check in", "check ins", "check-ins", "check-in", "checkin", "checkins");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.JOIN);
		showLinksAndKeys();

		terms("check-up", "check up", "checkup", "checkups", "check-ups");
		requireSameKey();
		runSQ( Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();

		terms("check-out", "check out", "checkout", "checkouts");
		requireSameKey();
		runSQ( Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();

		terms("check-out", "check-outs", "check out", "check outs", "checkout", "checkouts");
		requireSameKey();
		runSQ( Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();


	}

	/**
	 * hostels and hostel must share a key while hostile keeps its own, with STRIP and SPELL.
	 */
	@Test
	public final void test_en_FUZZY_Defect_72419() {
		String resources = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\RegressionTests\\AutomatedUnitTests\\FuzzyTesting (English).lr";
		setLang(Language.en);

		terms("hostels",  "hostel",  "hostile");
		requireSameKey("hostels",  "hostel");
		requireKey("hostile", "hostile");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();
	}

	/**
	 * With MIN_WORD_LENGTH 4, card and carrd, and adidas and addidas, must group. Raised to 6,
	 * card with 4 letters and carrd with 5 both fall below it and must keep their own keys.
	 */
	@Test
	public final void test_en_FUZZY_min_stem_length_4() {
		setLang(Language.en);

		WordNormalizerParams params = new WordNormalizerParams(SMALL_CORPUS_PARAMS);
		params.spellCorrectorParams.MIN_WORD_LENGTH = 4;
		terms("card", "carrd", "adidas", "addidas");
		requireSameKey("card", "carrd");
		requireSameKey("adidas", "addidas");
		runSQ(params, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();

		Assert.assertTrue(dictionary.isGoWord("apple"));
		terms("apples", "aples");
		runMRandSQ(params, Algo.SPELL);
		showLinksAndKeys();




		params.spellCorrectorParams.MIN_WORD_LENGTH = 6;
		terms("card", "carrd");
		requireKey("carrd","carrd");
		requireKey("card","card");
		runMRandSQ(params, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}



	/**
	 * Four noise-like words with SPELL only; results only printed.
	 */
	@Test
	public final void test_en_NOISE_NOISY() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/English Opinions/Opinions__(English).xml";
		setLang(Language.en,userResourceSPSSMLFile );

		terms("noisy", "noisey", "noise", "nosey");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * angle and its misspelling must group while anglia keeps its own key; misspelled butterfly
	 * and battery variants must also group.
	 */
	@Test
	public final void test_en_FUZZY() {
		setLang(Language.en);

		terms("angle", "anglae", "anglia");
		requireSameKey("angle", "anglae");
		requireKey("anglia", "anglia");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();

		terms("butterfly", "buterrfly");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();

		terms( "battery", "batteries", "bater");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * Six check-out variants must share one key under JOIN and STRIP in both drivers.
	 */
	@Test
	public final void test_en_COMPOUND_JOIN_stability(){
		setLang(Language.en);
		terms("check-out", "check-outs", "check out", "check outs", "checkout", "checkouts");
		requireSameKey();

		runMRandSQ( Algo.JOIN, Algo.STRIP);
	}

	/**
	 * Space, hyphen and joined front desk variants must share a key with SPLIT; wifi phrases must
	 * group with JOIN, the bare wi-fi and wifi terms staying outside the group.
	 */
	@Test
	public final void test_en_COMPOUND_ECM00219641() {
		setLang(Language.en);
		WordNormalizerParams params  = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
		terms("frontdesk staff", "front desk staff", "front-desk staff");
		requireSameKey();
		runSQ(params, Algo.SPLIT);
		showLinksAndKeys();
		terms("room wi-fi", "room wifi", "wifi in room", "wi-fi in room", "wi-fi", "wifi");
		requireSameKey("room wi-fi", "room wifi", "wifi in room", "wi-fi in room");
		runMRandSQ(params, Algo.JOIN);
		showLinksAndKeys();
	}

	/**
	 * JOIN scenarios: airconditioning must get a join link to air conditioning, and joined,
	 * hyphenated and spaced forms must share keys. The frontdesk case runs both drivers on default
	 * params; the number-sign scenario only prints.
	 */
	@Test
	public final void test_en_COMPOUND_JOIN() {
		setLang(Language.en);
		WordNormalizerParams params  = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;

		terms("air conditioning",  "airconditioning", "air conditioning in room");
		requireJOIN_COMP("airconditioning", "air conditioning");
		runMRandSQ(params, Algo.JOIN);

		terms("relevantknowledge", "relevant knowledge");
		requireSameKey();
		runMRandSQ(params, Algo.JOIN);
		terms("check-out", "check out", "checkout", "checkouts");
		requireSameKey();
		runSQ(params, Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();
		terms("check-out", "check-outs", "check out", "check outs", "checkout", "checkouts");
		requireSameKey();
		runSQ(params, Algo.JOIN,  Algo.STRIP);
		showLinksAndKeys();
		terms("bath-room", "bath-rooms", "bath room", "bath rooms", "bathroom", "bathrooms");
		requireSameKey();
		runSQ(params, Algo.JOIN, Algo.STRIP);
		terms("frontdesk", "front desk");
		requireSameKey();
		runMRandSQ(Algo.JOIN, Algo.STRIP);

		showKeys();
		terms("mlg wheel assy#4", "mlg wheel assy #4", "# 4", "assy", "assy#4", "#4");
		runSQ(params, Algo.JOIN, Algo.STRIP);
		showLinksAndKeys();

	}

	/**
	 * terrorism must lead to terrorist and counterterrorism join to counter terrorism, the two
	 * sharing a key; default params.
	 */
	@Test
	public final void test_en_COMPOUND_counter_terrorism(){
		setLang(Language.en);
		terms("terrorist", "counter terrorism", "counterterrorism");
		require("terrorism", LinkType.HAS_LEAD, "terrorist");
		require("counterterrorism", LinkType.HAS_COMPONENTS_JOIN, "counter terrorism");


		requireSameKey("counter terrorism", "counterterrorism");
		runSQ(Algo.JOIN, Algo.SPLIT, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * With component and compound minimum occurrences at 1, koffiesmaak must split into koffie
	 * smaak.
	 */
	@Test
	public final void test_nl_COMPOUND_SPLIT() {
		setLang(Language.nl);
		terms("koffie", "smaak", "koffiesmaak");
		requireSPLIT_COMP("koffiesmaak", "koffie smaak");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;

		runMRandSQ(params, Algo.SPLIT);
		showFoundLinks();
	}

	/**
	 * koffiesmaak must join to smaak koffie, the order taken from the van phrase.
	 */
	@Test
	public final void test_nl_COMPOUND_JOIN() {
		setLang(Language.nl);
		terms("smaak van koffie", "koffiesmaak");
		require("koffiesmaak", LinkType.HAS_COMPONENTS_JOIN, "smaak koffie");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		runMRandSQ(params, Algo.JOIN);

	}

	/**
	 * Spaced plural, joined and hyphenated forms must share a key.
	 */
	@Test
	public final void test_nl_COMPOUND_Defect_73585(){
		setLang(Language.nl);
		terms("bioscoop zalen", "bioscoopzaal", "bioscoop-zaal");




		requireSameKey();
		runMRandSQ(Algo.STRIP, Algo.JOIN);
		showFoundLinks();
		showKeys();
	}

	/**
	 * Plain numbers with STRIP and SPELL; results only printed.
	 */
	@Test
	public final void test_nl_NUMBERS() {
		setLang(Language.nl);
		terms("29", "49", "129");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * Neither word may be marked a misspelling of the other, in either direction.
	 */
	@Test
	public final void test_nl_FUZZY_Defect_73942() {
		setLang(Language.nl);
		terms("discussi", "discussie");

		exclude("discussi", LinkType.MISSPELLING_OF, "discussie");
		exclude("discussie", LinkType.MISSPELLING_OF, "discussi");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * groot and groet may not be linked in any way; grote must get key groot and the plural forms
	 * of grootte key grootte, while groet keeps its own.
	 */
	@Test
	public final void test_nl_FUZZY_Defect_74441(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";
		setLang(Language.nl,userResourceSPSSMLFile);



		terms("groet", "groeten",    "grootte", "groottes", "grootten",     "groot",  "grote",    "great", "greet");
		excludeAnyLink("groot", "groet");
		requireKey("groet",	"groet");
		requireKey("grote", "groot");
		requireKey("groot", "groot");

		requireKey("grootte", "grootte");
		requireKey("groottes", "grootte");
		requireKey("grootten", "grootte");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * The grootte forms must all share the exact key grootte.
	 */
	@Test
	public final void test_nl_FUZZY_Defect_75040(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";
		setLang(Language.nl,userResourceSPSSMLFile);

		terms("grootte",  "grootten", "groottes");
		requireSameKey();
		requireKey("grootten", "grootte");
		requireKey("groottes", "grootte");
		requireKey("grootte", "grootte");

		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);

		showLinksAndKeys();
	}

	/**
	 * Four similar short words must keep their own keys, first alone and then with passé added.
	 */
	@Test
	public final void test_nl_FUZZY_Defect_75039(){
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";
		setLang(Language.nl,userResourceSPSSMLFile);

		terms("pasen",  "paseo",   "passy",  "pasman");
		requireKey("pasman", "pasman");
		requireKey("pasen", "pasen");
		requireKey("paseo", "paseo");
		requireKey("passy",	"passy");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL, Algo.SPLIT);
		showLinksAndKeys();
		System.out.println(" ... and now with passe injected");

		terms("pasen",  "paseo",   "passy",  "pasman", "passé");
		requireKey("pasman", "pasman");
		requireKey("pasen", "pasen");
		requireKey("paseo", "paseo");
		requireKey("passy",	"passy");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL, Algo.SPLIT);
		showLinksAndKeys();
	}


	/**
	 * Straight and typographic apostrophe forms; the empty operation list switches all four
	 * options off, and results are only printed.
	 */
	@Test
	public final void test_fr_D_APOSTROPHE_Defect_70595(){
		setLang(Language.fr);
		terms("maladie d'alzheimer", "maladie d’alzheimer");
		runMRandSQ();
		showKeys();
	}

	/**
	 * SPELL only: cocote must be a misspelling of cocotte, cocteau and cocotte may not be linked
	 * as misspellings, and without cocotte, cocote must link to cocteau. Later pairs of near words
	 * must stay unlinked in either direction; the last scenario runs SQ alone.
	 */
	@Test
	public final void test_fr_SPELL_CORRECTOR() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/French Opinions/Opinions__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);

		terms("cocote", "cocotte");
		require("cocote", LinkType.MISSPELLING_OF, "cocotte");
		runMRandSQ(Algo.SPELL);

		terms("cocteau", "cocotte");
		exclude("cocteau", LinkType.MISSPELLING_OF, "cocotte");
		exclude("cocotte", LinkType.MISSPELLING_OF, "cocteau");
		runMRandSQ(Algo.SPELL);

		terms("cocteau", "cocote");
		require("cocote", LinkType.MISSPELLING_OF, "cocteau");
		runMRandSQ(Algo.SPELL);



		terms("bouche", "bouché", "député", "dépité",  "couloir", "coloris", "couleurs");

		excludeAnyLink("bouche", "bouché");
		excludeAnyLink("député", "dépité");
		excludeAnyLink("couloir", "coloris");


		runMRandSQ(Algo.SPELL, Algo.STRIP);
		showFoundLinks();

		terms("vilain", "violon", "villain", "vilan",  "lièvre", "livre", "laivre");
		excludeAnyLink("vilain", "violon");
		excludeAnyLink("villain", "violon");

		runSQ(Algo.SPELL);
		showFoundLinks();

	}



	/**
	 * carresse and caresse must share a key; carré stays outside.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_75436() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);
		terms("carresse", "caresse", "carré");




		requireSameKey("carresse", "caresse");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * gener and gêner must share a key, genre keeps key genre, and gener and géner may not get key
	 * genre; then député must get the unaccented key depute while dépité and dépitée share one.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_75451() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);
		terms("genre", "gener", "gêner", "géner", "genant", "génant", "gènent", "gênent", "gens", "gene", "gêne");

		requireSameKey("gener",       "gêner");
		requireKey("genre", "genre");
		exclude("gener",       LinkType.HAS_KEY,   "genre");
		exclude("géner",       LinkType.HAS_KEY,   "genre");



		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();

		terms("député", "dépité", "dépitée", "dépit", "depité", "depit");
		requireSameKey("dépité", "dépitée");

		requireKey("député", "depute");


		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();

	}



	/**
	 * Each accented and unaccented pair must share a key, in both drivers.
	 */
	@Test
	public final void test_fr_FUZZY_accents() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);
		terms("évocation", "evocation", "evacuation", "évacuation");
		requireSameKey("évocation", "evocation");
		requireSameKey("evacuation", "évacuation");

		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * Spell correction with minimum word length 5 over four look-alike words; results only
	 * printed.
	 */
	@Test
	public final void test_fr_FUZZY_planet() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);

		WordNormalizerParams params =  new WordNormalizerParams(SMALL_CORPUS_PARAMS);

		params.getSpellCorrectorParams().setMIN_WORD_LENGTH(5);

		terms("planète", "planet",  "plante",  "plainte");
		runSQ(params, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * Plural and singular must share a key while paillette keeps its own.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_73572() {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);

		terms("paillotes", "paillote", "paillette");
		requireSameKey("paillotes", "paillote");
		requireKey("paillette", "paillette");

		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * A misspelled word must join its correct form; then accent, plural and dropped-letter
	 * variants with an xx prefix must all group.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_74244() {
		String userResourceSPSSMLFile	="..\\LinguisticResources\\applications\\French Default Resources\\Basic__Resources__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);
		terms("voiture", "voiteure");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();


		terms("xxhotels", "xxhôtels",  "xxhotels", "xxhôtls");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * Gender forms of coloré must group; couloir stays outside.
	 */
	@Test
	public final void test_fr_FUZZY_Defect_73703() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/French Opinions/Hotel_Satisfaction__(French).xml";
		setLang(Language.fr,userResourceSPSSMLFile);

		terms("coloré", "colorée", "couloir");
		requireSameKey("coloré", "colorée");
		runSQ(SMALL_CORPUS_PARAMS,  Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}

	/**
	 * The misspelled bouteille variants must share one key; most later scenarios require near
	 * words to keep separate, accent-free keys, while the dépassé and genre scenarios only print.
	 */
	@Test
	public final void test_fr_SPELL_CORRECTOR_Defect_73860() {

		String userResourceSPSSMLFile = "../LinguisticResources/applications/French Opinions/Opinions__(French).xml";
		setLang(Language.fr, userResourceSPSSMLFile);
		WordNormalizerParams params =  new WordNormalizerParams(WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS);
		params.getSpellCorrectorParams().MIN_WORD_LENGTH  = 5;


		terms("bouteille", "bouteille",  "boiuteille", "boutelle");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showKeys();


		terms("collège", "collégien",  "collègue");
		requireKey("collège", "college");
		requireKey("collégien", "collegien");
		requireKey("collègue", "collegue");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("goutière", "goutte");
		requireKey("goutière", "goutiere");
		requireKey("goutte", "goutte");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();
		terms("depose", "dépassé");
		requireKey("depose", "depose");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		terms("dépassé", "depassé");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("courrier", "coureur");
		requireKey("courrier", "courrier");
		requireKey("coureur", "coureur");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();


		terms("gouter", "goutière", "goûtu", "goutte");
		requireKey("gouter", "gouter");
		requireKey("goutière", "goutiere");
		requireKey("goûtu", "goutu");
		requireKey("goutte", "goutte");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("genre", "gener", "gêner");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();

		terms("compte", "compat");
		requireKey("compte", "compte");
		requireKey("compat", "compat");
		runSQ(SMALL_CORPUS_PARAMS, Algo.SPELL, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}




	/**
	 * Spanish word pairs that may not be linked, as misspellings or in any way, with SPELL only.
	 */
	@Test
	public final void test_es_FUZZY_ECM00217515() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);


		terms("inadecuado", "ineducado");
		exclude("inadecuado", LinkType.MISSPELLING_OF, "ineducado");
		exclude("ineducado", LinkType.MISSPELLING_OF, "inadecuado");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.SPELL);

		terms("comida", "comoda", "cómoda");
		excludeAnyLink("comida", "comoda");
		excludeAnyLink("comida", "cómoda");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.SPELL);

	}


	/**
	 * puntialidad must be a misspelling of puntualidad and share its key.
	 */
	@Test
	public final void test_es_FUZZY_Defect_73578() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);
		terms("puntualidad", "puntualidad", "puntialidad");
		requireMISSPELLING_OF("puntialidad","puntualidad");
		requireSameKey("puntualidad","puntialidad");
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.SPELL);
		showLinksAndKeys();
	}


	/**
	 * Plural, misspelled and accented variants of one phrase must share a key.
	 */
	@Test
	public final void test_es_FUZZY_Defect_73904() {
		setLang(Language.es);
		terms("servicio del restaurant", "servicio del restaurant", "servicios del restaurnate", "servíci del restaurante");

		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showFoundLinks();
		showKeys();

	}

	/**
	 * profesioinales must be a misspelling of the plural, and the plural must have the singular as
	 * base.
	 */
	@Test
	public final void test_es_LEMMA() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);
		terms("profesioinales",  "profesional",  "profesionales");
		require("profesioinales", LinkType.MISSPELLING_OF, "profesionales");
		require("profesionales", LinkType.HAS_BASE, "profesional");
		runMRandSQ(Algo.STRIP, Algo.SPELL );
		showFoundLinks();
	}

	/**
	 * Gender and number forms; results only printed.
	 */
	@Test
	public final void test_es_viejo() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Hotel_Satisfaction__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);
		terms("viejo", "viejas", "viejos", "vieja");
		runMRandSQ(Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * An accented noun and its plural must share a key.
	 */
	@Test
	public final void test_es_LEMMA_Defect_74015() {
		setLang(Language.es);
		terms("menú", "menús");
		requireSameKey();
		runSQ(Algo.STRIP);
		showLinksAndKeys();
	}

	/**
	 * Misspelled and plural forms of asunto must group.
	 */
	@Test
	public final void test_es_FUZZY_Defect_74014() {
		String basicResources = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\Spanish Default Resources\\Basic__Resources__(Spanish).xml";
		setLang(Language.es,basicResources);

		terms("asunto", "assunto", "asunto", "asunntos" );
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * estados and estudios are required to share a key in both scenarios; the second adds estadía
	 * forms that are not checked.
	 */
	@Test
	public final void test_es_FUZZY_Basic_estudos() {
		String basicResources = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\Spanish Default Resources\\Basic__Resources__(Spanish).xml";
		setLang(Language.es,basicResources);

		terms(	"estados",			"estudios");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();


		System.out.println();

		terms("estados", "estudios", "estadia", "estadía", "estadías", "estadís");
		requireSameKey("estados",  "estudios");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showLinksAndKeys();
	}

	/**
	 * A gender pair must group under the hotel resource file.
	 */
	@Test
	public final void test_es_INFLECTION_Defect_74016() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		String hotelSatisfaction = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\Spanish Opinions\\Hotel_Satisfaction__(Spanish).xml";

		setLang(Language.es,hotelSatisfaction);
		terms("cercano", "cercana");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showLinksAndKeys();
	}


	/**
	 * Two gender-number groups must each share a key, one with an xx prefix.
	 */
	@Test
	public final void test_es_LEMMA_Defect_73577() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);


		terms("defensoras", "defensor",  "defensora", "defensores", 		"xxenloquecedoras", "xxenloquecedor", "xxenloquecedores",   "xxenloquecedora");
		requireSameKey("defensoras", "defensor",  "defensora", "defensores");
		requireSameKey("xxenloquecedoras", "xxenloquecedor", "xxenloquecedores",   "xxenloquecedora");

		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP);
		showFoundLinks();
		showKeys();
	}


	/**
	 * Four gender-number forms must share a key.
	 */
	@Test
	public final void test_es_INFLECTION_Defect_69890() {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Opinions/Opinions__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);

		terms("bueno",  "buena",  "buenos",  "buenas");
		requireSameKey();
		runMRandSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPELL);
		showKeys();
		showFoundLinks();
	}


	/**
	 * Adjective phrases must match noun-of phrases for many Spanish derivations, with all four
	 * operations and default params; griegos joviales and the destrución pair are terms in no
	 * group.
	 */
	@Test
	public final void test_es_DERIVATION_Defect721590 () {
		String userResourceSPSSMLFile = "../LinguisticResources/applications/Spanish Default Resources/Basic__Resources__(Spanish).xml";
		setLang(Language.es,userResourceSPSSMLFile);



		terms(
				"receptores accesibles",	"accesibilidad de los receptores",
				"griegos joviales",		"jovialidad de los griegos",
				"persona hostil",			"hostilidad de la persona",
				"hombre jovial",			"jovialidad del hombre",
				"resultado satisfactorio",	"satisfación del resultado",
				"textos introductorios",	"introdución de los textos",
				"destrución",				"destructoria",
				"relaciones insatisfactorias",	"insatisfación de las relaciones",
				"professor serio", 				"seriedad del professor",
				"Jóvenes voluntarios",			"voluntariedad de los Jóvenes",
				"vida vacia",					"vaciedad de la vida",
				"tontas solas",					"soledad de las tontas");

		requireSameKey("receptores accesibles",	"accesibilidad de los receptores");
		requireSameKey("persona hostil",			"hostilidad de la persona");
		requireSameKey("hombre jovial",			"jovialidad del hombre");
		requireSameKey("resultado satisfactorio",	"satisfación del resultado");
		requireSameKey("textos introductorios",	"introdución de los textos");
		requireSameKey("relaciones insatisfactorias",	"insatisfación de las relaciones");
		requireSameKey("professor serio", 				"seriedad del professor");
		requireSameKey("Jóvenes voluntarios",			"voluntariedad de los Jóvenes");
		requireSameKey("vida vacia",					"vaciedad de la vida");
		requireSameKey("tontas solas",					"soledad de las tontas");


		runMRandSQ(Algo.STRIP, Algo.JOIN, Algo.SPLIT, Algo.SPELL);
		showKeys();
		showFoundLinks();

	}



	/**
	 * applecart must match apple cart, get key apple.cart among unrelated terms, and match inside
	 * the upset phrases; the plural case only prints.
	 */
	@Test
	public final void test_en_COMPOUND_SPLIT_basic() {
		setLang(Language.en);
		terms("apple cart", "applecart");
		requireSameKey();
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();



		terms("apple pie", "dog cart", "applecart");
		requireKey("applecart", "apple.cart");

		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();

		terms("apple pie", "dog cart", "upset applecart", "upset the apple cart");

		requireSameKey("upset applecart", "upset the apple cart");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();

		terms("apple carts", "applecart");
		runSQ(SMALL_CORPUS_PARAMS, Algo.STRIP, Algo.SPLIT);
		showLinksAndKeys();
	}



	/**
	 * Lenient split params: airconditioning must split into air conditioning, checked in MR then
	 * SQ; the front desk scenario only prints.
	 */
	@Test
	public final void test_en_COMPOUND_SPLIT() {
		setLang(Language.en);
		terms("air conditioning",  "airconditioning", "air conditioning in room", "airconditioning");
		WordNormalizerParams params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;

		require("airconditioning", LinkType.HAS_COMPONENTS_SPLIT, "air conditioning");
		runMR(params, Algo.SPLIT);
		showFoundLinks();

		runSQ(params, Algo.SPLIT);

		terms("frontdesk staff",  "front desk staff", "front-desk staff", "frontdesk");
		runSQ(params, Algo.SPLIT, Algo.STRIP);
		showKeys();
	}

}
