package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene.NounAndOriginalCompound;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * One language's lexical knowledge: how terms split into components, which words are known (go
 * words), ignorable or first names, and the morphology (lemmas, stems, roots, inflected variants,
 * verbs).
 * <p>
 * It is read from plain UTF-8 text files on the classpath, in <code>grouping/&lt;lang&gt;/</code>
 * next to this class, one entry a line, columns separated by tabs, '#' starting a comment line. A
 * missing file is an empty list:
 * <ul>
 * <li><code>lexicon.txt</code>: known words, each with the class of its paradigm (none: any);</li>
 * <li><code>paradigms.txt</code>: class, then the endings of its forms in generation order ("0" the
 * empty ending, "=" marks the lemma's ending, else the first; "¨" umlauts the stem; "#" needs a stem
 * ending with a consonant);</li>
 * <li><code>lemmas.txt</code> (form, lemma), <code>roots.txt</code> (word, its roots),
 * <code>identity.txt</code> (endings never deinflected);</li>
 * <li><code>ignorables.txt</code> (words, or '*' wildcards), <code>elisions.txt</code> (elided
 * articles as "d'", clitics as "'s"), <code>linkmorphemes.txt</code>, <code>suffixes.txt</code>;</li>
 * <li><code>gowords.txt</code> (go words, and go suffixes as "*suffix", read by loadGoWords),
 * <code>firstnames.txt</code> (read by loadFirstNames), <code>verbs.txt</code> (a BNC verb and its
 * forms a line), <code>adjectives.txt</code> (BNC adjectives).</li>
 * </ul>
 * A user resource is an SPSSML file whose lexGroups of role OPTIONAL_ELEMENTS hold ignorable words
 * and of role FUZZY_EXCLUDES words never linked by spelling correction (a term and its "l").
 */
public class Dictionary {

	private static final Logger logger = Logger.getLogger(Dictionary.class);

	/** Where in a term an ignorable component is dropped. */
	public enum ComponentPosition {
		ANYWHERE, NOT_LAST
	}

	/** A word of a term, or a run of separators between two words. */
	public static class Token {
		public final String text;
		public final boolean isSeparator;

		Token(String text, boolean isSeparator) {
			this.text = text;
			this.isSeparator = isSeparator;
		}

		@Override
		public String toString() {
			return isSeparator ? "[" + text + "]" : text;
		}
	}

	/** The endings of one paradigm's forms, in generation order. */
	private static class Paradigm {
		String className;
		String[] endings;
		boolean[] umlaut;
		boolean[] afterConsonant;
		int lemmaIndex = 0;

		String form(String stem, int i) {
			return (umlaut[i] ? umlaut(stem) : stem) + endings[i];
		}
	}

	/** A reading of a word as the i-th form of a paradigm. */
	private static class Reading {
		Paradigm paradigm;
		int index;
		String stem;
		String lemma;
		boolean confirmed;
		int order;

		String form(int i) {
			return paradigm.form(stem, i);
		}

		boolean isIdentity() {
			return index == paradigm.lemmaIndex;
		}
	}

	/**
	 * Known readings first, then the longest ending, then the word as its own lemma, then the
	 * paradigm's order.
	 */
	private static final Comparator<Reading> BY_LIKELIHOOD = new Comparator<Reading>() {
		public int compare(Reading r1, Reading r2) {
			if (r1.confirmed != r2.confirmed) {
				return r1.confirmed ? -1 : 1;
			}
			int val = r2.paradigm.endings[r2.index].length() - r1.paradigm.endings[r1.index].length();
			if (val == 0 && r1.isIdentity() != r2.isIdentity()) {
				return r1.isIdentity() ? -1 : 1;
			}
			return val != 0 ? val : r1.order - r2.order;
		}
	};

	private static final String VOWELS = "aeiouy";

	/** Set to make identity rules keep a word ending with one of them as its own lemma. */
	public boolean APPLY_IDENTITY_RULES_WHEN_LEMMATISING = false;

	/** Inflected ending to remove, endings to add to get the base form. */
	Map<String, List<String>> remove2add_HAS_BASE = new HashMap<String, List<String>>();

