package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.grouping.Dictionary;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Normalizes the words of a corpus in map/reduce cycles, repeated until a cycle changes nothing
 * (shuffleAndReduce returns false); makeLinks then reads the links off the last reduce output. Gives
 * the same links as WordNormalizer_SQ (see WordNormalizerHelper for the rules).
 */
public class WordNormalizer_MRSimulator extends AbstractMRSimulator {

	private static final Logger logger = Logger.getLogger(WordNormalizer_MRSimulator.class);

	private WordNormalizerParams params;
	private WordNormalizerHelper helper;
	private String globalWordListFile;
	private String termListFile;
	private BufferedWriter ow;

	public WordNormalizer_MRSimulator(Dictionary dictionary, WordNormalizerParams params) {
		this.params = params;
		helper = new WordNormalizerHelper(dictionary, params);
	}

	/** The CSV file of the corpus's words: word, nbOcc, "1" if the word is a term. */
	public void setGlobalWordListFile(String globalWordListFile) {
		this.globalWordListFile = globalWordListFile;
	}

	/** The CSV file of the corpus's terms: term, type, nbOcc. */
	public void setTermListFile(String termListFile) {
		this.termListFile = termListFile;
	}

	/** The file testWriteToFile writes to (UTF-8, replaced). */
	public void setOutputFile(String outputFile) throws IOException {
		ow = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
	}

	/** The params, whose changes apply to the next cycle. */
	public WordNormalizerParams getParams() {
		return params;
	}

	/**
	 * The records of the words and terms of the two files, at most maxLines of each.
	 */
	public List<String> buildInputRecords(int maxLines) {
		List<String> records = new ArrayList<String>();
		for (WordNormalizerRecord_MR r : helper.loadWordsAndTerms(globalWordListFile, termListFile, maxLines)) {
			records.add(r.toString());
		}
		return records;
	}

	@Override
	public List<String> buildInputRecords() {
		return buildInputRecords(Integer.MAX_VALUE);
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		for (String record : inputRecords) {
			for (WordNormalizerRecord_MR r : helper.map(new WordNormalizerRecord_MR(record))) {
				outputRecords.add(r.toString());
			}
		}
		return outputRecords;
	}

	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		List<WordNormalizerRecord_MR> group = new ArrayList<WordNormalizerRecord_MR>();
		for (String record : records) {
			group.add(new WordNormalizerRecord_MR(record));
		}
		List<WordNormalizerRecord_MR> out = new ArrayList<WordNormalizerRecord_MR>();
		boolean reduced = helper.reduce(group, out);
		for (WordNormalizerRecord_MR r : out) {
			outputRecords.add(r.toString());
		}
		return reduced;
	}

	/**
	 * Writes a line to the output file, if one is set.
	 */
	public void testWriteToFile(String line) {
		if (ow == null) {
			return;
		}
		try {
			ow.write(line);
			ow.newLine();
			ow.flush();
		} catch (IOException e) {
			logger.error("Cannot write to the output file", e);
		}
	}

	/**
	 * The links of the final records of the last cycle.
	 */
	public List<WordLink> makeLinks(List<String> records) {
		List<WordLink> links = new ArrayList<WordLink>();
		for (String record : records) {
			WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
			if (r.isFinal()) {
				links.add(helper.makeLink(r));
			}
		}
		return links;
	}
}
