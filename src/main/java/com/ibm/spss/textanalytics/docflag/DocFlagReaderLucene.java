/*
 * Reads the document-flag index kept in the documentFlag subfolder of a storage path, where each
 * Lucene document pairs a docId with a docFlag. open, or ensureOpen, must run first, because it
 * sets the shared reader and field view that getFlag and getFlaggedDocIds query. getFlag looks up
 * the flag of one id, getFlaggedDocIds sorts ids into COMPLETE and IMPORTANT sets, and toSPSSML
 * renders those sets as lexGroup XML. close releases the reader so that a later ensureOpen opens a
 * fresh view of the index.
 */
package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class DocFlagReaderLucene extends StorageManagerLucene {

	private IndexReader reader = null;

	private Fields indexFields;

	private IndexSearcher indexSearcher;
	
	private String dirname = "documentFlag";

	public DocFlagReaderLucene(String storagePath) throws StorageException {
		
		setStoragePath(storagePath);
	}

	public void open() throws StorageException {
		
		File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
		
		try {
			Directory directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);
			// This is null when the index has no fields, and getFlag and getFlaggedDocIds test for
			// that before any lookup.
			indexFields = MultiFields.getFields(reader);

			if (reader != null) {
				indexSearcher = new IndexSearcher(reader);
			}
		} catch (IOException e) {
			throw new StorageException(e.getMessage() + " " + dirPath);
		}
	}

	public IndexReader getIndexReader() {
		return reader;
	}

	public static boolean storeExists(String repository) throws StorageException {		
		
		// The folder name must stay equal to the dirname used by open, since this static check has
		// no instance to read it from.
		File dirPath = new File(repository + File.separatorChar + "documentFlag");
		if (!dirPath.exists()) {
			return false;
		}

		// try-with-resources closes the Directory whether indexExists returns or throws.
		try (Directory directory = FSDirectory.open(dirPath)) {
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}

	public boolean isOpen() {
		return (reader != null);
	}

	public void ensureOpen() throws StorageException {
		if (reader == null) {
			open();
		}
	}

	public String getFlag(String taDocId) throws StorageException {
		DocsEnum docsEnum = null;
		int doc;

		try {
			// An index emptied by deleteAll has no segment, hence no fields.
			if (indexFields == null)
				return null;

			Terms terms = indexFields.terms("docId");

			if (terms == null)
				return null;

			TermsEnum termsEnum = terms.iterator(null);

			// docId is indexed untokenized, so the id must match byte for byte: "41" does not find
			// "041".
			if (!termsEnum.seekExact(new BytesRef(taDocId))) {
				return null;
			}

			// Live docs hide documents that were deleted or replaced by updateFlag but not yet
			// merged away; null means the index has no deletions.
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum followDocs = termsEnum.docs(liveDocs, docsEnum);

			// Only the first live document is read, and any other document for the same id is
			// ignored.
			if ((doc = followDocs.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return null;

			Document d = reader.document(doc);

			String flag = d.get("docFlag");
			
			return flag;
		} catch (IOException e) {
			throw new StorageException(e);
		}

	}
	
	/**
	 * Adds to the caller's sets without clearing them, and flag values other than COMPLETE and
	 * IMPORTANT are never collected.
	 */
	public void getFlaggedDocIds(Set<String> completeFlagDocIds, Set<String> importantFlagDocIds) throws StorageException {

		try {
			if (indexFields == null)
				return;

			Terms terms = indexFields.terms("docFlag");
			
			if (terms == null)
				return;
			
			TermsEnum termsEnum = terms.iterator(null);
			// One TermsEnum serves both flags because seekExact repositions it regardless of the
			// previous seek.
			if (termsEnum != null) {
				getDocIdsForFlag(termsEnum, DocFlagAPI.DocFlags.COMPLETE.toString(), completeFlagDocIds);
				getDocIdsForFlag(termsEnum, DocFlagAPI.DocFlags.IMPORTANT.toString(), importantFlagDocIds);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	public String toSPSSML() throws StorageException {
		
		StringBuilder sb = new StringBuilder();
		toSPSSML(sb);
		return sb.toString();
	}
	
	public void toSPSSML(StringBuilder sb) throws StorageException {
		
		Set<String> completeFlagDocIds = new HashSet<String>();
		Set<String> importantFlagDocIds = new HashSet<String>();
		
		getFlaggedDocIds(completeFlagDocIds, importantFlagDocIds);

		// An empty set emits no lexGroup, so an empty store yields an empty string; HashSet
		// iteration leaves the order of doc elements within a group unspecified.
		if (!completeFlagDocIds.isEmpty()) {
			XMLUtils.startTagXML(sb, "lexGroup", "role", DocFlagAPI.SPSSML_LEXGROUP_ROLE_COMPLETE);
			sb.append("\n");
			for (String docId : completeFlagDocIds) {
				XMLUtils.emptyTagXML(sb, "doc", "id", docId);
				sb.append("\n");
			}
			XMLUtils.endTagXML(sb, "lexGroup");
			sb.append("\n");
		}
		
		if (!importantFlagDocIds.isEmpty()) {
			XMLUtils.startTagXML(sb, "lexGroup", "role", DocFlagAPI.SPSSML_LEXGROUP_ROLE_IMPORTANT);
			sb.append("\n");
			for (String docId : importantFlagDocIds) {
				XMLUtils.emptyTagXML(sb, "doc", "id", docId);
				sb.append("\n");
			}
			XMLUtils.endTagXML(sb, "lexGroup");
			sb.append("\n");
		}
	}

	private void getDocIdsForFlag(TermsEnum termsEnum, String flag, Set<String> docIds) throws IOException {
		
		int doc;
		
		if (termsEnum.seekExact(new BytesRef(flag))) {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum docsEnum = null;
			DocsEnum followDocs = termsEnum.docs(liveDocs, docsEnum);
			while ((doc = followDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = reader.document(doc);
				String taDocId = d.get("docId");
				// The docId is read from the stored field because the postings give only the
				// internal Lucene doc number.
				docIds.add(taDocId);
			}
		}
	}

	public void close() throws StorageException {

		try {
			if (reader != null) {
				reader.close();
				// Nulling the reader makes isOpen false and lets ensureOpen reopen, which also
				// refreshes indexFields and indexSearcher.
				reader = null;
			}
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}
	}
}
