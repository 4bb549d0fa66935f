package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.CATEGORY_INDEX;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory.CategorySort;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.RuleMatcher;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.NbDocStats;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceWriterLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchWriterLucene;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriter;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriterLucene;
import com.ibm.spss.textanalytics.scoring.ScoreRecord;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Interactive scoring on the Lucene indexes of a repository.
 * <p>
 * A document is seen through its concepts (the terms of the leadterm index, typed by their
 * payload) and its text link patterns (the terms of the leadtermpattern index, e.g.
 * "case_+_closed", typed by the type pattern that ends their payload). A concept, type or wildcard
 * descriptor holds if a concept of the document matches it, a text link (TL) if a pattern does, a
 * rule as its operators combine these (DescriptorMatchManager). A category holds the documents of
 * its own descriptors and those forced into it (the docIds of its FORCEIN subcategories).
 * <p>
 * scoreCategories stores the matches in the docMatch index (per category and per descriptor
 * matching a document, the concepts and patterns matched), the descriptorMatch index (per
 * descriptor, its documents) and, on request, the catDocRelevance index; the score trees and the
 * web tables are read from the descriptorMatch index (or recomputed, see USE_DESCRIPTOR_MATCH_INDEX).
 */
public class InteractiveScoringAPI_Lucene implements InteractiveScoringAPI {
	private static final Logger logger = Logger.getLogger(InteractiveScoringAPI_Lucene.class);

	/** Id of the pseudo category of the documents in no category. */
	public static final String UNCATEGORIZED_CATEGORY_ID = "__UNCAT__";

	/** Reuse the score of a category met again in one request (e.g. as the subcategory of another). */
	public boolean USE_CATSCOREINFOTREECACHE = true;
	/** Read the documents of the descriptors from the descriptorMatch index, else evaluate them. */
	public boolean USE_DESCRIPTOR_MATCH_INDEX = true;
	/** Keep the documents of the descriptors from one request to the next, until the next scoring. */
	public boolean USE_DESCRIPTOR_DOCID_CACHE = true;

	private String repository = null;
	private ExtractionReaderLucene extractionReader = null;
	private TLAReaderLucene tlaReader = null;
	private int nbDocuments = 0;
	private String cachedRepository = null;
	private Map<String, Set<String>> descriptorDocIdCache = new HashMap<String, Set<String>>();

	public InteractiveScoringAPI_Lucene() {
	}

	/**
	 * @param repository
	 *            the repository of the readers created by createExtractionReader and createTLAReader
	 */
	public InteractiveScoringAPI_Lucene(String repository) {
		this.repository = repository;
	}

	/** @return the extraction reader opened by createExtractionReader, or null */
	public ExtractionReaderLucene getExtractionReader() {
		return extractionReader;
	}

	/** Opens an extraction reader on the repository given to the constructor. */
	public void createExtractionReader() throws StorageException {
		extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
	}

	/** @return the TLA reader opened by createTLAReader, or null */
	public TLAReaderLucene getTlaReader() {
		return tlaReader;
	}

	/** Opens a TLA reader on the repository given to the constructor. */
	public void createTLAReader() throws StorageException {
		tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
	}

