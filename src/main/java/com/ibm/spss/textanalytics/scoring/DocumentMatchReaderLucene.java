package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads the docMatch index of a repository: one record per (category, document) and per
 * (descriptor, document) match, with the terms and the text link patterns (in index form, e.g.
 * "case_+_closed") that matched, and whether the descriptor is a rule.
 */
public class DocumentMatchReaderLucene extends StorageManagerLucene {
	/** How a text link pattern is matched by the categories. */
	public enum MatchStatus {
		NONE, IN_RULE, IN_CATEGORY, BOTH
	}

	private DirectoryReader reader = null;
	private IndexSearcher searcher = null;

	public DocumentMatchReaderLucene(String repository) throws StorageException {
		setStoragePath(repository);
	}

	public void open() throws StorageException {
		try {
			reader = DirectoryReader.open(FSDirectory.open(new File(getStoragePath(), DOC_MATCH_INDEX.DIR_NAME)));
			searcher = new IndexSearcher(reader);
		} catch (IOException e) {
			throw new StorageException("error while opening " + DOC_MATCH_INDEX.DIR_NAME + " in " + getStoragePath(), e);
		}
	}

	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			reader = null;
		}
	}

	/**
	 * @return the number of distinct documents that have a record
	 */
	public long getNbDocIds() throws StorageException {
		return getDocIds().size();
	}

	/**
	 * @return the ids of the documents that have a record
	 */
	public Set<String> getDocIds() throws StorageException {
		Set<String> docIds = new HashSet<String>();
		try {
			Terms terms = MultiFields.getTerms(reader, DOC_MATCH_INDEX.DOCID_FIELD);
			if (terms != null) {
				TermsEnum termsEnum = terms.iterator(null);
				BytesRef term;
				while ((term = termsEnum.next()) != null) {
					docIds.add(term.utf8ToString());
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return docIds;
	}

	/**
	 * @return every record: category records with their id and path, descriptor records with
	 *         their descriptor (and a null category id)
	 */
	public List<DocMatchRecordInfo> getDocMatchRecordInfos() throws StorageException {
		List<DocMatchRecordInfo> records = new ArrayList<DocMatchRecordInfo>();
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (liveDocs == null || liveDocs.get(i)) {
					Document doc = reader.document(i);
					records.add(new DocMatchRecordInfo(doc.get(DOC_MATCH_INDEX.CAT_ID_FIELD), doc.get(DOC_MATCH_INDEX.CAT_PATH_FIELD),
							doc.get(DOC_MATCH_INDEX.DESCRIPTOR_FIELD), doc.get(DOC_MATCH_INDEX.DOCID_FIELD),
							new ArrayList<String>(Arrays.asList(doc.getValues(DOC_MATCH_INDEX.MATCH_TERMS_FIELD))),
							new ArrayList<String>(Arrays.asList(doc.getValues(DOC_MATCH_INDEX.MATCH_TLS_FIELD)))));
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return records;
	}

	/**
	 * @return IN_CATEGORY if the pattern was matched by a plain descriptor, IN_RULE if by a rule,
	 *         BOTH, or NONE
	 */
	public MatchStatus getTLMatchStatus(String pattern) throws StorageException {
		boolean inCategory = false;
		boolean inRule = false;
		try {
			for (ScoreDoc hit : searcher.search(new TermQuery(new Term(DOC_MATCH_INDEX.MATCH_TLS_FIELD, pattern)), Math.max(1, reader.maxDoc())).scoreDocs) {
				Document doc = searcher.doc(hit.doc);
				if (Boolean.parseBoolean(doc.get(DOC_MATCH_INDEX.DESCRIPTOR_IS_RULE_FIELD))) {
					inRule = true;
				} else {
					inCategory = true;
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		if (inCategory) {
			return inRule ? MatchStatus.BOTH : MatchStatus.IN_CATEGORY;
		}
		return inRule ? MatchStatus.IN_RULE : MatchStatus.NONE;
	}

	/**
	 * Remembers the match status of each pattern asked for.
	 */
	public class InCategoryFlagsCache {
		private final Map<String, MatchStatus> statuses = new HashMap<String, MatchStatus>();

		public MatchStatus getTLMatchStatus(String pattern) throws StorageException {
			MatchStatus status = statuses.get(pattern);
			if (status == null) {
				status = DocumentMatchReaderLucene.this.getTLMatchStatus(pattern);
				statuses.put(pattern, status);
			}
			return status;
		}
	}
}
