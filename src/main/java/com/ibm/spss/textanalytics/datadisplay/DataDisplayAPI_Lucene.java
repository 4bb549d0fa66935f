/*
 * Implements the data display over a repository's Lucene indexes. Each listing call opens a
 * Session and builds a selection that maps document ids to the concepts to highlight. It hands
 * that selection to Session.list, which resolves the documents, fills in categories, relevance and
 * flags, sorts them, cuts one page and highlights only that page. Selections come either from the
 * docMatch records that scoring wrote (categories, descriptors), folded item by item by the
 * config's operator, or from a Lucene term query on the leadterm, type or leadtermpattern index.
 * Every method that opens a Session closes it in a finally block; flag writes and the per-document
 * pattern list use readers of their own.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.docflag.DocFlagWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocMatchRecordInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI_Lucene;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

/**
 * Data display over the indexes of a repository: the documents come from the leadterm, type and
 * leadtermpattern indexes (concepts, types, text link patterns) or from the docMatch index that
 * scoring wrote (categories, descriptors); relevance from catDocRelevance, flags from
 * documentFlag.
 */
public class DataDisplayAPI_Lucene implements DataDisplayAPI {

	/**
	 * Used only to log failures to close a session, which are not rethrown.
	 */
	private static final Logger logger = Logger.getLogger(DataDisplayAPI_Lucene.class);

	/** Selects the documents from which no concept was extracted. */
	public static final String NO_CONCEPT_CATEGORY_ID = "__NOCON__";

	/**
	 * @param repository
	 *            the repository the calls name; each call passes it again
	 */
	public DataDisplayAPI_Lucene(String repository) {
	}

