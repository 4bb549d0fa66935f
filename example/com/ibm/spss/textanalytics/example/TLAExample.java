/*
 * Turns the text link matches of the annotated documents into Lucene indexes, and reads the most
 * frequent patterns back. writeTLAIndexes walks the documents once. It writes one tlalead document
 * per match and one document per text document into each of the two pattern indexes, while count
 * adds up per-pattern counts in two insertion-ordered maps. Only after its three writers close
 * does it write those counts out, through writeFreqHolder, into four frequency indexes.
 * printTopPatterns then reads the same repository folder.
 */
package com.ibm.spss.textanalytics.example;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.FREQ_INDEX;
import com.ibm.spss.textanalytics.StorageManagerLucene.TLA_LEAD_INDEX;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.example.ExtractionExample.AnnotatedDoc;
import com.ibm.spss.textanalytics.example.ExtractionExample.Occurrence;
import com.ibm.spss.textanalytics.example.ExtractionExample.TLMatch;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.FieldInfo.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * The text link part of the example: writes the text link indexes of the repository from the TL
 * matches of the annotated documents (a slot is the lead form of a concept with the type of its
 * group), and prints the most frequent patterns.
 * <ul>
 * <li>leadtermpattern and typepattern: one document per text document, numbered as in leadterm,
 * with its text and one token per match: the term pattern ("case_+_closed") or the type pattern
 * ("Unknown_+_Negative"), its offsets and the payload "set : name : rank : type pattern";</li>
 * <li>tlalead: one document per match, with docid, tlaid (the name), termPattern, typePattern,
 * term1.., type1..;</li>
 * <li>the frequency holders leadtermpattern_nbDoc, leadtermpattern_nbOc, typepattern_nbDoc and
 * typepattern_nbOcc: one document per pattern (term, type, nbDoc, nbOcc) by descending count.</li>
 * </ul>
 */
class TLAExample {

	/** Counts of one pattern. */
	private static class PatternFreq {
		/**
		 * Null in entries of the type map, which carry only the type pattern; writeFreqHolder then
		 * leaves out the term field.
		 */
		String termPattern;
		String typePattern;
		/**
		 * Number of distinct text documents with at least one match of the pattern, whereas nbOcc
		 * counts every match.
		 */
		int nbDoc;
		long nbOcc;
	}

