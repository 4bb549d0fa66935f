/*
 * Runs a disk-based triple store end to end in a temporary folder. A Lucene-backed writer fills
 * it, and a reader on the same path checks counts and lookups three times: after the first writes,
 * after deletes plus an append, and after everything is cleared. The writer is closed before each
 * reader open so that the reader sees the changes.
 */
package com.ibm.spss.textanalytics.triplestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TripleStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Drains the iterator into a list so that whole sequences can be compared with one
	 * assertEquals.
	 */
	private static List<String> list(Iterator<String> it) {
		List<String> values = new ArrayList<String>();
		while (it.hasNext()) {
			values.add(it.next());
		}
		return values;
	}

	@Test
	public void storesDeletesAndReadsTriples() throws Exception {
		String repo = tmp.getRoot().getPath();
		TripleStoreWriterLucene writer = new TripleStoreWriterLucene(repo);
		writer.open();
		writer.write("apple", "isA", "fruit");
		writer.write("apple", "isA", "food");
		writer.write("pear", "isA", "fruit");
		writer.close();

		TripleStoreReaderLucene reader = new TripleStoreReaderLucene(repo);
		reader.open();
		assertEquals(3, reader.getNbTriples());
		// Objects of one subject and predicate come back in write order: fruit, then food.
		assertEquals(Arrays.asList("fruit", "food"), reader.getObjects("apple", "isA"));
		assertEquals(Arrays.asList("apple", "pear"), list(reader.getSubjects()));
		assertEquals(Arrays.asList("isA"), list(reader.getPredicates()));
		// The store-wide iterator yields each object once, with food before fruit, although fruit
		// was written twice and written first.
		assertEquals(Arrays.asList("food", "fruit"), list(reader.getObjects()));
		reader.close();

		// Opening for append keeps apple isA fruit, which the checks below still find.
		writer.openForAppend();
		writer.delete("apple", "isA", "food");
		writer.delete("pear", "isA", "fruit");
		writer.write("plum", "isA", "fruit");
		writer.close();
		reader.open();
		assertEquals(Arrays.asList("fruit"), reader.getObjects("apple", "isA"));
		// the deleted triples are neither counted nor listed
		assertEquals(2, reader.getNbTriples());
		// pear is gone because its only triple was deleted, and plum comes from the append.
		assertEquals(Arrays.asList("apple", "plum"), list(reader.getSubjects()));
		assertEquals(Arrays.asList("fruit"), list(reader.getObjects()));
		reader.close();

		writer.openForAppend();
		writer.deleteAll();
		writer.close();
		reader.open();
		assertEquals(0, reader.getNbTriples());
		assertFalse(reader.getSubjects().hasNext());
		assertFalse(reader.getObjects().hasNext());
		reader.close();
		// closed, the reader opens again on demand; closing an unopened one does nothing
		assertFalse(reader.isOpen());
		reader.ensureOpen();
		assertEquals(0, reader.getNbTriples());
		reader.close();
		new TripleStoreReaderLucene(repo).close();
	}
}
