package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.tla.TLAReader;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads the extraction stored in a repository: the leadterm index (concepts of each document,
 * under their lead form), the type index (types of each document) and the lead term mapping (lead
 * groups with their follow forms and counts).
 */
public class ExtractionReaderLucene extends StorageManagerLucene implements ExtractionReader {

	private static final Logger logger = Logger.getLogger(ExtractionReaderLucene.class);

	private final ExtractionIndexReaderLucene leadTermReader = new ExtractionIndexReaderLucene(this, LEADTERM_INDEX.DIR_NAME);
	private final ExtractionIndexReaderLucene typeReader = new ExtractionIndexReaderLucene(this, TYPE_INDEX.DIR_NAME);
	/** Exists before open() and stays the same object across close and open. */
	private final LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(this);
	private boolean open = false;

	public ExtractionReaderLucene() {
		super();
	}

	/**
	 * Opens the leadterm, type and lead term mapping indexes; each must exist.
	 */
	@Override
	public void open() throws StorageException {
		boolean opened = false;
		try {
			leadTermReader.open();
			typeReader.open();
			leadTermMappingReader.open();
			opened = true;
		} finally {
			if (!opened) {
				leadTermReader.close();
				typeReader.close();
				leadTermMappingReader.close();
			}
		}
		open = true;
		logger.debug("extraction opened at " + getStoragePath());
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Closes the three indexes; does nothing if already closed.
	 */
	@Override
	public void close() throws StorageException {
		if (!open) {
			return;
		}
		open = false;
		leadTermReader.close();
		typeReader.close();
		leadTermMappingReader.close();
	}

	/**
	 * @return a TLA reader on this repository, not yet opened
	 */
	@Override
	public TLAReader getTLAReader() {
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath(getStoragePath());
		} catch (StorageException e) {
			throw new IllegalStateException(e);
		}
		return tlaReader;
	}

	public ExtractionIndexReaderLucene getLeadTermReader() {
		return leadTermReader;
	}

	public LeadTermMappingReaderLucene getLeadTermMappingReader() {
		return leadTermMappingReader;
	}

	/** @return the lead term mapping reader, which also resolves follow terms */
	public LeadTermMappingReaderLucene getFollowTermReader() {
		return leadTermMappingReader;
	}

