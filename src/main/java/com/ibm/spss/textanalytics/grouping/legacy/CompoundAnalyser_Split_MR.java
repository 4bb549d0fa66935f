package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CompoundAnalyser_Split_MR extends AbstractMRSimulator {
	private final static Logger log = Logger.getLogger(CompoundAnalyser_Split_MR.class);
	
	int MIN_COMPONENT_LENGTH = 3;			// is used to partition records between map workers
	private int MIN_NB_COMPONENTS = 2;		//for a word to be viewed a compound with as at least that many components
	/**
	 * An edge is extended only while getNbComponents is below this. With 4, an edge holding three
	 * lengths is no longer extended.
	 */
	private int MAX_NB_COMPONENTS = 4; 
	int MIN_COMPONENT_NBOCC = 200;			// minimum nb of occs to be a component
	int MIN_COMPOUND_NBOCC = 50;
	boolean COMPONENTS_MUST_BE_TERMS = true;		// all components must be terms, not words
	boolean COMPOUNDS_MAY_BE_DICTIONARY_WORDS = true;
	boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
	boolean IGNORE_DIACRITICS = false;
	boolean COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES = false;
	/**
	 * Example: 1,000,000 total occurrences × 0.0001 gives a component threshold of 100.
	 */
	public float MIN_COMPONENT_FREQ = 0.0001F;		// minimum frequency of occurrence to be a component [of total nb of occ.]
	public float MIN_COMPOUND_FREQ = 0.000001F;		// minimum frequency of occurrence to be a compound [of total nb of occ.]


	// the map and reduce phases in fact operate on records.
	// A record may represent either
	// (i) an active edge in the search graph, meaning it is still being built, or
	// (ii) a completed edge, meaning a component of a compound word.
	// For an active edge:
	//		- prefix is the part of the compound word expanded so far;
	//		- suffix is the remaining part of the compound word;
	//		- nbocc is ignored
	// For a completed edge:
	//		- prefix contains the component
	//		- suffix is empty
	//		- nbocc contains the frequency of the component in the input data
	private class RecordMR {
		/**
		 * Field layout: 0 key, 1 prefix, 2 comma-separated component lengths, 3 suffix, 4 nbocc, 5
		 * term flag. toRecordString joins them with FS.
		 */
		static final int NB_FIELDS = 6;
		protected String[] fields = new String[NB_FIELDS];
		
		RecordMR() {
			// Empty strings, not nulls, so isEmpty checks and joining work on fresh records.
			for (int i = 0; i < NB_FIELDS; i++) fields[i] = "";
		}

		/**
		 * Copies into this record's own array, so changes to a predicted edge leave the original
		 * edge untouched.
		 */
		RecordMR(RecordMR original) {
			int i = 0;
			for (String field: original.fields) {
				fields[i++] = field;
			}
		}
		
		String getKey() { return fields[0]; }
		void setKey(String key) { fields[0] = key; }
		
		String getPrefix() { return fields[1]; }
		void setPrefix(String prefix) { fields[1] = prefix; }
		
		/**
		 * Holds component lengths, not offsets: "6,4" on prefix "creditcard" means "credit" then
		 * "card".
		 */
		String getIndicesString() { return fields[2]; }
		void addIndex(int i) { 
			fields[2] = fields[2] + (fields[2].isEmpty()? "" : ",") + i; 
		}
		/**
		 * Counts the split pieces plus one for the unmatched suffix. "" gives 1 and "6,4" gives 3.
		 */
		int getNbComponents() {
			if (getIndicesString().isEmpty()) return 1;
			return getIndicesString().split(",").length + 1;
		}
		
		String getSuffix() { return fields[3]; }
		void setSuffix(String suffix) { fields[3] = suffix; }
		
		/**
		 * An empty field reads as 0. A non-numeric field throws NumberFormatException.
		 */
		int getNbOcc() { return fields[4].isEmpty()? 0 : Integer.parseInt(fields[4]); }
		void setNbOcc(int data) { fields[4] = Integer.toString(data); }
		
		/**
		 * Any non-empty value other than "0" counts as a term.
		 */
		boolean isTerm() { return !fields[5].isEmpty() && !fields[5].equals("0"); }
		void setIsTerm(boolean b) { if (b) fields[5] = "1"; else fields[5] = "0"; }
		
		boolean isWord() { return getSuffix().isEmpty() && getIndicesString().isEmpty(); }
		/**
		 * Active and complete are exact opposites on the suffix, so every record is one or the
		 * other.
		 */
		boolean isActivePath() { return !getSuffix().isEmpty(); }
		boolean isCompletePath() { return getSuffix().isEmpty(); }
		
		RecordMR(String record) {
			fields = parseRecord(record, NB_FIELDS);
		}
		
		/**
		 * Slices the prefix by successive lengths. "" splits to one empty entry, which is skipped,
		 * giving an empty list. The suffix is never included.
		 */
		List<String> getComponents() {
			List<String> components = new ArrayList<String>();
			int start = 0;
			for (String index : getIndicesString().split(",")) {
				if (!index.isEmpty()) {
					int end = start + Integer.parseInt(index);
					components.add(getPrefix().substring(start, end));
					start = end;
				}
			}
			return components;
		}
		
		Set<String> getComponentSet() {
			Set<String> components = new HashSet<String>();
			int start = 0;
			for (String index : getIndicesString().split(",")) {
				if (!index.isEmpty()) {
					int end = start + Integer.parseInt(index);
					components.add(getPrefix().substring(start, end));
					start = end;
				}
			}
			return components;
		}
		
		public String toRecordString() {
			return StringUtil.join(fields, FS);
		}
		
		@Override
		public String toString() {
			return "RecordMR [key=" + getKey() + ", prefix=" + getPrefix() + ", suffix=" + getSuffix() + ", indexes="
					+ getIndicesString() + ", nbOcc=" + getNbOcc() + "]";
		}
	}
	
	static String FS = "\t";
	CSVParser csvParser = new CSVParser();
	private BufferedWriter ow;
	private Dictionary dictionary;
	
	public CompoundAnalyser_Split_MR(Dictionary dictionary, String outputFile) {
		this.dictionary = dictionary;
		try {
			OutputStreamWriter char_output = new OutputStreamWriter(
					new FileOutputStream(outputFile), Charset.forName("UTF-8").newEncoder());
			ow = new BufferedWriter(char_output);	
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public CompoundAnalyser_Split_MR(Dictionary dictionary, String inputFile, String outputFile) {
		this.dictionary = dictionary;
		try {
			OutputStreamWriter char_output = new OutputStreamWriter(
					new FileOutputStream(outputFile), Charset.forName("UTF-8").newEncoder());
			ow = new BufferedWriter(char_output);
			
			csvParser = new CSVParser();
			csvParser.open(inputFile);
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixed sample words, each given 1000 occurrences and marked as a term.
	 */
	@Override
	public List<String> buildInputRecords() {
		List<String> records = new ArrayList<String>();
		String[] words = {"führerbunker", "führer", "bunker", "applepie", "apple", "pie", 
				"anger", "card", "cards", "car", "credit", "credits", "creditcard", 
				"creep", "credible", "danger", "dangers", "info", "infos", "creditcardinfo", 
				"creditcardanger"};
		for (String word: words) {
			int nbOcc = 1000;
			boolean isTerm = true;
			createInputRecords(word, nbOcc, isTerm, records);
		}
		return records;
	}
	
	/**
	 * A word passing the checks becomes a complete edge, meaning a candidate component. If it is
	 * also long enough for MIN_NB_COMPONENTS pieces (2×3=6), it gets an active edge with an empty
	 * prefix. "applepie" gets both, "pie" only the first.
	 */
	private void createInputRecords(String word, int nbOcc, boolean isTerm, List<String> records) {
		if (word.length() >= MIN_COMPONENT_LENGTH && 
				(COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES || !dictionary.isSuffix(word)) &&
				!dictionary.isUnusableComponent(word)) {	//length heuristic 

			RecordMR completeEdge = new RecordMR();
			completeEdge.setPrefix(word);
			completeEdge.setNbOcc(nbOcc);
			completeEdge.setIsTerm(isTerm);
			records.add(completeEdge.toRecordString());
			
			if (word.length() >= MIN_NB_COMPONENTS * MIN_COMPONENT_LENGTH && 
					nbOcc >= MIN_COMPOUND_NBOCC &&
					(isTerm || !COMPONENTS_MUST_BE_TERMS) &&
					(COMPOUNDS_MAY_BE_DICTIONARY_WORDS || !isDictionaryWord(word))) {	//length heuristic 

				RecordMR activeEdge = new RecordMR();
				activeEdge.setSuffix(word);
				records.add(activeEdge.toRecordString());
			}
		}
	}
	
	private boolean isDictionaryWord(String word) {
		return IGNORE_DIACRITICS? dictionary.isGoWord(word) : dictionary.isGoWordStrict(word);
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		for (String record: inputRecords) {
			RecordMR r = new RecordMR(record);
			String affix = "";
			if (r.isActivePath()) {
				affix = r.getSuffix();
			}
			else if (r.isCompletePath()) {
				affix = r.getPrefix();
			}
			String key = null;
			if (affix.length() >= MIN_COMPONENT_LENGTH) key = affix.substring(0, MIN_COMPONENT_LENGTH);
			if (key != null) {
				r.setKey(key);
				outputRecords.add(r.toRecordString());
			}
		}
		return outputRecords;
	}

	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {

		boolean reduced = false;

		List<RecordMR> completeEdges = new ArrayList<RecordMR>();
		List<RecordMR> activeEdges = new ArrayList<RecordMR>();
		for (String record : records) {
			RecordMR r = new RecordMR(record);
			if (r.isCompletePath()) {
				completeEdges.add(r);
				outputRecords.add(r.toRecordString());
			}
			else {
				activeEdges.add(r);
			}
		}

		for (RecordMR activeEdge : activeEdges) {
			String suffix = activeEdge.getSuffix();
			String prefix = activeEdge.getPrefix();
			if (activeEdge.getNbComponents() >= MAX_NB_COMPONENTS) continue;

			// An empty prefix means nothing has matched yet, so the suffix is still the whole
			// word.
			boolean isCompound = prefix.isEmpty();
			if (isCompound && !COMPOUNDS_MAY_BE_DICTIONARY_WORDS && isDictionaryWord(activeEdge.getSuffix())) continue;
			
			reduced |= reduce_HandleLinkMorphemes(activeEdge, outputRecords);

			// Every matching component opens its own branch: "car" and "card" both extend
			// "cardinfo". A branch dies if no component starts its leftover.
			for (RecordMR completeEdge : completeEdges) {
				String word = completeEdge.getPrefix();
				if (((word.length() >= MIN_COMPONENT_LENGTH && 
						completeEdge.getNbOcc() >= MIN_COMPONENT_NBOCC &&
						(completeEdge.isTerm() || !COMPONENTS_MUST_BE_TERMS) &&
						!COMPONENTS_MUST_BE_DICTIONARY_WORDS)
						||
						isDictionaryWord(word)) && 	// always merge in dictionary words
						suffix.startsWith(word) && 	// component occurs in this edge
						!(word.equals(suffix) && activeEdge.getPrefix().isEmpty()))	// single word component is allowed only in compound words
						{

					// Example: prefix "credit", lengths "6", suffix "cardinfo", component "card" →
					// prefix "creditcard", lengths "6,4", suffix "info".
					int wordLen = word.length();
					RecordMR predictedEdge = new RecordMR(activeEdge);
					predictedEdge.setPrefix(activeEdge.getPrefix() + word);
					predictedEdge.addIndex(wordLen);
					predictedEdge.setSuffix(activeEdge.getSuffix().substring(wordLen));
					outputRecords.add(predictedEdge.toRecordString());

					reduced = true;
				}
			}
		}
		return reduced;
	}

	/**
	 * Link morphemes apply only after a first component, never as the final piece, and at most
	 * once per compound. getComponents builds a new list, so retainAll leaves the edge unchanged.
	 * Any earlier component equal to a morpheme string also blocks this.
	 *
	 * @return true if an edge was extended with a link morpheme
	 */
	private boolean reduce_HandleLinkMorphemes(RecordMR activeEdge,
			List<String> outputRecords) {
		boolean reduced = false;
		//link morphemes can always apply
		Set<String> linkMorphemes = dictionary.getLinkMorphemes();
		if (!linkMorphemes.isEmpty()) {
			String suffix = activeEdge.getSuffix();
			String prefix = activeEdge.getPrefix();
			if (!prefix.isEmpty()) {
				for (String linkMorpheme : linkMorphemes) {
					if (suffix.startsWith(linkMorpheme)) {
						int morphemeLen = linkMorpheme.length();
						if (!suffix.equals(linkMorpheme)) {
							List<String> componentsSoFar = activeEdge.getComponents();
							componentsSoFar.retainAll(linkMorphemes);
							if (componentsSoFar.isEmpty()) {	// no more than one link morpheme per compound
								RecordMR predictedEdge = new RecordMR(activeEdge);
								predictedEdge.setPrefix(prefix + linkMorpheme);
								predictedEdge.addIndex(morphemeLen);
								predictedEdge.setSuffix(activeEdge.getSuffix().substring(morphemeLen));
								outputRecords.add(predictedEdge.toRecordString());
								reduced = true;
							}
						}
					}
				}
			}
		}
		return reduced;
	}

	/**
	 * Each CSV line holds a word, an optional count (default 1, not added to the total; a
	 * non-numeric count reads as 1) and an optional term flag that counts only as "1".
	 */
	private List<String> loadGlobalWordList(int maxLines) {
		int nbWords = 0;
		// Summed in a long so large corpora don't overflow int.
		long totNbOcc = 0;
		List<String> records = new ArrayList<String>();
		
		try {
			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				if (nbWords >= maxLines) break;
				String word = line.get(0).trim();
				int nbOccs = 1;
				boolean isTerm = false;
				if (line.size() > 1) {
					try {
						nbOccs = Integer.parseInt(line.get(1).trim());
					} catch (NumberFormatException x) {
						nbOccs = 1;
					}
					totNbOcc += nbOccs;
				}
				if (line.size() > 2) {
					isTerm = line.get(2).trim().equals("1");
				}
				createInputRecords(word, nbOccs, isTerm, records);
				
				nbWords++;
				if (nbWords%100000 == 0) {
					log.info(nbWords);
				}
			}
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
			throw new IllegalStateException(x);
		} finally {
			try {
				csvParser.close();
			} catch (Exception x) {
				System.err.format("Exception: %s%n", x);
			}
		}

		log.info("Total nbOcc: "+totNbOcc);
		log.info("MIN_COMPONENT_NBOCC: "+MIN_COMPONENT_NBOCC);
		log.info("MIN_COMPOUND_NBOCC: "+MIN_COMPOUND_NBOCC);
		return records;
	}

	/**
	 * Example: 10,000,000 occurrences → 1000 for components and 10 for compounds. Both never drop
	 * below 2.
	 */
	private void calculateMinNbOcc(int totalNbOccForCorpus) {
		MIN_COMPONENT_NBOCC = (int)(totalNbOccForCorpus * MIN_COMPONENT_FREQ);
		if (MIN_COMPONENT_NBOCC<2) {
			MIN_COMPONENT_NBOCC = 2;
		}
		MIN_COMPOUND_NBOCC = (int)(totalNbOccForCorpus * MIN_COMPOUND_FREQ);
		if (MIN_COMPOUND_NBOCC<2) {
			MIN_COMPOUND_NBOCC = 2;
		}
	}
	
	private void testWriteToFile(String sourceWord, String targetWord) {
		if (ow == null) return; // the output file could not be opened
		try {
			ow.write(sourceWord+"\t->\t" +targetWord);
			ow.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws IOException, GrouperException {
		String morphoDict = "../LinguisticResources/morpho_en.xml";
		String goWordList = "../LinguisticResources/go_words_big_en.txt";
		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();
		
		String inputCSVFile = "./testData/compoundAnalyserIn.txt";
		String outputFile = "./testData/compoundAnalyserOut.txt";
		
		CompoundAnalyser_Split_MR ca = new CompoundAnalyser_Split_MR(dictionary, inputCSVFile, outputFile);
		int maxLines = 8000000;
		List<String> inputRecords = ca.loadGlobalWordList(maxLines);		// returns parsed input
		int nbCycles = 0;
		// Repeats map and reduce until a cycle extends no edge. The output of
		// each cycle is the input of the next.
		while (true) {
			List<String> mapOutputRecords = ca.map(inputRecords);
			List<String> reduceOutputRecords = new ArrayList<String>();
			boolean reduced = ca.shuffleAndReduce(mapOutputRecords, reduceOutputRecords);
			if (!reduced) {
				
				for (String record : reduceOutputRecords) {
					RecordMR r = ca.new RecordMR(record);
					List<String> components = r.getComponents();
					// Only records with at least one recorded length are reported.
					if (!components.isEmpty()) {
						System.out.println(record+FS+components);
						ca.testWriteToFile(r.getPrefix(), components.toString());
					}
				}
				
				System.out.println(nbCycles);
				
				// ow stays null when the output file could not be opened.
				if (ca.ow != null) ca.ow.close();
				
				return;
			}
			inputRecords = reduceOutputRecords;
			nbCycles++;
		}
	}
}