	ComponentPosition m_ignorableComponentPosition = ComponentPosition.ANYWHERE;

	private Language language;
	private boolean headInitial;
	/** Known word to its paradigm class, "" for any. */
	private Map<String, String> lexicon = new HashMap<String, String>();
	private Set<String> foldedGoWords = new HashSet<String>();
	private List<String> goSuffixes = new ArrayList<String>();
	private Pattern goSuffixRegex = null;
	private Pattern foldedGoSuffixRegex = null;
	private List<Paradigm> paradigms = new ArrayList<Paradigm>();
	private Map<String, String> lemmaExceptions = new HashMap<String, String>();
	private Map<String, Set<String>> roots = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> derivedFrom = new HashMap<String, Set<String>>();
	private List<String> identityRules = new ArrayList<String>();
	private Set<String> ignorables = new HashSet<String>();
	private int ignorableWildcardsSize = -1;
	private Set<String> ignorableWildcardsSource = null;
	private Pattern ignorableWildcards = null;
	private List<String> elisions = new ArrayList<String>();
	private Set<String> linkMorphemes = new HashSet<String>();
	private Set<String> suffixes = new HashSet<String>();
	private Set<String> firstNames = new HashSet<String>();
	private Map<String, String> verbs = new HashMap<String, String>();
	private Set<String> adjectives = new HashSet<String>();
	private Collection<String> userOptionalElements = new ArrayList<String>();
	private Collection<String> fuzzyExcludes = null;
	private Pattern groupingWordSeparatorRegex = Pattern.compile("[\\s\\-/]+");
	private Pattern variationRuleWordSeparatorRegex = Pattern.compile("[\\s\\-/]+");

	/**
	 * Reads the language's resources.
	 */
	public Dictionary(Language language) throws GrouperException {
		this.language = language;
		headInitial = language == Language.fr || language == Language.it || language == Language.es
				|| language == Language.pt;
		for (String[] line : readResource("paradigms")) {
			Paradigm p = new Paradigm();
			p.className = line[0];
			String[] endings = line[1].split(" ");
			p.endings = new String[endings.length];
			p.umlaut = new boolean[endings.length];
			p.afterConsonant = new boolean[endings.length];
			for (int i = 0; i < endings.length; i++) {
				String ending = endings[i];
				if (ending.startsWith("=")) {
					p.lemmaIndex = i;
					ending = ending.substring(1);
				}
				if (ending.startsWith("#")) {
					p.afterConsonant[i] = true;
					ending = ending.substring(1);
				}
				if (ending.startsWith("\u00a8")) {
					p.umlaut[i] = true;
					ending = ending.substring(1);
				}
				p.endings[i] = ending.equals("0") ? "" : ending;
			}
			paradigms.add(p);
			for (int i = 0; i < endings.length; i++) {
				if (i != p.lemmaIndex) {
					addToList(remove2add_HAS_BASE, p.endings[i], p.endings[p.lemmaIndex]);
				}
			}
		}
		for (String[] line : readResource("lexicon")) {
			addGoWord(line[0], line.length > 1 ? line[1] : "");
		}
		for (String[] line : readResource("lemmas")) {
			lemmaExceptions.put(line[0], line[1]);
		}
		for (String[] line : readResource("roots")) {
			for (String root : line[1].split(" ")) {
				addToSet(roots, line[0], root);
				addToSet(derivedFrom, root, line[0]);
			}
		}
		for (String[] line : readResource("identity")) {
			identityRules.add(line[0]);
		}
		for (String[] line : readResource("ignorables")) {
			ignorables.add(line[0]);
		}
		for (String[] line : readResource("elisions")) {
			elisions.add(line[0]);
		}
		for (String[] line : readResource("linkmorphemes")) {
			linkMorphemes.add(line[0]);
		}
		for (String[] line : readResource("suffixes")) {
			suffixes.add(line[0]);
		}
		for (String[] line : readResource("verbs")) {
			String[] forms = line[0].split(" ");
			for (String form : forms) {
				verbs.put(form, forms[0]);
			}
		}
		for (String[] line : readResource("adjectives")) {
			adjectives.add(line[0]);
		}
	}

