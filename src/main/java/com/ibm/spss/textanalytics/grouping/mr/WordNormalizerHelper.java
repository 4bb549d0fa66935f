package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordType;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The operations of the word normalizer as map and reduce steps on records, shared by
 * WordNormalizer_SQ (in memory) and WordNormalizer_MRSimulator (map/reduce cycles), so that both
 * make the same links. map gives each record the key of the group it goes to; reduce works on one
 * group:
 * <ul>
 * <li>inflection ("L:lemma"): the forms of a lemma take it as base (HAS_BASE) if it is a corpus
 * word, or a dictionary word with USE_GO_WORDS; else the most frequent form;</li>
 * <li>derivation ("R:root", words derived from a root in the dictionary; "S:stem", words that a
 * derivational suffix leaves with the stem of other words): the derived words lead to the most
 * frequent word of the group, a word without roots first (HAS_LEAD);</li>
 * <li>spelling ("F:fuzzy key", as FuzzyKeyLinker_MR): an unknown word is a misspelling of the
 * closest known word, or if none is known of the most frequent one, when close enough;</li>
 * <li>compound split ("C:beginning", as CompoundAnalyser_Split_MR): a compound is extended by the
 * components its rest starts with, a link morpheme or a number, until nothing remains;</li>
 * <li>compound join ("J:word"): a word written as the words of a term joined (as lemmas, in either
 * order, with a link morpheme) has them as components;</li>
 * <li>choice ("~type source"): the best candidate link of a word.</li>
 * </ul>
 * The order of records in a group does not matter.
 */
public class WordNormalizerHelper {

	private static final Logger logger = Logger.getLogger(WordNormalizerHelper.class);

	/** An edge is extended only while it has fewer pieces than this minus one. */
	private static final int MAX_NB_COMPONENTS = 4;
	/** A word is a misspelling of a word less than this far: one edit in four letters. */
	private static final float MAX_SPELLING_DISTANCE = 0.25F;
	/** The shortest part of a word that a derivational suffix may leave. */
	private static final int MIN_DERIVATION_STEM_LENGTH = 4;

	private static final String INFLECTION_KEY = "L:";
	private static final String ROOT_KEY = "R:";
	private static final String STEM_KEY = "S:";
	private static final String SPELL_KEY = "F:";
	private static final String SPLIT_KEY = "C:";
	private static final String JOIN_KEY = "J:";
	private static final String CHOICE_KEY = "~";
	private static final String LINK_MORPHEME_MARK = "+";

	/** Fewer words first, then fewer characters. */
	static final Comparator<List<String>> BY_LENGTH = new Comparator<List<String>>() {
		public int compare(List<String> path1, List<String> path2) {
			int val = path1.size() - path2.size();
			return val != 0 ? val : length(path1) - length(path2);
		}
	};

	/** More occurrences first, then terms, then shorter words, then in word order. */
	private static final Comparator<WordNormalizerRecord_MR> BY_SALIENCE = new Comparator<WordNormalizerRecord_MR>() {
		public int compare(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
			int val = r2.getNbOcc() - r1.getNbOcc();
			if (val == 0) {
				val = (r2.isTerm() ? 1 : 0) - (r1.isTerm() ? 1 : 0);
			}
			if (val == 0) {
				val = r1.getSourceWord().length() - r2.getSourceWord().length();
			}
			return val != 0 ? val : r1.getSourceWord().compareTo(r2.getSourceWord());
		}
	};

	/** The best candidate link first: lower rank, then shorter path, then in path order. */
	private static final Comparator<WordNormalizerRecord_MR> BY_RANK = new Comparator<WordNormalizerRecord_MR>() {
		public int compare(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
			int val = r1.getRank() - r2.getRank();
			if (val == 0) {
				val = BY_LENGTH.compare(r1.getPath(), r2.getPath());
			}
			return val != 0 ? val : r1.getPath().toString().compareTo(r2.getPath().toString());
		}
	};

	private static int length(List<String> path) {
		int length = 0;
		for (String word : path) {
			length += word.length();
		}
		return length;
	}

