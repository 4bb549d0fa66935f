package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene.TermWithOffsets;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;

/**
 * Builds the co-occurrence (HAS_COOC) links between the lead terms of a repository: two terms
 * co-occur when they are found in the same text unit (sentence by default).
 */
public class CoocBuilder_MR {

	private static final Logger logger = Logger.getLogger(CoocBuilder_MR.class);

	private String repository;

	CoocBuilderParams params = new CoocBuilderParams();

	public CoocBuilder_MR(String repository) {
		this.repository = repository;
	}

	/**
	 * Counts the text units holding each lead term (c1, c2) and each pair of lead terms (c12) in
	 * the leadterm index, then writes the links of the pairs with c12 >= the minimum support and
	 * value round(1000·c12²/(c1·c2)) >= the minimum value to the sorted_cooc_link index of the
	 * repository (replaced), by descending value.
	 */
	public void map() throws IOException, StorageException {
		StorageManagerLucene storage = new StorageManagerLucene();
		storage.setStoragePath(repository);
		ExtractionIndexReaderLucene leadTermReader = new ExtractionIndexReaderLucene(storage, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME);
		leadTermReader.open();

		Map<String, Integer> term2nbUnits = new HashMap<String, Integer>();
		Map<String, String> term2type = new HashMap<String, String>();
		// first term -> second term (in String order) -> number of units holding both
		Map<String, Map<String, Integer>> pair2nbUnits = new TreeMap<String, Map<String, Integer>>();
		BreakIterator breakIterator = null;
		if (params.eCoocTextUnit == TextUnit.SENTENCE) {
			breakIterator = BreakIterator.getSentenceInstance(params.getLanguage().getLocale());
		} else if (params.eCoocTextUnit != TextUnit.DOCUMENT) {
			breakIterator = ExtendedBreakIterator.getParagraphInstance();
		}

		try {
		DirectoryReader reader = leadTermReader.getReader();
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		for (int i = 0; i < reader.maxDoc(); i++) {
			if (liveDocs != null && !liveDocs.get(i)) {
				continue;
			}
			List<TermWithOffsets> occurrences = leadTermReader.buildTermPositionList(i);
			if (occurrences.isEmpty()) {
				continue;
			}
			if (breakIterator != null) {
				breakIterator.setText(reader.document(i).get(StorageManagerLucene.LEADTERM_INDEX.CONTENT_FIELD));
			}
			// occurrences come in text order: a new unit starts at the first one past the unit end
			TreeSet<String> unitTerms = new TreeSet<String>();
			int unitEnd = -1;
			for (TermWithOffsets occurrence : occurrences) {
				if (breakIterator != null && occurrence.startOffset >= unitEnd) {
					countUnit(unitTerms, term2nbUnits, pair2nbUnits);
					unitEnd = breakIterator.following(occurrence.startOffset);
				}
				unitTerms.add(occurrence.term);
				term2type.put(occurrence.term, occurrence.type);
			}
			countUnit(unitTerms, term2nbUnits, pair2nbUnits);
		}
		} finally {
			leadTermReader.close();
		}

		List<LinkInfo> links = new ArrayList<LinkInfo>();
		for (Map.Entry<String, Map<String, Integer>> first : pair2nbUnits.entrySet()) {
			String term1 = first.getKey();
			for (Map.Entry<String, Integer> second : first.getValue().entrySet()) {
				String term2 = second.getKey();
				int nbCooc = second.getValue();
				if (nbCooc < params.getiMinCoocSupport()) {
					continue;
				}
				int value = CoocExperiments.computeCoWordSimilarity(term2nbUnits.get(term1), term2nbUnits.get(term2), nbCooc);
				if (value >= params.getiMinCoocValue()) {
					links.add(new LinkInfo(term1, term2type.get(term1), LinkType.HAS_COOC, value, nbCooc, term2, term2type.get(term2)));
				}
			}
		}
		Collections.sort(links, CoocExperiments.BY_DESCENDING_VALUE);

		LinkWriterLucene linkWriter = new LinkWriterLucene(repository, StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME);
		linkWriter.open();
		try {
		for (LinkInfo link : links) {
			linkWriter.write(link);
		}
		} finally {
			linkWriter.close();
		}
		logger.info(links.size() + " co-occurrence links written for " + term2nbUnits.size() + " terms of " + repository);
	}

	/**
	 * Adds one text unit to the counts of its terms and of its pairs of terms, and empties it.
	 */
	private void countUnit(TreeSet<String> unitTerms, Map<String, Integer> term2nbUnits, Map<String, Map<String, Integer>> pair2nbUnits) {
		for (String term1 : unitTerms) {
			Integer nbUnits = term2nbUnits.get(term1);
			term2nbUnits.put(term1, (nbUnits == null) ? 1 : nbUnits + 1);
			for (String term2 : unitTerms.tailSet(term1, false)) {
				Map<String, Integer> term2nbCooc = pair2nbUnits.get(term1);
				if (term2nbCooc == null) {
					term2nbCooc = new TreeMap<String, Integer>();
					pair2nbUnits.put(term1, term2nbCooc);
				}
				Integer nbCooc = term2nbCooc.get(term2);
				term2nbCooc.put(term2, (nbCooc == null) ? 1 : nbCooc + 1);
			}
		}
		unitTerms.clear();
	}
}
