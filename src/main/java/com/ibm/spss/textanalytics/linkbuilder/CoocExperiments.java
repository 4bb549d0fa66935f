/*
 * Mines verb–noun co-occurrence links from text and prints them as tab-separated lines. Text comes
 * either from one CSV column or from the stored "content" field of every live document in the
 * lead-term Lucene index. Each document is cut into sentences or paragraphs by
 * createBreakIterator, and each unit into lowercase non-stop words; likely verbs are then paired
 * with the noun or unknown words that follow them. Occurrence and pair counts build up in maps
 * shared by all units of one run, and calculateCoocLinks turns them into scored LinkInfo records
 * once the scan ends. calculateCoocsForWord does the same for a single target word with a window
 * on both sides, and every scan relies on the constructor having set the storage path and filled
 * the stop-word set.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;

public class CoocExperiments {
	
	
	/**
	 * Orders links by descending similarity (iValue), then by descending co-occurrence count
	 * (nbLinks), then by ascending source term and then target term, so equal-scored links print
	 * in a fixed alphabetical order. Example: values 300 and 120 put 300 first; two links of 120
	 * with counts 9 and 6 put the 9 first.
	 */
	public final static Comparator<LinkInfo> BY_DESCENDING_VALUE =
		    new Comparator<LinkInfo>() { 
				public int compare(LinkInfo t1, LinkInfo t2) {
					if (t1.getiValue() < t2.getiValue()){
						return 1;
					} else if (t1.getiValue() > t2.getiValue()){
						return -1;
					} else {
						int i = t1.getNbLinks() - t2.getNbLinks();
						if (i > 0)
							return -1;
						if (i < 0)
							return 1;
						else {
							i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
							if (i == 0)
								i = t1.getTargetTerm().compareTo(t2.getTargetTerm());
							return i;					
						}
					
					}
				}
			};
	
	/**
	 * Same keys as BY_DESCENDING_VALUE with the first two swapped: descending co-occurrence count
	 * first, then descending similarity, then source and target terms in ascending order.
	 */
	public final static Comparator<LinkInfo> BY_DESCENDING_NBDOC =
		    new Comparator<LinkInfo>() { 
				public int compare(LinkInfo t1, LinkInfo t2) {
					if (t1.getNbLinks() < t2.getNbLinks()){
						return 1;
					} else if (t1.getNbLinks() > t2.getNbLinks()){
						return -1;
					} else {
						int i = t1.getiValue() - t2.getiValue();
						if (i > 0)
							return -1;
						if (i < 0)
							return 1;
						else {
							i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
							if (i == 0)
								i = t1.getTargetTerm().compareTo(t2.getTargetTerm());
							return i;					
						}
					
					}
				}
			};
	


	/**
	 * Given its storage path in the constructor and opened by each scanning method before it reads
	 * the lead-term index.
	 */
	private ExtractionReaderLucene extractionReader = null;
	
	/**
	 * Supplies the locale for word and sentence breaking, the text unit used by
	 * createBreakIterator, and the support and similarity thresholds applied when links are built.
	 */
	CoocBuilderParams params = new CoocBuilderParams();
	
	/**
	 * Part-of-speech lookups (verb, adjective, noun, unknown, verb roots) and extra ignorable
	 * words; it is built for English whatever language params names.
	 */
	Dictionary dictionary = null;

	/**
	 * When set, calculateCoocsForWord replaces each word by the first root the dictionary gives
	 * for it, so inflected verb forms are counted as one word.
	 */
	boolean groupVerbForms = true;
	
	public CoocExperiments(String repository, CoocBuilderParams params) {
		super();
		
		this.extractionReader = new ExtractionReaderLucene();
		
		this.params = params;
		try {
			dictionary = new Dictionary(Language.en);
			// The stopWords field initializer has already run before this constructor body, so the
			// array is filled by the time it is copied here.
			stopWordSet = new HashSet<String>(Arrays.asList(stopWords));
			stopWordSet.addAll(dictionary.getIgnorableComponents());
			
			extractionReader.setStoragePath(repository);			
		} catch (StorageException e) {
			// Storage and dictionary failures are rethrown unchecked, so an instance that was
			// built has its dictionary, stop words and storage path set.
			throw new IllegalStateException(e);
		} catch (GrouperException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Scores how strongly two terms go together as the squared joint count over the product of the
	 * single counts, scaled by 1000 and rounded, giving 0 (never together) up to 1000 (always
	 * together) when the asserted bounds hold. Example: counts 10 and 20 with 5 joint give 25 /
	 * 200 = 0.125, returned as 125. If both single counts are 0 the float division yields NaN,
	 * which Math.round turns into 0.
	 */
	static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2,
			int docFreqTerm1and2) {
		assert (docFreqTerm1and2 <= docFreqTerm1);
		assert (docFreqTerm1and2 <= docFreqTerm2);

		float fSim;
		fSim = ((float) (docFreqTerm1and2) * (float) (docFreqTerm1and2))
				/ ((float) (docFreqTerm1) * (float) (docFreqTerm2));
		return (Math.round(1000 * fSim));
	}

	
	
	static String[] mostFrequentVerbs = {
		"are",
		"get",
		"see",
		"need",
		"know",
		"would",
		"find",
		"take",
		"want",
		"does",
		"learn",
		"become",
		"come",
		"include",
		"thank",
		"provide",
		"create",
		"add",
		"understand",
		"consider",
		"choose",
		"develop",
		"remember",
		"determine",
		"grow",
		"allow",
		"supply",
		"bring",
		"improve",
		"maintain",
		"begin",
		"exist",
		"tend",
		"enjoy",
		"perform",
		"decide",
		"identify",
		"continue",
		"protect",
		"require",
		"occur",
		"write",
		"approach",
		"avoid",
		"prepare",
		"build",
		"achieve",
		"believe",
		"receive",
		"seem",
		"discuss",
		"realize",
		"contain",
		"follow",
		"refer",
		"solve",
		"describe",
		"prefer",
		"prevent",
		"discover",
		"ensure",
		"expect",
		"invest",
		"reduce",
		"speak",
		"appear",
		"explain",
		"explore",
		"involve",
		"lose",
		"afford",
		"agree",
		"hear",
		"remain",
		"represent",
		"apply",
		"forget",
		"recommend",
		"rely",
		"vary",
		"generate",
		"obtain",
		"accept",
		"communicate",
		"complain",
		"depend",
		"enter",
		"happen",
		"indicate",
		"suggest",
		"survive",
		"appreciate",
		"compare",
		"imagine",
		"manage",
		"differ",
		"encourage",
		"expand",
		"prove",
		"react",
		"recognize",
		"relax",
		"replace",
		"borrow",
		"earn",
		"emphasize",
		"enable",
		"operate",
		"reflect",
		"send",
		"anticipate",
		"assume",
		"engage",
		"enhance",
		"examine",
		"install",
		"participate",
		"intend",
		"introduce",
		"relate",
		"settle",
		"assure",
		"attract",
		"distribute",
		"overcome",
		"owe",
		"succeed",
		"suffer",
		"throw",
		"acquire",
		"adapt",
		"adjust",
		"argue",
		"arise",
		"confirm",
		"encouraging",
		"incorporate",
		"justify",
		"organize",
		"ought",
		"possess",
		"relieve",
		"retain",
		"shut",
		"calculate",
		"compete",
		"consult",
		"deliver",
		"extend",
		"investigate",
		"negotiate",
		"qualify",
		"retire",
		"rid",
		"weigh",
		"arrive",
		"attach",
		"behave",
		"celebrate",
		"convince",
		"disagree",
		"establish",
		"ignore",
		"imply",
		"insist",
		"pursue",
		"remaining",
		"specify",
		"warn",
		"accuse",
		"admire",
		"admit",
		"adopt",
		"announce",
		"apologize",
		"approve",
		"attend",
		"belong",
		"commit",
		"criticize",
		"deserve",
		"destroy",
		"hesitate",
		"illustrate",
		"inform",
		"manufacturing",
		"persuade",
		"pour",
		"propose",
		"remind",
		"shall",
		"submit",
		"suppose",
		"translate"
	};
	
	
	
	/**
	 * Set form of mostFrequentVerbs for constant-time membership tests; its entries are lowercase.
	 */
	static Set<String> mostFrequentVerbSet = new HashSet<String>(Arrays.asList(mostFrequentVerbs));
	
	// Only words starting with "fail" are treated as verbs here
	boolean isVerb(String word){
		if(word.startsWith("fail"))
			return true;
		else
			return false;
	}
	

	/**
	 * Words that usually come before a noun; findVerbNounCoocsInSentence refuses a verb reading
	 * for any word directly after one of them, so in "the report" the word report is not taken as
	 * a verb.
	 */
	static String[] preNounWordList = {
		"in",
		"inside",
		"out",
		"from",
		"through",
		"up",
		"down",
		"off",
		"of",
		"over",
		"under",
		"with",
		"without",
		"any",
		"only",
		"all",
		"some",
		"most",
		"many",
		"few",
		"no",
		"he",
		"we",
		"she",
		"it",
		"its",
		"they", 
		"you", 
		"my",
		"her", 
		"your",  
		"his",
		"our",
		"their",
		"the",
		"a",
		"an",
		"that",
		"there",
		"this",
		"these",
		"those"
	};
	static Set<String> preNounWordSet = new HashSet<String>(Arrays.asList(preNounWordList));

	

	/**
	 * Copied into stopWordSet by the constructor; entries are lowercase because every caller
	 * lowercases a token before looking it up.
	 */
	String[] stopWords = {
			"in",
			"inside",
			"out",
			"from",
			"through",
			"up",
			"down",
			"off",
			"of",
			"over",
			"under",
			"with",
			"without",
			"to",
			
			
			"actually",
			"really",
			"totally",
			"extremely",
			"very",
			"always", 
			"highly",

			
			"during",
			"then",
			"now",
			"recently",
			"whilst",
			
			"and",
			"or",
			"but",
			"either",
			
			"any",
			"only",
			"all",
			"some",
			"most",
			"many",
			"few",
			"no",

			
			"can",
			"could", 
			"may",
			"might", 
			"would",
			"should", 
			"is",
			"am",
			"are",
			"was",
			"were",
			"will",
			"be",
			"been",
			"do",
			"did",
			"done",
			"does",
			"get",
			"getting",
			"gets",
			"got",
			"had",
			"has", 
			"have", 
			"make",
			"makes",
			"making",
			"made",
			"keep",
			"keeping",
			"kept",
			"put",
			"seem", 
			"seems",
			
			"he",
			"we",
			"she",
			"it",
			"its",
			"they", 
			"you", 
			"my",
			"her", 
			"your",  
			"his",
			"our",
			"their",
			
			"if",
			
			"just", 
			"that", 
			"there", 
			"this", 
			"these", 
			"those", 
			"what", 
			"who", 
			"where", 
			"when", 
			"which", 
			"why"
		
	};
	
	/**
	 * Union of stopWords and the dictionary's ignorable components; a word found here gets no
	 * position, count or link, though findVerbNounCoocsInSentence still remembers it as the
	 * previous word.
	 */
	Set<String> stopWordSet ;
	
	/**
	 * Runs the index scan on a sample repository, keeping pairs seen at least 5 times with a
	 * similarity of at least 2 on the 0 to 1000 scale, with sentences as the text unit.
	 */
	public static void main(String[] args) throws IOException, GrouperException  {	

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_sample_survey_automotive";

		CoocBuilderParams params = new CoocBuilderParams();
		
		params.setiMinCoocSupport(5);
		params.setiMinCoocValue(2);
		params.seteCoocTextUnit(TextUnit.SENTENCE);


		CoocExperiments cooc = new CoocExperiments(repository, params);
		
		
		String targetWord = "mot";
		
		cooc.findVerbNounCoocsInIndex();

	}
	
	/**
	 * Adds one to the count of each lowercase non-stop segment of the sentence. Unlike the
	 * sentence scanner it keeps every segment the word break iterator yields, spaces and
	 * punctuation included, so those are counted too.
	 */
	public void countWordOcc(String sentenceText, Map<String, Integer> word2nbOcc){

		Locale baseLocaleForLanguage = params.getLanguage().getLocale();
		BreakIterator wordBreakIterator = BreakIterator.getWordInstance(baseLocaleForLanguage);
		wordBreakIterator.setText(sentenceText);

		// Consecutive boundaries from the iterator delimit one segment each, and DONE marks the
		// end of the text.
		int start = wordBreakIterator.first();
		int end = wordBreakIterator.next();

		while (end != BreakIterator.DONE) {
			String word = sentenceText.substring(start,end);
			word = word.toLowerCase();
			if (!stopWordSet.contains(word)) {
				Integer cnt = word2nbOcc.get(word) ;
				if (cnt == null){
					cnt = 1;
					word2nbOcc.put(word, cnt);
				} else {
					word2nbOcc.put(word, cnt + 1);
				}
			}
			start = end;
			end = wordBreakIterator.next();
		}
	}
	
	/**
	 * Reads CSV rows, takes the text in column 6 (the seventh field) of each and sends it through
	 * the same document scanner as the index path, then prints the links. A row with fewer than
	 * seven fields makes get throw IndexOutOfBoundsException. I/O failures are rethrown as
	 * GrouperException, and the parser is closed even when a row fails.
	 */
	public void findVerbNounCoocsInCorpus(String filePath) throws GrouperException {
		int textFieldIndex = 6;	
		
		Map<String, Integer> word2nbOcc = new HashMap<String, Integer>();
		Map<String, Integer> word2nbCooc = new HashMap<String, Integer>();
		Map<String, Integer> word2nbDoc = new HashMap<String, Integer>();
		
		
		try {		
			CSVParser csvparser = new CSVParser();
			//Open input file
			csvparser.open(filePath);

			try {
				List<String> lfields = null;
				int nbDocs = 0;
				while ((lfields = csvparser.next()) != null){		
					String textField = lfields.get(textFieldIndex);
					findVerbNounCoocsInDocument(textField, word2nbOcc, word2nbCooc, word2nbDoc);
				
					// The counter is tested before it is incremented, so a dot prints for the
					// first row and then for every thousandth row after it (rows 1, 1001, 2001 and
					// so on).
					if ((nbDocs++ % 1000) == 0){
						System.out.print(".");
					}				
				}
			} finally {
				csvparser.close();
			}
			
			calculateCoocLinks(word2nbOcc, word2nbCooc);
			
		} catch (IOException e) {
			throw new GrouperException(
					"Error while loading PoS list ", e);
		}
	}

	/**
	 * Keeps the sentence's lowercase non-stop words in order, counts each in word2nbOcc and marks
	 * those judged to be verbs. For each chosen verb it then counts verb_noun pairs with the up to
	 * four kept words that follow it. It returns the number of verb positions found, including
	 * those whose window is later skipped.
	 */
	private int findVerbNounCoocsInSentence(String sentenceText, Map<String, Integer> word2nbOcc,
			Map<String, Integer> word2nbCooc,
			Map<String, Integer> word2nbDoc)
			throws GrouperException
	{
		int nbVerbHits = 0;
		int maxNbWordsBefore = 4;
		int maxNbWordsAfter = 4;

		boolean displayHits = false;

		List<String> words = new ArrayList<String>();
		List<Integer> verbPositions = new ArrayList<Integer>();
		List<String> verbs = new ArrayList<String>();

		Locale baseLocaleForLanguage = params.getLanguage().getLocale();
		BreakIterator wordBreakIterator = BreakIterator.getWordInstance(baseLocaleForLanguage);
		wordBreakIterator.setText(sentenceText);

		int start = wordBreakIterator.first();
		int end = wordBreakIterator.next();

		int wordPos = 0;
		String word;
		String lastWord = "";
		while (end != BreakIterator.DONE) {
			word = sentenceText.substring(start,end);

			// Segments that do not start with a letter or digit are skipped, so spaces and
			// punctuation neither get a position nor change lastWord.
			if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
				String originalWordForm = word;
				word = word.toLowerCase();
				if (!stopWordSet.contains(word)) {

					// A word is a verb candidate only if the dictionary lists it as a verb and the
					// previous word, which may be a stop word, is neither a pre-noun word nor an
					// adjective.
					boolean isVerb = dictionary.isVerbBNC(word)  && !(preNounWordSet.contains(lastWord)) && !(dictionary.isAdjBNC(lastWord));
					// A sentence-initial word that can also be an adjective is not taken as a
					// verb.
					if (wordPos == 0 && dictionary.isAdjBNC(word) ){
						isVerb = false;
					}
					
					// A capitalized word after the first position is not taken as a verb.
					if (Character.isUpperCase(originalWordForm.charAt(0)) && wordPos > 0){
						isVerb = false;
					}
					

					if (isVerb) {
						verbs.add(word);
						verbPositions.add(wordPos);
						nbVerbHits ++;
					}

					// wordPos counts only kept words, so each entry of verbPositions is an index
					// into words.
					words.add(word);
					
					Integer cnt = word2nbOcc.get(word) ;
					if (cnt == null){
						cnt = 1;
						word2nbOcc.put(word, cnt);
					} else {
						word2nbOcc.put(word, cnt + 1);
					}
					
					wordPos ++;					
				}
				lastWord = word;
			}
			start = end;
			end = wordBreakIterator.next();
		}

		// End of the last right window used. A verb at or before it lies inside that window and is
		// skipped, so windows never overlap. Example with ten kept words and verbs at 2 and 5: the
		// first window holds words 3 to 6 and sets this to 7, so the verb at 5 yields no pairs of
		// its own.
		int rightContextEnd = -1;

		for(int i=0 ; i<verbPositions.size() ; i++){
			int verbPos = verbPositions.get(i);
			if (verbPos > rightContextEnd){

				String verb = verbs.get(i);
				List<String> leftContextWords = new ArrayList<String>(); 
				List<String> rightContextWords = new ArrayList<String>();
				int leftContextEnd = 0;


				leftContextEnd = verbPos;
				if (leftContextEnd < 1)
					leftContextEnd = 0;

				int leftContextStart = leftContextEnd - maxNbWordsBefore;
				if (leftContextStart < 0)
					leftContextStart = 0;


				int rightContextStart = verbPos + 1;
				if (rightContextStart > words.size())
					rightContextStart = words.size();

				rightContextEnd = rightContextStart + maxNbWordsAfter;
				if (rightContextEnd > words.size())
					rightContextEnd = words.size();

				if (leftContextStart != leftContextEnd)
					leftContextWords = words.subList(leftContextStart, leftContextEnd);

				if (rightContextStart != rightContextEnd)
					rightContextWords = words.subList(rightContextStart, rightContextEnd);

				// Only the right window is paired with the verb; the left window is built just for
				// the displayHits printout.
				List<String> leftAndRightWords = new ArrayList<String>(rightContextWords);
				for (String leftOrRightWord : leftAndRightWords){
					// Only words the dictionary knows as nouns, or does not know at all, are
					// paired; the key joins verb and word with an underscore, which
					// calculateCoocLinks splits at the first underscore.
					if (dictionary.isNoun(leftOrRightWord) ||  dictionary.isUnknown(leftOrRightWord)){
						
						String key = verb + "_" + leftOrRightWord;
						Integer cnt = word2nbCooc.get(key) ;
						if (cnt == null){
							cnt = 1;
							word2nbCooc.put(key, cnt);
						} else {
							word2nbCooc.put(key, cnt + 1);
						}
					}
				}
				if (displayHits){
					System.out.println(sentenceText);
					System.out.println(leftContextWords + " " + verb+" "+rightContextWords);
				}
			}
		}

		return nbVerbHits;

	}	
	
	/**
	 * Splits a document into units with the iterator from createBreakIterator and scans each unit
	 * as one sentence, adding to the caller's maps so that counts cover the whole run. The unit in
	 * params must be SENTENCE, PARAGRAPH or LINE, since no iterator is made for any other.
	 */
	private void findVerbNounCoocsInDocument(String docText, Map<String, Integer> word2nbOcc,
			Map<String, Integer> word2nbCooc,
			Map<String, Integer> word2nbDoc)
			throws GrouperException
	{
		BreakIterator sentenceBreakIterator = createBreakIterator();
		sentenceBreakIterator.setText(docText);

		//SENTENCES
		int nbVerbHits = 0;


		int startSentence = sentenceBreakIterator.first();
		int endSentence = sentenceBreakIterator.next();

		while (endSentence != BreakIterator.DONE) {
			String sentenceText = docText.substring(startSentence, endSentence);
			nbVerbHits += findVerbNounCoocsInSentence(sentenceText, word2nbOcc, word2nbCooc, word2nbDoc);

			startSentence = endSentence;
			endSentence = sentenceBreakIterator.next();
		}

	}
	
	private void calculateTFIDF(int nbDoc,
			Map<String, Integer> word2nbOcc,
			Map<String, Integer> word2nbDoc)
	{
		
		double minTFIDF = 1;
		
		List<LinkInfo> links = new ArrayList<LinkInfo>();

		
		Set<String> wordKeys = word2nbOcc.keySet();
		
		for (String word : wordKeys){
			int tf = word2nbOcc.get(word);
			int df =  word2nbDoc.get(word);
			double idf = Math.log10((double) nbDoc / df);
			double tfidf = tf * idf;
			
			if (tfidf >= minTFIDF){
				LinkInfo linkInfo = new LinkInfo(word, LinkType.HAS_RANK, (int)tfidf, df, word);
				linkInfo.setiValue((int)tfidf);
				
				links.add(linkInfo);
			}
		}
		
		Collections.sort(links, BY_DESCENDING_VALUE);
		
		for (LinkInfo link : links){
			System.out.println(link.getSourceTerm() + "\t"
					  + link.getiValue() + "\t"
					  + link.getNbLinks());
		}
		
	}

	/**
	 * Turns pair counts into links. Each verb_word key with at least iMinCoocSupport
	 * co-occurrences is scored by computeCoWordSimilarity from the verb's and the word's total
	 * counts and kept if the score reaches iMinCoocValue. Kept links are printed by descending
	 * count. Both halves of a key built by findVerbNounCoocsInSentence were counted in word2nbOcc
	 * in the same scan, so the lookups find them. Example: verb seen 40 times, word 50 times,
	 * together 10 times gives 100 / 2000 = 0.05, a score of 50.
	 */
	private void calculateCoocLinks(Map<String, Integer> word2nbOcc,
			Map<String, Integer> word2nbCooc)
	{
		int maxLinksToDisplay = 250;

		List<LinkInfo> links = new ArrayList<LinkInfo>();

		
		for (String verbWord : word2nbCooc.keySet()){

			if (verbWord.isEmpty())
				continue;
			String verb;
			String word;
			
		
			// keys are of the form verb_word
			int i = verbWord.indexOf('_');
			verb = verbWord.substring(0, i);
			word = verbWord.substring(i + 1);
			
			int nbCooc = word2nbCooc.get(verbWord);	
			//check if the number of co-occurrences is >= iMinCoocSupport
			if (nbCooc < params.getiMinCoocSupport()){
				continue;
			}
			
			int nbOccWord = word2nbOcc.get(word);
			int nbOccVerb = word2nbOcc.get(verb);

			int sim = computeCoWordSimilarity(nbOccVerb, nbOccWord, nbCooc);				
	
			if (sim >= params.getiMinCoocValue()){
				LinkInfo linkInfo = new LinkInfo(verb, LinkType.HAS_COOC, sim, nbCooc, word);
				linkInfo.setiValue(sim);
				
				links.add(linkInfo);
			}
		
		}
		
		// sort links
		Collections.sort(links, BY_DESCENDING_NBDOC);

		int nbLinksDisplayed = 0;
		for (LinkInfo link : links){
			System.out.println(link.getSourceTerm() + "\t"
		  + link.getTargetTerm() + "\t"
		  + link.getiValue() + "\t"
		  + link.getNbLinks());
			
			// The counter is compared before it is incremented, so the loop stops after printing
			// the link at which it reaches 250, at most 251 lines.
			if (nbLinksDisplayed++ >= maxLinksToDisplay)
				break;
		}

	}

	/**
	 * Scans the stored content of every live document in the lead-term index and prints the
	 * verb–noun links found. Checked storage, I/O and dictionary failures are rethrown as
	 * IllegalStateException.
	 */
	public void findVerbNounCoocsInIndex() {

		try {
			extractionReader.open();
			ExtractionIndexReaderLucene leadTermReader = extractionReader
					.getLeadTermReader();
	
			Map<String, Integer> word2nbOcc = new HashMap<String, Integer>();
			Map<String, Integer> word2nbCooc = new HashMap<String, Integer>();
			Map<String, Integer> word2nbDoc = new HashMap<String, Integer>();
			
			DirectoryReader directoryReader = leadTermReader.getReader();
			// Null means the index has no deletions, so every document number below maxDoc is
			// live; otherwise the test below skips deleted documents.
			Bits liveDocs = MultiFields.getLiveDocs(directoryReader);


				int nbDocs = 0;
				for (int i = 0; i < directoryReader.maxDoc(); i++) {
					if (liveDocs == null || liveDocs.get(i)) {
						Document doc = directoryReader.document(i);
		
						nbDocs++;
						
						String docText = doc.getField("content").stringValue();
		
						// Empty texts are skipped and add no counts.
						if (!docText.isEmpty()) {
							findVerbNounCoocsInDocument(docText, word2nbOcc,
									word2nbCooc, word2nbDoc);
						}
					}
				}

			calculateCoocLinks(word2nbOcc, word2nbCooc);
		
		} catch (StorageException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (GrouperException e) {
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Counts, over the whole index, the kept words within five places on either side of a word
	 * starting with targetWord in the same sentence. It prints each such sentence with its
	 * windows, then the resulting links by descending score. Unlike the verb scan, both sides of
	 * the target are counted, and verb forms can be folded to their root first.
	 */
	public void calculateCoocsForWord(String targetWord) throws IOException {

		int maxNbWordsBefore = 5;
		int maxNbWordsAfter = 5;

		try {
			extractionReader.open();
			ExtractionIndexReaderLucene leadTermReader = extractionReader
					.getLeadTermReader();

			BreakIterator sentenceBreakIterator = createBreakIterator();

			Locale baseLocaleForLanguage = params.getLanguage().getLocale();
			BreakIterator wordBreakIterator = BreakIterator.getWordInstance(baseLocaleForLanguage);

			Map<String, Integer> word2nbOcc = new HashMap<String, Integer>();
			Map<String, Integer> word2nbCooc = new HashMap<String, Integer>();

			String docText;

			int nbTermHits = 0;


			DirectoryReader directoryReader = leadTermReader.getReader();
			Bits liveDocs = MultiFields.getLiveDocs(directoryReader);


			for ( int i = 0 ; i < directoryReader.maxDoc() ; i++ )

			{
				if (liveDocs == null || liveDocs.get(i)) {
					Document doc = directoryReader.document(i);

					docText = doc.getField("content").stringValue();

					if (!docText.isEmpty()) {

						//SENTENCES
						int docUnits = 0;

						docText.length();

						sentenceBreakIterator.setText(docText);

						int startSentence = sentenceBreakIterator.first();
						int endSentence = sentenceBreakIterator.next();

						while (endSentence != BreakIterator.DONE) {
							String sentenceText = docText.substring(startSentence, endSentence);
							
							wordBreakIterator.setText(sentenceText);

							List<String> words = new ArrayList<String>();
							
							int start = wordBreakIterator.first();
							int end = wordBreakIterator.next();
							
							int wordPos = 0;
							String word;


							int targetWordPos = -1;
							while (end != BreakIterator.DONE) {
								word = sentenceText.substring(start,end);
								
								if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
									word = word.toLowerCase();
									if (!stopWordSet.contains(word)) {
										
										
										
										// A root replaces the word only if it differs from it, and
										// only the first root the dictionary lists is used.
										if (groupVerbForms){
											List<String> verbForms = dictionary.getVerbRootList(word);
											if (verbForms.size()>0){
												String verbForm = verbForms.get(0);
												if (!verbForm.equals(word)){
													word = verbForm;
												}
											}
										}
										
										words.add(word);
										Integer cnt = word2nbOcc.get(word) ;
										if (cnt == null){
											cnt = 1;
											word2nbOcc.put(word, cnt);
										} else {
											word2nbOcc.put(word, cnt + 1);
										}
										
										
										// Prefix match: with target "mot" both "motor" and
										// "motion" are hits. Each hit adds to nbTermHits, but only
										// the last hit in a sentence sets the window position.
										if (word.startsWith(targetWord)) {

											targetWordPos = wordPos;

											nbTermHits++;
										}
										
										wordPos++;
									}
								}

								start = end;
								end = wordBreakIterator.next();
								
							}
							
							// targetWordPos stays -1 when the sentence had no hit, so no window is
							// built for it.
							if (targetWordPos > -1) {

								List<String> leftContext = null;
								// A target at position 0 has nothing to its left, and a sentence
								// with fewer than two kept words has no context; otherwise the
								// left start is clipped to 0.
								if (targetWordPos == 0 || words.size() < 2) {
									leftContext = Collections.emptyList();
								} else {
									int leftStartIndex = targetWordPos - maxNbWordsBefore;
									if (leftStartIndex < 0)
										leftStartIndex = 0;
									try {
										leftContext = words.subList(leftStartIndex, targetWordPos);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								List<String> rightContext = null;
								// A target at the last position has nothing to its right, and the
								// window end is clipped to the sentence length. Example: eight
								// kept words with the target at 5 give the right window words 6
								// and 7.
								if (targetWordPos >= words.size() - 1 || words.size() < 2) {
									rightContext = Collections.emptyList();
								} else {
									int rightStartIndex = targetWordPos + 1;

									int rightEndIndex = rightStartIndex + maxNbWordsAfter;
									if (rightEndIndex > words.size())
										rightEndIndex = words.size();
									rightContext = words.subList(rightStartIndex, rightEndIndex);
								}

								System.out.println(sentenceText);
								System.out.println(leftContext + " " + targetWord+" "+rightContext);

								// Each appearance in a window counts, so a word that appears twice
								// beside the target adds 2 to its count.
								List<String> contextWords = new ArrayList<String>(leftContext);
								contextWords.addAll(rightContext);

								for (String word1 : contextWords) {
									Integer cnt = word2nbCooc.get(word1) ;
									if (cnt == null){
										cnt = 1;
										word2nbCooc.put(word1, cnt);
									} else {
										word2nbCooc.put(word1, cnt + 1);
									}
								}
							}

							startSentence = endSentence;
							endSentence = sentenceBreakIterator.next();
						}

					}
				}
			}

			System.out.println("NbOcc = " + nbTermHits);
			// Total prefix hits over the index serve as the target's own count in
			// computeCoWordSimilarity.
			int nbOccTargetWord = nbTermHits;

			List<LinkInfo> links = new ArrayList<LinkInfo>();

			Set<String> wordKeys = word2nbCooc.keySet();
			
			for (String word1 : wordKeys){
				
				// Only a word equal to targetWord is left out, so other words starting with it can
				// still be linked.
				if (word1.isEmpty() || word1.equals(targetWord))
					continue;
				
				
				int nbCooc = word2nbCooc.get(word1);
				//check if the number of co-occurrences is >= iMinCoocSupport
				if (nbCooc < params.getiMinCoocSupport()){
					continue;
				}
				
				int nbOccWord = word2nbOcc.get(word1);
		
				int sim = computeCoWordSimilarity(nbOccTargetWord, nbOccWord, nbCooc);				

				if (sim >= params.getiMinCoocValue()){
					LinkInfo linkInfo = new LinkInfo(targetWord, LinkType.HAS_COOC, sim, nbCooc, word1);
					linkInfo.setiValue(sim);
					
					links.add(linkInfo);
				}
			
			}
			
			// sort links
			Collections.sort(links, BY_DESCENDING_VALUE);
			
			for (LinkInfo link : links){
				System.out.println("\t" 
			  + link.getTargetTerm() + "\t"
			  + link.getiValue() + "\t"
			  + link.getNbLinks());
			}

		} catch (StorageException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Counts the sentence or paragraph units of the current document that contain the term whose
	 * postings docsAndPositions1 is positioned on; with DOCUMENT as the unit it returns the term's
	 * frequency in the document instead. An occurrence is counted only if it starts at or after
	 * the boundary that followed the last counted one, so each unit counts once. Example: units
	 * ending at 20 and 45 with the term at offsets 3, 10 and 30 count 3 (boundary 20), skip 10,
	 * count 30, giving 2. The index must store offsets.
	 */
	int countTextUnitsForATermInADoc(BreakIterator iterator, String termForm1,
			DocsAndPositionsEnum docsAndPositions1)
					throws IOException {
		int previousBreakPosition = 0;
		int textUnitsForTermInDoc = 0;
		String docText = null;
		int docLen = -1;

		int freq = docsAndPositions1.freq();

		if (params.eCoocTextUnit == TextUnit.DOCUMENT){
			return freq;
		}

		for (int j=0; j<freq; j++){

			if (j == 0){
				assert(params.eCoocTextUnit == TextUnit.SENTENCE
						|| params.eCoocTextUnit == TextUnit.PARAGRAPH);

				Document doc = extractionReader.getLeadTermReader().getReader().document(docsAndPositions1.docID());
				docText = doc.get("content");
				iterator.setText(docText);
				docLen = docText.length();
			}


			// A single occurrence lies in exactly one unit, so no positions are read.
			if (j==0 && freq == 1){
				return freq;
			}

			docsAndPositions1.nextPosition();
			int startOffset = docsAndPositions1.startOffset();
			int endOffset = docsAndPositions1.endOffset();

			if (startOffset >= previousBreakPosition){
				textUnitsForTermInDoc ++;

				// following gives the first boundary after the occurrence's end, which is the end
				// of the unit holding it.
				previousBreakPosition = iterator.following(endOffset);				
			} 

		}

		return textUnitsForTermInDoc;
	}

	private int countTextUnits(BreakIterator breakIterator) throws IOException {
		IndexReader reader = extractionReader.getLeadTermReader().getReader();
		int maxDoc = reader.maxDoc();

		int nbTextUnits = 0;
		if (params.eCoocTextUnit == TextUnit.DOCUMENT){
			nbTextUnits = maxDoc;			
		} else {
			for (int i = 0; i < maxDoc; i++) {
				Document doc = reader.document(i);
				String docText = doc.get("content");
				breakIterator.setText(docText);

				int docUnits = 0;
				while (breakIterator.next() != BreakIterator.DONE){
					docUnits ++;
				}
				nbTextUnits += docUnits;
			}
		}


		return nbTextUnits;
	}


	/**
	 * Returns a sentence iterator in the locale from params for SENTENCE and a paragraph iterator
	 * for PARAGRAPH or LINE. For any other unit, such as DOCUMENT, it returns null, so callers
	 * that call setText on the result need one of those three units.
	 */
	private BreakIterator createBreakIterator() {
		BreakIterator breakIterator = null;
		Locale baseLocaleForLanguage = params.getLanguage().getLocale();
		if (params.eCoocTextUnit == TextUnit.SENTENCE){
			breakIterator = BreakIterator.getSentenceInstance(baseLocaleForLanguage);
		} else if (params.eCoocTextUnit == TextUnit.PARAGRAPH 
				|| params.eCoocTextUnit == TextUnit.LINE){
			breakIterator = ExtendedBreakIterator.getParagraphInstance();
		}
		return breakIterator;
	}

}