	/**
	 * Spelling correction: the fuzzy key of a word, and the misspellings of a group of words
	 * sharing one.
	 */
	public class SpellCorrectorHelper {

		/** More occurrences first, then terms, then in descending word order (as FuzzyKeyLinker_MR). */
		private final Comparator<WordNormalizerRecord_MR> BY_DESCENDING_NB_OCC = new Comparator<WordNormalizerRecord_MR>() {
			public int compare(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
				int val = r2.getNbOcc() - r1.getNbOcc();
				if (val == 0) {
					val = (r2.isTerm() ? 1 : 0) - (r1.isTerm() ? 1 : 0);
				}
				return val != 0 ? val : r2.getSourceWord().compareTo(r1.getSourceWord());
			}
		};

		/**
		 * The fuzzy key of a word (of its lemma with CALCULATE_KEY_FROM_LEMMA): its consonant
		 * skeleton, or the word without diacritics if shorter than MIN_WORD_LENGTH.
		 */
		public String makeFuzzyKey(String word) {
			String form = params.getSpellCorrectorParams().CALCULATE_KEY_FROM_LEMMA ? dictionary.getLemma(word) : word;
			if (form.length() < params.getSpellCorrectorParams().MIN_WORD_LENGTH) {
				return dictionary.stripDiacritics(form);
			}
			return MorphoUtils.makeFuzzyKey(form);
		}

		void reduce(List<WordNormalizerRecord_MR> group, List<WordNormalizerRecord_MR> out) {
			List<WordNormalizerRecord_MR> knowns = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> unknowns = new ArrayList<WordNormalizerRecord_MR>();
			for (WordNormalizerRecord_MR r : group) {
				String word = r.getSourceWord();
				String lemma = dictionary.getLemma(word);
				boolean known = dictionary.isGoWordStrict(word) || (!lemma.equals(word) && dictionary.isGoWordStrict(lemma));
				(known ? knowns : unknowns).add(r);
			}
			Collections.sort(knowns, BY_DESCENDING_NB_OCC);
			Collections.sort(unknowns, BY_DESCENDING_NB_OCC);
			for (WordNormalizerRecord_MR misspelling : unknowns) {
				WordNormalizerRecord_MR target = null;
				if (knowns.isEmpty()) {
					target = unknowns.get(0);
				} else {
					float minDist = 1;
					for (WordNormalizerRecord_MR known : knowns) {
						float dist = distance(known, misspelling);
						if (dist < minDist) {
							minDist = dist;
							target = known;
						}
					}
				}
				if (target != null && isMisspellingOf(misspelling.getSourceWord(), target.getSourceWord())
						&& distance(target, misspelling) < MAX_SPELLING_DISTANCE) {
					out.add(candidate(misspelling, RecordType.SPELL_CORRECTOR, Collections.singletonList(target.getSourceWord()), 0));
				}
			}
		}

		/** The distance of the two words without their diacritics. */
		private float distance(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
			return MorphoUtils.getLevensteinDistance(dictionary.stripDiacritics(r1.getSourceWord()),
					dictionary.stripDiacritics(r2.getSourceWord()));
		}

		/**
		 * False for two fuzzy excludes, two forms of a lemma, two words only their diacritics tell
		 * apart (one may be the other's stripped form), a word beginning the target and two words of
		 * a length differing in their last letter only (other forms rather than misspellings).
		 */
		private boolean isMisspellingOf(String word, String target) {
			Collection<String> excludes = dictionary.getFuzzyExcludes();
			String plainWord = dictionary.stripDiacritics(word);
			String plainTarget = dictionary.stripDiacritics(target);
			return !(excludes != null && excludes.contains(word) && excludes.contains(target))
					&& !dictionary.getLemma(word).equals(dictionary.getLemma(target)) && !plainTarget.startsWith(plainWord)
					&& !(plainWord.length() == plainTarget.length() && plainTarget.startsWith(plainWord.substring(0, plainWord.length() - 1)));
		}
	}