	/**
	 * Sets the flag on each listed document through one writer. The writer is closed in the
	 * finally block even when an update fails, and storage failures come back wrapped in
	 * DataDisplayAPIException. A repeated id is just updated again.
	 */
	@Override
	public void markDocuments(String repository, List<String> taDocIds, String flag) throws DataDisplayAPIException {
		try {
			DocFlagWriterLucene writer = new DocFlagWriterLucene(repository);
			writer.open();
			try {
				for (String taDocId : taDocIds) {
					writer.updateFlag(taDocId, flag);
				}
			} finally {
				writer.close();
			}
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
	}

	/**
	 * Deletes every flag of the repository; as in markDocuments, the writer is closed whatever
	 * happens.
	 */
	@Override
	public void clearFlags(String repository) throws DataDisplayAPIException {
		try {
			DocFlagWriterLucene writer = new DocFlagWriterLucene(repository);
			writer.open();
			try {
				writer.deleteAll();
			} finally {
				writer.close();
			}
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
	}

	/**
	 * Folds the documents of each category into one selection with combine, then lists them. The
	 * same catUIDs pick the relevance shown. An empty catUIDs leaves the selection null, which
	 * list turns into an empty page.
	 */
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String repository, DataDisplayConfig config, List<String> catUIDs, int pageNum,
			int perPage, ExtractionIndexReaderLucene leadtermReader) throws DataDisplayAPIException {
		Session session = null;
		try {
			session = new Session(repository, leadtermReader);
			Map<String, Set<String>> selection = null;
			for (String catUID : catUIDs) {
				selection = combine(selection, session.getCategoryDocs(catUID), config);
			}
			return session.list(config, selection, catUIDs, pageNum, perPage);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	/**
	 * Like the category listing, but each descriptor's documents come from its own docMatch
	 * records, and relevance is read only for catUID.
	 */
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String repository, DataDisplayConfig config, String catUID,
			List<String> descriptors, int pageNum, int perPage, ExtractionIndexReaderLucene leadtermReader) throws DataDisplayAPIException {
		Session session = null;
		try {
			session = new Session(repository, leadtermReader);
			Map<String, Set<String>> selection = null;
			for (String descriptor : descriptors) {
				selection = combine(selection, session.getDescriptorDocs(descriptor), config);
			}
			return session.list(config, selection, Collections.singletonList(catUID), pageNum, perPage);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	/**
	 * Concepts, types and patterns share getMatchingDocInfo and differ only in the index it
	 * searches.
	 */
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String repository, DataDisplayConfig config, List<String> terms, int pageNum,
			int perPage) throws DataDisplayAPIException {
		return getMatchingDocInfo(repository, config, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME, terms, pageNum, perPage);
	}

	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String repository, DataDisplayConfig config, List<String> types, int pageNum,
			int perPage) throws DataDisplayAPIException {
		return getMatchingDocInfo(repository, config, StorageManagerLucene.TYPE_INDEX.DIR_NAME, types, pageNum, perPage);
	}

	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String repository, DataDisplayConfig config, List<String> tlTerms, int pageNum,
			int perPage) throws DataDisplayAPIException {
		return getMatchingDocInfo(repository, config, StorageManagerLucene.LEADTERMPATTERN_INDEX.DIR_NAME, tlTerms, pageNum, perPage);
	}

	/**
	 * The documents of an index (leadterm, type or leadtermpattern) holding the terms (all of them
	 * for AND, any for OR), their snippets highlighted by that index.
	 */
	private PagedResult<DocInfoWithCats> getMatchingDocInfo(String repository, DataDisplayConfig config, String indexName, List<String> terms,
			int pageNum, int perPage) throws DataDisplayAPIException {
		Session session = null;
		try {
			// No caller reader here, so leadterms is the extraction's own, and it is what
			// highlights concept matches.
			session = new Session(repository, null);
			DirectoryReader reader;
			// The pattern index has its own reader type; setting session.patterns also makes
			// highlight use it and makes close close it.
			if (indexName.equals(StorageManagerLucene.LEADTERMPATTERN_INDEX.DIR_NAME)) {
				session.patterns = new TLAIndexReaderLucene(session.extraction, indexName);
				session.patterns.open();
				reader = session.patterns.getReader();
			} else {
				// The type index is opened as a second extraction index reader, and close closes
				// it because it is no longer the same object as leadterms. For the leadterm index
				// nothing new is opened and highlighted stays leadterms.
				if (indexName.equals(StorageManagerLucene.TYPE_INDEX.DIR_NAME)) {
					session.highlighted = new ExtractionIndexReaderLucene(session.extraction, indexName);
					session.highlighted.open();
				}
				reader = session.highlighted.getReader();
			}
			// AND makes every clause MUST, so a hit holds all the terms; OR makes them SHOULD, so
			// a hit needs at least one.
			BooleanQuery query = new BooleanQuery();
			for (String term : terms) {
				query.add(new TermQuery(new Term(StorageManagerLucene.COMMON_CONTENT_FIELD, term)),
						config.operator == DataDisplayConfig.Operator.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
			}
			// Every hit gets this same set, so each snippet marks all selected terms, not only
			// those the document holds.
			Set<String> highlightedTerms = new HashSet<String>(terms);
			Map<String, Set<String>> selection = new HashMap<String, Set<String>>();
			IndexSearcher searcher = new IndexSearcher(reader);
			// Asks for as many hits as the index has documents so that no match is cut off, and
			// for at least one, since a top-hits search needs a positive count. The score order is
			// dropped because list orders by its own rules.
			for (ScoreDoc hit : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs) {
				selection.put(searcher.doc(hit.doc).get(StorageManagerLucene.COMMON_DOCID_FIELD), highlightedTerms);
			}
			// An empty category list means no relevance is looked up for these documents.
			return session.list(config, selection, Collections.<String>emptyList(), pageNum, perPage);
		} catch (IOException e) {
			throw new DataDisplayAPIException(e);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	@Override
	public List<TermInfo> getConceptsInDoc(String repository, long taDocId) throws DataDisplayAPIException {
		Session session = null;
		try {
			session = new Session(repository, null);
			List<TermInfo> concepts = new ArrayList<TermInfo>();
			// The iterator yields the document's concepts in text order; each gets its follow
			// forms looked up by its lead form.
			for (Iterator<TermInfo> it = session.extraction.getLeadTermInfosByDocInOriginalOrder(taDocId); it.hasNext();) {
				TermInfo concept = it.next();
				concept.setFollowTerms(session.extraction.getFollowTerms(concept.getForm()));
				concepts.add(concept);
			}
			return concepts;
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	@Override
	public List<TLAInfo> getTLsInDoc(String repository, long taDocId) throws DataDisplayAPIException {
		try {
			// Uses its own pattern reader rather than a Session; it is opened on the repository
			// path and closed in the finally block.
			TLAReaderLucene tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(repository);
			tlaReader.open();
			try {
				List<TLAInfo> tls = new ArrayList<TLAInfo>();
				for (Iterator<TLAInfo> it = tlaReader.getTLAInfosByDocInOriginalOrderByTAdocId(taDocId); it.hasNext();) {
					tls.add(it.next());
				}
				return tls;
			} finally {
				tlaReader.close();
			}
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
	}

	@Override
	public String getDocumentTextForCategories(String repository, List<String> catUIDs, long docId) throws DataDisplayAPIException {
		Session session = null;
		try {
			session = new Session(repository, null);
			Set<String> terms = new HashSet<String>();
			for (String catUID : catUIDs) {
				// The docMatch map is keyed by the id as a decimal string. A document outside the
				// category gives null, which addTerms skips, so the text comes back with nothing
				// of that category highlighted.
				addTerms(terms, session.getCategoryDocs(catUID).get(Long.toString(docId)));
			}
			// false asks for the whole text rather than best fragments.
			return session.highlight(docId, terms, false);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	@Override
	public String getDocumentTextForDescriptors(String repository, List<String> descriptors, long docId) throws DataDisplayAPIException {
		Session session = null;
		try {
			session = new Session(repository, null);
			Set<String> terms = new HashSet<String>();
			for (String descriptor : descriptors) {
				addTerms(terms, session.getDescriptorDocs(descriptor).get(Long.toString(docId)));
			}
			return session.highlight(docId, terms, false);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally {
			close(session);
		}
	}

	/**
	 * Logs rather than throws, so a close failure in a finally block neither replaces the call's
	 * result nor hides an exception that is already leaving.
	 */
	private static void close(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (StorageException e) {
				logger.warn("unable to close the indexes of " + session.extraction.getStoragePath() + ": " + e);
			}
		}
	}

	private static void addTerms(Set<String> terms, Set<String> more) {
		if (more != null) {
			terms.addAll(more);
		}
	}

	/**
	 * Combines the documents of one more selected item (document id to the concepts to highlight)
	 * with those of the items before it (null for none), by the operator of the config.
	 */
	private static Map<String, Set<String>> combine(Map<String, Set<String>> selection, Map<String, Set<String>> docs, DataDisplayConfig config) {
		// The first item's map is adopted as is and is changed by later items. Example: selection
		// {1:{a}, 2:{b}} and docs {2:{c}, 3:{d}} give {2:{b,c}} under AND, because retainAll drops
		// 1 and 3 is never added. Under OR they give {1:{a}, 2:{b,c}, 3:{d}}.
		if (selection == null) {
			return docs;
		}
		if (config.operator == DataDisplayConfig.Operator.AND) {
			selection.keySet().retainAll(docs.keySet());
		}
		for (Map.Entry<String, Set<String>> doc : docs.entrySet()) {
			Set<String> terms = selection.get(doc.getKey());
			if (terms != null) {
				terms.addAll(doc.getValue());
			} else if (config.operator == DataDisplayConfig.Operator.OR) {
				// Under OR a new document shares the set held in docs, and later addAll calls
				// extend that shared set.
				selection.put(doc.getKey(), doc.getValue());
			}
		}
		return selection;
	}

	/**
	 * @return the order of a sort field, ascending
	 */
	private static Comparator<DocInfoWithCats> getComparator(DataDisplaySortConfig.Field field) {
		// Every comparator returned is ascending; list reverses it for descending. NONE gets null,
		// which leaves index order.
		switch (field) {
		case relevance:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					// Negating the decreasing relevance order of DocMatchInfo gives increasing
					// relevance.
					return -DocMatchInfo.BY_DECREASING_RELEVANCE.compare(toDocMatchInfo(d1), toDocMatchInfo(d2));
				}
			};
		case nbCategory:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					return Integer.compare(d1.matchedCategoryIds.size(), d2.matchedCategoryIds.size());
				}
			};
		case category:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					// Compares the printed lists of paths, so documents are ordered by their
					// category paths as text.
					return d1.matchedCategoryPaths.toString().compareTo(d2.matchedCategoryPaths.toString());
				}
			};
		case document:
			// The collator compares the full text, because list puts that text into besthl before
			// sorting.
			final Collator collator = Collator.getInstance(Language.en.getLocale());
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					return collator.compare(d1.getBesthl(), d2.getBesthl());
				}
			};
		case documentId:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					// Parsed as numbers so that 9 sorts before 10, which string order would
					// reverse.
					return Long.compare(Long.parseLong(d1.getDocid()), Long.parseLong(d2.getDocid()));
				}
			};
		case documentUserId:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					return d1.getUserDocid().compareTo(d2.getUserDocid());
				}
			};
		case documentFlag:
			return new Comparator<DocInfoWithCats>() {
				@Override
				public int compare(DocInfoWithCats d1, DocInfoWithCats d2) {
					// flagged documents first is the descending order
					return DocInfo.BY_DOCUMENT_FLAG.compare(d2, d1);
				}
			};
		default:
			return null;
		}
	}

	/**
	 * Wraps a document's relevance string so that DocMatchInfo's relevance order can compare two
	 * documents.
	 */
	private static DocMatchInfo toDocMatchInfo(DocInfoWithCats doc) {
		DocMatchInfo info = new DocMatchInfo();
		info.setRelevance(doc.relevance);
		return info;
	}

	/**
	 * The readers one call needs on a repository, opened as it asks for them and closed at its end.
	 */
	private static class Session {
		/**
		 * Opened by the constructor and closed last by close; the other readers come from it or
		 * from its storage path.
		 */
		final ExtractionReaderLucene extraction = new ExtractionReaderLucene();
		/** The leadterm index, the caller's if it passed one. */
		ExtractionIndexReaderLucene leadterms;
		/** The index whose terms the snippets highlight (leadterm or type), unless patterns is set. */
		ExtractionIndexReaderLucene highlighted;
		TLAIndexReaderLucene patterns = null;
		/**
		 * Loaded at most once per session by getDocMatchRecords, then shared by getCategoryDocs,
		 * getDescriptorDocs and list.
		 */
		private List<DocMatchRecordInfo> docMatchRecords = null;

		Session(String repository, ExtractionIndexReaderLucene leadtermReader) throws StorageException {
			extraction.setStoragePath(repository);
			extraction.open();
			// highlighted starts as the leadterm reader; getMatchingDocInfo may replace it with
			// the type index reader.
			leadterms = (leadtermReader != null) ? leadtermReader : extraction.getLeadTermReader();
			highlighted = leadterms;
		}

		/**
		 * @return the records of the docMatch index, none if the repository was not scored
		 */
		private List<DocMatchRecordInfo> getDocMatchRecords() throws StorageException {
			// Set to an empty list before the index check, so a repository that was not scored is
			// checked only once and yields no documents.
			if (docMatchRecords == null) {
				docMatchRecords = new ArrayList<DocMatchRecordInfo>();
				if (StorageManagerLucene.indexExists(extraction.getStoragePath(), StorageManagerLucene.DOC_MATCH_INDEX.DIR_NAME)) {
					DocumentMatchReaderLucene reader = new DocumentMatchReaderLucene(extraction.getStoragePath());
					reader.open();
					try {
						docMatchRecords = reader.getDocMatchRecordInfos();
					} finally {
						reader.close();
					}
				}
			}
			return docMatchRecords;
		}

		/**
		 * @return the documents in a category or its subcategories (or of a special id), each with
		 *         the concepts the categories matched in it
		 */
		Map<String, Set<String>> getCategoryDocs(String catUID) throws StorageException, DataDisplayAPIException {
			Map<String, Set<String>> docs = new HashMap<String, Set<String>>();
			// Root and uncategorized both start from every document of the leadterm index, with no
			// concepts to highlight.
			if (StorageManagerLucene.CATEGORY_INDEX.ROOT_CATEGORY_ID.equals(catUID) || InteractiveScoringAPI_Lucene.UNCATEGORIZED_CATEGORY_ID.equals(catUID)) {
				for (String docId : leadterms.getTADocIds_V2()) {
					docs.put(docId, new HashSet<String>());
				}
				if (InteractiveScoringAPI_Lucene.UNCATEGORIZED_CATEGORY_ID.equals(catUID)) {
					// A record with a category id means the document is in some category;
					// descriptor records have none and leave the document in.
					for (DocMatchRecordInfo record : getDocMatchRecords()) {
						if (record.getCatId() != null) {
							docs.remove(record.getDocId());
						}
					}
				}
				return docs;
			}
			if (NO_CONCEPT_CATEGORY_ID.equals(catUID)) {
				for (String docId : leadterms.getNoConceptExtractedDocIds()) {
					docs.put(docId, new HashSet<String>());
				}
				return docs;
			}
			CategoryReaderLucene categoryReader = new CategoryReaderLucene(extraction.getStoragePath());
			categoryReader.open();
			CategoryInfo category;
			try {
				category = categoryReader.getCategoryTree(catUID);
			} finally {
				categoryReader.close();
			}
			// An unknown id is an error here, unlike a descriptor without records, which just
			// yields an empty map.
			if (category == null) {
				throw new DataDisplayAPIException("No category with id " + catUID);
			}
			// Records count when their category is any of these ids, the tree's subcategories
			// included, so a document filed only under a subcategory is found too.
			Collection<String> catIds = category.getIdsR();
			for (DocMatchRecordInfo record : getDocMatchRecords()) {
				if (catIds.contains(record.getCatId())) {
					add(docs, record);
				}
			}
			return docs;
		}

		/**
		 * @return the documents a descriptor matched, each with the concepts it matched in it
		 */
		Map<String, Set<String>> getDescriptorDocs(String descriptor) throws StorageException {
			Map<String, Set<String>> docs = new HashMap<String, Set<String>>();
			for (DocMatchRecordInfo record : getDocMatchRecords()) {
				// Descriptor records are those without a category id, and the descriptor string
				// must match exactly.
				if (record.getCatId() == null && descriptor.equals(record.getDesc())) {
					add(docs, record);
				}
			}
			return docs;
		}

		private static void add(Map<String, Set<String>> docs, DocMatchRecordInfo record) {
			// A document matched by several records gets the union of their term matches.
			Set<String> terms = docs.get(record.getDocId());
			if (terms == null) {
				terms = new HashSet<String>();
				docs.put(record.getDocId(), terms);
			}
			terms.addAll(record.getTermMatches());
		}

		/**
		 * @return the text of a document, the terms highlighted: as best fragments, or whole
		 */
		String highlight(long taDocId, Set<String> terms, boolean besthighlight) throws StorageException {
			// All clauses are SHOULD: the query only carries which terms to mark.
			BooleanQuery query = new BooleanQuery();
			for (String term : terms) {
				query.add(new TermQuery(new Term(StorageManagerLucene.COMMON_CONTENT_FIELD, term)), BooleanClause.Occur.SHOULD);
			}
			// Pattern snippets go through the pattern reader, which is also given the leadterm
			// reader; otherwise the leadterm or type index highlights.
			if (patterns != null) {
				return patterns.getDocTextByTAdocId(StorageManagerLucene.COMMON_CONTENT_FIELD, taDocId, query, besthighlight, true, leadterms);
			}
			return highlighted.getDocTextByTAdocId(extraction, StorageManagerLucene.COMMON_CONTENT_FIELD, taDocId, query, besthighlight);
		}

		/**
		 * One page of the selected documents (null for none), in index order or sorted as the config
		 * says, with what it shows of each.
		 * 
		 * @param relevanceCatIds
		 *            the categories whose relevance classes are shown, the first that has one
		 */
		PagedResult<DocInfoWithCats> list(DataDisplayConfig config, Map<String, Set<String>> selection, List<String> relevanceCatIds, int pageNum,
				int perPage) throws StorageException {
			// Keyed by the Lucene document number, so unsorted output comes in index order.
			TreeMap<Integer, DocInfoWithCats> docs = new TreeMap<Integer, DocInfoWithCats>();
			if (selection != null) {
				for (String docId : selection.keySet()) {
					// Ids with no document in the leadterm index are dropped from the listing.
					Doc_DocId doc = leadterms.getLuceneDocFromTAdocId(Long.parseLong(docId));
					if (doc != null) {
						DocInfoWithCats docInfo = new DocInfoWithCats();
						docInfo.setDocid(docId);
						String userDocid = doc.doc.get(StorageManagerLucene.COMMON_USERDOCID_FIELD);
						// A missing or empty user id falls back to the 1-based index position, so
						// Lucene document 0 shows as 1.
						docInfo.setUserDocid((userDocid == null || userDocid.isEmpty()) ? Integer.toString(doc.docId + 1) : userDocid);
						// the text stands for the snippet until the page is cut (it is what the
						// document field sorts)
						docInfo.setBesthl(doc.doc.get(StorageManagerLucene.COMMON_CONTENT_FIELD));
						docs.put(doc.docId, docInfo);
					}
				}
			}
			DataDisplaySortConfig.Field field = config.sortField;
			// Categories are loaded when they are shown or when the sort needs them, and cleared
			// after paging when not shown. The same holds for relevance and flags below, so a
			// hidden field can still drive the sort.
			if (config.showCategories || field == DataDisplaySortConfig.Field.category || field == DataDisplaySortConfig.Field.nbCategory) {
				Map<String, DocInfoWithCats> id2doc = new HashMap<String, DocInfoWithCats>();
				for (DocInfoWithCats docInfo : docs.values()) {
					id2doc.put(docInfo.getDocid(), docInfo);
				}
				for (DocMatchRecordInfo record : getDocMatchRecords()) {
					DocInfoWithCats docInfo = id2doc.get(record.getDocId());
					// Records without a category id are descriptor matches and add no category.
					if (docInfo != null && record.getCatId() != null) {
						docInfo.matchedCategoryIds.add(record.getCatId());
						docInfo.matchedCategoryPaths.add(record.getCatPath());
					}
				}
			}
			String repository = extraction.getStoragePath();
			if ((config.showRelevance || field == DataDisplaySortConfig.Field.relevance) && CatDocRelevanceReaderLucene.storeExists(repository)) {
				CatDocRelevanceReaderLucene relevanceReader = new CatDocRelevanceReaderLucene(repository);
				relevanceReader.open();
				try {
					for (DocInfoWithCats docInfo : docs.values()) {
						// The first category in the given order that has a relevance wins: for
						// catUIDs [A, B], a document with values in both shows A's.
						for (String catId : relevanceCatIds) {
							String relevance = relevanceReader.getRelevance(catId, docInfo.getDocid());
							if (relevance != null) {
								docInfo.relevance = relevance;
								break;
							}
						}
					}
				} finally {
					relevanceReader.close();
				}
			}
			if ((config.showDocumentFlags || field == DataDisplaySortConfig.Field.documentFlag) && DocFlagReaderLucene.storeExists(repository)) {
				DocFlagReaderLucene flagReader = new DocFlagReaderLucene(repository);
				flagReader.open();
				try {
					for (DocInfoWithCats docInfo : docs.values()) {
						docInfo.setDocumentFlag(flagReader.getFlag(docInfo.getDocid()));
					}
				} finally {
					flagReader.close();
				}
			}

			// Every selected document is sorted before the page is cut, so the order holds across
			// pages.
			List<DocInfoWithCats> sorted = new ArrayList<DocInfoWithCats>(docs.values());
			Comparator<DocInfoWithCats> comparator = getComparator(field);
			if (comparator != null) {
				Collections.sort(sorted, (config.sortOrder == DataDisplaySortConfig.Order.ascending) ? comparator : Collections.reverseOrder(comparator));
			}
			// Ceiling division: 25 documents at 10 per page give 3 pages, and page 3 holds ranks
			// 21 to 25. A page past the last gets an empty list.
			int lastPage = (sorted.size() + perPage - 1) / perPage;
			PagedResult<DocInfoWithCats> page = new PagedResult<DocInfoWithCats>(sorted.size(), perPage, pageNum, lastPage);
			List<DocInfoWithCats> list = new ArrayList<DocInfoWithCats>();
			for (int rank = (pageNum - 1) * perPage + 1; rank <= pageNum * perPage && rank <= sorted.size(); rank++) {
				DocInfoWithCats docInfo = sorted.get(rank - 1);
				docInfo.setRank(rank);
				// Highlighting runs only for documents on this page. It replaces the full text
				// used for sorting with best fragments for that document's selected terms.
				docInfo.setBesthl(highlight(Long.parseLong(docInfo.getDocid()), selection.get(docInfo.getDocid()), true));
				if (!config.showCategories) {
					docInfo.matchedCategoryIds.clear();
					docInfo.matchedCategoryPaths.clear();
				}
				if (!config.showRelevance) {
					docInfo.relevance = DocMatchInfo.NO_RELEVANCE_VALUE_FLAG;
				}
				if (!config.showDocumentFlags) {
					docInfo.setDocumentFlag(null);
				}
				list.add(docInfo);
			}
			page.setList(list);
			return page;
		}

		/**
		 * leadterms is never closed here, so a leadterm reader supplied by the caller stays open
		 * for its owner. Only highlighted, when it is a different object, the patterns reader and
		 * extraction are closed.
		 */
		void close() throws StorageException {
			if (highlighted != leadterms) {
				highlighted.close();
			}
			if (patterns != null) {
				patterns.close();
			}
			extraction.close();
		}
	}
}
