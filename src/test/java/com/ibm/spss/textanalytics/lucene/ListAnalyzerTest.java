/*
 * Indexes two documents into an in-memory Lucene index whose "vals" field is analysed by
 * ListAnalyzer, and other fields by KeywordAnalyzer through PerFieldAnalyzerWrapper. setValues is
 * called before each addDocument. Each document's term vector is then read back to check that it
 * holds exactly that document's list.
 */
package com.ibm.spss.textanalytics.lucene;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class ListAnalyzerTest {

	/** Each document gets the values set just before it, though Lucene reuses the tokenizer. */
	@Test
	public void eachDocumentKeepsItsOwnList() throws Exception {
		ListAnalyzer listAnalyzer = new ListAnalyzer();
		Map<String, Analyzer> perField = new HashMap<String, Analyzer>();
		perField.put("vals", listAnalyzer);
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_47, new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), perField)));
		// Tokenized so the analyzer runs on the field, and with term vectors stored so each
		// document's terms can be read back.
		FieldType ft = new FieldType();
		ft.setIndexed(true);
		ft.setTokenized(true);
		ft.setStoreTermVectors(true);
		List<List<String>> lists = Arrays.asList(Arrays.asList("new york", "paris"), Arrays.asList("rome", "big apple", "oslo"));
		for (List<String> values : lists) {
			listAnalyzer.setValues(values);
			Document doc = new Document();
			// The field text is empty, so its tokens can only come from the list given to the
			// analyzer.
			doc.add(new Field("vals", "", ft));
			w.addDocument(doc);
		}
		w.close();
		DirectoryReader reader = DirectoryReader.open(dir);
		for (int i = 0; i < lists.size(); i++) {
			// Term vectors enumerate terms in sorted order, so the expected list is sorted.
			// Multiword values such as "new york" must stay one term.
			List<String> expected = new java.util.ArrayList<String>(lists.get(i));
			Collections.sort(expected);
			TermsEnum te = reader.getTermVector(i, "vals").iterator(null);
			List<String> terms = new java.util.ArrayList<String>();
			// TermsEnumWrapper is walked with hasNext and next to collect the terms.
			for (TermsEnumWrapper it = new TermsEnumWrapper(te); it.hasNext();) {
				terms.add(it.next());
			}
			assertEquals(expected, terms);
		}
		reader.close();
	}
}