	/**
	 * Compound splitting: which words are components and compounds, and the extension of a
	 * compound's edge by what its rest starts with.
	 */
	public class CompoundAnalyserSplitHelper {

		/**
		 * The end of the digits starting at pos in the word (pos if there are none).
		 */
		public int getNumberStartingAt(String word, int pos) {
			int end = pos;
			while (end < word.length() && Character.isDigit(word.charAt(end))) {
				end++;
			}
			return end;
		}

		/**
		 * The digits after position pos in the word (from its start for -1), maybe none.
		 */
		public String getNumberPrefix(String word, int pos) {
			return word.substring(pos + 1, getNumberStartingAt(word, pos + 1));
		}

		void map(WordNormalizerRecord_MR word, List<WordNormalizerRecord_MR> out) {
			WordNormalizerParams.CompoundAnalyserSplitParams p = params.getCompoundAnalyserSplitParams();
			String w = word.getSourceWord();
			if (w.length() < p.MIN_COMPONENT_LENGTH || dictionary.isSuffix(w) || dictionary.isUnusableComponent(w)) {
				return;
			}
			out.add(keyed(copy(word, RecordType.COMPONENT), SPLIT_KEY + beginning(w)));
			String lemma = dictionary.getLemma(w);
			if ((w.length() >= 2 * p.MIN_COMPONENT_LENGTH || w.matches(".*\\d.*"))
					&& word.getNbOcc() >= p.MIN_COMPOUND_NBOCC && (word.isTerm() || !p.COMPONENTS_MUST_BE_TERMS)
					&& (lemma.equals(w) || !dictionary.isGoWordStrict(lemma))) {
				WordNormalizerRecord_MR edge = copy(word, RecordType.COMPOUND_SPLIT);
				edge.setSuffix(w);
				out.add(keyed(edge, SPLIT_KEY + beginning(w)));
			}
		}

		private String beginning(String w) {
			return w.substring(0, Math.min(w.length(), params.getCompoundAnalyserSplitParams().MIN_COMPONENT_LENGTH));
		}

		private boolean isComponent(WordNormalizerRecord_MR component) {
			WordNormalizerParams.CompoundAnalyserSplitParams p = params.getCompoundAnalyserSplitParams();
			return (component.getNbOcc() >= p.MIN_COMPONENT_NBOCC && (component.isTerm() || !p.COMPONENTS_MUST_BE_TERMS)
					&& !p.COMPONENTS_MUST_BE_DICTIONARY_WORDS) || dictionary.isGoWordStrict(component.getSourceWord());
		}

		/**
		 * Passes the components on and extends each edge by each component, link morpheme
		 * (after a first piece, once) or number its rest starts with; an edge with no rest left
		 * becomes a candidate split. True if an edge was extended.
		 */
		boolean reduce(List<WordNormalizerRecord_MR> group, List<WordNormalizerRecord_MR> out) {
			List<WordNormalizerRecord_MR> components = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> edges = new ArrayList<WordNormalizerRecord_MR>();
			for (WordNormalizerRecord_MR r : group) {
				if (r.getRecordType() == RecordType.COMPONENT) {
					components.add(r);
					out.add(r);
				} else {
					edges.add(r);
				}
			}
			boolean extended = false;
			for (WordNormalizerRecord_MR edge : edges) {
				List<String> path = edge.getPath();
				String word = edge.getSourceWord();
				String suffix = edge.getSuffix();
				if (path.size() + 1 >= MAX_NB_COMPONENTS) {
					continue;
				}
				int pos = word.length() - suffix.length();
				int end = getNumberStartingAt(word, pos);
				if (end > pos && (pos == 0 ? end < word.length()
						: params.getCompoundAnalyserSplitParams().ALLOW_DIGITS_IN_COMPOUND == WordNormalizerParams.Position.ANYWHERE)) {
					extended |= extend(edge, getNumberPrefix(word, pos - 1), out);
				}
				boolean hasLinkMorpheme = false;
				for (String piece : path) {
					hasLinkMorpheme |= piece.startsWith(LINK_MORPHEME_MARK);
				}
				for (String linkMorpheme : dictionary.getLinkMorphemes()) {
					if (!path.isEmpty() && !hasLinkMorpheme && suffix.startsWith(linkMorpheme) && !suffix.equals(linkMorpheme)) {
						extended |= extend(edge, LINK_MORPHEME_MARK + linkMorpheme, out);
					}
				}
				for (WordNormalizerRecord_MR component : components) {
					String c = component.getSourceWord();
					if (isComponent(component) && suffix.startsWith(c) && !(c.equals(suffix) && path.isEmpty())) {
						extended |= extend(edge, c, out);
					}
				}
			}
			return extended;
		}

