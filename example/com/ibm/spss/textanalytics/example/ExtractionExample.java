package com.ibm.spss.textanalytics.example;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingWriterLucene;
import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReaderTextFile;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Does the extraction engine's part on an annotated text file, then reads the result back.
 * <p>
 * Input: one document a line, "userId&lt;TAB&gt;text" (or just the text, the id then being the
 * line number); a concept is marked "[text|Type]", or "[text|Type|lead form]" when it is a
 * follow form of another lead form. A text link match is marked "{segment|set|name|rank}": its
 * slots are the concepts marked inside the segment, e.g. "{[case|Unknown] was
 * [closed|Negative]|Opinions|NegRule12|1}".
 * <p>
 * Output: a repository folder with the leadterm, type and leadterm_mapping indexes and the text
 * link indexes (see TLAExample); the most frequent concepts, types and text link patterns
 * are printed.
 */
public class ExtractionExample {

	private static final Pattern CONCEPT = Pattern.compile("\\[([^\\[\\]|]+)\\|([^\\[\\]|]+)(?:\\|([^\\[\\]|]+))?\\]"
			+ "|(\\{)|\\|([^\\[\\]{}|]+)\\|([^\\[\\]{}|]+)\\|(-?\\d+)\\}");

	/** One concept occurrence: lowercased form, its lead form and type, offsets in the text. */
	static class Occurrence {
		String form;
		String lead;
		String type;
		int start;
		int end;
	}

	/** One text link match: pattern set, name, rank, offsets and its slots. */
	static class TLMatch {
		String patternSetName;
		String name;
		String rank;
		int start;
		int end;
		List<Occurrence> slots;
	}

	/** One document: user id, text without the marks, concept occurrences and TL matches in text order. */
	static class AnnotatedDoc {
		String userDocId;
		String text;
		List<Occurrence> occurrences = new ArrayList<Occurrence>();
		List<TLMatch> tlMatches = new ArrayList<TLMatch>();
	}

	public static void main(String[] args) throws IOException, StorageException {
		if (args.length != 2) {
			System.out.println("usage: ExtractionExample <annotated text file> <repository folder>");
			return;
		}
		buildRepository(args[0], args[1]);

		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(args[1]);
		reader.open();
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		PagedResult<TermInfo> concepts = reader.getTopMostFreq(config, 10, 1);
		System.out.println(concepts.getTotalElem() + " concepts in " + reader.getLeadTermNbDoc() + " documents, most frequent first:");
		System.out.println("occurrences\tdocuments\tconcept\ttype\tfollows");
		for (TermInfo concept : concepts.getList()) {
			System.out.println(concept.getTermFreq() + "\t" + concept.getDocFreq() + "\t" + concept.getForm() + "\t" + concept.getType() + "\t"
					+ concept.getFollowTerms());
		}
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		PagedResult<TermInfo> types = reader.getTopMostFreq(config, 10, 1);
		System.out.println(types.getTotalElem() + " types:");
		for (TermInfo type : types.getList()) {
			System.out.println(type.getTermFreq() + "\t" + type.getDocFreq() + "\t" + type.getType());
		}
		reader.close();
		TLAExample.printTopPatterns(args[1]);
	}

	/**
	 * Writes the indexes of a repository (replacing those there, and the pages cached from them)
	 * from an annotated text file in UTF-8.
	 */
	public static void buildRepository(String inputFile, String repository) throws IOException, StorageException {
		List<AnnotatedDoc> docs = readDocs(inputFile);
		new File(repository).mkdirs();
		FileUtils.deletePath(repository + File.separatorChar + ExtractionIndexReaderLucene.getTopMostFreqCacheName, true);

		// the type of a group is the type of its lead form, else of its first occurrence
		Map<String, String> lead2type = new LinkedHashMap<String, String>();
		for (AnnotatedDoc doc : docs) {
			for (Occurrence occurrence : doc.occurrences) {
				if (!lead2type.containsKey(occurrence.lead) || occurrence.form.equals(occurrence.lead)) {
					lead2type.put(occurrence.lead, occurrence.type);
				}
			}
		}
		writeContentIndex(docs, lead2type, repository, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME, true);
		writeContentIndex(docs, lead2type, repository, StorageManagerLucene.TYPE_INDEX.DIR_NAME, false);
		writeMapping(docs, lead2type, repository);
		TLAExample.writeTLAIndexes(docs, lead2type, repository);
	}