	/**
	 * Slot types are looked up in lead2type by lead form, so a slot gets the type of its group
	 * rather than its own annotation.
	 */
	static void writeTLAIndexes(List<AnnotatedDoc> docs, Map<String, String> lead2type, String repository) throws IOException {
		// The cached result pages were built from the indexes recreated below, so they are removed
		// first.
		FileUtils.deletePath(repository + File.separatorChar + TLAIndexReaderLucene.getTopMostFreqCacheName, true);
		IndexWriter termWriter = openWriter(repository, StorageManagerLucene.LEADTERMPATTERN_INDEX.DIR_NAME);
		IndexWriter typeWriter = openWriter(repository, StorageManagerLucene.TYPEPATTERN_INDEX.DIR_NAME);
		IndexWriter leadWriter = openWriter(repository, TLA_LEAD_INDEX.DIR_NAME);
		Map<String, PatternFreq> termFreqs = new LinkedHashMap<String, PatternFreq>();
		Map<String, PatternFreq> typeFreqs = new LinkedHashMap<String, PatternFreq>();
		// Incremented before use, so the first document is 1, the same numbering writeContentIndex
		// gives the leadterm index for the same list.
		long taDocId = 0;
		for (AnnotatedDoc doc : docs) {
			taDocId++;
			List<String> termPatterns = new ArrayList<String>();
			List<String> typePatterns = new ArrayList<String>();
			// Reset for each document so that nbDoc counts a pattern once per document: two
			// "case_+_closed" matches in one document give nbOcc 2 and nbDoc 1.
			Set<String> inDoc = new HashSet<String>();
			for (TLMatch tlMatch : doc.tlMatches) {
				StringBuilder termPattern = new StringBuilder();
				StringBuilder typePattern = new StringBuilder();
				Document lead = new Document();
				lead.add(new StringField(TLA_LEAD_INDEX.DOCID_FIELD, Long.toString(taDocId), Field.Store.YES));
				lead.add(new StringField(TLA_LEAD_INDEX.USERDOCID_FIELD, doc.userDocId, Field.Store.YES));
				lead.add(new StringField(TLA_LEAD_INDEX.ID_FIELD, tlMatch.name, Field.Store.YES));
				// Slot fields are numbered from 1, so slots case (Unknown) and closed (Negative)
				// give term1/type1, term2/type2, "case_+_closed" and "Unknown_+_Negative"; a match
				// with no slots gives empty patterns.
				for (int i = 0; i < tlMatch.slots.size(); i++) {
					Occurrence slot = tlMatch.slots.get(i);
					String type = lead2type.get(slot.lead);
					termPattern.append((i == 0) ? "" : "_+_").append(slot.lead);
					typePattern.append((i == 0) ? "" : "_+_").append(type);
					lead.add(new StringField(TLA_LEAD_INDEX.SLOT_PREF_TERM_FIELD + (i + 1), slot.lead, Field.Store.YES));
					lead.add(new StringField(TLA_LEAD_INDEX.SLOT_PREF_TYPE_FIELD + (i + 1), type, Field.Store.YES));
				}
				lead.add(new StringField(TLA_LEAD_INDEX.TERMPATTERN_FIELD, termPattern.toString(), Field.Store.YES));
				lead.add(new StringField(TLA_LEAD_INDEX.TYPEPATTERN_FIELD, typePattern.toString(), Field.Store.YES));
				leadWriter.addDocument(lead);
				termPatterns.add(termPattern.toString());
				typePatterns.add(typePattern.toString());
				// The term map is keyed by term pattern and keeps its type pattern. The type map
				// is keyed by type pattern with a null term, so term patterns sharing a type
				// pattern add up into one entry.
				count(termFreqs, termPattern.toString(), termPattern.toString(), typePattern.toString(), inDoc);
				count(typeFreqs, typePattern.toString(), null, typePattern.toString(), inDoc);
			}
			// Written even for a document without matches; both lists are in match order, which
			// patternDoc relies on to pair each pattern with the match at the same index.
			termWriter.addDocument(patternDoc(taDocId, doc, termPatterns, typePatterns));
			// The type index uses the type patterns both as tokens and in the payloads.
			typeWriter.addDocument(patternDoc(taDocId, doc, typePatterns, typePatterns));
		}
		termWriter.close();
		typeWriter.close();
		leadWriter.close();
		// The term counts are written twice, sorted once by document count and once by occurrence
		// count; the same goes for the type counts below.
		writeFreqHolder(termFreqs, repository, StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME, true);
		writeFreqHolder(termFreqs, repository, StorageManagerLucene.LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME, false);
		writeFreqHolder(typeFreqs, repository, StorageManagerLucene.TYPEPATTERN_NBDOC_INDEX.DIR_NAME, true);
		writeFreqHolder(typeFreqs, repository, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME, false);
	}

	/**
	 * Prints the most frequent term patterns of the repository.
	 */
	static void printTopPatterns(String repository) throws StorageException {
		TLAReaderLucene reader = new TLAReaderLucene();
		reader.setStoragePath(repository);
		reader.open();
		PagedResult<TLAInfo> patterns = reader.getTopMostFreq(new TLATopMostFreqConfig(), 10, 1);
		System.out.println(patterns.getTotalElem() + " text link patterns:");
		for (TLAInfo pattern : patterns.getList()) {
			// Columns: occurrence count, document count, term pattern, type pattern.
			System.out.println(pattern.getGlobalFreq() + "\t" + pattern.getDocFreq() + "\t" + pattern.getTermPattern() + "\t" + pattern.getTypePattern());
		}
		reader.close();
	}

