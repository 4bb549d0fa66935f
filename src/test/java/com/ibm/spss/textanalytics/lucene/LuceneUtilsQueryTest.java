/*
 * Indexes three documents with untokenized "content" terms in memory. It runs boolean expressions
 * parsed by LuceneUtils.convertToBoolQuery and compares the matching document numbers. Malformed
 * expressions must throw StorageException, and longToBytesRef must find a document by its docid.
 */
package com.ibm.spss.textanalytics.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TreeSet;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

import com.ibm.spss.textanalytics.StorageException;

public class LuceneUtilsQueryTest {

	/**
	 * Document 0 holds "apple pie" and "cream", document 1 "apple pie", document 2 "brandy".
	 */
	private static final String[][] DOCS = { { "apple pie", "cream" }, { "apple pie" }, { "brandy" } };

	@Test
	public void convertToBoolQueryRunsOnIndex() throws Exception {
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_47, new KeywordAnalyzer()));
		FieldType ft = new FieldType(LongField.TYPE_STORED);
		ft.setNumericPrecisionStep(Integer.MAX_VALUE);
		for (int i = 0; i < DOCS.length; i++) {
			Document doc = new Document();
			for (String term : DOCS[i]) {
				doc.add(new StringField("content", term, Field.Store.NO));
			}
			doc.add(new LongField("docid", 8589934630L + i, ft));
			w.addDocument(doc);
		}
		w.close();
		DirectoryReader reader = DirectoryReader.open(dir);
		IndexSearcher searcher = new IndexSearcher(reader);
		assertEquals("[1]", hits(searcher, "apple pie <AND> <NOT> cream"));
		// Extra spaces around terms and operators are ignored.
		assertEquals("[0, 1, 2]", hits(searcher, " apple pie  <OR> brandy"));
		assertEquals("[2]", hits(searcher, "<NOT> apple pie"));
		assertEquals("[1, 2]", hits(searcher, "<NOT> (apple pie <AND> cream)"));
		// The result [0, 2] means brandy OR (cream AND apple pie), so AND binds tighter than OR.
		// Left-to-right grouping would give only [0].
		assertEquals("[0, 2]", hits(searcher, "brandy <OR> cream <AND> apple pie"));
		// The leading wildcard matches "apple pie" in documents 0 and 1.
		assertEquals("[0, 1]", hits(searcher, "*pie"));
		// A dangling operator, an unbalanced parenthesis on either side, a leading operator and an
		// empty expression are each rejected.
		for (String bad : new String[] { "apple pie <AND>", "(apple pie", "apple pie)", "<OR> cream", "" }) {
			try {
				LuceneUtils.convertToBoolQuery("content", bad);
				fail(bad);
			} catch (StorageException expected) {
			}
		}
		// docid 8589934630 + 1 belongs to document 1.
		assertEquals(1, MultiFields.getTermDocsEnum(reader, null, "docid", LuceneUtils.longToBytesRef(8589934631L)).nextDoc());
		reader.close();
	}

	/**
	 * Collects the document numbers of the top 10 hits into a TreeSet, so the string is sorted.
	 */
	private static String hits(IndexSearcher searcher, String expr) throws Exception {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (ScoreDoc sd : searcher.search(LuceneUtils.convertToBoolQuery("content", expr), 10).scoreDocs) {
			ids.add(sd.doc);
		}
		return ids.toString();
	}
}