	private static void addToList(Map<String, List<String>> map, String key, String value) {
		List<String> values = map.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			map.put(key, values);
		}
		if (!values.contains(value)) {
			values.add(value);
		}
	}

	private static void addToSet(Map<String, Set<String>> map, String key, String value) {
		Set<String> values = map.get(key);
		if (values == null) {
			values = new LinkedHashSet<String>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The lines of one of the language's resource files, split at tabs; empty if there is none.
	 */
	private List<String[]> readResource(String kind) throws GrouperException {
		List<String[]> lines = new ArrayList<String[]>();
		InputStream in = Dictionary.class.getResourceAsStream(language.name() + "/" + kind + ".txt");
		if (in == null) {
			return lines;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					lines.add(line.split("\t"));
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new GrouperException("Cannot read the " + kind + " resource of language " + language, e);
		}
		return lines;
	}

	private void addGoWord(String word, String className) {
		if (!lexicon.containsKey(word) || !className.isEmpty()) {
			lexicon.put(word, className);
		}
		foldedGoWords.add(fold(word));
	}

	/**
	 * Loads the go words and go suffixes of the language.
	 */
	public void loadGoWords() throws GrouperException {
		for (String[] line : readResource("gowords")) {
			if (line[0].startsWith("*")) {
				addGoSuffix(line[0]);
			} else {
				addGoWord(line[0], "");
			}
		}
		compileGoSuffixes();
	}

	/**
	 * Loads the first names of the language, used to group person names.
	 */
	public void loadFirstNames() throws GrouperException {
		for (String[] line : readResource("firstnames")) {
			firstNames.add(line[0]);
		}
	}

	/**
	 * True if the word is a known first name (see loadFirstNames).
	 */
	public boolean isFirstName(String word) {
		return firstNames.contains(word);
	}

	/**
	 * Loads the optional elements (ignorable words) and fuzzy excludes of a user resource SPSSML
	 * file. An empty path or a missing file loads nothing.
	 */
	public void loadUserResourceFromSpssml(String path) throws GrouperException {
		if (path == null || path.isEmpty() || !new File(path).isFile()) {
			logger.warn("No user resource file: " + path);
			return;
		}
		SPSSMLRawBean spssml;
		try {
			InputStream in = new FileInputStream(path);
			try {
				spssml = SPSSMLUtils.loadSPSSML(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new GrouperException("Cannot read user resource " + path, e);
		} catch (SPSSMLHelperException e) {
			throw new GrouperException("Cannot read user resource " + path, e);
		}
		for (SPSSMLTextModelBean textModel : spssml.getTextModels()) {
			for (SPSSMLLexGroupBean lexGroup : textModel.getLexGroups()) {
				for (SPSSMLTermBean tm : lexGroup.getTms()) {
					String form = tm.getF().toLowerCase();
					if (lexGroup.getRole().equals("OPTIONAL_ELEMENTS")) {
						userOptionalElements.add(form);
						ignorables.add(form);
					} else if (lexGroup.getRole().equals("FUZZY_EXCLUDES")) {
						if (fuzzyExcludes == null) {
							fuzzyExcludes = new HashSet<String>();
						}
						fuzzyExcludes.add(form);
						if (tm.getL() != null) {
							fuzzyExcludes.add(tm.getL().getF().toLowerCase());
						}
					}
				}
			}
		}
	}

	/** The optional elements of the user resources (empty if none). */
	public Collection<String> getUserOptionalElements() {
		return userOptionalElements;
	}

	/** The words of the user resources never to link by spelling correction; null if none loaded. */
	public Collection<String> getFuzzyExcludes() {
		return fuzzyExcludes;
	}

	// ---------------------------------------------------------------- components and tokens

	/**
	 * Sets the regular expression that splits a term into components for grouping.
	 */
	public void buildAndCompileGroupingWordSeparatorRegex(String regex) {
		groupingWordSeparatorRegex = Pattern.compile(regex);
	}

	/** The separator of the words of a variation (synonym) rule: whitespace, hyphens, slashes. */
	public Pattern getVariationRuleWordSeparatorRegex() {
		return variationRuleWordSeparatorRegex;
	}

	/**
	 * The lower-case components of a term, without elided articles, clitics ('s) and ignorable
	 * words; empty for null.
	 */
	public List<String> componentize(String term, boolean stripDiacritics) {
		return componentize(term, groupingWordSeparatorRegex, getIgnorableWildcards(), m_ignorableComponentPosition,
				ignorables, stripDiacritics);
	}

	/**
	 * The lower-case components of a term split by a separator, without elided articles and clitics,
	 * dropping the ignorable words (listed, or matching the wildcard pattern if not null) at the
	 * given position.
	 */
	public List<String> componentize(String term, Pattern separator, Pattern ignorableWildcardRegex,
			ComponentPosition ignorablePosition, Set<String> ignorableWords, boolean stripDiacritics) {
		List<String> components = new ArrayList<String>();
		if (term == null) {
			return components;
		}
		List<String> words = new ArrayList<String>();
		for (String word : separator.split(term.toLowerCase().trim())) {
			word = removeElisions(word);
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			boolean ignorable = ignorableWords.contains(word)
					|| (ignorableWildcardRegex != null && ignorableWildcardRegex.matcher(word).matches());
			if (!ignorable || (ignorablePosition == ComponentPosition.NOT_LAST && i == words.size() - 1)) {
				components.add(stripDiacritics ? stripDiacritics(word) : word);
			}
		}
		return components;
	}

	private String removeElisions(String word) {
		String plain = word.replace('\u2019', '\'');
		for (String elision : elisions) {
			if (elision.endsWith("'") && plain.startsWith(elision)) {
				return word.substring(elision.length());
			}
			if (elision.startsWith("'") && plain.endsWith(elision)) {
				return word.substring(0, word.length() - elision.length());
			}
		}
		return word;
	}

	private boolean startsWithElision(String word) {
		String plain = word.replace('\u2019', '\'');
		for (String elision : elisions) {
			if (elision.endsWith("'") && plain.startsWith(elision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The separator runs of a term, in order (a zero-width split gives "").
	 */
	public List<String> getSeparators(String term, Pattern separator) {
		List<String> separators = new ArrayList<String>();
		Matcher m = separator.matcher(term);
		while (m.find()) {
			separators.add(m.group());
		}
		return separators;
	}

	/**
	 * The words and separator runs of a term, in order; a zero-width split gives no token.
	 */
	public List<Token> tokenizeWithSeparators(String term, Pattern separator, boolean stripDiacritics) {
		List<Token> tokens = new ArrayList<Token>();
		Matcher m = separator.matcher(term);
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				String word = term.substring(last, m.start());
				tokens.add(new Token(stripDiacritics ? stripDiacritics(word) : word, false));
			}
			if (m.end() > m.start()) {
				tokens.add(new Token(m.group(), true));
			}
			last = m.end();
		}
		if (last < term.length()) {
			String word = term.substring(last);
			tokens.add(new Token(stripDiacritics ? stripDiacritics(word) : word, false));
		}
		return tokens;
	}

	/**
	 * The ignorable words: plain words, or patterns with '*' for any characters. Changes to this
	 * set apply at once.
	 */
	public Set<String> getIgnorableComponents() {
		return ignorables;
	}

	/** True if the component is an ignorable word or matches an ignorable pattern. */
	public boolean isIgnorableComponent(String component) {
		Pattern wildcards = getIgnorableWildcards();
		return ignorables.contains(component) || (wildcards != null && wildcards.matcher(component).matches());
	}

	/** The ignorable patterns as one regular expression, rebuilt when the set has changed. */
	private Pattern getIgnorableWildcards() {
		if (ignorableWildcardsSize != ignorables.size() || !ignorables.equals(ignorableWildcardsSource)) {
			StringBuilder sb = new StringBuilder();
			for (String ignorable : ignorables) {
				if (ignorable.contains("*")) {
					StringBuilder regex = new StringBuilder();
					for (String part : ignorable.split("\\*", -1)) {
						regex.append(regex.length() > 0 || part.isEmpty() ? ".*" : "").append(part.isEmpty() ? "" : Pattern.quote(part));
					}
					sb.append(sb.length() > 0 ? "|" : "").append("(?:").append(regex).append(")");
				}
			}
			ignorableWildcards = sb.length() > 0 ? Pattern.compile(sb.toString()) : null;
			ignorableWildcardsSize = ignorables.size();
			ignorableWildcardsSource = new HashSet<String>(ignorables);
		}
		return ignorableWildcards;
	}

	/**
	 * The word without diacritics (ß as ss, œ and æ as oe and ae).
	 */
	public String stripDiacritics(String word) {
		return MorphoUtils.stripDiacritics(word.replace("\u00df", "ss").replace("\u0153", "oe").replace("\u00e6", "ae"));
	}

	/** Lower case, German umlauts as ae, oe, ue, other diacritics stripped. */
	private String fold(String word) {
		return stripDiacritics(word.toLowerCase().replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue"));
	}

	// ---------------------------------------------------------------- go words

	/**
	 * Adds a go suffix such as "*möglichkeit": a word ending with it is a go word (after
	 * compileGoSuffixes).
	 */
	public void addGoSuffix(String pattern) {
		goSuffixes.add(pattern.startsWith("*") ? pattern.substring(1) : pattern);
	}

	/**
	 * Makes the go suffixes added so far apply.
	 */
	public void compileGoSuffixes() {
		StringBuilder strict = new StringBuilder();
		StringBuilder folded = new StringBuilder();
		for (String suffix : goSuffixes) {
			strict.append(strict.length() > 0 ? "|" : "").append(Pattern.quote(suffix));
			folded.append(folded.length() > 0 ? "|" : "").append(Pattern.quote(fold(suffix)));
		}
		goSuffixRegex = goSuffixes.isEmpty() ? null : Pattern.compile(".*(?:" + strict + ")");
		foldedGoSuffixRegex = goSuffixes.isEmpty() ? null : Pattern.compile(".*(?:" + folded + ")");
	}

	/**
	 * True if the word is known, ignoring case and diacritics, umlauts also written ae, oe, ue and ß
	 * as ss.
	 */
	public boolean isGoWord(String word) {
		String folded = fold(word);
		return foldedGoWords.contains(folded)
				|| (foldedGoSuffixRegex != null && foldedGoSuffixRegex.matcher(folded).matches());
	}

	/**
	 * True if the word is known as it is written.
	 */
	public boolean isGoWordStrict(String word) {
		return lexicon.containsKey(word) || (goSuffixRegex != null && goSuffixRegex.matcher(word).matches());
	}

	/** True if the word is a derivational suffix of the language. */
	public boolean isSuffix(String word) {
		return suffixes.contains(word);
	}

	/** True if the word may not be a component of a compound (an ignorable word). */
	public boolean isUnusableComponent(String word) {
		return isIgnorableComponent(word);
	}

	/** The link morphemes that may join two components of a compound (German s, n...). */
	public Set<String> getLinkMorphemes() {
		return linkMorphemes;
	}

	// ---------------------------------------------------------------- morphology

	/**
	 * The paradigm class of a known word, or of the known word a compound ends with; null if
	 * unknown.
	 */
	private String classOf(String word) {
		String className = lexicon.get(word);
		if (className == null && !linkMorphemes.isEmpty()) {
			for (int i = 3; i <= word.length() - 3; i++) {
				className = lexicon.get(word.substring(i));
				if (className != null) {
					break;
				}
			}
		}
		return className;
	}

	/**
	 * Every reading of the word as a form of a paradigm, the likeliest first.
	 */
	private List<Reading> getReadings(String word) {
		List<Reading> readings = new ArrayList<Reading>();
		boolean identity = false;
		if (APPLY_IDENTITY_RULES_WHEN_LEMMATISING) {
			for (String rule : identityRules) {
				identity |= word.endsWith(rule);
			}
		}
		for (Paradigm p : paradigms) {
			for (int i = 0; i < p.endings.length; i++) {
				if (!word.endsWith(p.endings[i])) {
					continue;
				}
				String stem = word.substring(0, word.length() - p.endings[i].length());
				if (p.umlaut[i]) {
					stem = deUmlaut(stem);
				}
				if (stem == null || (p.afterConsonant[i] && (stem.isEmpty() || isVowel(stem.charAt(stem.length() - 1))))) {
					continue;
				}
				Reading r = new Reading();
				r.paradigm = p;
				r.index = i;
				r.stem = stem;
				r.lemma = p.form(stem, p.lemmaIndex);
				String className = classOf(r.lemma);
				r.confirmed = className != null && (className.isEmpty() || className.equals(p.className));
				r.order = readings.size();
				if ((stem.length() >= 2 || ((r.confirmed || p.afterConsonant[i]) && !stem.isEmpty()))
						&& (!identity || r.lemma.equals(word))) {
					readings.add(r);
				}
			}
		}
		Collections.sort(readings, BY_LIKELIHOOD);
		return readings;
	}

	private static boolean isVowel(char c) {
		return VOWELS.indexOf(c) >= 0;
	}

	/** The stem with its last a, o, u (au) umlauted. */
	private static String umlaut(String stem) {
		for (int i = stem.length() - 1; i >= 0; i--) {
			int vowel = "aou".indexOf(stem.charAt(i));
			if (vowel >= 0) {
				if (vowel == 2 && i > 0 && stem.charAt(i - 1) == 'a') {
					i--;
					vowel = 0;
				}
				return stem.substring(0, i) + "\u00e4\u00f6\u00fc".charAt(vowel) + stem.substring(i + 1);
			}
		}
		return stem;
	}

	/** The stem with its last umlaut undone; null if it has none. */
	private static String deUmlaut(String stem) {
		for (int i = stem.length() - 1; i >= 0; i--) {
			int vowel = "\u00e4\u00f6\u00fc".indexOf(stem.charAt(i));
			if (vowel >= 0) {
				return stem.substring(0, i) + "aou".charAt(vowel) + stem.substring(i + 1);
			}
		}
		return null;
	}

	/**
	 * The possible lemmas of a word, the likeliest first (the word itself when nothing else fits).
	 */
	public List<String> getLemmaList(String word) {
		Set<String> lemmas = new LinkedHashSet<String>();
		String exception = lemmaExceptions.get(word);
		if (exception != null) {
			lemmas.add(exception);
		}
		for (Reading r : getReadings(word)) {
			lemmas.add(r.lemma);
		}
		if (lemmas.isEmpty()) {
			lemmas.add(word);
		}
		return new ArrayList<String>(lemmas);
	}

	/** The possible lemmas of a word, the likeliest first. */
	public Set<String> getLemmas(String word) {
		return new LinkedHashSet<String>(getLemmaList(word));
	}

	/** The likeliest lemma of a word. */
	public String getLemma(String word) {
		return getLemmaList(word).get(0);
	}

	/**
	 * The word without its likeliest inflectional ending.
	 */
	public String getStem(String word) {
		List<Reading> readings = getReadings(word);
		return readings.isEmpty() ? word : readings.get(0).stem;
	}

	/**
	 * The inflected forms of the likeliest paradigm of a word (or multiword component), in
	 * generation order, without the word itself unless nothing else is generated.
	 */
	public Set<String> generateVariantComponents(String component) {
		Set<String> variants = new LinkedHashSet<String>();
		List<Reading> readings = getReadings(component);
		if (!readings.isEmpty() && Character.isLetter(component.charAt(component.length() - 1))) {
			Reading r = readings.get(0);
			for (int i = 0; i < r.paradigm.endings.length; i++) {
				variants.add(r.form(i));
			}
		}
		variants.remove(component);
		if (variants.isEmpty()) {
			variants.add(component);
		}
		return variants;
	}

	/**
	 * The inflected forms of a term, sorted, without the term itself unless nothing else is
	 * generated. The head is inflected (the last word in English, German, Dutch, before a
	 * preposition or elided article if any; else the first word), with the adjectives agreeing with
	 * it (the other parts of a hyphenated head; in French, Italian, Spanish, Portuguese the known
	 * adjectives after the head). An unknown head takes every paradigm its ending fits. In English
	 * "X of Y" also gives "Y X" and its forms.
	 */
	public Set<String> generateVariantTerms(String term) {
		Set<String> variants = new TreeSet<String>();
		addVariantTerms(term, variants);
		if (language == Language.en) {
			List<String> words = new ArrayList<String>(Arrays.asList(term.split(" ")));
			int of = words.indexOf("of");
			if (of > 0 && of < words.size() - 1) {
				List<String> after = new ArrayList<String>(words.subList(of + 1, words.size()));
				while (after.size() > 1 && isIgnorableComponent(after.get(0))) {
					after.remove(0);
				}
				after.addAll(words.subList(0, of));
				String reordered = StringUtil.join(after.toArray(new String[after.size()]), " ");
				variants.add(reordered);
				addVariantTerms(reordered, variants);
			}
		}
		variants.remove(term);
		if (variants.isEmpty()) {
			variants.add(term);
		}
		return variants;
	}

	private void addVariantTerms(String term, Set<String> variants) {
		String[] words = term.split(" ");
		int head = headInitial ? 0 : words.length;
		if (!headInitial) {
			for (int i = 0; i < words.length; i++) {
				if (isIgnorableComponent(words[i]) || startsWithElision(words[i])) {
					head = i;
					break;
				}
			}
			head--;
		}
		if (head < 0 || words[head].isEmpty() || !Character.isLetter(words[head].charAt(words[head].length() - 1))) {
			return;
		}
		// the inflected parts: those of the head word (hyphenated), then the agreeing words
		String[] parts = words[head].split("-");
		List<Reading> agreeing = new ArrayList<Reading>();
		for (int i = 0; i < parts.length - 1; i++) {
			agreeing.add(getAdjectiveReading(parts[i]));
		}
		int lastAgreeing = head;
		while (headInitial && lastAgreeing + 1 < words.length && getAdjectiveReading(words[lastAgreeing + 1]) != null) {
			lastAgreeing++;
			agreeing.add(getAdjectiveReading(words[lastAgreeing]));
		}
		List<Reading> readings = getReadings(parts[parts.length - 1]);
		List<Reading> headReadings = new ArrayList<Reading>();
		for (Reading r : readings) {
			if (readings.get(0).confirmed ? r == readings.get(0) : r.paradigm.endings[r.index].length() > 0) {
				headReadings.add(r);
			}
		}
		if (headReadings.isEmpty() && !readings.isEmpty()) {
			headReadings.add(readings.get(0));
		}
		for (Reading r : headReadings) {
			for (int j = 0; j < r.paradigm.endings.length; j++) {
				int shift = j - r.index;
				String[] newParts = parts.clone();
				newParts[parts.length - 1] = r.form(j);
				String[] newWords = words.clone();
				for (int i = 0; i < agreeing.size(); i++) {
					Reading a = agreeing.get(i);
					String form = a == null || a.index + shift < 0 || a.index + shift >= a.paradigm.endings.length ? null : a.form(a.index + shift);
					if (form != null && i < parts.length - 1) {
						newParts[i] = form;
					} else if (form != null) {
						newWords[head + 1 + i - (parts.length - 1)] = form;
					}
				}
				newWords[head] = StringUtil.join(newParts, "-");
				variants.add(StringUtil.join(newWords, " "));
			}
		}
	}

	/** The likeliest reading of a known adjective (of a class starting with A), else null. */
	private Reading getAdjectiveReading(String word) {
		List<Reading> readings = getReadings(word);
		if (!readings.isEmpty() && readings.get(0).confirmed && readings.get(0).paradigm.className.startsWith("A")) {
			return readings.get(0);
		}
		return null;
	}

	/**
	 * The identity rules: endings of words that are their own lemma.
	 */
	public List<String> getDeinflectionIdentityRules() {
		return identityRules;
	}

	/**
	 * The words a word derives from (from the root table, for the word, its lemma or, in a compound,
	 * its last component), in table order.
	 */
	public Set<String> getRoots(String word) {
		Set<String> wordRoots = roots.get(word);
		if (wordRoots == null) {
			wordRoots = roots.get(getLemma(word));
		}
		if (wordRoots == null && !linkMorphemes.isEmpty()) {
			for (int i = 3; i <= word.length() - 3 && wordRoots == null; i++) {
				Set<String> tailRoots = roots.get(word.substring(i));
				if (tailRoots != null) {
					wordRoots = new LinkedHashSet<String>();
					for (String root : tailRoots) {
						wordRoots.add(word.substring(0, i) + root);
					}
				}
			}
		}
		return wordRoots == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(wordRoots);
	}

	/** The roots of a word as a list (see getRoots). */
	public List<String> getRootList(String word) {
		return new ArrayList<String>(getRoots(word));
	}

	/** The words of the root table derived from a word. */
	public Set<String> getDerivedFrom(String word) {
		Set<String> derived = derivedFrom.get(word);
		return derived == null ? new LinkedHashSet<String>() : derived;
	}

	/** Prints the root table, root by root. */
	public void printDerivedFrom() {
		for (Map.Entry<String, Set<String>> entry : derivedFrom.entrySet()) {
			System.out.println(entry.getKey() + " <= " + entry.getValue());
		}
	}

	// ---------------------------------------------------------------- parts of speech

	/** The BNC verb forms, each with its base verb. */
	public Map<String, String> getBNCVerbSet() {
		return verbs;
	}

	/** True if the word is a BNC verb form. */
	public boolean isVerbBNC(String word) {
		return verbs.containsKey(word);
	}

	/** True if the word is a BNC adjective. */
	public boolean isAdjBNC(String word) {
		return adjectives.contains(word);
	}

	/** True if the word reads as a form of a known noun. */
	public boolean isNoun(String word) {
		for (Reading r : getReadings(word)) {
			if (r.confirmed && r.paradigm.className.startsWith("N")) {
				return true;
			}
		}
		return false;
	}

	/** True if the word is no known word, verb or adjective, nor a form of one. */
	public boolean isUnknown(String word) {
		if (lexicon.containsKey(word) || isVerbBNC(word) || isAdjBNC(word)) {
			return false;
		}
		for (Reading r : getReadings(word)) {
			if (r.confirmed) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The base verbs of a word: its own if it is a verb form, else those of its roots.
	 */
	public List<String> getVerbRootList(String word) {
		Set<String> verbRoots = new LinkedHashSet<String>();
		if (verbs.containsKey(word)) {
			verbRoots.add(verbs.get(word));
		} else {
			for (String root : getRoots(word)) {
				if (verbs.containsKey(root)) {
					verbRoots.add(verbs.get(root));
				}
			}
		}
		return new ArrayList<String>(verbRoots);
	}

	/**
	 * For each component of a lead term that derives from a verb ("analysis" in "survival
	 * analysis"), maps every form of the verb to the other components as target noun, and to the
	 * lead term itself if alsoIncludeSourceNoun.
	 */
	public void buildVerbsMapFromCompoundNouns(boolean alsoIncludeSourceNoun,
			Map<String, Set<NounAndOriginalCompound>> verb2nouns, String leadTermForm) {
		List<String> components = componentize(leadTermForm, false);
		for (int i = 0; i < components.size(); i++) {
			List<String> verbRoots = getVerbRootList(components.get(i));
			if (verbRoots.isEmpty()) {
				continue;
			}
			List<String> others = new ArrayList<String>(components);
			others.remove(i);
			for (Map.Entry<String, String> verbForm : verbs.entrySet()) {
				if (verbForm.getValue().equals(verbRoots.get(0))) {
					Set<NounAndOriginalCompound> nouns = verb2nouns.get(verbForm.getKey());
					if (nouns == null) {
						nouns = new HashSet<NounAndOriginalCompound>();
						verb2nouns.put(verbForm.getKey(), nouns);
					}
					if (!others.isEmpty()) {
						nouns.add(new NounAndOriginalCompound(StringUtil.join(others.toArray(new String[others.size()]), " "), leadTermForm));
					}
					if (alsoIncludeSourceNoun) {
						nouns.add(new NounAndOriginalCompound(leadTermForm, leadTermForm));
					}
				}
			}
		}
	}
}
