package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.RuleMatcher;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Scores the text of one new document against a model: the repository of the scoring parameter,
 * which holds an extraction (lead terms with their follow forms and types) and, for a category
 * model, a category store.
 * <p>
 * No extraction engine runs on the new text: the concepts found in it are the model's known
 * concepts, a lead term or one of its follow forms written in the text (case and spacing aside,
 * longest first), each counted under its lead term. The descriptors of the categories are then
 * evaluated with the RuleMatcher on these lead terms and their types, as in the scoring of the
 * model's own documents. As no text link analysis runs either, a TL descriptor (or the TL part of
 * a rule) never matches and the records carry no TL matches. A text holding no known concept
 * gives no record.
 * <p>
 * Categories are known by their code, or their UID if they have none. A concept model gives one
 * record per selected concept found; a category model one record per selected category matched;
 * interactive scoring takes every category and adds, after each category record, one record per
 * descriptor matched.
 */
public class SPSSTextScorer {

	private static final Logger logger = Logger.getLogger(SPSSTextScorer.class);

	/** The words of a text: runs of letters and digits. */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	protected SPSSScoringParameter scoringParameter = null;
	protected String inputPath = null;
	protected String inputEncoding = "UTF-8";
	protected String outputPath = null;
	protected int nbMaxRecords = Integer.MAX_VALUE;
	protected int startDocs = 0;
	protected int refreshRate = 100;
	/** Record numbers (as strings) not to score. */
	protected Set<String> DocsToSkip = new HashSet<String>();
	/** "none" reads the records without scoring them. */
	protected String score = "all";
	/** "text" also writes the document text and the matches of interactive scoring. */
	protected String mode = "text";

	private RuleMatcher ruleMatcher = new RuleMatcher();
	/** Lead and follow forms of the model to their lead term; null until the model is read. */
	private Map<String, String> formToLeadTerm = null;
	private Map<String, String> leadTermToType = new HashMap<String, String>();
	private int maxWordsPerForm = 0;
	/** The scored categories with their parsed descriptors, in tree order. */
	private Map<CategoryInfo, List<DescriptorExpr>> categories = new LinkedHashMap<CategoryInfo, List<DescriptorExpr>>();

	public SPSSTextScorer() {
	}

	public SPSSTextScorer(SPSSScoringParameter scoringParameter) {
		this.scoringParameter = scoringParameter;
	}

	/** Sets the maximum number of input records read. */
	public void setNbMaxDocs(int nbMaxDocs) {
		this.nbMaxRecords = nbMaxDocs;
	}

	/** @return the output CSV file, null for none. */
	public String getOutputPath() {
		return outputPath;
	}

	/** @return the model scoring parameters. */
	public SPSSScoringParameter getScoringParameter() {
		return scoringParameter;
	}

	/**
	 * Scores one document; the model is read on the first call.
	 *
	 * @param docId		document id (not used by the scoring).
	 * @param docText		document text.
	 * @param docLanguage	document language (the model's language is assumed).
	 * @return the records of the matched targets.
	 * @throws IllegalStateException if the model cannot be read.
	 */
	public ScoreResult scoreSystemTOneDocument(String docId, String docText, String docLanguage) {
		if (formToLeadTerm == null) {
			try {
				readModel();
			} catch (StorageException e) {
				throw new IllegalStateException("Unable to read the model " + scoringParameter.getModelPath(), e);
			} catch (DescriptorParseException e) {
				throw new IllegalStateException("Unable to read the model " + scoringParameter.getModelPath(), e);
			}
		}
		List<ScoreRecord> records = new ArrayList<ScoreRecord>();
		Map<String, Integer> nbOccs = findConcepts(docText);
		if (nbOccs.isEmpty()) {
			return new ScoreResult(records);
		}
		boolean interactive = scoringParameter.isInteractiveScoring();
		if (scoringParameter.isConceptModel() && !interactive) {
			for (String leadTerm : nbOccs.keySet()) {
				if (scoringParameter.getSelectedCategoriesCodes().containsKey(leadTerm)) {
					records.add(new ScoreRecord(false, leadTerm, leadTerm, nbOccs.get(leadTerm),
							new ArrayList<String>(Collections.singletonList(leadTerm)), leadTermToType.get(leadTerm)));
				}
			}
			return new ScoreResult(records);
		}
		Set<String> types = new HashSet<String>();
		for (String leadTerm : nbOccs.keySet()) {
			types.add(leadTermToType.get(leadTerm));
		}
		for (Map.Entry<CategoryInfo, List<DescriptorExpr>> entry : categories.entrySet()) {
			CategoryInfo category = entry.getKey();
			Set<String> categoryMatches = new LinkedHashSet<String>();
			List<ScoreRecord> descriptorRecords = new ArrayList<ScoreRecord>();
			for (int i = 0; i < entry.getValue().size(); i++) {
				DescriptorExpr descriptor = entry.getValue().get(i);
				if (ruleMatcher.isSatisfiedBy(descriptor, nbOccs.keySet(), types)) {
					ArrayList<String> matches = getConceptMatches(descriptor, nbOccs.keySet());
					categoryMatches.addAll(matches);
					descriptorRecords.add(new ScoreRecord(false, category.getDescriptors().get(i), category.getId(), countOccs(matches, nbOccs), matches, null));
				}
			}
			if (!descriptorRecords.isEmpty()) {
				records.add(new ScoreRecord(true, getCode(category), category.getId(), countOccs(categoryMatches, nbOccs),
						new ArrayList<String>(categoryMatches), null));
				if (interactive) {
					records.addAll(descriptorRecords);
				}
			}
		}
		return new ScoreResult(records);
	}