	/**
	 * Scores every category of the repository over all its documents and writes the docMatch and
	 * descriptorMatch indexes, and the catDocRelevance index if scoreConfig asks for relevance:
	 * the relevance of a document in a category is the number of distinct concepts and patterns of
	 * the document that the category's descriptors matched. With documentStatisticsOnly, only the
	 * document counts are computed. linguisticResourcesSPSSML is not read: the concepts and patterns
	 * come from the indexes of the repository.
	 */
	@Override
	public ScoreCategoriesResult scoreCategories(String repository, ScoreConfig scoreConfig, String linguisticResourcesSPSSML)
			throws InteractiveScoringAPIException {
		ScoreCategoriesResult result = new ScoreCategoriesResult();
		DocumentScan scan = null;
		try {
			scan = new DocumentScan(repository);
			NbDocStats stats = scan.extractionReader.getLeadTermReader().getNbDocStats();
			result.nbDocuments = stats.nbDocs;
			result.nbEmptyDocuments = stats.nbDocs - stats.nbNonEmptyDocs;
			result.nbDocumentsWithoutExtractedConcepts = stats.nbNoConceptsExtractedDocs;
			nbDocuments = stats.nbDocs;
			if (!scoreConfig.isDocumentStatisticsOnly()) {
				result.nbDocumentsUncategorized = score(repository, scan, scoreConfig.isCalculateRelevance());
				cachedRepository = null;
			}
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (DescriptorParseException e) {
			throw new InteractiveScoringAPIException(e);
		} finally {
			close(scan);
		}
		return result;
	}

	/**
	 * Writes the three indexes.
	 * 
	 * @return the number of documents in no category
	 */
	private int score(String repository, DocumentScan scan, boolean calculateRelevance) throws StorageException, DescriptorParseException {
		Map<CategoryInfo, String> cat2path = new LinkedHashMap<CategoryInfo, String>();
		addCategoryPaths(readCategoryTree(repository), null, cat2path);
		Map<CategoryInfo, Set<String>> cat2forcedDocIds = new HashMap<CategoryInfo, Set<String>>();
		DescriptorMatchManager manager = new DescriptorMatchManager();
		for (CategoryInfo cat : cat2path.keySet()) {
			Set<String> forcedDocIds = new HashSet<String>();
			addForcedDocIds(cat, forcedDocIds);
			cat2forcedDocIds.put(cat, forcedDocIds);
			for (String descriptor : getDescriptors(cat)) {
				manager.addDescriptor(descriptor);
			}
		}
		int nbUncategorized = 0;
		DocumentMatchWriterLucene docMatchWriter = new DocumentMatchWriterLucene(repository);
		CatDocRelevanceWriterLucene relevanceWriter = new CatDocRelevanceWriterLucene(repository);
		docMatchWriter.open();
		try {
			// replaces the relevance of an earlier scoring, even when none is asked for now
			relevanceWriter.open();
			while (scan.next()) {
				Map<String, DocMatchInfo> matches = manager.match(scan.docId, scan.term2type, scan.pattern2typePattern);
				for (Map.Entry<String, DocMatchInfo> match : matches.entrySet()) {
					docMatchWriter.writeDesc(match.getKey(), scan.docId, new TreeSet<String>(match.getValue().getTermMatches()),
							new TreeSet<String>(match.getValue().getTLMatches()));
				}
				boolean categorized = false;
				for (Map.Entry<CategoryInfo, String> cat : cat2path.entrySet()) {
					boolean matched = cat2forcedDocIds.get(cat.getKey()).contains(scan.docId);
					Set<String> terms = new TreeSet<String>();
					Set<String> tls = new TreeSet<String>();
					for (String descriptor : getDescriptors(cat.getKey())) {
						DocMatchInfo match = matches.get(descriptor);
						if (match != null) {
							matched = true;
							terms.addAll(match.getTermMatches());
							tls.addAll(match.getTLMatches());
						}
					}
					if (matched) {
						categorized = true;
						docMatchWriter.writeCat(cat.getKey().getId(), cat.getValue(), scan.docId, terms, tls);
						if (calculateRelevance) {
							relevanceWriter.write(cat.getKey().getId(), scan.docId, Integer.toString(terms.size() + tls.size()));
						}
					}
				}
				if (!categorized) {
					nbUncategorized++;
				}
			}
		} finally {
			docMatchWriter.close();
			relevanceWriter.close();
		}
		manager.write(repository);
		return nbUncategorized;
	}

	/**
	 * Writes to documentMatchWriter the score records of a document scored from a model: a
	 * category record (id = the category UID; as the model knows no category path, its code stands
	 * for it) or a descriptor record, whose document descriptorMatchManager (if not null) also
	 * keeps for the descriptorMatch index.
	 */
	public void writeScoreResult(DocumentMatchWriter documentMatchWriter, DescriptorMatchManager descriptorMatchManager, String docId,
			Iterator<ScoreRecord> scoreRecords) throws StorageException {
		while (scoreRecords.hasNext()) {
			ScoreRecord scoreRecord = scoreRecords.next();
			Set<String> terms = new TreeSet<String>();
			if (scoreRecord.getConceptMatches() != null) {
				terms.addAll(scoreRecord.getConceptMatches());
			}
			Set<String> tls = new TreeSet<String>();
			if (scoreRecord.getTlaMatches() != null) {
				tls.addAll(scoreRecord.getTlaMatches());
			}
			if (scoreRecord.isCategory()) {
				documentMatchWriter.writeCat(scoreRecord.getId(), scoreRecord.getTarget(), docId, terms, tls);
			} else {
				documentMatchWriter.writeDesc(scoreRecord.getTarget(), docId, terms, tls);
				if (descriptorMatchManager != null) {
					descriptorMatchManager.addMatch(scoreRecord.getTarget(), docId);
				}
			}
		}
	}

	/** @return the number of documents of the repository last scored */
	@Override
	public int getNbDocuments() {
		return nbDocuments;
	}

	/**
	 * Scores the categories of the store with these ids, with their subcategories; "__ROOT__"
	 * stands for the whole tree (holding every document) and "__UNCAT__" for the documents in no
	 * category.
	 */
	@Override
	public List<CatScoreInfoTree> getCategoryScoresFromIds(String repository, Collection<String> catIds) throws InteractiveScoringAPIException {
		try {
			CategoryInfo root = readCategoryTree(repository);
			TreeScorer scorer = new TreeScorer(repository, Collections.singletonList(root), Collections.<String>emptyList());
			List<CatScoreInfoTree> scores = new ArrayList<CatScoreInfoTree>();
			for (String catId : catIds) {
				if (UNCATEGORIZED_CATEGORY_ID.equals(catId)) {
					scorer.score(root);
					Set<String> docIds = new HashSet<String>(scorer.getAllDocIds());
					for (CategoryInfo subcat : getSubcats(root)) {
						docIds.removeAll(scorer.docIdsR.get(subcat));
					}
					CatScoreInfoTree score = new CatScoreInfoTree();
					score.catId = UNCATEGORIZED_CATEGORY_ID;
					score.catName = "Uncategorized";
					score.nbMatches = docIds.size();
					score.nbMatchesR = docIds.size();
					scores.add(score);
				} else {
					scores.add(scorer.score(findCategory(root, catId)));
				}
			}
			return scores;
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (DescriptorParseException e) {
			throw new InteractiveScoringAPIException(e);
		}
	}

	/**
	 * Scores categories given with their subcategories (as CategoryInfo.getSubcats()), stored or
	 * not.
	 */
	@Override
	public List<CatScoreInfoTree> getCategoryScoresFromTrees(String repository, List<CategoryInfo> categoryTrees)
			throws InteractiveScoringAPIException {
		try {
			TreeScorer scorer = new TreeScorer(repository, categoryTrees, Collections.<String>emptyList());
			List<CatScoreInfoTree> scores = new ArrayList<CatScoreInfoTree>();
			for (CategoryInfo tree : categoryTrees) {
				scores.add(scorer.score(tree));
			}
			return scores;
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (DescriptorParseException e) {
			throw new InteractiveScoringAPIException(e);
		}
	}

	/**
	 * Pairs each selected category with every other category sharing documents with it (those of
	 * the categories and of their subcategories), sorted and paged (from 1). A row names both
	 * categories.
	 */
	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String documentExtractionFolder, CategoryWebTableSortConfig sortConfig,
			List<String> userSelectedCatUIDs, int _pageNum, int _perPage) throws InteractiveScoringAPIException {
		try {
			CategoryInfo root = readCategoryTree(documentExtractionFolder);
			TreeScorer scorer = new TreeScorer(documentExtractionFolder, Collections.singletonList(root), Collections.<String>emptyList());
			scorer.score(root);
			List<CategoryWebTableRow> rows = new ArrayList<CategoryWebTableRow>();
			for (String catUID : userSelectedCatUIDs) {
				CategoryInfo selected = findCategory(root, catUID);
				for (CategoryInfo cat : scorer.docIdsR.keySet()) {
					if (cat != selected && cat != root) {
						addRow(rows, selected.getName(), scorer.docIdsR.get(selected), cat.getName(), scorer.docIdsR.get(cat));
					}
				}
			}
			return sortAndPage(rows, sortConfig, _pageNum, _perPage);
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (DescriptorParseException e) {
			throw new InteractiveScoringAPIException(e);
		}
	}

	/**
	 * Pairs each selected descriptor (of the category userSelectedCatUID) with every other category
	 * sharing documents with it, sorted and paged (from 1). A row names the descriptor and the
	 * category.
	 */
	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String documentExtractionFolder,
			CategoryWebTableSortConfig sortConfig, String userSelectedCatUID, List<String> userSelectedDescriptors, int _pageNum, int _perPage)
			throws InteractiveScoringAPIException {
		try {
			CategoryInfo root = readCategoryTree(documentExtractionFolder);
			TreeScorer scorer = new TreeScorer(documentExtractionFolder, Collections.singletonList(root), userSelectedDescriptors);
			scorer.score(root);
			List<CategoryWebTableRow> rows = new ArrayList<CategoryWebTableRow>();
			for (String descriptor : userSelectedDescriptors) {
				for (CategoryInfo cat : scorer.docIdsR.keySet()) {
					if (cat != root && !cat.getId().equals(userSelectedCatUID)) {
						addRow(rows, descriptor, scorer.descriptor2docIds.get(descriptor), cat.getName(), scorer.docIdsR.get(cat));
					}
				}
			}
			return sortAndPage(rows, sortConfig, _pageNum, _perPage);
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (DescriptorParseException e) {
			throw new InteractiveScoringAPIException(e);
		}
	}

	private static void addRow(List<CategoryWebTableRow> rows, String name1, Set<String> docIds1, String name2, Set<String> docIds2) {
		int nbSharedDocs = 0;
		for (String docId : docIds1) {
			if (docIds2.contains(docId)) {
				nbSharedDocs++;
			}
		}
		if (nbSharedDocs > 0) {
			rows.add(new CategoryWebTableRow(name1, name2, docIds1.size(), docIds2.size(), nbSharedDocs));
		}
	}

	private static PagedResult<CategoryWebTableRow> sortAndPage(List<CategoryWebTableRow> rows, CategoryWebTableSortConfig sortConfig, int pageNum,
			int perPage) {
		final CategoryWebTableSortConfig.SortFieldParamValue sortField = sortConfig.getSortField();
		if (sortField != CategoryWebTableSortConfig.SortFieldParamValue.NONE) {
			Comparator<CategoryWebTableRow> comparator = new Comparator<CategoryWebTableRow>() {
				@Override
				public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) {
					switch (sortField) {
					case category1:
						return row1.getCategory1().compareTo(row2.getCategory1());
					case category2:
						return row1.getCategory2().compareTo(row2.getCategory2());
					default:
						return Integer.compare(row1.getNbSharedDocs(), row2.getNbSharedDocs());
					}
				}
			};
			boolean descending = sortConfig.getSortOrder() == CategoryWebTableSortConfig.SortOrderParamValue.descending;
			Collections.sort(rows, descending ? Collections.reverseOrder(comparator) : comparator);
		}
		return CategoryReaderLucene.getPage(rows, pageNum, perPage);
	}

	/**
	 * Scores category trees: the documents of a descriptor come from getDocIdsForDescriptors, fetched
	 * at once for all the descriptors of the trees.
	 */
	private class TreeScorer {
		private final String repository;
		private final Map<String, Set<String>> descriptor2docIds;
		/** The documents of each category scored, its subcategories' included. */
		private final Map<CategoryInfo, Set<String>> docIdsR = new LinkedHashMap<CategoryInfo, Set<String>>();
		private final Map<CategoryInfo, CatScoreInfoTree> scores = new HashMap<CategoryInfo, CatScoreInfoTree>();
		private Set<String> allDocIds = null;

		TreeScorer(String repository, List<CategoryInfo> trees, List<String> moreDescriptors) throws StorageException, DescriptorParseException {
			this.repository = repository;
			Set<String> descriptors = new HashSet<String>(moreDescriptors);
			for (CategoryInfo tree : trees) {
				for (String descriptor : tree.getDescriptorsR()) {
					if (!descriptor.isEmpty()) {
						descriptors.add(descriptor);
					}
				}
			}
			descriptor2docIds = getDocIdsForDescriptors(repository, descriptors);
		}

		Set<String> getAllDocIds() throws StorageException {
			if (allDocIds == null) {
				ExtractionReaderLucene reader = new ExtractionReaderLucene();
				reader.setStoragePath(repository);
				reader.open();
				try {
					allDocIds = reader.getLeadTermReader().getTADocIds_V2();
				} finally {
					reader.close();
				}
			}
			return allDocIds;
		}

		CatScoreInfoTree score(CategoryInfo cat) throws StorageException {
			CatScoreInfoTree score = USE_CATSCOREINFOTREECACHE ? scores.get(cat) : null;
			if (score != null) {
				return score;
			}
			score = new CatScoreInfoTree();
			score.catId = cat.getId();
			score.catName = cat.getName();
			Set<String> docIds = new HashSet<String>();
			if (CATEGORY_INDEX.ROOT_CATEGORY_ID.equals(cat.getId())) {
				docIds.addAll(getAllDocIds());
			}
			addForcedDocIds(cat, docIds);
			for (String descriptor : getDescriptors(cat)) {
				Set<String> descriptorDocIds = descriptor2docIds.get(descriptor);
				score.addDescriptor(descriptor);
				score.addDescriptorNbMatches(descriptorDocIds.size());
				docIds.addAll(descriptorDocIds);
			}
			Set<String> docIdsR = new HashSet<String>(docIds);
			for (CategoryInfo subcat : getSubcats(cat)) {
				score.addSubcat(score(subcat));
				docIdsR.addAll(this.docIdsR.get(subcat));
			}
			score.nbMatches = docIds.size();
			score.nbMatchesR = docIdsR.size();
			scores.put(cat, score);
			this.docIdsR.put(cat, docIdsR);
			return score;
		}
	}

	/**
	 * @return the documents of each descriptor, from the cache, else from the descriptorMatch
	 *         index, else by evaluating the descriptor over the documents
	 */
	private Map<String, Set<String>> getDocIdsForDescriptors(String repository, Collection<String> descriptors)
			throws StorageException, DescriptorParseException {
		if (!USE_DESCRIPTOR_DOCID_CACHE || !repository.equals(cachedRepository)) {
			descriptorDocIdCache.clear();
			cachedRepository = repository;
		}
		Map<String, Set<String>> descriptor2docIds = new HashMap<String, Set<String>>();
		List<String> missing = new ArrayList<String>();
		for (String descriptor : descriptors) {
			Set<String> docIds = descriptorDocIdCache.get(descriptor);
			if (docIds != null) {
				descriptor2docIds.put(descriptor, docIds);
			} else {
				missing.add(descriptor);
			}
		}
		if (missing.isEmpty()) {
			return descriptor2docIds;
		}
		List<String> toEvaluate = missing;
		if (USE_DESCRIPTOR_MATCH_INDEX && DescriptorMatchReaderLucene.storeExists(repository)) {
			// a descriptor found in no document of the index may be one not scored yet: evaluate it
			toEvaluate = new ArrayList<String>();
			DescriptorMatchReaderLucene reader = new DescriptorMatchReaderLucene(repository);
			reader.open();
			try {
				for (String descriptor : missing) {
					List<String> docIds = reader.getDocIdsForDescriptor(descriptor);
					if (docIds.isEmpty()) {
						toEvaluate.add(descriptor);
					} else {
						descriptor2docIds.put(descriptor, new HashSet<String>(docIds));
					}
				}
			} finally {
				reader.close();
			}
		}
		if (!toEvaluate.isEmpty()) {
			DescriptorMatchManager manager = new DescriptorMatchManager();
			for (String descriptor : toEvaluate) {
				manager.addDescriptor(descriptor);
			}
			DocumentScan scan = new DocumentScan(repository);
			try {
				while (scan.next()) {
					manager.match(scan.docId, scan.term2type, scan.pattern2typePattern);
				}
			} finally {
				close(scan);
			}
			for (String descriptor : toEvaluate) {
				descriptor2docIds.put(descriptor, manager.descriptor2docIds.get(descriptor));
			}
		}
		if (USE_DESCRIPTOR_DOCID_CACHE) {
			for (String descriptor : missing) {
				descriptorDocIdCache.put(descriptor, descriptor2docIds.get(descriptor));
			}
		}
		return descriptor2docIds;
	}

	/**
	 * @return the category tree of the store (with its root), empty if there is no store
	 */
	private static CategoryInfo readCategoryTree(String repository) throws StorageException {
		CategoryInfo root = null;
		if (StorageManagerLucene.indexExists(repository, CATEGORY_INDEX.DIR_NAME)) {
			CategoryReaderLucene reader = new CategoryReaderLucene(repository);
			reader.open();
			try {
				root = reader.getCategoryTree(CATEGORY_INDEX.ROOT_CATEGORY_ID);
			} finally {
				reader.close();
			}
		}
		return (root != null) ? root : new CategoryInfo(CATEGORY_INDEX.ROOT_CATEGORY_ID, CATEGORY_INDEX.ROOT_CATEGORY_NAME, null, null,
				new ArrayList<String>(), new ArrayList<String>());
	}

	private static CategoryInfo findCategory(CategoryInfo root, String catId) throws InteractiveScoringAPIException {
		CategoryInfo cat = findCategoryR(root, catId);
		if (cat == null) {
			throw new InteractiveScoringAPIException("No category with id " + catId);
		}
		return cat;
	}

	private static CategoryInfo findCategoryR(CategoryInfo tree, String catId) {
		if (catId.equals(tree.getId())) {
			return tree;
		}
		for (CategoryInfo subcat : getSubcats(tree)) {
			CategoryInfo cat = findCategoryR(subcat, catId);
			if (cat != null) {
				return cat;
			}
		}
		return null;
	}

	/**
	 * Adds the categories below cat (FORCEIN ones excepted) with their paths, names joined by "/".
	 */
	private static void addCategoryPaths(CategoryInfo cat, String path, Map<CategoryInfo, String> cat2path) {
		for (CategoryInfo subcat : getSubcats(cat)) {
			String subcatPath = (path == null) ? subcat.getName() : path + "/" + subcat.getName();
			cat2path.put(subcat, subcatPath);
			addCategoryPaths(subcat, subcatPath, cat2path);
		}
	}

	/** @return the subcategories, FORCEIN ones excepted */
	private static List<CategoryInfo> getSubcats(CategoryInfo cat) {
		List<CategoryInfo> subcats = new ArrayList<CategoryInfo>();
		for (CategoryInfo subcat : cat.getSubcats()) {
			if (subcat.getSort() != CategorySort.FORCEIN) {
				subcats.add(subcat);
			}
		}
		return subcats;
	}

	/** @return the non-empty descriptors */
	private static List<String> getDescriptors(CategoryInfo cat) {
		List<String> descriptors = new ArrayList<String>();
		for (String descriptor : cat.getDescriptors()) {
			if (!descriptor.isEmpty()) {
				descriptors.add(descriptor);
			}
		}
		return descriptors;
	}

	/**
	 * Adds the ids of the documents forced into a category: the docIds of its FORCEIN
	 * subcategories, at any depth below one another.
	 */
	private static void addForcedDocIds(CategoryInfo cat, Set<String> docIds) {
		for (CategoryInfo subcat : cat.getSubcats()) {
			if (subcat.getSort() == CategorySort.FORCEIN) {
				if (subcat.getDocId() != null) {
					docIds.add(subcat.getDocId());
				}
				addForcedDocIds(subcat, docIds);
			}
		}
	}

	private static void close(DocumentScan scan) {
		if (scan != null) {
			try {
				scan.close();
			} catch (StorageException e) {
				logger.warn("unable to close the indexes of " + scan.extractionReader.getStoragePath() + ": " + e);
			}
		}
	}

	/**
	 * Walks the documents of a repository in the order of the leadterm index, giving for each its
	 * TA id, its concepts (lead term to type) and its patterns (term pattern to type pattern, e.g.
	 * "case_+_closed" to "Unknown_+_Negative") from the leadtermpattern index if there is one,
	 * which lists the same documents in the same order.
	 */
	private static class DocumentScan {
		final ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		private final IndexReader leadterms;
		private final Bits liveDocs;
		private IndexReader patterns = null;
		private int luceneDocId = -1;
		String docId;
		Map<String, String> term2type;
		Map<String, String> pattern2typePattern;

		DocumentScan(String repository) throws StorageException {
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			leadterms = extractionReader.getLeadTermReader().getReader();
			liveDocs = MultiFields.getLiveDocs(leadterms);
			if (StorageManagerLucene.indexExists(repository, StorageManagerLucene.LEADTERMPATTERN_INDEX.DIR_NAME)) {
				try {
					patterns = DirectoryReader.open(FSDirectory.open(new File(repository, StorageManagerLucene.LEADTERMPATTERN_INDEX.DIR_NAME)));
				} catch (IOException e) {
					try {
						extractionReader.close();
					} catch (StorageException closeError) {
						logger.warn("unable to close the indexes of " + repository + ": " + closeError);
					}
					throw new StorageException(e);
				}
			}
		}

		/** Moves to the next document; false after the last one. */
		boolean next() throws StorageException {
			do {
				luceneDocId++;
			} while (luceneDocId < leadterms.maxDoc() && liveDocs != null && !liveDocs.get(luceneDocId));
			if (luceneDocId >= leadterms.maxDoc()) {
				return false;
			}
			try {
				docId = leadterms.document(luceneDocId).get(StorageManagerLucene.LEADTERM_INDEX.DOCID_FIELD);
				term2type = readTermVector(leadterms);
				pattern2typePattern = (patterns != null && luceneDocId < patterns.maxDoc()) ? readTermVector(patterns) : new HashMap<String, String>();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			// a pattern payload reads "patternSetName : patternName : outputRank : typePattern"
			for (Map.Entry<String, String> pattern : pattern2typePattern.entrySet()) {
				if (pattern.getValue() != null) {
					String[] parts = pattern.getValue().split(" : ");
					pattern.setValue(parts[parts.length - 1]);
				}
			}
			return true;
		}

		/** The terms of the content term vector of the document, with the payload of their first occurrence. */
		private Map<String, String> readTermVector(IndexReader reader) throws IOException {
			Map<String, String> term2payload = new HashMap<String, String>();
			Terms terms = reader.getTermVector(luceneDocId, StorageManagerLucene.COMMON_CONTENT_FIELD);
			if (terms != null) {
				TermsEnum termsEnum = terms.iterator(null);
				while (termsEnum.next() != null) {
					DocsAndPositionsEnum positions = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS);
					positions.nextDoc();
					positions.nextPosition();
					BytesRef payload = positions.getPayload();
					term2payload.put(termsEnum.term().utf8ToString(), (payload == null) ? null : payload.utf8ToString());
				}
			}
			return term2payload;
		}

		void close() throws StorageException {
			extractionReader.close();
			if (patterns != null) {
				try {
					patterns.close();
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}
		}
	}

	/**
	 * Evaluates descriptors on documents and keeps, for each descriptor, the TA ids of the documents
	 * it matches, which write() stores in the descriptorMatch index.
	 * <p>
	 * A descriptor holding text links (TLs) is evaluated in two steps: each TL is matched against
	 * the patterns of the document (RuleMatcher.TLisSatisfiedBy, the pattern terms typed by the
	 * type pattern); the descriptor, where a stand-in term replaces each TL, is then evaluated on the
	 * concepts and types of the document plus the stand-ins of the TLs that hold
	 * (RuleMatcher.isSatisfiedBy). So "[a+b]", "[a+b] &amp; c" and "!([&lt;X&gt;+b])" all evaluate.
	 */
	public static class DescriptorMatchManager {
		/** Starts the stand-ins of the TLs: a private-use character, in no concept. */
		private static final String TL_STAND_IN_PREFIX = "\uE000";
		private final RuleMatcher ruleMatcher = new RuleMatcher();
		/** Each descriptor as written, with its expression where stand-ins replace the TLs. */
		private final Map<String, DescriptorExpr> descriptors = new LinkedHashMap<String, DescriptorExpr>();
		/** The TLs of each descriptor, in normal form. */
		private final Map<String, List<String>> descriptorTLs = new HashMap<String, List<String>>();
		/** Each TL in normal form, with its expression, and with its stand-in. */
		private final Map<String, DescriptorExpr> tls = new LinkedHashMap<String, DescriptorExpr>();
		private final Map<String, String> tlStandIns = new HashMap<String, String>();
		private final Map<String, Set<String>> descriptor2docIds = new LinkedHashMap<String, Set<String>>();

		void addDescriptor(String descriptor) throws DescriptorParseException {
			if (descriptors.containsKey(descriptor)) {
				return;
			}
			DescriptorExpr expr = ruleMatcher.parser.parse(descriptor);
			String form = expr.toString();
			List<String> tlForms = new ArrayList<String>();
			for (DescriptorExpr tl : expr.getTLsR()) {
				String tlForm = tl.toString();
				if (!tls.containsKey(tlForm)) {
					tls.put(tlForm, tl);
					tlStandIns.put(tlForm, TL_STAND_IN_PREFIX + tlStandIns.size());
				}
				form = form.replace(tlForm, tlStandIns.get(tlForm));
				tlForms.add(tlForm);
			}
			descriptors.put(descriptor, tlForms.isEmpty() ? expr : ruleMatcher.parser.parse(form));
			descriptorTLs.put(descriptor, tlForms);
			descriptor2docIds.put(descriptor, new TreeSet<String>());
		}

		void addMatch(String descriptor, String docId) {
			Set<String> docIds = descriptor2docIds.get(descriptor);
			if (docIds == null) {
				docIds = new TreeSet<String>();
				descriptor2docIds.put(descriptor, docIds);
			}
			docIds.add(docId);
		}

		/**
		 * Evaluates the descriptors on a document and adds it to the documents of those that hold.
		 * 
		 * @return for each descriptor that holds, the concepts (outside its TLs) and the patterns
		 *         (matching its TLs) of the document that it refers to
		 */
		Map<String, DocMatchInfo> match(String docId, Map<String, String> term2type, Map<String, String> pattern2typePattern) {
			Set<String> terms = new HashSet<String>(term2type.keySet());
			Set<String> types = new HashSet<String>(term2type.values());
			types.remove(null);
			Map<String, List<String>> tl2patterns = new HashMap<String, List<String>>();
			for (Map.Entry<String, String> pattern : pattern2typePattern.entrySet()) {
				List<String> slots = Arrays.asList(pattern.getKey().split("_\\+_"));
				String[] slotTypes = (pattern.getValue() == null) ? new String[0] : pattern.getValue().split("_\\+_");
				Map<String, String> slot2type = new HashMap<String, String>();
				for (int i = 0; i < slots.size() && i < slotTypes.length; i++) {
					slot2type.put(slots.get(i), slotTypes[i]);
				}
				for (Map.Entry<String, DescriptorExpr> tl : tls.entrySet()) {
					if (ruleMatcher.TLisSatisfiedBy(tl.getValue(), slots, slot2type)) {
						if (!tl2patterns.containsKey(tl.getKey())) {
							tl2patterns.put(tl.getKey(), new ArrayList<String>());
							terms.add(tlStandIns.get(tl.getKey()));
						}
						tl2patterns.get(tl.getKey()).add(pattern.getKey());
					}
				}
			}
			Map<String, DocMatchInfo> matches = new HashMap<String, DocMatchInfo>();
			for (Map.Entry<String, DescriptorExpr> descriptor : descriptors.entrySet()) {
				DescriptorExpr expr = descriptor.getValue();
				if (ruleMatcher.isSatisfiedBy(expr, terms, types)) {
					List<String> termMatches = new ArrayList<String>();
					Collection<String> typeForms = expr.getTypeFormsNonNegatedR();
					List<DescriptorExpr> termLeaves = expr.getTermsNonNegatedR(true);
					for (Map.Entry<String, String> term : term2type.entrySet()) {
						boolean matched = typeForms.contains("<" + term.getValue() + ">");
						for (int i = 0; i < termLeaves.size() && !matched; i++) {
							matched = ruleMatcher.isSatisfiedBy(termLeaves.get(i), Collections.singleton(term.getKey()), Collections.<String>emptySet());
						}
						if (matched) {
							termMatches.add(term.getKey());
						}
					}
					List<String> tlMatches = new ArrayList<String>();
					for (String tl : descriptorTLs.get(descriptor.getKey())) {
						if (tl2patterns.containsKey(tl)) {
							tlMatches.addAll(tl2patterns.get(tl));
						}
					}
					matches.put(descriptor.getKey(), new DocMatchInfo(docId, termMatches, tlMatches));
					addMatch(descriptor.getKey(), docId);
				}
			}
			return matches;
		}

		/** Writes the documents of every descriptor to the descriptorMatch index, replacing it. */
		void write(String repository) throws StorageException {
			DescriptorMatchWriterLucene writer = new DescriptorMatchWriterLucene(repository);
			writer.open();
			try {
				for (Map.Entry<String, Set<String>> descriptor : descriptor2docIds.entrySet()) {
					writer.writeDesc(descriptor.getKey(), descriptor.getValue());
				}
			} finally {
				writer.close();
			}
		}
	}
}