	/**
	 * Top concepts (SearchKind.TERM, from the leadterm index) or types (SearchKind.TYPE, from the
	 * type index), paged, sorted and filtered as config says.
	 */
	public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
			return typeReader.getTopMostFreq(this, config, maxPerPage, pageNum);
		}
		return leadTermReader.getTopMostFreq(this, config, maxPerPage, pageNum);
	}

	@Override
	public String getLeadTermType(String leadTerm) throws StorageException {
		return leadTermMappingReader.getLeadTermType(leadTerm);
	}

	@Override
	public List<String> getLeadTermType(List<String> leadterms) throws StorageException {
		return leadTermMappingReader.getLeadTermType(leadterms);
	}

	/** @return the type of a follow form, null if the form is not a follow */
	public String getFollowTermType(String followTerm) throws StorageException {
		return leadTermMappingReader.getFollowTermType(followTerm);
	}

	/**
	 * The lead groups of the mapping, with group counts, the lead's own count and the follow forms.
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException {
		return getLeadTermInfos(Integer.MIN_VALUE, -1);
	}

	/**
	 * @param minNbDoc -1 for no document count filter
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfos(int minNbOcc, int minNbDoc) throws StorageException {
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		DirectoryReader reader = leadTermMappingReader.getReader();
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			for (int docId = 0; docId < reader.maxDoc(); docId++) {
				if (liveDocs == null || liveDocs.get(docId)) {
					TermInfo termInfo = leadTermMappingReader.getLeadTermInfo(reader.document(docId), docId);
					if (termInfo.getTermFreq() >= minNbOcc && (minNbDoc <= -1 || termInfo.getDocFreq() >= minNbDoc)) {
						termInfos.add(termInfo);
					}
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return termInfos.iterator();
	}

	/**
	 * One TermInfo per concept occurrence of the document, in text order, with the corpus counts
	 * of its lead form.
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc) throws StorageException {
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		for (ExtractionIndexReaderLucene.TermWithOffsets occurrence : leadTermReader.buildTermPositionList(idoc)) {
			termInfos.add(new TermInfo(occurrence.term, occurrence.type, leadTermReader.getNbDocs(LEADTERM_INDEX.CONTENT_FIELD, occurrence.term),
					leadTermReader.getNbOccs(LEADTERM_INDEX.CONTENT_FIELD, occurrence.term)));
		}
		return termInfos.iterator();
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(long taDocId) throws StorageException {
		Doc_DocId doc = leadTermReader.getLuceneDocFromTAdocId(taDocId);
		if (doc == null) {
			return Collections.<TermInfo>emptyList().iterator();
		}
		return getLeadTermInfosByDocInOriginalOrder(doc.docId);
	}

	/**
	 * The concepts of one document, each with its type and corpus counts, kept when they occur in
	 * at least minNbDoc documents.
	 */
	public Set<TermInfo> getLeadTermInfoSetByDoc(int luceneDocId, int minNbDoc) throws StorageException {
		Set<TermInfo> termInfos = new HashSet<TermInfo>();
		try {
			Terms terms = leadTermReader.getReader().getTermVector(luceneDocId, LEADTERM_INDEX.CONTENT_FIELD);
			if (terms == null) {
				return termInfos;
			}
			TermsEnum termsEnum = terms.iterator(null);
			BytesRef term;
			while ((term = termsEnum.next()) != null) {
				String form = term.utf8ToString();
				int docFreq = leadTermReader.getNbDocs(LEADTERM_INDEX.CONTENT_FIELD, form);
				if (docFreq < minNbDoc) {
					continue;
				}
				DocsAndPositionsEnum positions = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS);
				positions.nextDoc();
				positions.nextPosition();
				termInfos.add(new TermInfo(form, positions.getPayload().utf8ToString(), docFreq, leadTermReader.getNbOccs(LEADTERM_INDEX.CONTENT_FIELD, form)));
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return termInfos;
	}

	/**
	 * The follow forms of the live groups, with their types; counts are not kept per follow (-1).
	 */
	@Override
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException {
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		Iterator<LeadTermMappingReaderLucene.TermTypePairWithDocIndex> groups = leadTermMappingReader.getLeadTermTypePairs();
		while (groups.hasNext()) {
			LeadTermMappingReaderLucene.TermTypePair group = groups.next();
			for (LeadTermMappingReaderLucene.TermTypePair follow : leadTermMappingReader.getFollowTermsWithType(group.getTerm(), group.getType())) {
				termInfos.add(new TermInfo(follow.getTerm(), follow.getType(), -1, -1));
			}
		}
		return termInfos.iterator();
	}

	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) throws StorageException {
		return leadTermMappingReader.getLeadTermInfo(leadTermForm);
	}

	/**
	 * @return the follow form with its type (counts -1), or null if it is not a follow
	 */
	@Override
	public TermInfo getFollowTermInfo(String followTermForm) throws StorageException {
		String leadTerm = getLeadTerm(followTermForm);
		for (LeadTermMappingReaderLucene.TermTypePair follow : leadTermMappingReader.getFollowTermsWithType(leadTerm, getLeadTermType(leadTerm))) {
			if (follow.getTerm().equals(followTermForm)) {
				return new TermInfo(followTermForm, follow.getType(), -1, -1);
			}
		}
		return null;
	}

	@Override
	public String getTermType(String term) throws StorageException {
		return leadTermMappingReader.getTermType(term);
	}

	@Override
	public boolean isLeadTerm(String leadTermForm) throws StorageException {
		return getLeadTermType(leadTermForm) != null;
	}

	@Override
	public boolean isType(String typeName) throws StorageException {
		return getTypeNbDoc(typeName) > 0;
	}

	@Override
	public String getLeadTerm(String followTermForm) throws StorageException {
		return leadTermMappingReader.getLeadTerm(followTermForm);
	}

	@Override
	public int getLeadTermNbDoc(String leadTermForm) throws StorageException {
		return leadTermReader.getNbDocs(LEADTERM_INDEX.CONTENT_FIELD, getLeadTerm(leadTermForm));
	}

	@Override
	public long getLeadTermNbOcc(String termForm) throws StorageException {
		return leadTermReader.getNbOccs(LEADTERM_INDEX.CONTENT_FIELD, getLeadTerm(termForm));
	}

	@Override
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		return leadTermMappingReader.getFollowTerms(leadTerm);
	}

	/** @return -1: the documents of a follow form are not kept apart from its group's */
	@Override
	public int getFollowTermNbDoc(String followTermForm) throws StorageException {
		return -1;
	}

	@Override
	public int getLeadtermNbDocs(String leadTermForm) throws StorageException {
		return leadTermReader.getNbDocs(LEADTERM_INDEX.CONTENT_FIELD, leadTermForm);
	}

	@Override
	public int getLeadTermOwnNbOcc(String leadTerm) throws StorageException {
		return leadTermMappingReader.getLeadTermOwnNboccs(leadTerm);
	}

	@Override
	public int getLeadTermGroupNbOcc(String leadTerm) throws StorageException {
		return leadTermMappingReader.getLeadTermGroupNboccs(leadTerm);
	}

	/** @return the own count of a lead form, -1 for a follow form */
	@Override
	public long getTermNbOcc(String termForm) throws StorageException {
		return getLeadTerm(termForm).equals(termForm) ? getLeadTermOwnNbOcc(termForm) : -1;
	}

	@Override
	public int getTypeNbDoc(String typeName) throws StorageException {
		return typeReader.getNbDocs(TYPE_INDEX.CONTENT_FIELD, typeName);
	}

	@Override
	public long getTypeNbOcc(String typeName) throws StorageException {
		return typeReader.getNbOccs(TYPE_INDEX.CONTENT_FIELD, typeName);
	}

	@Override
	public List<String> getTypes() throws StorageException {
		List<String> types = new ArrayList<String>();
		try {
			Fields fields = typeReader.getIndexFields();
			Terms terms = (fields == null) ? null : fields.terms(TYPE_INDEX.CONTENT_FIELD);
			if (terms != null) {
				TermsEnum termsEnum = terms.iterator(null);
				BytesRef term;
				while ((term = termsEnum.next()) != null) {
					types.add(term.utf8ToString());
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return types;
	}

	/** @return the lead forms of the type whose group occurs at least minLeadTermNbOcc times */
	@Override
	public Iterator<String> getLeadTermsByType(String type, int minLeadTermNbOcc) throws StorageException {
		List<String> leadTerms = new ArrayList<String>();
		for (String leadTerm : leadTermMappingReader.getLeadTermsByType(type)) {
			if (leadTermMappingReader.getLeadTermGroupNboccs(leadTerm) >= minLeadTermNbOcc) {
				leadTerms.add(leadTerm);
			}
		}
		return leadTerms.iterator();
	}

	/** @return the documents of the group: follow occurrences are indexed under their lead */
	@Override
	public int getTermCumulNbDoc(String leadTerm) throws StorageException {
		return getLeadtermNbDocs(leadTerm);
	}

	@Override
	public int getTermNbDoc() {
		return getLeadTermNbDoc();
	}

	@Override
	public long getNbTerms() throws StorageException {
		return getNbLeadTerms() + getNbFollowTerms() + getNbTypes();
	}

	@Override
	public long getNbTypes() throws StorageException {
		return getTypes().size();
	}

	@Override
	public long getNbLeadTerms() throws StorageException {
		return leadTermMappingReader.getNbLeadFollowGroups();
	}

	/** @return the member forms of the groups other than their leads */
	@Override
	public long getNbFollowTerms() throws StorageException {
		return leadTermMappingReader.getNbFollowTerms() - leadTermMappingReader.getNbLeadFollowGroups();
	}

	/** @return the number of documents with at least one concept */
	@Override
	public int getLeadTermNbDoc() {
		try {
			Terms terms = MultiFields.getTerms(leadTermReader.getReader(), LEADTERM_INDEX.CONTENT_FIELD);
			return (terms == null) ? 0 : terms.getDocCount();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getNbLeadFollowGroups() {
		return leadTermMappingReader.getNbLeadFollowGroups();
	}

	@Override
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr descriptor, String typeName) throws StorageException {
		try {
			return leadTermMappingReader.getLeadTermsMatching(descriptor, typeName);
		} catch (ParseException e) {
			throw new StorageException("cannot search lead terms matching " + descriptor, e);
		}
	}

	@Override
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException {
		return leadTermMappingReader.getSynoTerms();
	}

	/** @return the lead forms of the mapping, in term order */
	public Iterator<String> getLeadTerms() {
		return leadTermMappingReader.getLeadTerms();
	}

	public String getDocTextByLuceneDocId(int luceneDocId) throws StorageException {
		return leadTermReader.getDocTextByLuceneDocId(luceneDocId);
	}

	/**
	 * The text of a document with the concepts of a query expression (operands joined by
	 * &lt;AND&gt;, &lt;OR&gt;, &lt;NOT&gt;) highlighted, whole or as best fragments.
	 */
	public String getDocForTermByLuceneDocId(int luceneDocId, String expression, boolean besthighlight) throws StorageException {
		return leadTermReader.getDocTextByLuceneDocId(this, LEADTERM_INDEX.CONTENT_FIELD, luceneDocId,
				LuceneUtils.convertToBoolQuery(LEADTERM_INDEX.CONTENT_FIELD, expression), besthighlight);
	}

	/** Prints candidate specific terms of generic terms followed by "(". */
	public void getCandidateSpecifics(int maxTotalLinks) throws StorageException {
		leadTermReader.getCandidateSpecifics(maxTotalLinks);
	}

	/** Prints candidate acronyms of the concepts that precede them. */
	public void getCandidateAcronymSynonyms() throws StorageException {
		leadTermReader.getCandidateAcronymSynonyms();
	}
}