		private boolean extend(WordNormalizerRecord_MR edge, String piece, List<WordNormalizerRecord_MR> out) {
			List<String> path = edge.getPath();
			path.add(piece);
			String suffix = edge.getSuffix().substring(piece.length() - (piece.startsWith(LINK_MORPHEME_MARK) ? 1 : 0));
			if (!suffix.isEmpty()) {
				WordNormalizerRecord_MR extended = new WordNormalizerRecord_MR(edge);
				extended.setPath(path);
				extended.setSuffix(suffix);
				out.add(extended);
			} else {
				List<String> components = new ArrayList<String>();
				for (String p : path) {
					if (!p.startsWith(LINK_MORPHEME_MARK)) {
						components.add(p);
					}
				}
				out.add(candidate(edge, RecordType.COMPOUND_SPLIT, components, path.size()));
			}
			return true;
		}
	}

	private Dictionary dictionary;
	private WordNormalizerParams params = new WordNormalizerParams();
	private SpellCorrectorHelper spellCorrectorHelper = new SpellCorrectorHelper();
	private CompoundAnalyserSplitHelper splitHelper = new CompoundAnalyserSplitHelper();

	public WordNormalizerHelper() {
	}

	public WordNormalizerHelper(Dictionary dictionary, WordNormalizerParams params) {
		this.dictionary = dictionary;
		this.params = params;
	}

	/**
	 * The corpus: the words of the global word list (word, nbOcc, term flag "1") and the terms of
	 * the term list (term, type, nbOcc), at most maxLines of each.
	 */
	List<WordNormalizerRecord_MR> loadWordsAndTerms(String globalWordListFile, String termListFile, int maxLines) {
		List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
		load(globalWordListFile, RecordType.WORD, maxLines, records);
		load(termListFile, RecordType.TERM, maxLines, records);
		return records;
	}

	private void load(String file, RecordType type, int maxLines, List<WordNormalizerRecord_MR> records) {
		if (file == null) {
			return;
		}
		CSVParser csvParser = new CSVParser();
		try {
			csvParser.open(file);
			try {
				List<String> line;
				for (int nbLines = 0; nbLines < maxLines && (line = csvParser.next()) != null; nbLines++) {
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR();
					r.setRecordType(type);
					r.setSourceWord(line.get(0).trim());
					int nbOccColumn = type == RecordType.WORD ? 1 : 2;
					try {
						r.setNbOcc(line.size() > nbOccColumn ? Integer.parseInt(line.get(nbOccColumn).trim()) : 1);
					} catch (NumberFormatException x) {
						r.setNbOcc(1);
					}
					r.setIsTerm(type == RecordType.TERM || (line.size() > 2 && line.get(2).trim().equals("1")));
					if (!r.getSourceWord().isEmpty()) {
						records.add(r);
					}
				}
			} finally {
				csvParser.close();
			}
		} catch (IOException e) {
			logger.error("Cannot read " + file, e);
		}
	}

	/**
	 * The components of a term, ignorable words dropped unless fewer than two would remain.
	 */
	List<String> getComponents(String term) {
		List<String> components = dictionary.componentize(term, false);
		if (components.size() < 2) {
			components = dictionary.componentize(term, dictionary.getVariationRuleWordSeparatorRegex(), null,
					Dictionary.ComponentPosition.ANYWHERE, Collections.<String>emptySet(), false);
		}
		return components;
	}

