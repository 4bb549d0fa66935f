package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.NormalizedAndOrigForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Makes the grouping key of a term from the word links of a corpus (see load): each component is
 * lower-cased, corrected, reduced to its base and lead words, split if a compound, stripped of its
 * diacritics unless that makes another dictionary word; ignorable words go unless fewer than two
 * components would remain. The components of a term of at most numberOfPlainPermutedWords
 * components are sorted, so that their permutations share a key; the key joins them with dots.
 * Also lemmatises terms word by word.
 */
public class TermNormalizer {

	private static final String PERSON_TYPE = "Person";

	private Dictionary dictionary;
	private int numberOfPlainPermutedWords = 3;
	private boolean spellCorrectionEnabled = false;
	private boolean personGrouping = false;
	private Map<String, String> word2base = new HashMap<String, String>();
	private Map<String, String> word2lead = new HashMap<String, String>();
	private Map<String, String> word2correction = new HashMap<String, String>();
	private Map<String, String> word2components = new HashMap<String, String>();

	public TermNormalizer(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/** Terms with at most this many components key all their permutations alike (default 3). */
	public void setNumberOfPlainPermutedWords(int numberOfPlainPermutedWords) {
		this.numberOfPlainPermutedWords = numberOfPlainPermutedWords;
	}

	/** Whether MISSPELLING_OF links apply in makeNormalizedKey(term, typeName). */
	public void setSpellCorrectionEnabled(boolean spellCorrectionEnabled) {
		this.spellCorrectionEnabled = spellCorrectionEnabled;
	}

	/** Whether a person name also drops its first names when a surname remains. */
	public void setPersonGrouping(boolean personGrouping) {
		this.personGrouping = personGrouping;
	}

	/**
	 * Loads the word links: HAS_BASE, HAS_LEAD, MISSPELLING_OF, and compound splits and joins
	 * (whose target is the components separated by spaces).
	 */
	public void load(Collection<WordLink> links) {
		for (WordLink link : links) {
			if (link.linkType == null) {
				continue;
			}
			switch (link.linkType) {
			case HAS_BASE:
				word2base.put(link.sourceForm, link.targetForm);
				break;
			case HAS_LEAD:
				word2lead.put(link.sourceForm, link.targetForm);
				break;
			case MISSPELLING_OF:
				word2correction.put(link.sourceForm, link.targetForm);
				break;
			case HAS_COMPONENTS_SPLIT:
			case HAS_COMPONENTS_JOIN:
				word2components.put(link.sourceForm, link.targetForm);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The key of a term, spelling corrected if enabled.
	 */
	public String makeNormalizedKey(String term, String typeName) {
		return makeNormalizedKey(term, typeName, spellCorrectionEnabled);
	}

	/**
	 * The key of the form given by a synonym rule for the term (of the term itself if null).
	 */
	public String makeNormalizedKey(String term, String typeName, String synoRuleForm) {
		return makeNormalizedKey(synoRuleForm != null ? synoRuleForm : term, typeName);
	}

	/**
	 * The key of a term: its normalized components, sorted if they are few, joined by dots. A
	 * Person drops its initials (and, with person grouping, its first names).
	 */
	public String makeNormalizedKey(String term, String typeName, boolean useSpellCorrection) {
		List<String> components = new ArrayList<String>();
		if (PERSON_TYPE.equals(typeName)) {
			for (NormalizedAndOrigForm component : getNormalizedComponentsPersonName(term, useSpellCorrection)) {
				components.add(component.normalizedForm);
			}
		} else {
			components = getNormalizedComponents(term, useSpellCorrection, true);
		}
		if (components.size() <= numberOfPlainPermutedWords) {
			Collections.sort(components);
		}
		StringBuilder key = new StringBuilder();
		for (String component : components) {
			key.append(key.length() > 0 ? "." : "").append(component);
		}
		return key.toString();
	}

	/**
	 * The normalized components of a term, sorted.
	 */
	public TreeSet<String> getNormalizedComponentsAsTreeSet(String term, String typeName, boolean useSpellCorrection,
			boolean stripDiacritics) {
		return new TreeSet<String>(getNormalizedComponents(term, useSpellCorrection, stripDiacritics));
	}

	/**
	 * The components of a person name, normalized, without initials ("a", "a."); with person
	 * grouping and first names loaded, without first names if a surname remains.
	 */
	public List<NormalizedAndOrigForm> getNormalizedComponentsPersonName(String term, boolean useSpellCorrection) {
		List<NormalizedAndOrigForm> components = new ArrayList<NormalizedAndOrigForm>();
		List<NormalizedAndOrigForm> surnames = new ArrayList<NormalizedAndOrigForm>();
		for (String component : dictionary.componentize(term, false)) {
			if (component.length() == 1 || (component.length() == 2 && component.endsWith("."))) {
				continue;
			}
			for (String normalized : normalizeComponent(component, useSpellCorrection, true)) {
				NormalizedAndOrigForm form = new NormalizedAndOrigForm(normalized, component);
				components.add(form);
				if (!dictionary.isFirstName(component)) {
					surnames.add(form);
				}
			}
		}
		return personGrouping && !surnames.isEmpty() ? surnames : components;
	}

	private List<String> getNormalizedComponents(String term, boolean useSpellCorrection, boolean stripDiacritics) {
		List<String> components = dictionary.componentize(term, false);
		if (components.size() < 2) {
			components = dictionary.componentize(term, dictionary.getVariationRuleWordSeparatorRegex(), null,
					Dictionary.ComponentPosition.ANYWHERE, Collections.<String>emptySet(), false);
		}
		List<String> normalized = new ArrayList<String>();
		for (String component : components) {
			normalized.addAll(normalizeComponent(component, useSpellCorrection, stripDiacritics));
		}
		return normalized;
	}

	/**
	 * A component corrected, reduced to its base and lead (and the lead's base), split into its
	 * components if a compound, and stripped of its diacritics.
	 */
	private List<String> normalizeComponent(String component, boolean useSpellCorrection, boolean stripDiacritics) {
		List<String> normalized = new ArrayList<String>();
		String word = component;
		if (useSpellCorrection && word2correction.containsKey(word)) {
			word = word2correction.get(word);
		}
		word = follow(word2base, word);
		String split = word2components.get(word);
		if (split != null && !split.equals(word)) {
			for (String part : split.split(" ")) {
				normalized.addAll(normalizeComponent(part, useSpellCorrection, stripDiacritics));
			}
			return normalized;
		}
		word = follow(word2base, follow(word2lead, word));
		if (stripDiacritics) {
			String stripped = dictionary.stripDiacritics(word);
			if (stripped.equals(word) || !dictionary.isGoWordStrict(stripped)) {
				word = stripped;
			}
		}
		normalized.add(word);
		return normalized;
	}

	/** The end of the chain of links from a word. */
	private static String follow(Map<String, String> links, String word) {
		Set<String> seen = new HashSet<String>();
		while (links.containsKey(word) && seen.add(word)) {
			word = links.get(word);
		}
		return word;
	}

	/**
	 * The term with each word (but ignorable ones) replaced by its likeliest dictionary lemma.
	 */
	public String lemmatiseFromDictionary(String term) {
		StringBuilder lemmatised = new StringBuilder();
		for (String word : term.split(" ")) {
			lemmatised.append(lemmatised.length() > 0 ? " " : "");
			lemmatised.append(word.isEmpty() || dictionary.isIgnorableComponent(word) ? word : dictionary.getLemma(word));
		}
		return lemmatised.toString();
	}

	/**
	 * The term with each word replaced by its base in the loaded corpus links, else by its
	 * dictionary lemma.
	 */
	public String lemmatiseFromCorpusOrDictionary(String term) {
		StringBuilder lemmatised = new StringBuilder();
		for (String word : term.split(" ")) {
			lemmatised.append(lemmatised.length() > 0 ? " " : "");
			lemmatised.append(word2base.containsKey(word) ? follow(word2base, word) : lemmatiseFromDictionary(word));
		}
		return lemmatised.toString();
	}
}
