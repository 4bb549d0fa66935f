package com.ibm.spss.textanalytics.grouping.mr;

/**
 * Ready-made word normalizer params.
 */
public class WordNormalizerParamsSupplier {

	/**
	 * For a small corpus: a word seen once may be a component, compound or base, components need
	 * not be terms, and words shorter than 5 letters are not spell-corrected.
	 */
	public static WordNormalizerParams SMALL_CORPUS_PARAMS = new WordNormalizerParams();

	static {
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = 1;
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = 1;
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		SMALL_CORPUS_PARAMS.getSpellCorrectorParams().MIN_WORD_LENGTH = 5;
	}
}