	/**
	 * The records that a record gives the next reduce step, keyed: a corpus word or term one for
	 * each operation switched on, a component or an edge of a compound split its split group, a
	 * link its choice group.
	 */
	List<WordNormalizerRecord_MR> map(WordNormalizerRecord_MR r) {
		List<WordNormalizerRecord_MR> out = new ArrayList<WordNormalizerRecord_MR>();
		WordNormalizerParams.Options options = params.options;
		String word = r.getSourceWord();
		if (r.getRecordType() == RecordType.WORD) {
			if (options.suffixStripper) {
				mapSuffixStripper(r, out);
			}
			if (options.spellCorrector) {
				out.add(keyed(copy(r, RecordType.WORD), SPELL_KEY + spellCorrectorHelper.makeFuzzyKey(word)));
			}
			if (options.compoundAnalyser_Split) {
				splitHelper.map(r, out);
			}
			if (options.compoundAnalyser_Join) {
				out.add(keyed(copy(r, RecordType.WORD), JOIN_KEY + word));
			}
		} else if (r.getRecordType() == RecordType.TERM) {
			if (options.compoundAnalyser_Join) {
				List<String> components = getComponents(word);
				int nbNumbers = 0;
				for (String component : components) {
					nbNumbers += component.matches("\\d+") ? 1 : 0;
				}
				// numbers are not joined: 12 16 is not 1216
				if (components.size() >= 2 && components.size() < MAX_NB_COMPONENTS && nbNumbers < 2) {
					mapJoin(r, components, new ArrayList<String>(), 0, out);
				}
			}
		} else if (r.getRecordType() == RecordType.COMPONENT) {
			out.add(keyed(r, SPLIT_KEY + splitHelper.beginning(word)));
		} else if (!r.getSuffix().isEmpty()) {
			out.add(keyed(r, SPLIT_KEY + splitHelper.beginning(r.getSuffix())));
		} else {
			out.add(keyed(r, CHOICE_KEY + r.getRecordType() + " " + word));
		}
		return out;
	}

	private void mapSuffixStripper(WordNormalizerRecord_MR r, List<WordNormalizerRecord_MR> out) {
		String word = r.getSourceWord();
		out.add(keyed(copy(r, RecordType.WORD), INFLECTION_KEY + word));
		List<String> lemmas = dictionary.getLemmaList(word);
		// a dictionary word is its own base
		for (int i = 0; i < lemmas.size() && !dictionary.isGoWordStrict(word); i++) {
			if (!lemmas.get(i).equals(word)) {
				WordNormalizerRecord_MR form = keyed(copy(r, RecordType.INFLECTION), INFLECTION_KEY + lemmas.get(i));
				form.setRank(i);
				out.add(form);
			}
		}
		if (!params.getSuffixStripperParams().USE_DERIVATION) {
			return;
		}
		String stem = stemKey(word);
		out.add(keyed(copy(r, RecordType.WORD), ROOT_KEY + word));
		out.add(keyed(copy(r, RecordType.WORD), STEM_KEY + stem));
		for (String root : dictionary.getRoots(word)) {
			if (!root.equals(word)) {
				out.add(keyed(copy(r, RecordType.DERIVATION), ROOT_KEY + root));
			}
		}
		Set<String> stems = new LinkedHashSet<String>();
		for (String base : new LinkedHashSet<String>(Arrays.asList(word, lemmas.get(0)))) {
			for (int i = MIN_DERIVATION_STEM_LENGTH; i < base.length(); i++) {
				if (dictionary.isSuffix(base.substring(i))) {
					stems.add(stemKey(base.substring(0, i)));
				}
			}
		}
		stems.remove(stem);
		for (String derivationStem : stems) {
			out.add(keyed(copy(r, RecordType.DERIVATION), STEM_KEY + derivationStem));
		}
	}

	/** The stem of a word without a final e, which a derivational suffix may drop (tribe, tribal). */
	private String stemKey(String word) {
		String stem = dictionary.getStem(word);
		return stem.endsWith("e") ? stem.substring(0, stem.length() - 1) : stem;
	}

