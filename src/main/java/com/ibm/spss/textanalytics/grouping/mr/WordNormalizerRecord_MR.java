package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One record of the word normalizer, as a string its fields joined by FS: key, type, source word,
 * nbOcc, term flag ("1"), path (words separated by spaces), suffix, rank, final flag ("1").
 * <ul>
 * <li>WORD: a corpus word (source, nbOcc, term flag); TERM: a corpus term of several words;</li>
 * <li>COMPONENT: a word that may be a component of a compound;</li>
 * <li>COMPOUND_SPLIT with a suffix: a compound being split, the path holding its components so far
 * (a link morpheme marked by a leading '+') and the suffix what remains to split;</li>
 * <li>INFLECTION, DERIVATION, COMPOUND_JOIN: a word (or a term's words as path) proposed for the
 * operation in the group of its key;</li>
 * <li>otherwise a link of the operation's type from the source word to the words of the path, a
 * candidate of the given rank (lower is better) or, once chosen among the candidates, final.</li>
 * </ul>
 */
public class WordNormalizerRecord_MR {

	/** The record types: the corpus's words and terms, then one per operation. */
	public enum RecordType {
		WORD(null), TERM(null), COMPONENT(null), INFLECTION(LinkType.HAS_BASE), DERIVATION(LinkType.HAS_LEAD),
		COMPOUND_SPLIT(LinkType.HAS_COMPONENTS_SPLIT), COMPOUND_JOIN(LinkType.HAS_COMPONENTS_JOIN),
		SPELL_CORRECTOR(LinkType.MISSPELLING_OF);

		/** The type of the links the operation makes. */
		public final LinkType linkType;

		RecordType(LinkType linkType) {
			this.linkType = linkType;
		}
	}

	/** The field separator. */
	public static String FS = "\t";

	private static final int NB_FIELDS = 9;

	private String[] fields = new String[NB_FIELDS];

	public WordNormalizerRecord_MR() {
		Arrays.fill(fields, "");
		fields[1] = RecordType.WORD.name();
	}

	/**
	 * Parses a record string.
	 */
	public WordNormalizerRecord_MR(String record) {
		this();
		String[] parsed = record.split(FS, NB_FIELDS);
		System.arraycopy(parsed, 0, fields, 0, parsed.length);
	}

	/** A copy of the record. */
	WordNormalizerRecord_MR(WordNormalizerRecord_MR record) {
		fields = record.fields.clone();
	}

	String getKey() {
		return fields[0];
	}

	void setKey(String key) {
		fields[0] = key;
	}

	public RecordType getRecordType() {
		return RecordType.valueOf(fields[1]);
	}

	void setRecordType(RecordType type) {
		fields[1] = type.name();
	}

	public String getSourceWord() {
		return fields[2];
	}

	public void setSourceWord(String word) {
		fields[2] = word;
	}

	/** The number of occurrences, 1 if not given. */
	int getNbOcc() {
		return fields[3].isEmpty() ? 1 : Integer.parseInt(fields[3]);
	}

	void setNbOcc(int nbOcc) {
		fields[3] = Integer.toString(nbOcc);
	}

	boolean isTerm() {
		return fields[4].equals("1");
	}

	public void setIsTerm(boolean isTerm) {
		fields[4] = isTerm ? "1" : "";
	}

	/** The words of the path, none if empty. */
	public List<String> getPath() {
		return fields[5].isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(fields[5].split(" ")));
	}

	void setPath(List<String> path) {
		fields[5] = StringUtil.join(path.toArray(new String[path.size()]), " ");
	}

	String getSuffix() {
		return fields[6];
	}

	void setSuffix(String suffix) {
		fields[6] = suffix;
	}

	int getRank() {
		return fields[7].isEmpty() ? 0 : Integer.parseInt(fields[7]);
	}

	void setRank(int rank) {
		fields[7] = Integer.toString(rank);
	}

	boolean isFinal() {
		return fields[8].equals("1");
	}

	void setFinal(boolean isFinal) {
		fields[8] = isFinal ? "1" : "";
	}

	/** The record string. */
	@Override
	public String toString() {
		return StringUtil.join(fields, FS);
	}
}
