package com.ibm.spss.textanalytics.grouping.mr;

/**
 * What the word normalizer does (options) and the thresholds of each of its operations. The
 * defaults suit a large corpus; see WordNormalizerParamsSupplier for a small one.
 */
public class WordNormalizerParams {

	/** Where digits may make a component of a compound ("51yrs": START, "hawai50": ANYWHERE). */
	public enum Position {
		START, ANYWHERE
	}

	/** The operations switched on. */
	public static class Options {
		public boolean compoundAnalyser_Split = true;
		public boolean compoundAnalyser_Join = true;
		public boolean suffixStripper = true;
		public boolean spellCorrector = true;
	}

	/** Compound splitting: what a component and a compound must be. */
	public static class CompoundAnalyserSplitParams {
		public Position ALLOW_DIGITS_IN_COMPOUND = Position.START;
		public boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
		/** All components must be terms, not only words of terms. */
		public boolean COMPONENTS_MUST_BE_TERMS = true;
		public int MIN_COMPONENT_LENGTH = 3;
		/** Minimum number of occurrences of a component (dictionary words are always components). */
		public int MIN_COMPONENT_NBOCC = 200;
		public int MIN_COMPOUND_NBOCC = 50;
	}

	/** Spelling correction: how words are grouped by fuzzy key. */
	public static class SpellCorrectorParams {
		/** The fuzzy key of a word is that of its lemma. */
		public boolean CALCULATE_KEY_FROM_LEMMA = false;
		/** A shorter word is only grouped with its forms with other diacritics. */
		public int MIN_WORD_LENGTH = 4;

		public void setMIN_WORD_LENGTH(int minWordLength) {
			MIN_WORD_LENGTH = minWordLength;
		}
	}

	/** Suffix stripping: inflection (HAS_BASE) and derivation (HAS_LEAD). */
	public static class SuffixStripperParams {
		/** Minimum number of occurrences of a base or lead word. */
		public int MIN_NBOCC = 1;
		/** Derivation links (HAS_LEAD) are made too. */
		public boolean USE_DERIVATION = true;
		/** A dictionary word absent from the corpus may be a base. */
		public boolean USE_GO_WORDS = true;
	}

	public Options options = new Options();
	public SpellCorrectorParams spellCorrectorParams = new SpellCorrectorParams();
	private CompoundAnalyserSplitParams compoundAnalyserSplitParams = new CompoundAnalyserSplitParams();
	private SuffixStripperParams suffixStripperParams = new SuffixStripperParams();

	public WordNormalizerParams() {
	}

	/**
	 * A copy of the params, which changes to the copy leave untouched.
	 */
	public WordNormalizerParams(WordNormalizerParams params) {
		options.compoundAnalyser_Split = params.options.compoundAnalyser_Split;
		options.compoundAnalyser_Join = params.options.compoundAnalyser_Join;
		options.suffixStripper = params.options.suffixStripper;
		options.spellCorrector = params.options.spellCorrector;
		CompoundAnalyserSplitParams split = params.compoundAnalyserSplitParams;
		compoundAnalyserSplitParams.ALLOW_DIGITS_IN_COMPOUND = split.ALLOW_DIGITS_IN_COMPOUND;
		compoundAnalyserSplitParams.COMPONENTS_MUST_BE_DICTIONARY_WORDS = split.COMPONENTS_MUST_BE_DICTIONARY_WORDS;
		compoundAnalyserSplitParams.COMPONENTS_MUST_BE_TERMS = split.COMPONENTS_MUST_BE_TERMS;
		compoundAnalyserSplitParams.MIN_COMPONENT_LENGTH = split.MIN_COMPONENT_LENGTH;
		compoundAnalyserSplitParams.MIN_COMPONENT_NBOCC = split.MIN_COMPONENT_NBOCC;
		compoundAnalyserSplitParams.MIN_COMPOUND_NBOCC = split.MIN_COMPOUND_NBOCC;
		spellCorrectorParams.CALCULATE_KEY_FROM_LEMMA = params.spellCorrectorParams.CALCULATE_KEY_FROM_LEMMA;
		spellCorrectorParams.MIN_WORD_LENGTH = params.spellCorrectorParams.MIN_WORD_LENGTH;
		suffixStripperParams.MIN_NBOCC = params.suffixStripperParams.MIN_NBOCC;
		suffixStripperParams.USE_DERIVATION = params.suffixStripperParams.USE_DERIVATION;
		suffixStripperParams.USE_GO_WORDS = params.suffixStripperParams.USE_GO_WORDS;
	}

	public CompoundAnalyserSplitParams getCompoundAnalyserSplitParams() {
		return compoundAnalyserSplitParams;
	}

	public SpellCorrectorParams getSpellCorrectorParams() {
		return spellCorrectorParams;
	}

	public SuffixStripperParams getSuffixStripperParams() {
		return suffixStripperParams;
	}
}
