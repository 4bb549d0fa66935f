package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes the docMatch index of a repository (DOC_MATCH_INDEX), read by
 * DocumentMatchReaderLucene: one record per (category, document) and per (descriptor, document)
 * match. The matched terms and patterns of descriptor records are indexed, so that a text link
 * pattern can be looked up among the descriptors (DocumentMatchReaderLucene.getTLMatchStatus);
 * those of category records are only stored.
 */
public class DocumentMatchWriterLucene extends StorageManagerLucene implements DocumentMatchWriter {
	private IndexWriter writer = null;
	private DescriptorParser parser = new DescriptorParser();

	public DocumentMatchWriterLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Creates the index, replacing any previous one.
	 */
	public void open() throws StorageException {
		try {
			IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(FSDirectory.open(new File(getStoragePath(), DOC_MATCH_INDEX.DIR_NAME)), iwc);
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	/**
	 * Commits and closes the index.
	 */
	public void close() throws StorageException {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	@Override
	public void writeCat(String catId, String catPath, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException {
		Document doc = new Document();
		doc.add(new StringField(DOC_MATCH_INDEX.DOCID_FIELD, docId, Field.Store.YES));
		doc.add(new StringField(DOC_MATCH_INDEX.CAT_ID_FIELD, catId, Field.Store.YES));
		doc.add(new StoredField(DOC_MATCH_INDEX.CAT_PATH_FIELD, catPath));
		for (String term : matchedTerms) {
			doc.add(new StoredField(DOC_MATCH_INDEX.MATCH_TERMS_FIELD, term));
		}
		for (String tl : matchedTLs) {
			doc.add(new StoredField(DOC_MATCH_INDEX.MATCH_TLS_FIELD, tl));
		}
		add(doc);
	}

	/**
	 * Also stores whether the descriptor is a rule (DescriptorExpr.isCategoryRule).
	 */
	@Override
	public void writeDesc(String desc, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException {
		Document doc = new Document();
		doc.add(new StringField(DOC_MATCH_INDEX.DOCID_FIELD, docId, Field.Store.YES));
		doc.add(new StringField(DOC_MATCH_INDEX.DESCRIPTOR_FIELD, desc, Field.Store.YES));
		try {
			doc.add(new StoredField(DOC_MATCH_INDEX.DESCRIPTOR_IS_RULE_FIELD, Boolean.toString(parser.parse(desc).isCategoryRule())));
		} catch (DescriptorParseException e) {
			throw new StorageException(e);
		}
		for (String term : matchedTerms) {
			doc.add(new StringField(DOC_MATCH_INDEX.MATCH_TERMS_FIELD, term, Field.Store.YES));
		}
		for (String tl : matchedTLs) {
			doc.add(new StringField(DOC_MATCH_INDEX.MATCH_TLS_FIELD, tl, Field.Store.YES));
		}
		add(doc);
	}

	private void add(Document doc) throws StorageException {
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
}
