/*
 * Answers queries over a Lucene index of links between typed terms: paged filtered listings, the
 * type recorded for a term, and cycles among the links of one type. open must be called before any
 * query, since every method reads through the reader and searcher it sets. getLinks is where
 * stored documents become LinkInfo objects. The full-index search and the paging helpers of
 * CategoryReaderLucene are reused. Cycle search loads every link of one type into an in-memory map
 * from source to targets and walks that map depth first.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Reads the links written by LinkWriterLucene in a link index (by default "link") of the
 * repository.
 */
public class LinkReaderLucene extends StorageManagerLucene implements LinkReader {

	/**
	 * This is the subdirectory of the storage path that open reads; the two-argument constructor
	 * points the reader at another link index.
	 */
	private String dirname = LINK_INDEX.DIR_NAME;
	private DirectoryReader reader = null;
	private IndexSearcher searcher = null;

	public LinkReaderLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}

	public LinkReaderLucene(String storagePath, String dirname) throws StorageException {
		setStoragePath(storagePath);
		this.dirname = dirname;
	}

	@Override
	public void open() throws StorageException {
		try {
			reader = DirectoryReader.open(FSDirectory.open(new File(getStoragePath() + File.separatorChar + dirname)));
			searcher = new IndexSearcher(reader);
		} catch (IOException e) {
			throw new StorageException("Unable to open link store: " + e);
		}
	}

	@Override
	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close link store: " + e);
			}
		}
	}

	/**
	 * Links in index order.
	 */
	@Override
	public PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int perPage, int pageNum) throws StorageException {
		// Each filter becomes one MUST clause: any of the source term clauses, and then any of the
		// link types.
		BooleanQuery query = new BooleanQuery();
		String srcTerm = config.getSrcTerm();
		if (srcTerm != null) {
			BooleanQuery terms = new BooleanQuery();
			terms.add(new TermQuery(new Term(LINK_INDEX.SRC_TERM_FIELD, srcTerm)), BooleanClause.Occur.SHOULD);
			// With BOTH, a link matches when the term is its source or its target; otherwise it
			// matches only as the source.
			if (config.getLinkDirection() == GetLinksConfig.LinkDirection.BOTH) {
				terms.add(new TermQuery(new Term(LINK_INDEX.TRG_TERM_FIELD, srcTerm)), BooleanClause.Occur.SHOULD);
			}
			query.add(terms, BooleanClause.Occur.MUST);
		}
		if (!config.getLinkTypes().isEmpty()) {
			BooleanQuery types = new BooleanQuery();
			for (LinkType linkType : config.getLinkTypes()) {
				types.add(new TermQuery(new Term(LINK_INDEX.LINK_TYPE_FIELD, linkType.name())), BooleanClause.Occur.SHOULD);
			}
			query.add(types, BooleanClause.Occur.MUST);
		}
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		// In Lucene a BooleanQuery without clauses matches no document, so with no term and no
		// type every link is read through MatchAllDocsQuery instead.
		for (LinkInfo link : getLinks(query.clauses().isEmpty() ? new MatchAllDocsQuery() : query)) {
			// The threshold is applied after the search, so the total and the pages count only
			// kept links; -1 keeps every link whatever its value.
			if (config.getThreshold() == -1 || link.getiValue() >= config.getThreshold()) {
				links.add(link);
			}
		}
		// For example, 25 kept links with perPage 10 and pageNum 3 give links 21 to 25, out of 3
		// pages.
		return CategoryReaderLucene.getPage(links, pageNum, perPage);
	}

	private List<LinkInfo> getLinks(Query query) throws StorageException {
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		try {
			for (int docNum : CategoryReaderLucene.searchAll(searcher, query)) {
				Document doc = searcher.doc(docNum);
				// Value and count are stored as text and parsed back, and LinkType.valueOf needs
				// the enum name written in LINK_TYPE_FIELD; a non-integer value makes parseInt
				// throw NumberFormatException, which is not wrapped.
				links.add(new LinkInfo(doc.get(LINK_INDEX.SRC_TERM_FIELD), doc.get(LINK_INDEX.SRC_TYPE_FIELD),
						LinkType.valueOf(doc.get(LINK_INDEX.LINK_TYPE_FIELD)), Integer.parseInt(doc.get(LINK_INDEX.LINK_VALUE_FIELD)),
						Integer.parseInt(doc.get(LINK_INDEX.LINK_CNT_FIELD)), doc.get(LINK_INDEX.TRG_TERM_FIELD), doc.get(LINK_INDEX.TRG_TYPE_FIELD)));
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return links;
	}

	private List<LinkInfo> getLinks(LinkType linkType) throws StorageException {
		return getLinks(new TermQuery(new Term(LINK_INDEX.LINK_TYPE_FIELD, linkType.name())));
	}

	/**
	 * @return the type stored with the term as a link target, else as a link source; null if the
	 *         term is in no link
	 */
	public String getTrgTermType(String term) throws StorageException {
		try {
			// The target is tried first, so a term that is both a source and a target reports its
			// target type; only the first hit is read.
			TopDocs hits = searcher.search(new TermQuery(new Term(LINK_INDEX.TRG_TERM_FIELD, term)), 1);
			if (hits.totalHits > 0) {
				return searcher.doc(hits.scoreDocs[0].doc).get(LINK_INDEX.TRG_TYPE_FIELD);
			}
			hits = searcher.search(new TermQuery(new Term(LINK_INDEX.SRC_TERM_FIELD, term)), 1);
			return (hits.totalHits > 0) ? searcher.doc(hits.scoreDocs[0].doc).get(LINK_INDEX.SRC_TYPE_FIELD) : null;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * @return the cycles that the links of this type make between two or more terms, each as its
	 *         terms in link order; one cycle is reported for each link that closes one in a depth
	 *         first walk
	 */
	public Iterable<List<String>> findCycles(LinkType linkType) throws StorageException {
		// This is the adjacency from source term to target terms; links from a term to itself are
		// left out here and reported by findCycleLocal.
		Map<String, List<String>> targets = new LinkedHashMap<String, List<String>>();
		for (LinkInfo link : getLinks(linkType)) {
			if (!link.getSourceTerm().equals(link.getTargetTerm())) {
				List<String> terms = targets.get(link.getSourceTerm());
				if (terms == null) {
					terms = new ArrayList<String>();
					targets.put(link.getSourceTerm(), terms);
				}
				terms.add(link.getTargetTerm());
			}
		}
		List<List<String>> cycles = new ArrayList<List<String>>();
		// visited is shared across all start terms, so each term is expanded only once in the
		// whole walk.
		Set<String> visited = new HashSet<String>();
		for (String term : targets.keySet()) {
			findCyclesR(term, targets, new ArrayList<String>(), visited, cycles);
		}
		return cycles;
	}

	private static void findCyclesR(String term, Map<String, List<String>> targets, List<String> path, Set<String> visited, List<List<String>> cycles) {
		// A term already on the current path closes a cycle: path [a, b, c] with target a gives
		// the cycle [a, b, c].
		int start = path.indexOf(term);
		if (start >= 0) {
			cycles.add(new ArrayList<String>(path.subList(start, path.size())));
			return;
		}
		// The term was expanded earlier in this walk or a previous one; returning here keeps the
		// search from looping.
		if (!visited.add(term)) {
			return;
		}
		// A term with no outgoing link is marked visited but never put on the path, since no cycle
		// can pass through it.
		List<String> terms = targets.get(term);
		if (terms != null) {
			path.add(term);
			for (String target : terms) {
				findCyclesR(target, targets, path, visited, cycles);
			}
			// Removing the term on return keeps path equal to the current chain from the start
			// term.
			path.remove(path.size() - 1);
		}
	}

	/**
	 * @return the links of this type from a term to itself
	 */
	public Iterator<LinkInfo> findCycleLocal(LinkType linkType) throws StorageException {
		List<LinkInfo> reflexives = new ArrayList<LinkInfo>();
		for (LinkInfo link : getLinks(linkType)) {
			if (link.getSourceTerm().equals(link.getTargetTerm())) {
				reflexives.add(link);
			}
		}
		return reflexives.iterator();
	}
}