	/**
	 * Proposes the term for each way to write its components as one word: each as written or as
	 * its lemma, in the term's order or reversed, with or without a link morpheme between two of
	 * them. The rank counts the changes.
	 */
	private void mapJoin(WordNormalizerRecord_MR term, List<String> components, List<String> forms, int nbLemmas,
			List<WordNormalizerRecord_MR> out) {
		if (forms.size() < components.size()) {
			String component = components.get(forms.size());
			for (String form : new LinkedHashSet<String>(Arrays.asList(component, dictionary.getLemma(component)))) {
				List<String> moreForms = new ArrayList<String>(forms);
				moreForms.add(form);
				mapJoin(term, components, moreForms, nbLemmas + (form.equals(component) ? 0 : 1), out);
			}
			return;
		}
		List<String> reversed = new ArrayList<String>(forms);
		Collections.reverse(reversed);
		for (List<String> order : Arrays.asList(forms, reversed)) {
			int rank = nbLemmas + (order == forms ? 0 : 1);
			StringBuilder joined = new StringBuilder();
			for (String form : order) {
				joined.append(form);
			}
			out.add(joinProposal(term, forms, rank, joined.toString()));
			for (int i = 1; i < order.size(); i++) {
				int at = joined.length() - length(order.subList(i, order.size()));
				for (String linkMorpheme : dictionary.getLinkMorphemes()) {
					out.add(joinProposal(term, forms, rank + 1, joined.substring(0, at) + linkMorpheme + joined.substring(at)));
				}
			}
		}
	}

	private WordNormalizerRecord_MR joinProposal(WordNormalizerRecord_MR term, List<String> forms, int rank, String word) {
		WordNormalizerRecord_MR proposal = keyed(copy(term, RecordType.COMPOUND_JOIN), JOIN_KEY + word);
		proposal.setPath(forms);
		proposal.setRank(rank);
		return proposal;
	}

	/**
	 * Reduces one group (records sharing a key) into out.
	 * 
	 * @return true if the group gave new links or extended a compound's split
	 */
	boolean reduce(List<WordNormalizerRecord_MR> group, List<WordNormalizerRecord_MR> out) {
		String key = group.get(0).getKey();
		String keyWord = key.substring(2);
		List<WordNormalizerRecord_MR> candidates = new ArrayList<WordNormalizerRecord_MR>();
		if (key.startsWith(SPLIT_KEY)) {
			return splitHelper.reduce(group, out);
		} else if (key.startsWith(CHOICE_KEY)) {
			boolean changed = false;
			for (WordNormalizerRecord_MR r : group) {
				changed |= !r.isFinal();
			}
			WordNormalizerRecord_MR best = Collections.min(group, BY_RANK);
			best.setFinal(true);
			out.add(best);
			return changed;
		} else if (key.startsWith(INFLECTION_KEY)) {
			reduceInflection(keyWord, group, candidates);
		} else if (key.startsWith(ROOT_KEY) || key.startsWith(STEM_KEY)) {
			reduceDerivation(group, candidates);
		} else if (key.startsWith(SPELL_KEY)) {
			spellCorrectorHelper.reduce(group, candidates);
		} else if (key.startsWith(JOIN_KEY)) {
			for (WordNormalizerRecord_MR r : group) {
				if (r.getRecordType() == RecordType.WORD) {
					for (WordNormalizerRecord_MR term : group) {
						if (term.getRecordType() == RecordType.COMPOUND_JOIN) {
							candidates.add(candidate(r, RecordType.COMPOUND_JOIN, term.getPath(), term.getRank()));
						}
					}
				}
			}
		}
		out.addAll(candidates);
		return !candidates.isEmpty();
	}

