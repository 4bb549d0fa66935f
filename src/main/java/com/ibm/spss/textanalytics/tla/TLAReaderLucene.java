/*
 * Reads text-link analysis results that are stored in Lucene indexes. Two pattern indexes, lead
 * term pattern and type pattern, are wrapped by TLAIndexReaderLucene. A "tlalead" detail index is
 * read directly, and four pre-sorted frequency holders are also used. Most public methods turn a
 * boolean expression into a query on the "content" field with LuceneUtils and hand it to one of
 * the two pattern readers. open() must run before any query, because it fills reader, indexFields
 * and indexSearcher, which the detail-index methods read. Top-frequency lists come by one of three
 * routes: the pattern index when there is no filter query, counting over detail-index hits when
 * there is one, or the frequency holders in getTopMostFreq_V2.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TAQueryParser;
import com.ibm.spss.textanalytics.TAQueryParserException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Uses getStoragePath() and the LUCENE_VERSION constant from StorageManagerLucene to locate and
 * parse its indexes.
 */
public class TLAReaderLucene extends StorageManagerLucene implements TLAReader{

	private static final Logger logger = Logger
			.getLogger(TLAReaderLucene.class);

	/**
	 * Kept in step with both pattern readers, which receive the same value from the setter and
	 * again at the end of a successful open().
	 */
	private boolean showTLARuleNameInDocumentMarkup= false;
	/**
	 * Reader over the tlalead detail index. It is null before open(), is set by openTlaDetails,
	 * and is closed by closeTlaDetails.
	 */
	private DirectoryReader reader = null;
	/**
	 * Merged view of the fields across all segments of the detail index. It stays null until
	 * open(), so getTypePattern2nbTermPatterns needs open() first.
	 */
	private Fields indexFields;
	/**
	 * Used by getTlaMatches(String). getTlaMatches with a config builds its own searcher over
	 * reader instead.
	 */
	private IndexSearcher indexSearcher;

	/**
	 * Each pattern reader takes this object as its owner and the name of its index directory.
	 * Opening and closing happen in open() and close().
	 */
	TLAIndexReaderLucene termPatternIndexReader= new TLAIndexReaderLucene(this, "leadtermpattern");
	TLAIndexReaderLucene typePatternIndexReader= new TLAIndexReaderLucene(this, "typepattern");

	
	// freq holder readers, used by getTopMostFreq_V2
	private TLAFreqReader leadTermPatternNbDocReader;
	private TLAFreqReader typePatternNbDocReader;
	private TLAFreqReader leadTermPatternNbOccReader;
	private TLAFreqReader typePatternNbOccReader;

