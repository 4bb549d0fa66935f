/*
 * Rebuilds the permuterm index of a repository from its lead term mapping, writing one document
 * for each lead term pair the mapping reader returns. The mapping reader is opened before the
 * writer and closed after it, each in its own finally, so both are released when adding a document
 * fails.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.LEADERM_PERMUTERM_INDEX;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * Builds the permuterm index of a repository from its lead term mapping: one document per lead
 * group with the lead form, its type and every rotation of "form$" ("apple$", "pple$a", ...,
 * "$apple"), so that wildcard lookups become prefix lookups.
 */
public class BuildLeadTermPermuTermIndex {
	private static final Logger logger = Logger.getLogger(BuildLeadTermPermuTermIndex.class);

	private final String repository;

	public BuildLeadTermPermuTermIndex(String repository) {
		this.repository = repository;
	}

	/**
	 * Writes (replaces) the leadterm_permuterm index of the repository.
	 */
	public void build() throws IOException, StorageException {
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		// The extraction reader is given only the storage path and is not opened; it just supplies
		// the mapping reader.
		LeadTermMappingReaderLucene mappingReader = extractionReader.getLeadTermMappingReader();
		mappingReader.open();

		int nbLeadTerms = 0;
		try {
			IndexWriterConfig config = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
			// CREATE discards any existing index in that directory, so each build starts empty.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			IndexWriter writer = new IndexWriter(FSDirectory.open(new File(repository, LEADERM_PERMUTERM_INDEX.DIR_NAME)), config);
			try {
				Iterator<LeadTermMappingReaderLucene.TermTypePairWithDocIndex> leadTerms = mappingReader.getLeadTermTypePairs();
				while (leadTerms.hasNext()) {
					LeadTermMappingReaderLucene.TermTypePair leadTerm = leadTerms.next();
					Document doc = new Document();
					// StringField indexes the whole form as one unanalyzed term and stores it so
					// it can be read back.
					doc.add(new StringField(LEADERM_PERMUTERM_INDEX.LEADTERM_FIELD, leadTerm.getTerm(), Field.Store.YES));
					doc.add(new StringField(LEADERM_PERMUTERM_INDEX.LEADTERM_TYPE_FIELD, leadTerm.getType(), Field.Store.YES));
					// The "$" marks where the form ends in each rotation; "ab$" yields "ab$",
					// "b$a" and "$ab", so the loop makes one rotation more than the form's length.
					String form = leadTerm.getTerm() + "$";
					for (int i = 0; i < form.length(); i++) {
						// Rotations are indexed but not stored, so only the lead form and its type
						// can be read back from a hit.
						doc.add(new StringField(LEADERM_PERMUTERM_INDEX.PERMUTERM_FIELD, form.substring(i) + form.substring(0, i), Field.Store.NO));
					}
					writer.addDocument(doc);
					nbLeadTerms++;
				}
			} finally {
				writer.close();
			}
		} finally {
			mappingReader.close();
		}
		logger.info("permuterm index of " + nbLeadTerms + " lead terms built in " + repository);
	}
}