	/**
	 * The forms of a lemma have it as base if it is a corpus word (or a dictionary word, go word or
	 * ignorable, with USE_GO_WORDS), else the most salient of them.
	 */
	private void reduceInflection(String lemma, List<WordNormalizerRecord_MR> group, List<WordNormalizerRecord_MR> out) {
		WordNormalizerParams.SuffixStripperParams p = params.getSuffixStripperParams();
		String base = null;
		List<WordNormalizerRecord_MR> forms = new ArrayList<WordNormalizerRecord_MR>();
		for (WordNormalizerRecord_MR r : group) {
			if (r.getRecordType() == RecordType.INFLECTION) {
				forms.add(r);
			} else if (r.getNbOcc() >= p.MIN_NBOCC) {
				base = lemma;
			}
		}
		if (base == null && p.USE_GO_WORDS && (dictionary.isGoWordStrict(lemma) || dictionary.isIgnorableComponent(lemma))) {
			base = lemma;
		}
		if (base == null && !forms.isEmpty()) {
			WordNormalizerRecord_MR salient = Collections.min(forms, BY_SALIENCE);
			base = salient.getNbOcc() >= p.MIN_NBOCC ? salient.getSourceWord() : null;
		}
		for (WordNormalizerRecord_MR form : forms) {
			String word = form.getSourceWord();
			// not if the base would have the form as base: a likelier lemma of it, or as likely and shorter
			int back = base == null || dictionary.isGoWordStrict(base) ? -1 : dictionary.getLemmaList(base).indexOf(word);
			if (base != null && !word.equals(base)
					&& !(back >= 0 && (back < form.getRank() || (back == form.getRank() && word.length() < base.length())))) {
				out.add(candidate(form, RecordType.INFLECTION, Collections.singletonList(base), form.getRank()));
			}
		}
	}

	/**
	 * The derived words of the group lead to its most salient word (of at least MIN_NBOCC
	 * occurrences; see leadRank), unless they are its forms; the more salient the lead, the lower
	 * the rank. As the order does not depend on the group, no two words lead to each other.
	 */
	private void reduceDerivation(List<WordNormalizerRecord_MR> group, List<WordNormalizerRecord_MR> out) {
		WordNormalizerRecord_MR lead = Collections.min(group, new Comparator<WordNormalizerRecord_MR>() {
			public int compare(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
				int val = leadRank(r1) - leadRank(r2);
				return val != 0 ? val : BY_SALIENCE.compare(r1, r2);
			}
		});
		if (lead.getNbOcc() < params.getSuffixStripperParams().MIN_NBOCC) {
			return;
		}
		String leadWord = lead.getSourceWord();
		String leadLemma = dictionary.getLemma(leadWord);
		for (WordNormalizerRecord_MR r : group) {
			if (r.getRecordType() == RecordType.DERIVATION && !dictionary.getLemma(r.getSourceWord()).equals(leadLemma)) {
				out.add(candidate(r, RecordType.DERIVATION, Collections.singletonList(leadWord), leadRank(lead)));
			}
		}
	}

	/** More occurrences first, then words without roots in the dictionary, then terms. */
	private int leadRank(WordNormalizerRecord_MR r) {
		return -4 * r.getNbOcc() - (dictionary.getRoots(r.getSourceWord()).isEmpty() ? 2 : 0) - (r.isTerm() ? 1 : 0);
	}

	/** The link of a final record, from its source word to the words of its path. */
	WordLink makeLink(WordNormalizerRecord_MR r) {
		List<String> path = r.getPath();
		return new WordLink(r.getSourceWord(), r.getRecordType().linkType, StringUtil.join(path.toArray(new String[path.size()]), " "));
	}

	private static WordNormalizerRecord_MR copy(WordNormalizerRecord_MR r, RecordType type) {
		WordNormalizerRecord_MR copy = new WordNormalizerRecord_MR(r);
		copy.setRecordType(type);
		return copy;
	}

	private static WordNormalizerRecord_MR keyed(WordNormalizerRecord_MR r, String key) {
		r.setKey(key);
		return r;
	}

	/** A candidate link of the type from the record's word to the path. */
	private static WordNormalizerRecord_MR candidate(WordNormalizerRecord_MR r, RecordType type, List<String> path, int rank) {
		WordNormalizerRecord_MR candidate = copy(r, type);
		candidate.setKey("");
		candidate.setPath(path);
		candidate.setSuffix("");
		candidate.setRank(rank);
		candidate.setFinal(false);
		return candidate;
	}
}