	static List<AnnotatedDoc> readDocs(String inputFile) throws IOException {
		List<AnnotatedDoc> docs = new ArrayList<AnnotatedDoc>();
		RecordReaderTextFile recordReader = new RecordReaderTextFile();
		recordReader.init(inputFile, "UTF-8");
		Record record;
		while ((record = recordReader.getNextRecord()) != null) {
			AnnotatedDoc doc = new AnnotatedDoc();
			doc.userDocId = record.getId();
			StringBuilder text = new StringBuilder();
			Matcher m = CONCEPT.matcher(record.getText());
			int last = 0;
			TLMatch tlMatch = null;
			while (m.find()) {
				text.append(record.getText(), last, m.start());
				last = m.end();
				if (m.group(4) != null) {
					tlMatch = new TLMatch();
					tlMatch.start = text.length();
					tlMatch.slots = new ArrayList<Occurrence>();
					continue;
				}
				if (m.group(5) != null) {
					tlMatch.patternSetName = m.group(5).trim();
					tlMatch.name = m.group(6).trim();
					tlMatch.rank = m.group(7);
					tlMatch.end = text.length();
					doc.tlMatches.add(tlMatch);
					tlMatch = null;
					continue;
				}
				Occurrence occurrence = new Occurrence();
				occurrence.start = text.length();
				text.append(m.group(1));
				occurrence.end = text.length();
				occurrence.form = m.group(1).trim().toLowerCase();
				occurrence.type = m.group(2).trim();
				occurrence.lead = (m.group(3) == null) ? occurrence.form : m.group(3).trim().toLowerCase();
				doc.occurrences.add(occurrence);
				if (tlMatch != null) {
					tlMatch.slots.add(occurrence);
				}
			}
			text.append(record.getText().substring(last));
			doc.text = text.toString();
			docs.add(doc);
		}
		recordReader.close();
		return docs;
	}

	/**
	 * leadterm: each occurrence indexed under its lead form; type: under the group type. One
	 * document per text document, with its TA id (its number from 1), user id and text.
	 */
	private static void writeContentIndex(List<AnnotatedDoc> docs, Map<String, String> lead2type, String repository, String indexName,
			boolean byLeadTerm) throws IOException {
		FieldType docIdType = new FieldType(LongField.TYPE_STORED);
		docIdType.setNumericPrecisionStep(Integer.MAX_VALUE);
		FieldType conceptsType = new FieldType();
		conceptsType.setIndexed(true);
		conceptsType.setTokenized(true);
		conceptsType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		conceptsType.setStoreTermVectors(true);
		conceptsType.setStoreTermVectorPositions(true);
		conceptsType.setStoreTermVectorOffsets(true);
		conceptsType.setStoreTermVectorPayloads(true);

		IndexWriterConfig config = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		IndexWriter writer = new IndexWriter(FSDirectory.open(new File(repository, indexName)), config);
		long taDocId = 0;
		for (AnnotatedDoc annotatedDoc : docs) {
			Document doc = new Document();
			doc.add(new LongField(StorageManagerLucene.COMMON_DOCID_FIELD, ++taDocId, docIdType));
			doc.add(new StringField(StorageManagerLucene.COMMON_USERDOCID_FIELD, annotatedDoc.userDocId, Field.Store.YES));
			doc.add(new StoredField(StorageManagerLucene.COMMON_CONTENT_FIELD, annotatedDoc.text));
			if (!annotatedDoc.occurrences.isEmpty()) {
				doc.add(new Field(StorageManagerLucene.COMMON_CONTENT_FIELD, new ConceptTokenStream(annotatedDoc.occurrences, lead2type, byLeadTerm),
						conceptsType));
			}
			writer.addDocument(doc);
		}
		writer.close();
	}

	/** The concept tokens of a document: term, offsets and the type as payload. */
	private static final class ConceptTokenStream extends TokenStream {
		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
		private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
		private final List<Occurrence> occurrences;
		private final Map<String, String> lead2type;
		private final boolean byLeadTerm;
		private int next = 0;

		ConceptTokenStream(List<Occurrence> occurrences, Map<String, String> lead2type, boolean byLeadTerm) {
			this.occurrences = occurrences;
			this.lead2type = lead2type;
			this.byLeadTerm = byLeadTerm;
		}

		@Override
		public boolean incrementToken() {
			if (next >= occurrences.size()) {
				return false;
			}
			clearAttributes();
			Occurrence occurrence = occurrences.get(next++);
			String type = lead2type.get(occurrence.lead);
			termAtt.append(byLeadTerm ? occurrence.lead : type);
			offsetAtt.setOffset(occurrence.start, occurrence.end);
			payloadAtt.setPayload(new BytesRef(type));
			return true;
		}

		@Override
		public void reset() throws IOException {
			super.reset();
			next = 0;
		}
	}

	/** One mapping group per lead form, with group, own and document counts and its follows. */
	private static void writeMapping(List<AnnotatedDoc> docs, Map<String, String> lead2type, String repository)
			throws IOException, StorageException {
		Map<String, LeadTermInfo> groups = new LinkedHashMap<String, LeadTermInfo>();
		for (String lead : lead2type.keySet()) {
			LeadTermInfo group = new LeadTermInfo();
			group.setLeadform(lead);
			group.setLeadtype(lead2type.get(lead));
			groups.put(lead, group);
		}
		for (AnnotatedDoc doc : docs) {
			Set<String> leadsOfDoc = new HashSet<String>();
			for (Occurrence occurrence : doc.occurrences) {
				LeadTermInfo group = groups.get(occurrence.lead);
				group.setLeadnboccs(group.getLeadnboccs() + 1);
				if (occurrence.form.equals(occurrence.lead)) {
					group.setOwnNboccs(group.getOwnNboccs() + 1);
				} else {
					group.addFollow(occurrence.form, occurrence.type);
				}
				if (leadsOfDoc.add(occurrence.lead)) {
					group.setNbDocs(group.getNbDocs() + 1);
				}
			}
		}
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		writer.setStoragePath(repository);
		writer.open();
		for (LeadTermInfo group : groups.values()) {
			writer.indexOneDoc(group);
		}
		writer.close();
	}
}