	public TLAReaderLucene(){
		super();
		// The holders are created here but stay unopened until openFreqReaders runs inside open().
		leadTermPatternNbDocReader = new TLAFreqReader(this,LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
		typePatternNbDocReader= new  TLAFreqReader(this,TYPEPATTERN_NBDOC_INDEX.DIR_NAME);
		leadTermPatternNbOccReader = new TLAFreqReader(this,LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME);
		typePatternNbOccReader = new TLAFreqReader(this,TYPEPATTERN_NBOCC_INDEX.DIR_NAME);
	}
	/**
	 * Opens the two pattern indexes, then the tlalead details, then the frequency holders that
	 * exist. The markup flag is copied after opening so both pattern readers follow this reader's
	 * setting.
	 */
	@Override
	public void open() throws StorageException {

		// The flag stays false if any step throws. The finally block then closes everything,
		// including parts already opened, and the original exception still reaches the caller.
		boolean opened = false;
		try {
			termPatternIndexReader.open();
			typePatternIndexReader.open();
			openTlaDetails();
			openFreqReaders();
			opened = true;
		} finally {
			if (!opened) {
				close();
			}
		}
		
		// Runs only after every open step has succeeded.
		termPatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
		typePatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
	}
	/**
	 * Closes in the same order as open().
	 */
	@Override
	public void close() throws StorageException {

		termPatternIndexReader.close();
		typePatternIndexReader.close();
		closeTlaDetails();
		closeFreqReaders();
	}

	public Directory getTermPatternDirectory(){
		return termPatternIndexReader.getDirectory();
	}

	public Directory getTypePatternDirectory(){
		return typePatternIndexReader.getDirectory();
	}


	public void setTermPatternDirectory(Directory directory){
		termPatternIndexReader.setDirectory(directory);
	}

	public void setTypePatternDirectory(Directory directory){
		typePatternIndexReader.setDirectory(directory);
	}

	/**
	 * Replaces only the reader reference. indexFields and indexSearcher are not rebuilt here.
	 */
	public void setReader(DirectoryReader reader) {
		this.reader = reader;
	}

	public DirectoryReader getReader() {
		return reader;
	}

	public TLAIndexReaderLucene getTermPatternIndexReader() throws IOException {
		return termPatternIndexReader;
	}	

	public boolean isShowTLARuleNameInDocumentMarkup() {
		return showTLARuleNameInDocumentMarkup;
	}
	/**
	 * Pushes the flag to both pattern readers at once, so the new setting takes effect without
	 * reopening.
	 */
	public void setShowTLARuleNameInDocumentMarkup(
			boolean showTLARuleNameInDocumentMarkup) {
		this.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
		termPatternIndexReader.showTLARuleNameInDocumentMarkup= showTLARuleNameInDocumentMarkup;
		typePatternIndexReader.showTLARuleNameInDocumentMarkup= showTLARuleNameInDocumentMarkup;
	}

	public PagedResult<TLAInfo> getTopMostFreq(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {

		// A null or empty filter query uses the pattern indexes. Any non-empty filter switches to
		// counting over the tlalead detail index.
		if (config.getFilterQuery() != null && (! config.getFilterQuery().isEmpty())){
			// use this one when there is a search query ...
			return getTlaMatches(config, maxPerPage, pageNum);
		}
		// use lucene index
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE){
			PagedResult<TLAInfo> pagedResult = typePatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
			// flag type patterns all of whose term patterns match, needed by "find in category"
			inCategoryFlagManager= new TLAInCategoryFlagManager(getStoragePath(),true);
			// A new manager is built on each type search and stored in the field that
			// addTypePatternBaskets reads, so this assignment must come before that call.
			inCategoryFlagManager.prepareCategoryRuleMatcher();
			addTypePatternBaskets(pagedResult.getList());
			
			return pagedResult;
		}
		else
			return termPatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
	}
//manager of flags for "in category"
	private TLAInCategoryFlagManager inCategoryFlagManager = null;
	/**
	 * For each entry not already a descriptor, it looks up the term patterns of the entry's type
	 * pattern. It marks the entry as a descriptor when the manager reports that all of them match
	 * the entry's types. Entries with no or empty term patterns are left alone, and flags are only
	 * ever set, never cleared.
	 */
	private void addTypePatternBaskets(List<TLAInfo> result) throws StorageException {
	
		//need to add flags for "in category"
		Map<String, Set<String>> typePatterns2termPatterns = getTypePattern2TermPatterns();
		if (typePatterns2termPatterns !=null){
			for (TLAInfo tlaInfo : result) {
				if (tlaInfo.isDescriptor())
					continue;
				String typePattern = tlaInfo.getTypePattern();
				Set<String> termPatterns = typePatterns2termPatterns.get(typePattern);
				if (termPatterns==null||termPatterns.isEmpty())continue;
				List<String> types = tlaInfo.getTypes();
				if (this.inCategoryFlagManager.matchesAllTermPatterns(termPatterns, types))
					tlaInfo.setDescriptor(true);
			}
		}
	}
	
	/**
	 * Despite its name, this maps each type pattern to its set of term patterns. It is built
	 * lazily from the term pattern index and then kept for the life of this object, across close
	 * and reopen.
	 */
	private Map<String, Set<String>> typePattern2NbTermPattern = null;
	/**
	 * If the builder returns null, nothing is cached and the next call builds the map again.
	 */
	public Map<String, Set<String>> getTypePattern2TermPatterns() throws StorageException {
		if (typePattern2NbTermPattern==null)
			typePattern2NbTermPattern = termPatternIndexReader.buildTypePattern2TermPatternMap();
		return typePattern2NbTermPattern;
	}
	
	/**
	 * Reads the pre-sorted frequency holders opened by open(); a missing holder gives no result.
	 */
	public List<TLAInfo> getTopMostFreq_V2(TLATopMostFreqConfig config) throws StorageException{
		TLAFreqReader tlaFreqReader=null;

		// depending on the search kind and sort kind, choose the freq reader

		boolean searchKindIsTerm = config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM;
		boolean sortByDocFreq = config.getSortKind() == TopMostFreqConfig.SortKind.BY_DOC_FREQ;

		// Doc-frequency sorting reads the NbDoc holders and every other sort kind reads the NbOcc
		// holders. TERM search uses the lead term pattern holder and every other search kind uses
		// the type pattern holder. For example, TERM with BY_DOC_FREQ reads
		// leadTermPatternNbDocReader.
		if (sortByDocFreq)
			tlaFreqReader= searchKindIsTerm?leadTermPatternNbDocReader:typePatternNbDocReader;
		else
			tlaFreqReader=searchKindIsTerm?leadTermPatternNbOccReader:typePatternNbOccReader;

		List<TLAInfo> result = new ArrayList<TLAInfo>();
		int count=0;
		int i = 0;
		Iterator<TLAInfo> tops = tlaFreqReader.getTLAInfosByFreq();
		while (tops.hasNext()){
			TLAInfo top2 = tops.next();
			// Example with minNbD 3 and maxNbD 10, and doc freqs 12, 8, 5, 2, 1. 12 is skipped for
			// exceeding the maximum. 8 and 5 are kept if their type pattern is valid. 2 ends the
			// scan, so 1 is never read.
			if (sortByDocFreq){
				// TLAInfos come sorted by descending freq
				if (top2.getDocFreq()< config.getMinNbD()){
					// because TLAInfos are sorted, after the limit is reached returns
					return result;
				}
				if (top2.getDocFreq()> config.getMaxNbD()){
					continue;
				}
			}
			else{
				// Occurrence sorting has only a lower bound; no maximum is checked on this branch.
				if (top2.getGlobalFreq()< config.getMinNbOcc()){
					// because TLAInfos are sorted, after the limit is reached returns
					return result;
				}
			}
			String tablepat = top2.getTypePattern();
			// The type pattern test comes after the frequency tests, so an invalid pattern never
			// ends the scan early.
			if (! config.isValidTypePattern(tablepat)){
				continue;   // only skip (do not return because not sorted by types..)
			}
			result.add(top2);
		}
		return result;
	}
	/**
	 * Pages through term pattern index documents that match the expression, searched on the
	 * "content" field.
	 */
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);
		return termPatternIndexReader.getDocs("content", maxPerPage,pageNum, luceneQuery);
	}
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);
		return termPatternIndexReader.getDocs("content", maxPerPage,pageNum, luceneQuery, sort);
	}	
	/**
	 * Same as getDocsForTerm but searches the type pattern index.
	 */
	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		return typePatternIndexReader.getDocs("content", maxPerPage,pageNum, luceneQuery);
	}
	
	public String getTermPatternSnippetByLuceneDocId( int docId, String documentText , String termPattern) throws StorageException{
		
		return termPatternIndexReader.getPatternSnippetByLuceneDocId(docId,documentText, termPattern);		
	}
	public int getSumNbOccTermPatternForDoc(int luceneDocId,  boolean includeOneSlots)throws StorageException{
		return termPatternIndexReader.getSumNbOccForDoc( luceneDocId, includeOneSlots);
	}
	
	
	
	// text passed as String
	public String getPatternSnippet(String documentText, int startOffSet, int endOffSet) {
		// Static helper that depends only on its arguments, not on any index state.
		return TLAIndexReaderLucene.getPatternSnippet(documentText, startOffSet, endOffSet);
	}
	
	/**
	 * Takes a TermsEnum, such as one made by makeTermPatternIterator for the same Lucene document.
	 */
	public String getTermPatternSnippetByLuceneDocId(int docId, String documentText, TermsEnum iterator, String termPattern) throws StorageException{
		return termPatternIndexReader.getPatternSnippetByLuceneDocId(docId,documentText, iterator, termPattern);
	}
	
	public String getTypePatternSnippetByLuceneDocId(int docId, String documentText, TermsEnum iterator, String termPattern) throws StorageException{
		return typePatternIndexReader.getPatternSnippetByLuceneDocId(docId,documentText, iterator,termPattern);
	}
	
	// iterator
	public TermsEnum makeTermPatternIterator(int luceneDocId) throws StorageException{
		return termPatternIndexReader.makeIterator(luceneDocId);
	}
	
	// iterator
	public TermsEnum makeTypePatternIterator(int luceneDocId) throws StorageException{
		return typePatternIndexReader.makeIterator(luceneDocId);
	}
	
	public String getTypePatternSnippetByLuceneDocId(int docId, String documentText, String termPattern) throws StorageException{
		return typePatternIndexReader.getPatternSnippetByLuceneDocId(docId,documentText, termPattern);
	}
	
	public String getDocTextByLuceneDocId(int docId, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		return termPatternIndexReader.getDocTextByLuceneDocId("content", docId, leadtermIndexReader);
	}

	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		return typePatternIndexReader.getDocs("content", maxPerPage,pageNum, luceneQuery, sort);
	}

	public String getNthDocTextForTerm(int nthdoc, String sexp,boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		// The nth hit is first resolved to a Lucene doc id with the query. The same query is then
		// passed again so the pattern reader can highlight the matches in the text.
		return termPatternIndexReader.getDocTextByLuceneDocId("content",termPatternIndexReader.getLuceneDocId(nthdoc, luceneQuery), luceneQuery, besthighlight,tagConcepts, leadtermIndexReader) ;

	}

	public String getNthDocTextForType(int nthdoc, String sexp, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		// Same steps as getNthDocTextForTerm on the type pattern index. The highlight query is
		// rebuilt from the same expression, so it equals the one used for the lookup.
		return typePatternIndexReader.getDocTextByLuceneDocId("content",typePatternIndexReader.getLuceneDocId(nthdoc, luceneQuery), LuceneUtils.convertToBoolQuery( "content" , sexp), besthighlight,tagConcepts, leadtermIndexReader) ;
	}


	public String getDocTextForTermByLuceneDocId(int docid, String sexp, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader)	throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		return termPatternIndexReader.getDocTextByLuceneDocId("content",docid, luceneQuery, besthighlight,tagConcepts, leadtermIndexReader) ;
	}
	
	/**
	 * Looks the document up by its long TA doc id through the pattern reader instead of by Lucene
	 * doc id.
	 */
	public String getDocTextForTermByTAdocId(long taDocId, String sexp, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader)	throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);
		return termPatternIndexReader.getDocTextByTAdocId("content", taDocId,luceneQuery, besthighlight,tagConcepts, leadtermIndexReader) ;
	}

	public String getDocTextForTermFastByLuceneDocId(int docid,
			String term, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		// Passes a single term, not an expression, so no boolean query is built here.
		return termPatternIndexReader.getDocTextFastByLuceneDocId("content", docid, term, leadtermIndexReader);
	}

	public String getDocTextForTypeByLuceneDocId(int docid, String sexp, boolean besthighlight,	boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader)	throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		return typePatternIndexReader.getDocTextByLuceneDocId("content",docid, luceneQuery, besthighlight,tagConcepts, leadtermIndexReader) ;
	}
	
	public String getDocTextForTypeByTAdocId(long taDocId, String sexp, boolean besthighlight,	boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader)	throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery( "content" , sexp);		
		return typePatternIndexReader.getDocTextByTAdocId("content", taDocId, luceneQuery, besthighlight,tagConcepts, leadtermIndexReader) ;
	}	
	

	/** Yields all TLAs of the term pattern index     */
	public Iterator<TLAInfo> getTlas() throws StorageException {
		return termPatternIndexReader.getTlas();
	}


	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder() throws StorageException {
		return termPatternIndexReader.getTLAInfosByDocInOriginalOrder();
	}

	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder(int docid) throws StorageException {
		return termPatternIndexReader.getTLAInfosByDocInOriginalOrder(docid);
	}
	
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrderByTAdocId(long taDocId) throws StorageException {
		return termPatternIndexReader.getTLAInfosByDocInOriginalOrderByTAdocId(taDocId);
	}
	
	/**
	 * Walks every document slot of the detail index from 0 to maxDoc()-1 without any query.
	 * hasNext() loads document i into doc, and next() builds the result from that cached doc and
	 * then advances i. So each next() must follow a hasNext() call. The IOException is wrapped in
	 * a RuntimeException because Iterator methods cannot throw checked exceptions.
	 */
	public Iterator<TLAInfo> getTlaMatches() throws StorageException{
		return new Iterator<TLAInfo>(){
			int i=0;
			Document doc;
			@Override
			public boolean hasNext() {
				if (i<reader.maxDoc()){
					try {
						doc=reader.document(i);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					return true;
				}
				return false;
			}
			@Override
			public TLAInfo next() {

				int maxSlots = 6; // TODO : temp hard coded (conf must be stored somewhere)

				String docid = doc.get("docid");
				String tlaid = doc.get("tlaid");
				String termPattern = doc.get("termPattern");
				String typePattern = doc.get("typePattern");

				// Each detail row counts as one document and one occurrence. The docid field is
				// kept as a string user doc id, and tlaid becomes the name.
				TLAInfo tlaInfo = new TLAInfo(termPattern, typePattern, 1, 1L);
				tlaInfo.setUserDocId(docid);
				tlaInfo.setName(tlaid);
				// Slots come from fields term1 to term6 and type1 to type6; a missing field gives
				// null, which is passed to addSlot as is.
				for (int j = 1 ; j <= maxSlots ; j++){
					String term = doc.get("term" + j);
					String type = doc.get("type" + j);
					tlaInfo.addSlot(term,type);
				}

				i++;
				return tlaInfo;
			}
			@Override
			public void remove() {
			}				
		};	
	}

	/**
	 * For each distinct typePattern term in the detail index, counts the rows that hold it. For
	 * example, rows 3, 7 and 9 with type pattern A give A mapped to 3. An index without that field
	 * returns an empty map. With null live-docs bits, rows marked deleted but not yet merged away
	 * are counted as well.
	 */
	public Map<String,Integer> getTypePattern2nbTermPatterns() throws StorageException{

		Map <String,Integer> typePattern2nbTermPattern = new HashMap<String, Integer>();
		try {
			Terms terms= indexFields.terms("typePattern");

			if (terms == null)
				return typePattern2nbTermPattern;

			TermsEnum termsEnum = terms.iterator(null);
			if ( termsEnum == null )
				return typePattern2nbTermPattern;

			BytesRef term = null;
			while( ( term = termsEnum.next() ) != null ){
				int nbTermPatternsForTypePattern= 0;
				DocsEnum docsEnum = termsEnum.docs(null, null);
				if (docsEnum==null)continue;
				int docIdEnum;
				while ((docIdEnum = docsEnum.nextDoc()) != DocsEnum.NO_MORE_DOCS){
					nbTermPatternsForTypePattern++;
				}
				typePattern2nbTermPattern.put(term.utf8ToString(), nbTermPatternsForTypePattern);
			}
			return typePattern2nbTermPattern;

		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public List<TLAInfo> getTlaMatches(String luceneQuery) throws StorageException {
		Analyzer analyzer = new KeywordAnalyzer();
		try {
			List<TLAInfo> result = new ArrayList<TLAInfo>();

			// The keyword analyzer keeps each query term whole, terms without a field search
			// type1, leading wildcards such as *x are accepted and the case of wildcard terms is kept.
			QueryParser parser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "type1", analyzer);
			parser.setAllowLeadingWildcard(true);
			parser.setLowercaseExpandedTerms(false);
			Query query = parser.parse(luceneQuery);
			// Hits come in score order, and at most 100000 are read. Any further matches are
			// dropped.
			TopDocs hits = indexSearcher.search(query, 100000); // TODO : max occ hard coded

			int nbhits = hits.scoreDocs.length;		

			int maxSlots = 6; // TODO : temp hard coded (conf must be stored somewhere)

			for (int i = 0 ; i < nbhits ; i++){
				int id = hits.scoreDocs[i].doc;
				Document doc = indexSearcher.doc(id);
				String docid = doc.get("docid");
				String tlaid = doc.get("tlaid");
				String typePattern = doc.get("typePattern");
				String termPattern = doc.get("termPattern");

				TLAInfo tlaInfo = new TLAInfo(termPattern, typePattern, 1, 1L);
				// Unlike the iterator, this parses docid as an int. A non-numeric value throws
				// NumberFormatException, which is not caught here.
				tlaInfo.setDocId(Integer.parseInt(docid));
				tlaInfo.setName(tlaid);
				for (int j = 1 ; j <= maxSlots ; j++){
					String term = doc.get("term" + j);
					String type = doc.get("type" + j);
					tlaInfo.addSlot(term,type);
				}

				result.add(tlaInfo);
			}

			return result;

		} catch (IOException e) {
			throw new StorageException("getDocForTerm: error while accessing a documents from the index");
		} catch (ParseException e) {
			// A malformed query is reported to the caller as a StorageException.
			throw new StorageException(e);
		} finally {
			// The analyzer is closed on every path, including parse failures.
			analyzer.close();
		}
	}

	/**
	 * Name under which InfoCacheManager stores pages of this method's results.
	 */
	public static String getTlaMatchesCacheName= "getTlaMatches";
	public PagedResult<TLAInfo> getTlaMatches(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException{
		final boolean USE_CACHE= false;
		try {
			boolean isTermPatternIndex = config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM;
			// This local manager hides the field of the same name. It is built for the term
			// pattern index when the search kind is TERM and for the type pattern index otherwise.
			TLAInCategoryFlagManager inCategoryFlagManager = new TLAInCategoryFlagManager(getStoragePath(),isTermPatternIndex);
			inCategoryFlagManager.prepareCategoryRuleMatcher();
			InfoCacheManager<TLAInfo> tlaInfoCacheManager= USE_CACHE?new InfoCacheManager<TLAInfo>(getStoragePath(), getTlaMatchesCacheName):null;
			PagedResult<TLAInfo> pagedResult= null;
			
			if (USE_CACHE){
				pagedResult = tlaInfoCacheManager.getCachedPage(config, maxPerPage, pageNum);	
				if (pagedResult!=null){
					inCategoryFlagManager.addCategoryFlagsToTLAINfo(pagedResult.getList());
					return pagedResult;
				}
			}
			Map<String, TLAInfo> topTlas = new HashMap<String, TLAInfo>();

			// A new searcher is built over the current detail reader on each call. The filter goes
			// through TAQueryParser rather than Lucene's classic parser, and a parse failure
			// becomes a StorageException.
			org.apache.lucene.search.IndexSearcher searcher = new org.apache.lucene.search.IndexSearcher(reader);
			TAQueryParser taQueryParser = new TAQueryParser();
			Query query = taQueryParser.parse( config.getFilterQuery());
			TopDocs hits = searcher.search(query, 100000); // TODO : max occ hard coded
			// in doc id order, where the rows of one document are adjacent
			Arrays.sort(hits.scoreDocs, new Comparator<ScoreDoc>() {
				@Override
				public int compare(ScoreDoc d1, ScoreDoc d2) {
					return Integer.compare(d1.doc, d2.doc);
				}
			});

			// to compute docfreq
			String lastDocId=null;
			Set<String> textLinkKeysInDoc =new HashSet<String> ();  // keys of the text links seen in the current doc
			// end to compute docfreq

			int nbhits = hits.scoreDocs.length;		
			// Hits are grouped by key. Global freq counts every hit. Doc freq counts a docid once
			// per run of consecutive hits with that docid, that is once per document.
			for (int i = 0 ; i < nbhits ; i++){
				int id = hits.scoreDocs[i].doc;
				Document doc = searcher.doc(id);
				String docId = doc.get("docid");
				String typePattern = doc.get("typePattern");
				String termPattern = doc.get("termPattern");
				TLAInfo tlaInfo= null;
				String key =null;
				// Rows whose type pattern fails the config are skipped entirely: they add to
				// neither frequency and leave lastDocId unchanged.
				if (config.isValidTypePattern(typePattern)){
					// Entries are keyed by type pattern for TYPE searches and by term pattern
					// otherwise. With a type pattern key, the entry keeps the term pattern of the
					// first row seen.
					if (config.getSearchKind()==TopMostFreqConfig.SearchKind.TYPE) 
						key=typePattern;
					else
						key= termPattern;
					// begin temp docfreq implementation
					if (lastDocId!=null && !docId.equals(lastDocId)){
						// process previous doc
						if (textLinkKeysInDoc !=null)
							for (String tlKey : textLinkKeysInDoc) {
								TLAInfo tl = topTlas.get(tlKey);
								// Every key in the set was added to topTlas when it was first seen
								// in this document, so the lookup finds an entry.
								tl.setDocFreq(tl.getDocFreq()+1);
							}
						textLinkKeysInDoc.clear();
					}
					lastDocId= docId;
					textLinkKeysInDoc.add(key);
					// end temp docfreq implementation
					if (topTlas.containsKey(key)){
						tlaInfo=  topTlas.get(key);
						tlaInfo.setGlobalFreq(tlaInfo.getGlobalFreq()+1);
					}
					else {
						tlaInfo = new TLAInfo(termPattern, typePattern, 0, 1L);
						tlaInfo.addTypesFromTypePattern(typePattern);
						topTlas.put(key, tlaInfo);
					}
				}	
			}

			// finish processing last doc  for doc freq (not ending by doc id change)
			if (textLinkKeysInDoc !=null)
				for (String tlKey : textLinkKeysInDoc) {
					TLAInfo tl = topTlas.get(tlKey);
					tl.setDocFreq(tl.getDocFreq()+1);
				}
			// end doc freq temp
			Comparator<TLAInfo> comparator = TLAReaderTools.comparatorSelector(config);

			List<TLAInfo> result= new ArrayList<TLAInfo>();
			int total=0;
			for (TLAInfo tlaInfo : topTlas.values()) {
				// An entry is kept only when it reaches both minNbD and minNbOcc.
				if (tlaInfo.getDocFreq()>=config.getMinNbD() && tlaInfo.getGlobalFreq()>=config.getMinNbOcc()){
					result.add(tlaInfo);
					// When the sort uses category flags, every kept entry is flagged before
					// sorting. Otherwise only entries on the requested page are flagged, in the
					// paging loop.
					if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE){
						//add category info to tlas  when it is needed for the sort 
						inCategoryFlagManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
					}
					total++;
				}
			}
			Collections.sort(result, comparator);
			
			// paging
			List<TLAInfo> finalResult= new ArrayList<TLAInfo>();
			int i = 0;
			// pageNum is 1-based. With 20 per page and pageNum 3, positions 41 to 60 are kept. A
			// pageNum of 0 gives maxElements 0, so the page comes back empty.
			int maxElements = maxPerPage * pageNum;
			for (TLAInfo tlaInfo : result) {
				i++;
				if (i <= maxPerPage * (pageNum - 1)) 
					continue;
				if (i > maxElements) 
					break;
				if (config.getSortKind()!=TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
					inCategoryFlagManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
				finalResult.add(tlaInfo);
			}
			
			
			// total counts entries that passed the thresholds, not hits. Page count rounds up,
			// so 45 entries at 20 per page give 3. A maxPerPage of 0 throws ArithmeticException
			// once anything matched.
			pagedResult = new PagedResult<TLAInfo>(total, maxPerPage, pageNum , total==0?0:(total + maxPerPage - 1)/maxPerPage ) ;
			pagedResult.setList(finalResult);
			if (USE_CACHE){
				tlaInfoCacheManager.updateCache(pagedResult);
			}
			return pagedResult;
		} catch (IOException e) {
			throw new StorageException("getDocForTerm: error while accessing a documents from the index");
		} catch (TAQueryParserException e) {
			throw new StorageException("getTlaMatches(): "+e);
		}

	}

	public Fields getIndexFields() {
		return indexFields;
	}

	//parse the query expression
	private Query convertToBoolQuery(String fieldname, String boolquery) throws StorageException{
		if(boolquery!=null && ! boolquery.isEmpty()){
			if (boolquery.contains("*")){
				Analyzer analyzer = new KeywordAnalyzer();
				// case of wildcard then use content
				QueryParser parser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "content", analyzer);
				parser.setAllowLeadingWildcard(true);
				Query query=null;
				try {
					query = parser.parse(boolquery);
				} catch (ParseException e) {
					e.printStackTrace();
				} finally {
					analyzer.close();
				}
				return query;
			}else{
				Pattern pattern = Pattern.compile("\\(|\\)|AND|OR|NOT|([/\\p{Lu}]?[\\p{Ll}0-9+_\\- ]+)+");
				Matcher m = pattern.matcher(boolquery);
				BooleanQuery mainquery=new BooleanQuery();
				BooleanQuery currentQuery= mainquery;
				TermQuery currentTerm = null;
				BooleanClause.Occur currentOper = BooleanClause.Occur.SHOULD;
				boolean first = true;
				while (m.find()) {
					// for each TLAID
					String match = m.group();
					if(match.equals("(")||match.equals(")"))
						continue;
					else if (match.equals("AND")){
						currentOper=BooleanClause.Occur.MUST;
						continue;
					}else if (match.equals("OR")){
						currentOper=BooleanClause.Occur.SHOULD;
						continue;
					}else if (match.equals("NOT")){
						currentOper=BooleanClause.Occur.MUST_NOT;
						continue;
					}else if (match.equals(" ")) continue;
					if (currentTerm!=null){
						BooleanClause.Occur oper;
						if (first && currentOper==BooleanClause.Occur.MUST_NOT)
							oper=BooleanClause.Occur.SHOULD;
						else
							oper= currentOper;
						currentQuery.add(currentTerm,oper);
						first= false;
					}
					currentTerm = new TermQuery(new Term(fieldname, match.trim()));
				}
				if (currentTerm!=null){
					currentQuery.add(currentTerm, currentOper);
				}
				return mainquery;
			}
		}
		return new MatchAllDocsQuery();
	}


	/**
	 * Opens the four holders in the fixed order that closeFreqReaders also follows.
	 */
	private void openFreqReaders() throws StorageException {

		leadTermPatternNbDocReader.open();
		typePatternNbDocReader.open();
		leadTermPatternNbOccReader.open();
		typePatternNbOccReader.open();
	}

	private void closeFreqReaders() throws StorageException {

		leadTermPatternNbDocReader.close();
		typePatternNbDocReader.close();
		leadTermPatternNbOccReader.close();
		typePatternNbOccReader.close();
	}



	/**
	 * Opens the tlalead directory under the storage path. indexFields is a merged view across
	 * segments; indexSearcher is created on each open, closeTlaDetails drops it.
	 */
	private void openTlaDetails() throws StorageException {
		// The detail index lives in the "tlalead" subdirectory of the storage path.
		String path = getStoragePath() + File.separatorChar + "tlalead";
		try {
			Directory directory;
			directory = FSDirectory.open(new File(path));
			setReader(DirectoryReader.open(directory));
			try {
				indexFields = MultiFields.getFields(reader);
			} catch (IOException e) {
				throw new StorageException("error ... ");
			}
			if (indexSearcher== null)
				indexSearcher = new IndexSearcher(reader);
		} catch (IOException e) {
			throw new StorageException( "error while opening " + path );
		}
	}

	/**
	 * When open() never set a reader, nothing is closed, so the failure path in open() can still
	 * call this. indexFields keeps its last value after close.
	 */
	private void closeTlaDetails() throws StorageException {
		try {
			if (reader != null)
				reader.close();
			indexSearcher = null;
		} catch (IOException e) {
			throw new StorageException( "error while closing tla" );
		}
	}

}