	/**
	 * CREATE mode replaces whatever index the folder held. The analyzer does not touch the
	 * StringFields, which are not tokenized, nor the fields built from a token stream.
	 */
	private static IndexWriter openWriter(String repository, String indexName) throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		return new IndexWriter(FSDirectory.open(new File(repository, indexName)), config);
	}

	// inDoc holds the keys already counted for the document, prefixed to tell term from type keys
	private static void count(Map<String, PatternFreq> freqs, String key, String termPattern, String typePattern, Set<String> inDoc) {
		// The first sighting of a key creates its entry; every call adds one occurrence.
		PatternFreq freq = freqs.get(key);
		if (freq == null) {
			freq = new PatternFreq();
			freq.termPattern = termPattern;
			freq.typePattern = typePattern;
			freqs.put(key, freq);
		}
		freq.nbOcc++;
		// Term and type keys share one inDoc set, so the prefix keeps a type pattern from being
		// taken for an identical term pattern already counted.
		if (inDoc.add((termPattern == null ? "type:" : "term:") + key)) {
			freq.nbDoc++;
		}
	}

	/** One pattern index document: ids, text and one token per match, as the leadterm index. */
	private static Document patternDoc(long taDocId, final AnnotatedDoc annotatedDoc, final List<String> patterns, final List<String> typePatterns) {
		// A precision step of Integer.MAX_VALUE indexes the id as a single term, as
		// writeContentIndex does.
		FieldType docIdType = new FieldType(LongField.TYPE_STORED);
		docIdType.setNumericPrecisionStep(Integer.MAX_VALUE);
		// Term vectors with positions, offsets and payloads keep each match's span and payload per
		// document.
		FieldType patternsType = new FieldType();
		patternsType.setIndexed(true);
		patternsType.setTokenized(true);
		patternsType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		patternsType.setStoreTermVectors(true);
		patternsType.setStoreTermVectorPositions(true);
		patternsType.setStoreTermVectorOffsets(true);
		patternsType.setStoreTermVectorPayloads(true);

		Document doc = new Document();
		doc.add(new LongField(StorageManagerLucene.COMMON_DOCID_FIELD, taDocId, docIdType));
		doc.add(new StringField(StorageManagerLucene.COMMON_USERDOCID_FIELD, annotatedDoc.userDocId, Field.Store.YES));
		doc.add(new StoredField(StorageManagerLucene.COMMON_CONTENT_FIELD, annotatedDoc.text));
		// A document without matches still gets its ids and text, but no token field.
		if (patterns.isEmpty()) {
			return doc;
		}
		// Emits one token per pattern, reading the match at the same index for offsets and
		// payload; patterns, typePatterns and tlMatches must have the same length.
		TokenStream tokens = new TokenStream() {
			private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
			private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
			private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
			private int next = 0;

			@Override
			public boolean incrementToken() {
				if (next >= patterns.size()) {
					return false;
				}
				clearAttributes();
				TLMatch tlMatch = annotatedDoc.tlMatches.get(next);
				termAtt.append(patterns.get(next));
				offsetAtt.setOffset(tlMatch.start, tlMatch.end);
				// For the example match this gives "Opinions : NegRule12 : 1 :
				// Unknown_+_Negative".
				payloadAtt.setPayload(new BytesRef(tlMatch.patternSetName + " : " + tlMatch.name + " : " + tlMatch.rank + " : " + typePatterns.get(next)));
				next++;
				return true;
			}

			@Override
			public void reset() throws IOException {
				super.reset();
				next = 0;
			}
		};
		doc.add(new Field(StorageManagerLucene.COMMON_CONTENT_FIELD, tokens, patternsType));
		return doc;
	}

	private static void writeFreqHolder(Map<String, PatternFreq> freqs, String repository, String indexName, final boolean byNbDoc) throws IOException {
		List<PatternFreq> sorted = new ArrayList<PatternFreq>(freqs.values());
		// Arguments are swapped for descending order; Collections.sort is stable, so equal counts
		// keep the order in which patterns were first counted.
		Collections.sort(sorted, new Comparator<PatternFreq>() {
			@Override
			public int compare(PatternFreq f1, PatternFreq f2) {
				return byNbDoc ? Integer.compare(f2.nbDoc, f1.nbDoc) : Long.compare(f2.nbOcc, f1.nbOcc);
			}
		});
		IndexWriter writer = openWriter(repository, indexName);
		for (PatternFreq freq : sorted) {
			Document doc = new Document();
			// Left out for type-keyed entries, whose term pattern is null.
			if (freq.termPattern != null) {
				doc.add(new StoredField(FREQ_INDEX.TERM_FIELD, freq.termPattern));
			}
			doc.add(new StoredField(FREQ_INDEX.TYPE_FIELD, freq.typePattern));
			doc.add(new StoredField(FREQ_INDEX.NBDOC_FIELD, freq.nbDoc));
			doc.add(new StoredField(FREQ_INDEX.NBOCC_FIELD, freq.nbOcc));
			writer.addDocument(doc);
		}
		writer.close();
	}
}
