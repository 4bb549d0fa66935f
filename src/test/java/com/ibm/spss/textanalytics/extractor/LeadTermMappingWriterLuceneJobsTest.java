/*
 * Writes lead/follow term groups with LeadTermMappingWriterLucene, either straight into a disk
 * repository or as in-memory parts that are serialized and merged into one, and reads the
 * repository back with LeadTermMappingReaderLucene. Each writer is opened before indexing and
 * closed before a reader opens the same path. Each reader is closed before the writer reopens that
 * path. Pruning by occurrence threshold is checked twice on the same index: first with an
 * exception list, then without.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.Assert.assertEquals;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writing, pruning and merging the lead term mapping, read back with LeadTermMappingReaderLucene.
 */
public class LeadTermMappingWriterLuceneJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a group whose lead count and document count both equal nbOccs, and whose own count is
	 * nbOccs minus the number of follows. For example, group("songs", 3, "song", "song") gives an
	 * own count of 3 - 2 = 1, which the reader later reports for "songs".
	 */
	private static LeadTermInfo group(String lead, int nbOccs, String... follows) {
		LeadTermInfo group = new LeadTermInfo();
		group.setLeadform(lead);
		group.setLeadtype("Unknown");
		group.setLeadnboccs(nbOccs);
		group.setOwnNboccs(nbOccs - follows.length);
		group.setNbDocs(nbOccs);
		for (String follow : follows) {
			group.addFollow(follow, "Unknown");
		}
		return group;
	}

	/**
	 * A fresh storage manager points at the repository, and the reader is opened before it is
	 * returned. The caller must close it.
	 */
	private LeadTermMappingReaderLucene openReader(String repository) throws Exception {
		StorageManagerLucene storage = new StorageManagerLucene();
		storage.setStoragePath(repository);
		LeadTermMappingReaderLucene reader = new LeadTermMappingReaderLucene(storage);
		reader.open();
		return reader;
	}

	@Test
	public void writesAndPrunesOnDisk() throws Exception {
		String repository = folder.getRoot().getPath();
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		writer.setStoragePath(repository);
		writer.open();
		writer.indexOneDoc(group("songs", 3, "song", "song"));
		writer.indexOneDoc(group("rare", 1));
		writer.indexOneDoc(group("kept", 1));
		// a synonym rule group: no occurrence of its own
		LeadTermInfo nyc = group("nyc", 0, "new york city");
		// The helper would give an own count of 0 - 1 = -1 here, so both counts are set back to 0.
		nyc.setLeadnboccs(0);
		nyc.setOwnNboccs(0);
		writer.indexOneDoc(nyc);
		// With threshold 2, "rare" (1 occurrence) is removed, "songs" (3) stays, and "kept" (1)
		// stays only because it is listed. The zero-count synonym group "nyc" is expected to stay
		// too, giving 3 groups.
		writer.deleteRecordsBelowNbOccsThreshold(2, Arrays.asList("kept"));
		writer.close();

		LeadTermMappingReaderLucene reader = openReader(repository);
		assertEquals(3, reader.getNbLeadFollowGroups());
		assertEquals("songs", reader.getLeadTerm("song"));
		// "song" was added twice as a follow but is expected back only once.
		assertEquals(Arrays.asList("song"), reader.getFollowTerms("songs"));
		assertEquals(1, reader.getLeadTermOwnNboccs("songs"));
		// A lead that was pruned away is reported with -1.
		assertEquals(-1, reader.getLeadTermGroupNboccs("rare"));
		assertEquals(1, reader.getSynoTerms().size());
		assertEquals("nyc", reader.getSynoTerms().get(0).getLeadTerm());
		assertEquals(Arrays.asList("new york city"), reader.getSynoTerms().get(0).getFollowTerms());
		reader.close();

		// open(true) reopens the existing index. Without the exception list, "kept" now falls
		// below 2 and only "nyc" and "songs" remain.
		writer.open(true);
		writer.deleteRecordsBelowNbOccsThreshold(2);
		writer.close();
		reader = openReader(repository);
		assertEquals(Arrays.asList("nyc", "songs"), leadTerms(reader));
		reader.close();
	}

	@Test
	public void mergesPartialIndexesWrittenInMemory() throws Exception {
		List<byte[]> parts = new ArrayList<byte[]>();
		for (String lead : new String[] { "apples", "pears" }) {
			LeadTermMappingWriterLucene partWriter = new LeadTermMappingWriterLucene();
			partWriter.setStorageInMemoryMode(true);
			partWriter.open();
			// Each part holds one group whose single follow is the lead minus its last letter,
			// e.g. "pears" with follow "pear".
			partWriter.indexOneDoc(group(lead, 2, lead.substring(0, lead.length() - 1)));
			partWriter.close();
			// The part is serialized only after close, so its bytes hold the indexed group.
			parts.add(partWriter.serialize());
		}
		String repository = folder.getRoot().getPath();
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		writer.setStoragePath(repository);
		writer.open();
		for (byte[] part : parts) {
			writer.merge(part);
		}
		writer.close();
		LeadTermMappingReaderLucene reader = openReader(repository);
		assertEquals(Arrays.asList("apples", "pears"), leadTerms(reader));
		assertEquals("pears", reader.getLeadTerm("pear"));
		reader.close();
	}

	/**
	 * The lead terms are sorted so the assertions do not depend on the order in which the reader
	 * iterates.
	 */
	private static List<String> leadTerms(LeadTermMappingReaderLucene reader) throws Exception {
		List<String> leadTerms = new ArrayList<String>();
		for (java.util.Iterator<LeadTermMappingReaderLucene.TermTypePairWithDocIndex> it = reader.getLeadTermTypePairs(); it.hasNext();) {
			leadTerms.add(it.next().getTerm());
		}
		java.util.Collections.sort(leadTerms);
		return leadTerms;
	}
}