	/**
	 * Scores one document into output records for SPSS Modeler.
	 */
	public ModelerScoreResult scoreOneDocument(String docId, String docText, String docLanguage) {
		return new ModelerScoreResult(scoringParameter, scoreSystemTOneDocument(docId, docText, docLanguage));
	}

	/**
	 * Reads the known concepts of the model and, unless it is a concept model, the categories to
	 * score (all of them for interactive scoring, else the selected ones).
	 */
	private void readModel() throws StorageException, DescriptorParseException {
		Map<String, String> forms = new HashMap<String, String>();
		ExtractionReader extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(scoringParameter.getModelPath());
		extractionReader.open();
		try {
			for (Iterator<TermInfo> it = extractionReader.getLeadTermInfos(); it.hasNext();) {
				TermInfo leadTerm = it.next();
				leadTermToType.put(leadTerm.getForm(), leadTerm.getType());
				addForm(forms, leadTerm.getForm(), leadTerm.getForm());
				for (String followTerm : leadTerm.getFollowTerms()) {
					addForm(forms, followTerm, leadTerm.getForm());
				}
			}
		} finally {
			extractionReader.close();
		}
		logger.debug(leadTermToType.size() + " lead terms and " + forms.size() + " forms in the model");
		if (!scoringParameter.isConceptModel() || scoringParameter.isInteractiveScoring()) {
			CategoryReaderLucene categoryReader = new CategoryReaderLucene(scoringParameter.getModelPath());
			categoryReader.open();
			try {
				addCategoriesR(categoryReader.getCategoryTree(StorageManagerLucene.CATEGORY_INDEX.ROOT_CATEGORY_ID));
			} finally {
				categoryReader.close();
			}
		}
		formToLeadTerm = forms;
	}

	private void addForm(Map<String, String> forms, String form, String leadTerm) {
		forms.put(form, leadTerm);
		maxWordsPerForm = Math.max(maxWordsPerForm, findWords(form).size());
	}

	private void addCategoriesR(CategoryInfo category) throws DescriptorParseException {
		for (CategoryInfo subcat : category.getSubcats()) {
			if (scoringParameter.isInteractiveScoring() || scoringParameter.getSelectedCategoriesCodes().containsKey(getCode(subcat))) {
				List<DescriptorExpr> descriptors = new ArrayList<DescriptorExpr>();
				for (String descriptor : subcat.getDescriptors()) {
					descriptors.add(ruleMatcher.parser.parse(descriptor));
				}
				categories.put(subcat, descriptors);
			}
			addCategoriesR(subcat);
		}
	}

	private static String getCode(CategoryInfo category) {
		return (category.getCode() != null) ? category.getCode() : category.getId();
	}

	/** @return the start and end offsets of the words of the text. */
	private static List<int[]> findWords(String text) {
		List<int[]> words = new ArrayList<int[]>();
		Matcher matcher = WORD.matcher(text);
		while (matcher.find()) {
			words.add(new int[] { matcher.start(), matcher.end() });
		}
		return words;
	}

	/**
	 * @return the lead terms of the known concepts in the text, in text order, with their number
	 *         of occurrences. At each word the longest known form starting there is taken, and the
	 *         search goes on after it.
	 */
	private Map<String, Integer> findConcepts(String text) {
		Map<String, Integer> nbOccs = new LinkedHashMap<String, Integer>();
		List<int[]> words = findWords(text);
		int i = 0;
		while (i < words.size()) {
			int nbWords = Math.min(maxWordsPerForm, words.size() - i);
			for (; nbWords > 0; nbWords--) {
				String form = text.substring(words.get(i)[0], words.get(i + nbWords - 1)[1]).toLowerCase().replaceAll("\\s+", " ");
				String leadTerm = formToLeadTerm.get(form);
				if (leadTerm != null) {
					Integer nbOcc = nbOccs.get(leadTerm);
					nbOccs.put(leadTerm, (nbOcc == null) ? 1 : nbOcc + 1);
					break;
				}
			}
			i += Math.max(nbWords, 1);
		}
		return nbOccs;
	}

	/**
	 * @return the found lead terms that a term, wildcard or type of the descriptor, outside any
	 *         negation, matches.
	 */
	private ArrayList<String> getConceptMatches(DescriptorExpr descriptor, Set<String> leadTerms) {
		ArrayList<String> matches = new ArrayList<String>();
		List<DescriptorExpr> terms = descriptor.getTermsNonNegatedR(true);
		Collection<String> typeForms = descriptor.getTypeFormsNonNegatedR();
		for (String leadTerm : leadTerms) {
			boolean match = typeForms.contains("<" + leadTermToType.get(leadTerm) + ">");
			for (int i = 0; !match && i < terms.size(); i++) {
				match = ruleMatcher.isSatisfiedBy(terms.get(i), Collections.singleton(leadTerm), Collections.<String>emptySet());
			}
			if (match) {
				matches.add(leadTerm);
			}
		}
		return matches;
	}

	private static int countOccs(Collection<String> leadTerms, Map<String, Integer> nbOccs) {
		int count = 0;
		for (String leadTerm : leadTerms) {
			count += nbOccs.get(leadTerm);
		}
		return count;
	}
}
