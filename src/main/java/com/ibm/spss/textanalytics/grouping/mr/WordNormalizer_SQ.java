package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Normalizes the words of a corpus in memory: links inflected forms to their base (HAS_BASE),
 * derived words to their lead (HAS_LEAD), compounds to their components (split and join) and
 * misspellings to their correct form, as the params switch them on. Gives the same links as
 * WordNormalizer_MRSimulator (see WordNormalizerHelper for the rules).
 */
public class WordNormalizer_SQ {

	/** The order of candidate paths: fewer words, then fewer characters, first. */
	public final Comparator<List<String>> BY_DECREASING_LENGTH = WordNormalizerHelper.BY_LENGTH;

	private WordNormalizerParams params;
	private WordNormalizerHelper helper;
	private String globalWordListFile;
	private String termListFile;
	private List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();

	public WordNormalizer_SQ(Dictionary dictionary) {
		this(dictionary, new WordNormalizerParams());
	}

	public WordNormalizer_SQ(Dictionary dictionary, WordNormalizerParams params) {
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

	/** The params, whose changes apply to the next run. */
	public WordNormalizerParams getParams() {
		return params;
	}

	/**
	 * Loads the words and terms of the two files.
	 */
	public void loadWordsAndTerms() {
		records = helper.loadWordsAndTerms(globalWordListFile, termListFile, Integer.MAX_VALUE);
	}

	/**
	 * Loads the words and terms of the records: a record of several words is a term.
	 */
	public void loadWordsAndTerms(Iterator<WordNormalizerRecord_MR> it) {
		records = new ArrayList<WordNormalizerRecord_MR>();
		while (it.hasNext()) {
			WordNormalizerRecord_MR r = it.next();
			if (helper.getComponents(r.getSourceWord()).size() > 1) {
				r.setRecordType(RecordType.TERM);
			}
			records.add(r);
		}
	}

	/**
	 * The links of the loaded words.
	 */
	public List<WordLink> run() {
		List<WordNormalizerRecord_MR> todo = records;
		boolean changed = true;
		while (changed) {
			Map<String, List<WordNormalizerRecord_MR>> groups = new TreeMap<String, List<WordNormalizerRecord_MR>>();
			for (WordNormalizerRecord_MR r : todo) {
				for (WordNormalizerRecord_MR keyed : helper.map(r)) {
					List<WordNormalizerRecord_MR> group = groups.get(keyed.getKey());
					if (group == null) {
						group = new ArrayList<WordNormalizerRecord_MR>();
						groups.put(keyed.getKey(), group);
					}
					group.add(keyed);
				}
			}
			todo = new ArrayList<WordNormalizerRecord_MR>();
			changed = false;
			for (List<WordNormalizerRecord_MR> group : groups.values()) {
				changed |= helper.reduce(group, todo);
			}
		}
		List<WordLink> links = new ArrayList<WordLink>();
		for (WordNormalizerRecord_MR r : todo) {
			if (r.isFinal()) {
				links.add(helper.makeLink(r));
			}
		}
		return links;
	}
}
