/*
 * Reads a Lucene index of patterns kept under the parent storage path, whose "content" field
 * carries per-position payloads that PayloadContent splits into pattern set, name, output rank and
 * type pattern. open builds the reader, merged field view and searcher that most other methods
 * use, and close releases them along with the match reader. Term-level methods list patterns with
 * their frequencies, page and cache the most frequent ones, and walk each document's term vector
 * in text order. Highlighting methods gather MatchInfo begin and end offsets from query hits,
 * concepts in a separate extraction index and pattern names, then addMarkupToText turns them into
 * HTML spans.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.DocFragment;
import com.ibm.spss.textanalytics.extractor.DocFragmentComparatorFactory;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Holds one opened index named by indexName, plus term and position enumerators that are reused
 * across calls, so instances keep state between method calls and rely on open having run first.
 */
public class TLAIndexReaderLucene 
{
	private static final Logger log = Logger.getLogger(TLAIndexReaderLucene.class);

	/**
	 * Splits highlighted text into fixed-size pieces by character offset: a token starts a new
	 * fragment when its end offset reaches fragmentSize times the number of fragments opened so
	 * far.
	 */
	public class TLAFragmenter implements Fragmenter
	{
		private static final int DEFAULT_FRAGMENT_SIZE = 100;
		/**
		 * Count of fragments opened in the current text; start sets it to 1, so the first boundary
		 * is at fragmentSize.
		 */
		private int currentNumFrags;
		private int fragmentSize;
		/**
		 * Offset attribute of the stream passed to start; isNewFragment reads it, so start must
		 * run first.
		 */
		private OffsetAttribute offsetAtt;

		public TLAFragmenter(int fragmentSize) 
		{
			this.fragmentSize = fragmentSize;
		}

		public TLAFragmenter() 
		{
			this(DEFAULT_FRAGMENT_SIZE);
		}

		public boolean isNewFragment()
		{
			int startOffset= offsetAtt.startOffset();
			int endOffset= offsetAtt.endOffset();
			// With size 100, the first token ending at offset 100 or later opens fragment 2 and
			// moves the threshold to 200; a single long token crossing several thresholds advances
			// the count by one only.
			boolean isNewFrag = offsetAtt.endOffset() >= fragmentSize * currentNumFrags;
			if (isNewFrag) 
			{
				currentNumFrags++;
			}
			return isNewFrag;
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.highlight.Fragmenter#start(java.lang.String, org.apache.lucene.analysis.TokenStream)
		 */
		public void start(String string, TokenStream ts)
		{
			// Registers or fetches the offset attribute on this stream and resets the count, so
			// one fragmenter can be reused for another text.
			offsetAtt = (OffsetAttribute)ts.addAttribute(OffsetAttribute.class);
			currentNumFrags = 1;
		}
	}

	/**
	 * When true and besthighlight is false, getDocTextByLuceneDocId drops its plain query-hit
	 * spans and marks every pattern with a rule-name tooltip instead.
	 */
	boolean showTLARuleNameInDocumentMarkup = false;
	private String indexName = null;
	private StorageManagerLucene parent = null;
	private Directory directory = null;
	private DirectoryReader reader = null;
	/**
	 * Merged field view of the whole index, set by open; getIndexFields returns it and it stays
	 * null before open.
	 */
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	/**
	 * Reused by makeIterator as the reuse argument of Terms.iterator and overwritten with the
	 * result, so an iterator returned earlier may be repositioned by a later call.
	 */
	private TermsEnum termsEnum = null;
	/**
	 * Reuse slot for position enumerators, handed to docsAndPositions and replaced with its result
	 * in getTermPatterns_v0 and getPatternSnippetByLuceneDocId.
	 */
	private DocsAndPositionsEnum	docsAndPositionsEnum = null;
	/**
	 * Set by openDocumentMatchReader and cleared by close; addCategoryFlagsToTLAInfo falls back to
	 * it when no flags cache exists.
	 */
	private DocumentMatchReaderLucene documentMatchReader;
	private DocumentMatchReaderLucene.InCategoryFlagsCache inCategoryFlagsCache;

	/**
	 * Upper bounds, in characters, on the text kept left and right of a pattern by getLeftContext
	 * and getRightContext, which try to cut at WORD_SEPARATOR_CHAR.
	 */
	static int	MAX_LEFT_CONTEXT_LENGTH = 20;
	static int	MAX_RIGHT_CONTEXT_LENGTH = 20;
	static char WORD_SEPARATOR_CHAR = ' ';

	public TLAIndexReaderLucene()
	{
	}

	/**
	 * Stores the owner and index name only; nothing touches disk until open.
	 */
	public TLAIndexReaderLucene(StorageManagerLucene parent, String indexName)
	{
		this.parent = parent;
		this.indexName = indexName;
	}

	/**
	 * Opens the directory at the parent storage path joined with indexName unless setDirectory
	 * supplied one, then opens a fresh DirectoryReader and takes its merged fields. The searcher
	 * is built only when none exists, which close ensures by clearing it. Any IOException surfaces
	 * as StorageException.
	 */
	public void open() throws StorageException
	{
		String path = indexName;
		try
		{
			if (this.directory == null)
			{
				path = this.parent.getStoragePath() + File.separator + indexName;
				this.directory = FSDirectory.open(new File(path));
			}
			this.setReader(DirectoryReader.open(directory));

			try {
				indexFields = MultiFields.getFields(reader);
			}
			catch (IOException e) {
				throw new StorageException("error ... ");
			}
			if (indexSearcher == null)
				indexSearcher = new IndexSearcher(reader); 
		} catch (IOException e) {
			throw new StorageException("error while opening " + path);
		}

	}

	/**
	 * Closes the reader and drops the searcher so the next open rebuilds it, then closes the
	 * document match reader; the reader field itself keeps the closed instance.
	 */
	public void close() throws StorageException {
		try {
			if (reader != null) {
				reader.close();
				indexSearcher = null;
			}
			closeDocumentMatchReader();
		} catch (IOException e) {
			throw new StorageException("error while closing tla");
		}
	}

	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	public void setReader(DirectoryReader reader) {
		this.reader = reader;
	}

	public DirectoryReader getReader() {
		return reader;
	}

	/**
	 * Groups the term patterns of a term-pattern index by the type pattern in each term's payload,
	 * reading only the first position of the first document holding the term. Other indexes yield
	 * an empty map, an index with no content terms yields null, and terms whose payload lacks a
	 * fourth field are left out.
	 */
	public Map<String, Set<String>> buildTypePattern2TermPatternMap() throws StorageException 
	{
		boolean isTermPatternIndex = indexName == "leadtermpattern" || indexName == "termpattern";
		if (isTermPatternIndex == false) {
			return new HashMap<String, Set<String>>();
		}
		Map<String, Set<String>> typePattern2termPatternSet = new HashMap<String, Set<String>>();
		Fields fields = getIndexFields();
		try {
			Terms terms = fields.terms("content");
			if (terms == null)
				return null; 

			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);  

			while (currentTermEnum.next() != null) 
			{ 
				DocsEnum docs = currentTermEnum.docs(null, null);
				docs.nextDoc();

				// Offsets and payloads are requested so the payload of the first position can be
				// read; later documents and positions of the term are not looked at.
				DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
				currDocsAndPositions.nextDoc();
				currDocsAndPositions.nextPosition();

				PayloadContent payloadContent = new PayloadContent();
				if (currDocsAndPositions.getPayload() != null) 
				{
					String payload = currDocsAndPositions.getPayload().utf8ToString();
					payloadContent.readPayloadString(payload);
				}
				// A payload with fewer than four " : " parts leaves typePattern null, and the term
				// is skipped.
				String typePattern = payloadContent.typePattern;
				if (typePattern == null)
					continue;
				// Collecting into a set drops repeated term patterns under one type pattern.
				Set<String> termPatternSet = typePattern2termPatternSet.get(typePattern);
				if (termPatternSet == null) {
					termPatternSet = new HashSet<String>();
					typePattern2termPatternSet.put(typePattern, termPatternSet);
				}
				String termPattern = currentTermEnum.term().utf8ToString();
				termPatternSet.add(termPattern);
			}
			return typePattern2termPatternSet;
		}
		catch (IOException e) {
			throw new StorageException("error while computing type pattern to term pattern map");
		}
	}

	/**
	 * Name under which InfoCacheManager stores pages of getTopMostFreq results inside the storage
	 * path.
	 */
	static public String getTopMostFreqCacheName = "getTopMostFreqTLA";

	/**
	 * Counts TLAInfos given a status other than NONE by addCategoryFlagsToTLAInfo; getTopMostFreq
	 * resets it to 0.
	 */
	int debugNbMatches = 0;
	/**
	 * Returns one page of pattern terms whose document and occurrence counts pass the config
	 * filters, either in term order or ranked by the comparator the config selects. A cached page
	 * for the same config, page size and page number is returned first, with category flags added.
	 * Otherwise every term is scanned, total counts all accepted terms, and the new page is
	 * written to the cache.
	 */
	public  PagedResult <TLAInfo> getTopMostFreq(final TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException
	{
		boolean USE_CACHE = true;

		boolean isTermPatternIndex = indexName == "leadtermpattern" || indexName == "termpattern";
		debugNbMatches = 0;

		TLATopMostFreqConfigWithPageInfo configWithPageInfo = new TLATopMostFreqConfigWithPageInfo(config);
		configWithPageInfo.setMaxPerPage(maxPerPage);
		configWithPageInfo.setPageNum(pageNum);

		// The cache lives under the storage path and is looked up by config, page size and page
		// number.
		InfoCacheManager<TLAInfo> tlaInfoCacheManager = USE_CACHE ? new InfoCacheManager<TLAInfo>(this.parent.getStoragePath(), getTopMostFreqCacheName) : null;

		// Built before the cache lookup because cached pages also get their category flags set
		// before being returned.
		TLAInCategoryFlagManager inCategoryFlagManager = new TLAInCategoryFlagManager(this.parent.getStoragePath(), isTermPatternIndex);
		inCategoryFlagManager.prepareCategoryRuleMatcher();

		PagedResult<TLAInfo> pagedResult  = null;
		if (USE_CACHE)
		{
			if ((pagedResult = tlaInfoCacheManager.getCachedPage(config, maxPerPage, pageNum)) != null) {
				inCategoryFlagManager.addCategoryFlagsToTLAINfo(pagedResult.getList());
				return pagedResult;
			}
		}

		Comparator<TLAInfo> comparator = TLAReaderTools.comparatorSelector(config);
		// A null comparator means no ranking: terms are paged in the order the term enumeration
		// returns them.
		boolean doSort = (comparator != null);

		List<TLAInfo> result = new ArrayList<TLAInfo>();

		// Holds at most maxPerPage*pageNum best items in comparator order; the set treats items
		// the comparator ranks equal as duplicates and keeps only the first.
		ConcurrentSkipListSet<TLAInfo> topTlas = doSort ? new ConcurrentSkipListSet<TLAInfo>(comparator): null;
		int count = 0;
		int total = 0;
		try {
			Fields fields = getIndexFields();
			Terms terms = fields.terms("content");
			if (terms == null)
			{
				// With no content terms, total is 0, so the page count is 0 and the list is empty.
				pagedResult = new PagedResult<TLAInfo>(total, maxPerPage, pageNum, (total == 0) ? 0 :   total / maxPerPage + 1);
				pagedResult.setList(result);
				return pagedResult;
			}
			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);     
			while (currentTermEnum.next() != null) 
			{
				// A term is kept only if minNbD <= docFreq <= maxNbD and totalTermFreq >=
				// minNbOcc; with bounds 2..50 and minNbOcc 5, a term in 3 documents with 4
				// occurrences is skipped.
				if (config.getMinNbD()  > currentTermEnum.docFreq() || currentTermEnum.docFreq() > config.getMaxNbD()  ||
						config.getMinNbOcc() > currentTermEnum.totalTermFreq()) {
					continue;
				}

				DocsEnum docs = currentTermEnum.docs(null, null);
				docs.nextDoc();

				// Only the first position of the first document is read, and its payload stands
				// for the whole term.
				DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS
																															| DocsAndPositionsEnum.FLAG_PAYLOADS );
				currDocsAndPositions.nextDoc();
				currDocsAndPositions.nextPosition();

				PayloadContent payloadContent = new PayloadContent();
				if (currDocsAndPositions.getPayload() != null) 
				{
					String payload = currDocsAndPositions.getPayload().utf8ToString();
					payloadContent.readPayloadString(payload);
				}

				String typePattern = payloadContent.typePattern;

				// In a term-pattern index the term text is the term pattern and the type pattern
				// comes from the payload; in other indexes the term text itself is the type
				// pattern, which isValidType then checks.
				TLAInfo tlaInfo = null;
				if (isTermPatternIndex) {
					String termPattern = currentTermEnum.term().utf8ToString();
					tlaInfo = new TLAInfo(termPattern, payloadContent.typePattern, currentTermEnum.docFreq(), currentTermEnum.totalTermFreq());
					tlaInfo.setPatternSetName(payloadContent.patternSetName);
					tlaInfo.setName(payloadContent.namePattern);
					tlaInfo.addTermsFromTermPattern(termPattern);
					tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);					
				}
				else {
					typePattern = currentTermEnum.term().utf8ToString();
					tlaInfo = new TLAInfo(null, typePattern, currentTermEnum.docFreq(), currentTermEnum.totalTermFreq());
					tlaInfo.setPatternSetName(payloadContent.patternSetName);
					tlaInfo.setName(payloadContent.namePattern);
					tlaInfo.addTypesFromTypePattern(typePattern);
				}
				if (isValidType(typePattern, config) == false) 
					continue;

				// For this sort kind, flags are set before ranking so the ordering can use them; a
				// failure is logged and the item is still counted. Other kinds get flags after
				// paging, for the page items only.
				if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
					try {
						inCategoryFlagManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
					}
					catch (Exception e) {
						log.info("Problem adding in category flag: " + currentTermEnum.term().utf8ToString());
					}
				}				

				total++;

				// count reaches maxPerPage*pageNum once enough items for pages 1..pageNum have
				// been seen. Later items only compete for a place in the ranked set; in unsorted
				// mode the scan goes on just to finish total.
				if (count >= maxPerPage * pageNum)
				{
					if (doSort == true) {
						// last is the lowest-ranked kept item. A positive compare means the new
						// item ranks ahead, so it takes that item's place and the set size stays
						// maxPerPage*pageNum.
						TLAInfo lowestConcept = topTlas.last();
						if (comparator.compare(lowestConcept, tlaInfo) > 0)  {
							topTlas.remove(lowestConcept);
							topTlas.add(tlaInfo);
							count++;
						}

					}
					continue; //favor total matches over terminating early
				}

				// Before the limit, sorted mode keeps every item, while unsorted mode keeps only
				// items whose zero-based count lies in [maxPerPage*(pageNum-1),
				// maxPerPage*pageNum), for example 10..19 for page 2 of size 10.
				if (doSort == true)
					topTlas.add(tlaInfo);
				else if (count >=  maxPerPage * (pageNum - 1) )
					result.add(tlaInfo);
				count++;
			}
		}
		catch (IOException e) {
			throw new StorageException("error while computing top most frequent concepts");
		}

		// The set holds pages 1..pageNum in rank order, so the first maxPerPage*(pageNum-1) items
		// are skipped; page 2 of size 10 returns ranks 11 to 20.
		if (doSort == true) {
			int i = 0;
			for (TLAInfo tlaInfo:topTlas) {
				i++;
				if (i <=  maxPerPage * (pageNum - 1))
					continue;
				result.add(tlaInfo);
			}
		}

		// For the other sort kinds, flags are added only to the returned page, after ranking.
		if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
			inCategoryFlagManager.addCategoryFlagsToTLAINfo(result);
		}

		// Rounds up. For example, 25 matches at 10 per page gives 3 pages. No matches gives 0
		// pages.
		pagedResult = new PagedResult<TLAInfo>(total, maxPerPage, pageNum, (total == 0) ? 0 : (total + maxPerPage - 1) / maxPerPage);
		pagedResult.setList(result);	

		if (USE_CACHE)
		{
			tlaInfoCacheManager.updateCache(pagedResult);
		}
		return pagedResult;
	}

	/**
	 * Seeks the term equal to typePattern and walks every document and position of it, counting
	 * per payload type pattern both the occurrences and the documents that contain it, and
	 * printing each payload. An IOException is printed rather than thrown.
	 */
	public int getTermPatterns_v0(String typePattern) throws StorageException
	{
		int nbDocs = 0;
		try {
			Terms terms = indexFields.terms("content");
			if (terms == null)
			{
				throw new StorageException("error while computing top most frequent concepts (terms is null)");
			}
			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);     
			if (currentTermEnum.seekExact(new BytesRef(typePattern)))
			{
				//add all terms of the iterator to the termPattern map
				Map<String, Integer> termPattern2nbOcc = new HashMap<String, Integer>();
				Map<String, Integer> termPattern2nbDoc = new HashMap<String, Integer>();
				// Passes the shared enumerator for reuse and stores the result back so the next
				// call can reuse it.
				DocsAndPositionsEnum positionsEnum = currentTermEnum.docsAndPositions(null, docsAndPositionsEnum, DocsAndPositionsEnum.FLAG_OFFSETS);

				docsAndPositionsEnum = positionsEnum;
				// Integer.MAX_VALUE is Lucene's NO_MORE_DOCS marker, which ends the document loop.
				while (positionsEnum.nextDoc() != Integer.MAX_VALUE)
				{
					// Per-document set, so each type pattern adds at most one to its document
					// count however often it occurs there.
					Set<String> termPatternsInDoc = new HashSet<String>();
					int freq = positionsEnum.freq();
					for (int i = 0; i < freq; i++) {
						positionsEnum.nextPosition();
						BytesRef payload = positionsEnum.getPayload();
						PayloadContent payloadContent = new PayloadContent();
						if (payload != null) 
						{
							String payloadStr = payload.utf8ToString();

							payloadContent.readPayloadString(payloadStr);
							String termPattern = payloadContent.typePattern;
							System.out.println(payloadStr);
							termPatternsInDoc.add(termPattern);
							Integer nb = termPattern2nbOcc.get(termPattern);
							if (nb == null)
								termPattern2nbOcc.put(termPattern, 1);
							else
								termPattern2nbOcc.put(termPattern, nb + 1);
						}						
					} 
					for (String termPattern:termPatternsInDoc)
					{
						Integer nbDoc = termPattern2nbDoc.get(termPattern);
						termPattern2nbDoc.put(termPattern, 	nbDoc == null ?1: nbDoc + 1);
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return nbDocs;
	}	

	/**
	 * Splits a position payload on " : " into, in order, pattern set name, name pattern, output
	 * rank and type pattern; fields past the end of the split stay null. "s : n : 3 : t" gives
	 * patternSetName s, namePattern n, outputRank "3" and typePattern t, while "s : n" leaves
	 * outputRank and typePattern null.
	 */
	private static class PayloadContent 
	{
		PayloadContent() {	}
		String patternSetName = null;
		String namePattern = null;
		String typePattern = null;
		String outputRank = null;

		void readPayloadString(String payload) 
		{
			// String.split drops trailing empty parts, so a payload ending in " : " yields fewer
			// fields.
			String[] s = payload.split(" : ");
			if (s.length > 0)
				patternSetName = s[0];
			if (s.length > 1)
				namePattern = s[1];
			if (s.length > 2)
				outputRank = s[2];
			if (s.length > 3)
				typePattern = s[3];

		}
	}

	/**
	 * Sets the descriptor and in-rule flags of one TLAInfo from its match status. The lookup goes
	 * to the flags cache when present, otherwise to the document match reader, and does nothing
	 * when neither exists or the pattern is null or empty. The leadtermpattern index looks up the
	 * term pattern; others use the type pattern.
	 */
	private void addCategoryFlagsToTLAInfo(TLAInfo tlaInfo) throws StorageException
	{
		String pattern = null;
		if (indexName == "leadtermpattern")
		{
			pattern = tlaInfo.getTermPattern();
		}
		else {
			pattern = tlaInfo.getTypePattern();
		}
		if (pattern == null || pattern.isEmpty())
			return;
		DocumentMatchReaderLucene.MatchStatus matchStatus = (inCategoryFlagsCache != null) ?  inCategoryFlagsCache.getTLMatchStatus(pattern):  (documentMatchReader != null) ? this.documentMatchReader.getTLMatchStatus(pattern) : null;
		if (matchStatus == null)
			return;
		// IN_RULE and IN_CATEGORY each set one flag and leave the other untouched; BOTH sets both,
		// and any other status clears both.
		switch (matchStatus)
		{
		case IN_RULE:
			tlaInfo.setInCategoryRule(true);
			break;
		case IN_CATEGORY:
			tlaInfo.setDescriptor(true);
			break;
		case BOTH:
			tlaInfo.setInCategoryRule(true);
			tlaInfo.setDescriptor(true);
			break;
		default:
			tlaInfo.setInCategoryRule(false);
			tlaInfo.setDescriptor(false);
			break;
		} 
		if (matchStatus != DocumentMatchReaderLucene.MatchStatus.NONE)
			debugNbMatches++;
	}

	/**
	 * True only for the leadtermpattern index, not for termpattern.
	 */
	public boolean isTermePatternIndex()
	{
		return indexName == "leadtermpattern";
	}

	/**
	 * If open fails the reader is dropped, so later flag lookups rely on the cache field, which
	 * keeps whatever value it had.
	 */
	private void openDocumentMatchReader(String repository) throws StorageException 
	{
		documentMatchReader = new DocumentMatchReaderLucene(repository);
		try {
			documentMatchReader.open();
			inCategoryFlagsCache = documentMatchReader.new InCategoryFlagsCache();
		}
		catch (StorageException e) {
			documentMatchReader = null;
		}
	}

	/**
	 * The cache is cleared together with the reader because it is an inner instance of that
	 * reader.
	 */
	private void closeDocumentMatchReader() throws StorageException 
	{
		if (documentMatchReader != null)
		{
			documentMatchReader.close();
			documentMatchReader = null;
			inCategoryFlagsCache = null;
		}
	}

	/**
	 * Maps a TA document id to a Lucene document through the docid term and returns its patterns
	 * in text order, or an empty iterator when no live document carries that id.
	 */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrderByTAdocId(long taDocId) throws StorageException
	{
		//convert taDocId to a luceneDocId
		Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);

		if (doc_docId == null) 
		{
			List<TLAInfo> ltlainfos = new ArrayList<TLAInfo>();
			return ltlainfos.iterator();
		}
		//call the tla method that returns the concepts ordered by position
		return getTLAInfosByDocInOriginalOrder(doc_docId.docId);
	}

	/**
	 * Builds one TLAInfo per occurrence of every pattern in the document's term vector. Each
	 * carries its offsets, the covered slice of the stored content, the payload fields and the
	 * user id, and the list is then sorted by start offset. Returns null before open and an empty
	 * iterator when the document has no term vector.
	 */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder(int idoc) throws StorageException
	{
		//Gather field terms
		Fields fields = getIndexFields();
		if (fields == null) 
			return null;
		try 
		{
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null)
			{
				return new Iterator<TLAInfo>() {
					public boolean hasNext()
					{
						return false;
					}
					public TLAInfo next()
					{
						return null;
					}
					public void remove()
					{	
					}
				};    			
			}

			Document doc = indexSearcher.doc(idoc);
			String docid = doc.get("docid");
			String docText = doc.get("content");
			String userDocid = doc.get("userdocid");
			// With no stored userdocid, the id is the Lucene id plus one, so document 0 shows as
			// "1".
			if (userDocid == null || userDocid.isEmpty())
				userDocid = Integer.toString(idoc + 1);    			
			TermsEnum termsEnum = terms.iterator(null);  

			List<TLAInfo> ltlainfos = new ArrayList<TLAInfo>();
			while (termsEnum.next() != null) 
			{ 
				DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS );

				// A term vector holds a single document, so nextDoc either lands on it or returns
				// NO_MORE_DOCS.
				if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
				{
					continue;
				}
				for (int i = 0; i < positionsEnum.freq() ; i++) 
				{
					if (positionsEnum.nextPosition() == -1) {
						break;
					}
					int startOffset = positionsEnum.startOffset();
					int endOffset = positionsEnum.endOffset();

					PayloadContent payloadContent = new PayloadContent();
					if (positionsEnum.getPayload() != null) 
					{
						String payload = positionsEnum.getPayload().utf8ToString();
						payloadContent.readPayloadString(payload);
					}
					else { //should not happen at this point
						log.warn("getTLAInfosByDocInOriginalOrder: no payload for term=" + termsEnum.term().utf8ToString());
					}
					TLAInfo tlaInfo = new TLAInfo(termsEnum.term().utf8ToString(), payloadContent.typePattern, termsEnum.docFreq(), termsEnum.totalTermFreq());
					tlaInfo.setPatternSetName(payloadContent.patternSetName);
					tlaInfo.setDocId(idoc);
					tlaInfo.setUserDocId(userDocid);
					tlaInfo.setName(payloadContent.namePattern);
					tlaInfo.setStartOffset(startOffset);
					tlaInfo.setEndOffset(endOffset);

					// outputRank comes from the third payload field; a payload with fewer fields
					// leaves it null, and parseInt then throws NumberFormatException, which is not
					// turned into StorageException.
					tlaInfo.setOutputRank(Integer.parseInt(payloadContent.outputRank));
					// Offsets index the stored content field, so the term vector must have been
					// built over that same text.
					String matchingText = docText.substring(startOffset, endOffset);
					tlaInfo.setText(matchingText);
					tlaInfo.addTermsFromTermPattern(termsEnum.term().utf8ToString());
					tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);

					ltlainfos.add(tlaInfo);
				}
			} 

			// Term vectors are enumerated by term, not by position, so this sort restores text
			// order.
			Collections.sort(ltlainfos, TLAInfo.StartOffsetComparator);
			return ltlainfos.iterator();
		}
		catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}

	/**
	 * Chains the per-document iterators over Lucene ids 0 to maxDoc-1, loading the next document
	 * only when the current one is exhausted; a document that fails to load is reported and
	 * skipped. next must follow a true hasNext because it reads the iterator that hasNext loaded,
	 * and remove does nothing.
	 */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder() throws StorageException
	{
		return new Iterator<TLAInfo>()
		{
			int docid = 0;
			Iterator<TLAInfo> itTLAinfoCurrentDoc = null;

			@Override
			public boolean hasNext()
			{
				if (itTLAinfoCurrentDoc != null && itTLAinfoCurrentDoc.hasNext())
				{
					return true;
				}
				// Moves past documents whose list is empty, or null when fields are not loaded,
				// leaving docid one past the document just loaded.
				while (docid < reader.maxDoc() && (itTLAinfoCurrentDoc == null || itTLAinfoCurrentDoc.hasNext() == false))
				{
					try {
						itTLAinfoCurrentDoc = getTLAInfosByDocInOriginalOrder(docid);
					}
					catch (StorageException e) {
						e.printStackTrace();
					}
					docid++;
				}
				if (itTLAinfoCurrentDoc != null && itTLAinfoCurrentDoc.hasNext())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			@Override
			public TLAInfo next()
			{
				return itTLAinfoCurrentDoc.next();
			}
			@Override
			public void remove()
			{
			}
		};
	}

	/**
	 * Lazily turns each content term into a TLAInfo built from its first document and first
	 * position, with frequencies over the whole index. hasNext advances the term enumeration, so
	 * it must be called exactly once before each next; calling it twice skips a term. Returns null
	 * before open.
	 */
	public Iterator<TLAInfo> getTlas() throws StorageException
	{
		try {
			//Gather field terms
			final Fields fields = getIndexFields();
			if (fields == null)
				return null;
			return new Iterator<TLAInfo>() {

				Terms terms = fields.terms("content");
				// A null enumerator, when the field has no terms, makes hasNext false from the
				// start.
				TermsEnum currentTermEnum = (terms == null) ? null : terms.iterator(null); 

				@Override
				public boolean hasNext() 
				{
					if (currentTermEnum == null)
						return false;
					try 
					{
						return (currentTermEnum.next() != null);
					}
					catch (IOException e) 
					{
						e.printStackTrace();
						return false;
					}
				}	
				@Override
				public TLAInfo next() 
				{  
					try 
					{
						DocsEnum docs = currentTermEnum.docs(null, null);
						docs.nextDoc();

						DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS
																													| DocsAndPositionsEnum.FLAG_PAYLOADS );
						currDocsAndPositions.nextDoc();
						currDocsAndPositions.nextPosition();

						PayloadContent payloadContent = new PayloadContent();
						if (currDocsAndPositions.getPayload() != null) 
						{
							String payload = currDocsAndPositions.getPayload().utf8ToString();
							payloadContent.readPayloadString(payload);
						}
						TLAInfo tlaInfo = new TLAInfo(currentTermEnum.term().utf8ToString(), payloadContent.typePattern, currentTermEnum.docFreq(), currentTermEnum.totalTermFreq());
						tlaInfo.setPatternSetName(payloadContent.patternSetName);
						// The document id and user id are those of the first document that
						// contains the term.
						tlaInfo.setDocId(currDocsAndPositions.docID());
						tlaInfo.setName(payloadContent.namePattern);

						Document doc = indexSearcher.doc(currDocsAndPositions.docID());
						String userDocid = doc.get("userdocid");
						if (userDocid == null || userDocid.isEmpty())
							userDocid = Integer.toString(currDocsAndPositions.docID() + 1);
						tlaInfo.setUserDocId(userDocid);
						tlaInfo.addTermsFromTermPattern(currentTermEnum.term().utf8ToString());

						tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
						return tlaInfo;
					}
					catch (IOException e) 
					{
						// Iterator.next cannot throw checked exceptions, so IOException is
						// wrapped.
						throw new IllegalStateException(e);
					}
				}
				@Override
				public void remove()
				{	
				}	
			}; 
		}
		catch (IOException e) {
			throw new StorageException("error while computing top most frequent tls (no results)");
		}
	}
	/**
	 * Accepts a type pattern exactly when the config's own check does.
	 */
	private boolean isValidType(String typePattern, TLATopMostFreqConfig config) throws IOException 
	{
		if (!config.isValidTypePattern(typePattern))
			return false;

		return true;
	}

	/**
	 * Uses DocTextSort.NONE, which highlights only the documents of the requested page.
	 */
	public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum, Query luceneQuery) throws StorageException
	{
		return getDocs(commonContentField, maxPerPage, pageNum, luceneQuery, DocTextSort.NONE); //by default go fast
	}

	/**
	 * Runs the query for at most 10000 hits and returns one page of documents, each with its TA
	 * docid, user id, one-based rank and best highlighted snippet, with concepts tagged from the
	 * leadterm extraction index. With a sort, every hit is highlighted and sorted before paging;
	 * without one, only the page's hits are highlighted, in score order. The extraction reader is
	 * opened here and closed in finally.
	 */
	public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum, Query luceneQuery, DocTextSort sort) throws StorageException
	{
		IndexSearcher searcher = new IndexSearcher(reader);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(parent, "leadterm");
		extractedtermIndexReader.open();
		try 
		{
			// totalHits can exceed the number of scoreDocs kept, so pages past the 10000th hit
			// come back empty while the page count includes them.
			TopDocs hits = searcher.search(luceneQuery, 10000); //infinity for now but need to refine

			List<DocInfo> docs = new ArrayList <DocInfo>();

			if (sort != null && sort != DocTextSort.NONE)
			{	
				List<DocFragment> documents = new ArrayList<DocFragment>();
				for (int i = 0; i < hits.scoreDocs.length; i++) //retrieve all document snippets
				{
					int	luceneDocId = hits.scoreDocs[i].doc;
					Document doc = searcher.doc(luceneDocId);
					String hightlightedTextSnippet = getDocTextByLuceneDocId("content", luceneDocId, luceneQuery, true, true, extractedtermIndexReader);
					String taDocId = doc.get("docid");
					String userDocid = doc.get("userdocid");
					if (userDocid == null || userDocid.isEmpty())
						userDocid = Integer.toString(luceneDocId + 1);	
					
					DocFragment docFragment = new DocFragment(hightlightedTextSnippet, luceneDocId,
							taDocId, userDocid);
					documents.add(docFragment);
				}
				Comparator<DocFragment> comparator = DocFragmentComparatorFactory.getComparator(sort, Language.en); /// for now assume English
				Collections.sort(documents, comparator);  
				// nthdoc is one-based: page 2 of size 10 covers hits 11..20, capped at the number
				// of returned hits.
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++) 
				{
					DocFragment frag = documents.get(nthdoc - 1);
					DocInfo docInfo = new DocInfo();
					
					docInfo.setBesthl(frag.getTextWithTags());
					docInfo.setDocid(frag.getTaDocId());
					docInfo.setRank(nthdoc);
					docInfo.setUserDocid(frag.getUserDocId());
					docs.add(docInfo);	
				}				
			}
			else 
			{
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++) 
				{
					int docid = hits.scoreDocs[nthdoc - 1].doc;
					Document doc = searcher.doc(docid);
					String taDocId = doc.get("docid");
					String userDocid = doc.get("userdocid");
					if (userDocid == null || userDocid.isEmpty())
						userDocid = Integer.toString(docid + 1);
					
					String besthl =	getDocTextByLuceneDocId("content", docid, luceneQuery, true, true, extractedtermIndexReader);
					
					DocInfo docInfo = new DocInfo();
					docInfo.setBesthl(besthl); 
					docInfo.setDocid(taDocId);
					docInfo.setRank(nthdoc);
					docInfo.setUserDocid(userDocid);
					docs.add(docInfo);
					
				}
			}
			// Rounds up, so 31 hits at 15 per page gives 3 pages.
			int totalPage = (hits.totalHits + maxPerPage - 1) / maxPerPage;
			PagedResult <DocInfo> pagedresult = new PagedResult<DocInfo>(hits.totalHits, maxPerPage, pageNum, totalPage);
			pagedresult.setList(docs);
			return pagedresult;
		} 
		catch (IOException e) {
			throw new StorageException(e);
		}
		finally {
			extractedtermIndexReader.close();
		}
	}

	/**
	 * Returns the Lucene id of the nthdoc-th hit in score order, counting from 1, or -1 when the
	 * query has fewer hits; only the first nthdoc hits are fetched.
	 */
	public int getLuceneDocId(int nthdoc, Query luceneQuery) throws StorageException
	{
		IndexSearcher searcher = new IndexSearcher(reader);
		TopDocs hits;
		try {
			hits = searcher.search(luceneQuery, nthdoc);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
		int nbhits = hits.totalHits;

		if (nbhits < nthdoc) 
			return -1;

		int id = hits.scoreDocs[nthdoc-1].doc;
		return id;
	}

	/**
	 * Fetches the whole text, then builds a snippet around the first occurrence of termPattern in
	 * that document's term vector, or "" when the document lacks it.
	 */
	public String getDocTextFastByLuceneDocId(String fieldName, int docId, String termPattern, ExtractionIndexReaderLucene leadtermIndexReader)
			throws StorageException {
		String doctext = getDocTextByLuceneDocId(fieldName,docId, leadtermIndexReader);
		return getPatternSnippetByLuceneDocId(docId, doctext, termPattern);
	}

	/**
	 * Returns "" when no live document carries the TA id.
	 */
	public String getDocTextByTAdocId(String fieldName, long taDocId, Query luceneQuery, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
		if (doc_docId == null) 
			return "";
		return getDocTextByLuceneDocId(fieldName, doc_docId.docId, luceneQuery, besthighlight, tagConcepts, leadtermIndexReader);
	}

	/**
	 * Returns the document text with HTML markup for query hits and, optionally, concepts. With
	 * besthighlight the best scored fragments are tried first. If none scores, or besthighlight is
	 * false, all term vector tokens are scanned for hits and marked; with besthighlight the result
	 * is then cut around the hits and wrapped in ellipses. Returns "" for id -1, no text or no
	 * term vector, and the raw text for an empty index.
	 */
	public String getDocTextByLuceneDocId(String fieldName, int docId, Query luceneQuery, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader)
			throws StorageException
			{	
		String result = "";

		if (docId == -1) {
			return "";
		}
		try 
		{
			String doctext = getDocTextByLuceneDocId(fieldName, docId, leadtermIndexReader);

			if (doctext == null) 
				return result;

			int maxDoc = reader.maxDoc();

			if (maxDoc == 0) 
				return doctext;

			if (besthighlight == true) 
			{
				String besthl = getDocTextBestHighlightByLucenedDocId(indexSearcher.getIndexReader(), docId, doctext, luceneQuery, leadtermIndexReader, tagConcepts);
				if (besthl.isEmpty() == false)
					return besthl + "\n"; //mark the end of the doc - just in case there are more than one frag
			}

			OffsetAttribute offsetAttribute;
			CharTermAttribute charTermAttribute;

			List <MatchInfo> matchInfos = new ArrayList<MatchInfo>();

			// Rebuilds tokens from the document's term vector, which needs stored offsets; null
			// means the document has no term vector for content.
			TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexSearcher.getIndexReader(), docId, "content"); 

			if (tokenStream == null) 
			{
				return result;
			}

			offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
			charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
			PositionIncrementAttribute posIncAtt = tokenStream.addAttribute(PositionIncrementAttribute.class);

			// TokenStream requires reset before incrementToken; the scorer then wraps the stream
			// and may return a replacement to read from.
			tokenStream.reset();


			QueryScorer scorer = new QueryScorer(luceneQuery);

			TokenStream newStream = scorer.init(tokenStream);

			if (newStream != null) {
				tokenStream = newStream;
			}

			// Start highlighting phase

			TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());

			scorer.startFragment(currentFrag);
			int firstHitStartOffset = -1;
			int firstHitEndOffset = -1;

			while (tokenStream.incrementToken())
			{
				int startOffset = offsetAttribute.startOffset();
				int endOffset = offsetAttribute.endOffset();

				String hitText = charTermAttribute.toString();

				// Any positive token score counts as a hit; only the first hit's offsets are kept,
				// for the concept range below.
				boolean isHit = scorer.getTokenScore() > 0;
				if (isHit) {
					if (firstHitStartOffset == -1) {
						firstHitStartOffset = startOffset;
						firstHitEndOffset = endOffset;
					}

					MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_BEGIN, hitText, startOffset, null, true /*isHit*/); 
					matchInfos.add(matchInfoBegin);
					MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_END, hitText, endOffset, null, true /*isHit*/); 
					matchInfos.add(matchInfoEnd);
				}
			}

			// With rule names shown, every pattern gets a tooltip span naming its rule, and the hit
			// ones are wrapped in the hit span instead.
			if (showTLARuleNameInDocumentMarkup && besthighlight == false) {
				matchInfos.clear();
				preparePatternNamesForHL(indexSearcher, luceneQuery, docId, matchInfos, doctext);
			}

			// Extrapolate some start and end offsets for concepts
			if (besthighlight == true) {
				// With no hit, no concepts are tagged in best-highlight mode; with one, only
				// concepts lying within the first hit's offsets are considered.
				if (firstHitStartOffset > -1) {
					prepareConceptsForHl(docId, firstHitStartOffset, firstHitEndOffset, matchInfos, leadtermIndexReader, tagConcepts);
				}				
			}
			else {
				prepareConceptsForHl(docId, matchInfos, leadtermIndexReader, tagConcepts);//gather discovered pattern with start/end offsets
			}

			result = addMarkupToText(doctext, matchInfos);

			if (besthighlight == false)
				return result;

			// refineFragmentText keeps MAX_FRAGMENT_LENGTH characters around the first and last
			// hit spans.
			return "..." + refineFragmentText(result) + "...\n";
		} 
		catch (IOException e) {
			throw new StorageException(e);

		} 
		catch (InvalidTokenOffsetsException e) {
			throw new StorageException(e);
		} 
		catch (Exception e) {
			// Anything else, runtime exceptions included, is logged at debug level and rethrown as
			// StorageException.
			log.debug(e);
			throw new StorageException(e);
		}
	}

	/**
	 * Reads the stored field from this index when docId is below maxDoc. Otherwise, or when the
	 * field is absent, it asks the leadterm extraction index for the text, and any failure becomes
	 * StorageException.
	 */
	public String getDocTextByLuceneDocId(String fieldName, int docId,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException
			{
		try 
		{
			String doctext = null;

			int maxDoc = reader.maxDoc();
			
			if (maxDoc > 0 && docId < maxDoc)
			{
			Document doc = indexSearcher.doc(docId);
			
				doctext = doc.get(fieldName);
			}
			if (doctext == null)
				doctext = leadtermIndexReader.getDocTextByLuceneDocId(docId);
			return doctext;
		} 
		catch (IOException e) {
			throw new StorageException(e);
		}
		catch (Exception e) {
			throw new StorageException(e);
		}
			}

	/**
	 * Sums the per-document frequencies of the terms in the document's term vector; with
	 * includeOneSlots false, only terms whose text contains "_+_" count. Returns 0 for an empty
	 * index, an id past maxDoc, or a document without a term vector. Terms a (2 times) and x_+_y
	 * (3 times) give 5, or 3 when includeOneSlots is false.
	 */
	public int getSumNbOccForDoc(int docId, boolean includeOneSlots) throws StorageException
	{
		try {
			int sumNbOcc = 0;
			int maxDoc = reader.maxDoc();
			if (maxDoc == 0 || docId >= maxDoc)
				return 0;

			Terms terms = reader.getTermVector(docId, "content");
			if (terms == null || terms.size() == 0)
				return sumNbOcc;

			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum == null) 
				return sumNbOcc;

			BytesRef term = null;
			while ((term = termsEnum.next()) != null)
			{
				if (includeOneSlots == false && term.utf8ToString().contains("_+_") == false) 
					continue;
				DocsEnum docsEnum = termsEnum.docs(null, null);
				if (docsEnum == null)
					continue;
				int docIdEnum;
				// The vector holds one document, so this adds each term's frequency once.
				while ((docIdEnum = docsEnum.nextDoc()) != Integer.MAX_VALUE)
					sumNbOcc += docsEnum.freq();
			}	
			return sumNbOcc;            
		}
		catch (IOException e) {
			throw new StorageException("error while requesting term freq for doc id =" + docId);
		}
	}

	/**
	 * Seeks termPattern in the given document term iterator and returns the snippet for its first
	 * occurrence only. Returns "" when the term is absent or has no document or positions. The
	 * position enumerator is reused through the shared field.
	 */
	public String getPatternSnippetByLuceneDocId(int luceneDocId, String documentText,
			TermsEnum iterator, String termPattern) throws StorageException 
			{
		try {
			BytesRef patternRef = new BytesRef(termPattern);
			if (iterator.seekExact(patternRef) == false)
				return "";

			DocsAndPositionsEnum positionsEnum = iterator.docsAndPositions(null,
					docsAndPositionsEnum, DocsAndPositionsEnum.FLAG_OFFSETS);

			docsAndPositionsEnum = positionsEnum;

			if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
				return "";

			for (int i = 0; i < positionsEnum.freq() ; i++) {
				if (positionsEnum.nextPosition() == -1)
					return "";

				int startOffSet = positionsEnum.startOffset();
				int endOffSet = positionsEnum.endOffset();

				return getPatternSnippet(documentText, startOffSet, endOffSet);
			}
			return "";
		} catch (IOException e) {
			throw new StorageException(e);
		}
			}

	/**
	 * Builds the iterator from the document's term vector, which is TermsEnum.EMPTY when there is
	 * none, so the seek then fails and "" is returned.
	 */
	public String getPatternSnippetByLuceneDocId(int luceneDocId, String documentText,
			String termPattern) throws StorageException 
			{
		TermsEnum iterator = makeIterator(luceneDocId);
		return getPatternSnippetByLuceneDocId(luceneDocId, documentText, iterator, termPattern);
			} 

	/**
	 * Joins the left context, the pattern text in a hit span and the right context, encoding each
	 * piece separately so the span tags themselves stay unencoded. For a pattern at 10..14, the
	 * pattern text is documentText.substring(10, 14).
	 */
	public static String getPatternSnippet(String documentText, int startOffSet,
			int endOffSet) {
		String leftContext = getLeftContext(documentText, startOffSet);
		String rightContext = getRightContext(documentText, endOffSet);

		String patternText = documentText.substring(startOffSet, endOffSet);
		String snippet = encodeText(leftContext) + "<span class=\"hit\">" + encodeText(patternText) + "</span>" + encodeText(rightContext);
		return snippet;
	}

	/**
	 * Empty pieces, which occur when a pattern touches either end of the text, are returned
	 * without calling the encoder.
	 */
	private static String encodeText(String text)
	{
		return text.isEmpty() ? text : XMLUtils.encodeHTMLCharacters(text);
	}

	/**
	 * Returns TermsEnum.EMPTY for documents without a term vector; otherwise it reuses and
	 * replaces the shared termsEnum field, so an enumerator from a previous call may be
	 * repositioned.
	 */
	public TermsEnum makeIterator(int luceneDocId) throws StorageException 
	{
		try 
		{
			Terms termVector = reader.getTermVector(luceneDocId, "content");
			if (termVector == null)
				return TermsEnum.EMPTY;
			TermsEnum iterator = termVector.iterator(termsEnum);
			termsEnum = iterator;
			return iterator;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Walks left from patternStartOffset, remembering the leftmost separator seen, and stops once
	 * MAX_LEFT_CONTEXT_LENGTH characters have been examined. It returns the text from that
	 * separator, or exactly that many characters when there is none, up to the pattern; if the
	 * walk reaches index 1 first, the whole prefix is returned. For start 50 with spaces at 35 and
	 * 42, offsets 50 down to 30 are checked and the result is substring(35, 50), which begins with
	 * the space.
	 */
	static String getLeftContext(String text, int patternStartOffset)
	{
		int leftContextStart = 0;
		int leftContextLength = 0;

		for (int currOffset = patternStartOffset ; currOffset>0; currOffset--) {
			char c = text.charAt(currOffset);

			if (c == WORD_SEPARATOR_CHAR) {
				leftContextStart = currOffset;
			}

			if (leftContextLength >= MAX_LEFT_CONTEXT_LENGTH)
			{

				int startIndex = (leftContextStart > 0) ? leftContextStart : patternStartOffset - leftContextLength; 
				return text.substring(startIndex, patternStartOffset);
			}
			leftContextLength++;      	
		}
		return text.substring(0, patternStartOffset);
	}

	/**
	 * Walks right from patternEndOffset+1, remembering the rightmost separator seen. After
	 * MAX_RIGHT_CONTEXT_LENGTH characters it returns the text from the pattern end up to that
	 * separator, or exactly that many characters when none was seen; a separator at the very last
	 * character counts as none. If the text ends first, everything after the pattern is returned.
	 * For end 10 with spaces at 15 and 25 in a 100-character text, offsets 11 to 31 are checked
	 * and the result is substring(10, 25).
	 */
	static String getRightContext(String text, int patternEndOffset) 
	{
		int rightContextLength = 0;
		int rightContextEnd = text.length()-1;

		for (int currOffset=patternEndOffset+1 ; currOffset<text.length();  currOffset++)
		{
			char c = text.charAt(currOffset);

			if (c == WORD_SEPARATOR_CHAR) {
				rightContextEnd = currOffset;
			}

			if (rightContextLength >= MAX_RIGHT_CONTEXT_LENGTH)
			{

				int endIndex = (rightContextEnd < text.length()-1) ? rightContextEnd : patternEndOffset+rightContextLength; 
				return text.substring(patternEndOffset, endIndex);
			}
			rightContextLength++;      	
		}
		return text.substring(patternEndOffset);
	}

	/**
	 * Asks the highlighter for up to 100 unmerged best fragments tagged by TLAHighlightFormatter
	 * and keeps those scoring above 0. Each kept fragment has its formatter tags stripped into hit
	 * MatchInfos and is rebuilt by addMarkupToText, with concepts from the leadterm index added
	 * when tagConcepts is set. Newlines are removed and every fragment comes out as "..." followed
	 * by its text and "...\n".
	 */
	private String getDocTextBestHighlightByLucenedDocId(IndexReader indexReader, int docId, 
			String doctext, Query luceneQuery, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts) throws IOException, InvalidTokenOffsetsException, StorageException 
			{
		StringBuilder result = new StringBuilder();

		QueryScorer queryScorer = new QueryScorer(luceneQuery);
		TLAHighlightFormatter hlformatter = new TLAHighlightFormatter();

		Highlighter highlighter = new Highlighter(hlformatter, queryScorer);

		TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexReader, docId, "content"); 

		if (tokenStream == null) 
		{
			result.append("...");
			// Term vectors with offsets are required; without them only "..." is returned, which
			// the caller treats as a non-empty result.
			log.error("No token stream for doc "+ docId + ". Missing term vector?");
			return result.toString();
		}

		// Lets the highlighter analyze the whole text instead of stopping at its default character
		// limit.
		highlighter.setMaxDocCharsToAnalyze(doctext.length());
		TextFragment[] frag = highlighter.getBestTextFragments(tokenStream, doctext, false, 100);
		// Get offsets+types of all concepts in the index


		// Start highlighting phase
		Terms concepts = null;
		if (tagConcepts)
		{
			// Concepts come from the extraction index's term vector under the same docId, so ids
			// in both indexes must refer to the same document.
			IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();
			concepts = xtrSearcher.getIndexReader().getTermVector(docId, "content"); 
		}	

		int minFragmentScore = 0;
		for (int j = 0; j < frag.length; j++) 
		{
			if ((frag[j] != null) && (frag[j].getScore() > minFragmentScore)) 
			{
				result.append("...");

				String fragText = frag[j].toString();
				if (concepts == null) {

					List <MatchInfo> hitInfos = new ArrayList<MatchInfo>();
					String hitTextStripped = prepareHitPatternForHlAndConceptTagging(fragText, hitInfos);
					result.append(addMarkupToText(hitTextStripped, hitInfos));
					result.append("END_FRAGMENT");
				}
				else
				{
					// Trimmed first so that concept lookup works on the same shortened text that
					// gets marked up.
					fragText = refineFragmentText(fragText);
					List <MatchInfo> matchInfos = new ArrayList<MatchInfo>();
					String fragTextStripped = prepareHitPatternForHlAndConceptTagging(fragText, matchInfos);
					// The stripped fragment is located in the document by its first occurrence,
					// and concept offsets are made relative to it; fragment text that also appears
					// earlier takes the earlier position.
					int fragStartOffset =  doctext.indexOf(fragTextStripped);
					int fragEndOffset = fragStartOffset + fragTextStripped.length();
					prepareConceptsForHl(concepts, fragStartOffset, fragEndOffset, matchInfos);
					result.append(addMarkupToText(fragTextStripped, matchInfos));
					result.append("END_FRAGMENT");
				}
			}
		} 
		// compress to a single line remove  \r\n
		return result.toString().replace("\r\n","").replace("\n", "").replace("END_FRAGMENT", "...\n");
			}

	/**
	 * Number of characters refineFragmentText keeps before the first hit span and after the start
	 * of the last closing span.
	 */
	public static int MAX_FRAGMENT_LENGTH = 40;

	/**
	 * Pieces of the HTML spans that addMarkupToText and refineFragmentText produce and search for.
	 */
	static final  String END_SPAN = "</span>";
	static final  String BEG_SPAN1 = "<span class=\"";
	static final  String BEG_SPAN2 = "\">";
	static final  String BEG_TOOLTIP1 = "<span class=\"tooltip\" title=\"";
	static final  String BEG_TOOLTIP2 = "\">";

	/**
	 * Cuts the text to start MAX_FRAGMENT_LENGTH characters before the first hit span and to end
	 * that many characters after the start of the last closing span, each only when the text
	 * extends further. A first hit span at 100 makes the text start at 60; a last END_SPAN at 30
	 * in a 200-character text ends it at 70. Offsets count markup characters too.
	 */
	String refineFragmentText(String doctext)
	{
		int startSpanOffset = doctext.indexOf("<span class=\"hit\">");
		if (startSpanOffset != -1 && (startSpanOffset - MAX_FRAGMENT_LENGTH ) > 0){
			startSpanOffset =  startSpanOffset - MAX_FRAGMENT_LENGTH;
			doctext = doctext.substring(startSpanOffset);
		}
		int endSpanOffset = doctext.lastIndexOf(END_SPAN);
		if (endSpanOffset != -1 && (endSpanOffset +  MAX_FRAGMENT_LENGTH) < doctext.length()){
			endSpanOffset = endSpanOffset +  MAX_FRAGMENT_LENGTH;
			doctext = doctext.substring(0, endSpanOffset);
		}
		return doctext;
	}

	private String addMarkupToText(String text, List<MatchInfo> matchInfos) 
	{
		// MatchInfo's own ordering decides the order in which tags sharing a position are
		// inserted.
		Collections.sort(matchInfos);

		// encode the text and map each match offset to its position in the encoded text
		TreeMap<Integer, Integer> encodedOffsets = new TreeMap<Integer, Integer>();
		for (MatchInfo matchInfo : matchInfos)
		{
			// Keys are the distinct raw offsets in ascending order; values are filled with encoded
			// positions by the next loop.
			encodedOffsets.put(matchInfo.getOffset(), 0);
		}
		StringBuilder str = new StringBuilder();
		int previousOffset = 0;
		for (Map.Entry<Integer, Integer> entry : encodedOffsets.entrySet())
		{
			int textOffset = entry.getKey();
			str.append(encodeText(text.substring(previousOffset, textOffset)));
			// The encoded position is the builder length after the encoded text before this
			// offset; if the two raw characters before offset 2 encode to five characters, offset
			// 2 maps to 5.
			entry.setValue(str.length());
			previousOffset = textOffset;
		}
		str.append(encodeText(text.substring(previousOffset)));

		// insert the span tags at the offset of each match
		for (MatchInfo matchInfo : matchInfos)
		{
			// Positions were recorded before any tag was inserted, and each insertion at a
			// position puts the new tag in front of tags already inserted there.
			int offset = encodedOffsets.get(matchInfo.getOffset());
			if (matchInfo.getKindOfOffset() ==  MatchInfo.KindOfOffset.OFFSET_END) {
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME)
				{
					assert(matchInfo.isHit());
					str.insert(offset, END_SPAN);
				}
				else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT)
				{
					str.insert(offset, END_SPAN);
				}
				else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) 
				{
					// A pattern end closes both the tooltip span and the pattern span opened at
					// its begin offset.
					str.insert(offset, END_SPAN + " " + END_SPAN);
				}

				// Hit patterns and hit concepts get one more closing span, for the hit span opened
				// at their begin offset.
				if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
					str.insert(offset, END_SPAN);
				}

			}
			else if (matchInfo.getKindOfOffset() ==  MatchInfo.KindOfOffset.OFFSET_BEGIN){
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME)
				{
					assert(matchInfo.isHit());
					str.insert(offset, BEG_SPAN1  + "hit" +  BEG_SPAN2);
				}
				else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) 
				{
					// The tooltip title carries the matched value and the payload, the name
					// pattern, each encoded for use in an attribute.
					str.insert(offset, "<span class=\"pattern\"><span class=\"tooltip\" title=\"" + XMLUtils.encodeHTMLCharacters(matchInfo.getValue()) + " - " + XMLUtils.encodeHTMLCharacters(matchInfo.getPayload())+"\">"); // add kind of match
				}
				else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT)
				{
					// The CSS class is the concept's type pattern, or its pattern set name when
					// the type pattern is missing.
					str.insert(offset, "<span class=\""  + XMLUtils.encodeHTMLCharacters(matchInfo.getPayload()) + "\">"); // add kind of match
				}
				if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
					// Inserted after the kind tag at the same position, so it lands in front of
					// that tag and encloses it.
					str.insert(offset, "<span class=\"hit\">");
				}

			}
		}
		return str.toString();
	}


	//TODO one pass is enough (maybe two but not three!!)
	private String prepareHitPatternForHlAndConceptTagging(String fragment, List<MatchInfo> matchInfos)
	{
		Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);	
		MatchInfo matchInfoBegin;
		MatchInfo matchInfoEnd;
		StringBuilder strippedFragment = new StringBuilder();
		int startOffset = 0;

		while (m.find()) 
		{
			int startOfTag = m.start();
			// gather non-tagged text until tag
			strippedFragment.append(fragment.substring(startOffset, startOfTag));
			String taggedText =  m.group(1);
			matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_BEGIN, taggedText, strippedFragment.length(), "", true /*isHit*/); 
			strippedFragment.append(taggedText);
			matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_END, taggedText, strippedFragment.length(), "", true /*isHit*/);

			matchInfos.add(matchInfoBegin);
			matchInfos.add(matchInfoEnd);
			//start next tag at end of previous one
			startOffset = m.end();
		}

		// pick up trailing text
		strippedFragment.append((fragment.substring(startOffset)));
		return strippedFragment.toString();
	}

	//TODO one pass is enough (maybe two but not three!!)
	private void prepareHitPatternForHl(String fragment, List<MatchInfo> matchInfos)
	{
		Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);	
		MatchInfo matchInfoBegin;
		MatchInfo matchInfoEnd;
		int startOffset = 0;
		int length = 0;

		while (m.find()) 
		{
			int startOfTag = m.start();
			// gather non-tagged text until tag
			length += startOfTag - startOffset;
			String taggedText =  m.group(1);
			matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_BEGIN, taggedText, length, "", true /*isHit*/); 
			length += taggedText.length();
			matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_END, taggedText, length, "", true /*isHit*/);

			matchInfos.add(matchInfoBegin);
			matchInfos.add(matchInfoEnd);

			//start next tag at end of previous one
			startOffset = m.end();
		}
	}

	/**
	 * Uses the whole document range, so every concept occurrence is tagged with its offsets
	 * unchanged.
	 */
	private void prepareConceptsForHl(int id, List<MatchInfo> matchInfos, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts) throws StorageException 
	{
		prepareConceptsForHl(id, 0, Integer.MAX_VALUE, matchInfos, leadtermIndexReader, tagConcepts);
	}

	/**
	 * Does nothing unless tagConcepts is set, or when the extraction index has no term vector for
	 * this id; the id must name the same document in both indexes. IOException becomes
	 * StorageException.
	 */
	private void prepareConceptsForHl(int id,int startLookingFromOffset, int lastOffset, List<MatchInfo> matchInfos, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts) throws StorageException 
	{
		if (tagConcepts == false)
			return;
		try {
			IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();
			Terms terms = xtrSearcher.getIndexReader().getTermVector(id, "content");
			if (terms == null)
				return;
			// Only tag concept that are in the same fragment of [startLookingFromOffset..endOffset]  
			prepareConceptsForHl(terms, startLookingFromOffset, lastOffset, matchInfos);
		}
		catch (IOException e) {	
			throw new StorageException("prepareConceptsForHl: error while computing concepts for hl");
		}
	}

	/**
	 * Adds begin and end concept MatchInfos for every term vector occurrence lying wholly within
	 * [startLookingFromOffset, lastOffset]. Offsets are made relative to startLookingFromOffset,
	 * and the type pattern, or the pattern set name when it is missing, becomes the CSS class.
	 * With a range starting at 40, a concept at 52..60 becomes 12..20.
	 */
	private void prepareConceptsForHl(Terms terms, int startLookingFromOffset, int lastOffset, List<MatchInfo> matchInfos) throws IOException
	{

		if (terms == null) 
			return;

		TermsEnum termsEnum = terms.iterator(null);  
		BytesRef term;
		while ((term = termsEnum.next()) != null)
		{
			String value = term.utf8ToString();

			DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS );

			if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
			{
				continue;
			}
			int i = 0;
			// Stops after freq positions or when the position list is exhausted.
			while (i < positionsEnum.freq() && positionsEnum.nextPosition() != -1)
			{
				i++;
				PayloadContent payloadContent = new PayloadContent();
				if (positionsEnum.getPayload() != null) 
				{
					String payload = positionsEnum.getPayload().utf8ToString();
					payloadContent.readPayloadString(payload);
				}
				int startOffset = positionsEnum.startOffset();
				int endOffset = positionsEnum.endOffset();

				if (startOffset < startLookingFromOffset || endOffset > lastOffset)
					continue; //Only tag concept that in the same fragment of [startLookingFromOffset..endOffset]  
				String typePattern = payloadContent.typePattern == null ? payloadContent.patternSetName: payloadContent.typePattern;
				int startOffsetInFragment = startOffset - startLookingFromOffset; // Take into account that we are returning fragments here, not whole documents
				int endOffSetInFragment =  endOffset - startLookingFromOffset; 
				MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_CONCEPT, MatchInfo.KindOfOffset.OFFSET_BEGIN, value, startOffsetInFragment, typePattern, false);
				matchInfos.add(matchInfoBegin);

				MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_CONCEPT, MatchInfo.KindOfOffset.OFFSET_END, value, endOffSetInFragment, typePattern, false);
				matchInfos.add(matchInfoEnd);
			}
		}
	}

	/**
	 * Adds a pattern MatchInfo pair for every occurrence in the document's term vector, with the
	 * name pattern as payload and not yet marked as a hit, then scores the document's tokens
	 * against the query. A hit token whose start offset equals a pattern's start, or whose end
	 * equals a pattern's end, marks that begin or end as a hit.
	 */
	private void preparePatternNamesForHL(IndexSearcher searcher, Query boolQuery, int docid, List<MatchInfo> matchInfos, String doctext) throws IOException
	{ 
		Terms terms = searcher.getIndexReader().getTermVector(docid, "content"); 
		if (terms == null) 
			return;
		// Keyed by offset, so when several patterns share an offset only the last one stored can
		// be marked as a hit.
		Map<Integer, MatchInfo >  endOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();
		Map<Integer, MatchInfo >  startOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();
		TermsEnum termsEnum = terms.iterator(null);  
		BytesRef term = null;
		while ((term = termsEnum.next()) != null)
		{
			String value = term.utf8ToString();

			DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS );

			if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
			{
				continue;
			}
			for (int i = 0; i < positionsEnum.freq() ; i++) 
			{
				if (positionsEnum.nextPosition() == -1) {
					break;
				}
				PayloadContent payloadContent = new PayloadContent();
				if (positionsEnum.getPayload() != null) 
				{
					String payload = positionsEnum.getPayload().utf8ToString();
					payloadContent.readPayloadString(payload);
				}
				int startOffset = positionsEnum.startOffset();
				int endOffset = positionsEnum.endOffset();

				MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN, MatchInfo.KindOfOffset.OFFSET_BEGIN, value, startOffset, payloadContent.namePattern, false);
				matchInfos.add(matchInfoBegin);

				MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN, MatchInfo.KindOfOffset.OFFSET_END, value, endOffset, payloadContent.namePattern, false);
				matchInfos.add(matchInfoEnd);

				endOffsetToMatchInfo.put(endOffset, matchInfoEnd);
				startOffsetToMatchInfo.put(startOffset, matchInfoBegin);
			}
		}

		//now do something about the hits    	
		TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(searcher.getIndexReader(), docid, "content"); 

		OffsetAttribute offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
		PositionIncrementAttribute posIncAtt = tokenStream.addAttribute(PositionIncrementAttribute.class);


		// reset must come before the scorer wraps the stream, as TokenStream requires.
		tokenStream.reset();
		QueryScorer scorer = new QueryScorer(boolQuery);

		TokenStream newStream = scorer.init(tokenStream);
		if (newStream != null) {
			tokenStream = newStream;
		}

		// Start highlighting phase

		TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());

		// Scores are only available after startFragment; one fragment over the whole text lets
		// every token be scored.
		scorer.startFragment(currentFrag);

		// mark the pattern name matches whose offsets are hit by the query
		while (tokenStream.incrementToken())
		{
			int startOffset = offsetAttribute.startOffset();
			int endOffset = offsetAttribute.endOffset();

			boolean isHit = scorer.getTokenScore() > 0;
			if (isHit) {
				MatchInfo startInfo = startOffsetToMatchInfo.get(startOffset);
				if (startInfo != null)
					startInfo.setHit(true);
				MatchInfo endInfo = endOffsetToMatchInfo.get(endOffset);
				if (endInfo != null)
					endInfo.setHit(true);
			}
		}
	}

	/**
	 * Null until open has run.
	 */
	public Fields getIndexFields()
	{
		return indexFields;
	}

	/**
	 * Builds a record from the stored content and docid fields, marked empty when the document has
	 * no term vector. Terms and types are collected only for the leadtermpattern index: each term
	 * text goes into terms, and the whole payload of its first position goes into types. Other
	 * indexes get empty sets.
	 */
	public  DocumentRecord getDocumentRecord(int id) throws StorageException 
	{
		boolean isEmpty = false;
		boolean isTermIndex = indexName == "leadtermpattern";

			Set<String> termSet = new HashSet<String>();
			Set<String> typeSet = new HashSet<String>();
			
			Document doc;
			try {
				doc = getReader().document(id);

	
			Terms terms = reader.getTermVector(id, "content");
			if (terms == null)
			{
				isEmpty = true;
			}
			else {
				TermsEnum currentTermEnum = null;
				currentTermEnum = terms.iterator(currentTermEnum);  
	
				while (currentTermEnum.next() != null) 
				{	
					String form = currentTermEnum.term().utf8ToString();

					if (isTermIndex)
					{
						termSet.add(form);

						DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
						currDocsAndPositions.nextDoc();
						currDocsAndPositions.nextPosition();
						// The full payload string is stored, not just its type pattern field.
						String type = currDocsAndPositions.getPayload().utf8ToString();				
						typeSet.add(type);		
					}
				}
			}

			} catch (IOException e) {
				throw new StorageException("error while requesting doc text for doc id =" + id);
			}
			DocumentRecord docRecord = new DocumentRecord(id, doc.getField("content").stringValue(), doc.getField("docid").stringValue(), isEmpty);
			docRecord.setTerms(termSet);
			docRecord.setTypes(typeSet);

			return docRecord;
	}

	
	/**
	 * Walks Lucene ids in order, skipping deleted documents; liveDocs is null when the index has
	 * no deletions, and then nothing is skipped.
	 */
	private class DocumentTextIterator implements Iterator<DocumentRecord> {
		protected int docId=0;

		Bits liveDocs = null;

		DocumentTextIterator() throws StorageException
		{
			
			liveDocs = MultiFields.getLiveDocs(reader);
		}
		
		@Override
		public boolean hasNext() 
		{
			
			// next does not skip deleted ids itself, so hasNext must run before each next.
			while (docId < reader.maxDoc() && liveDocs != null && liveDocs.get(docId) == false)
			{
				// skip deleted doc
				docId++;
			}
			return docId < reader.maxDoc();
		}
		@Override
		public DocumentRecord next() 
		{
			DocumentRecord record = null;
			try {
				record = getDocumentRecord(docId);

			} catch (StorageException e) {
				// StorageException is wrapped unchecked because next may not declare it.
				throw new IllegalStateException(e);
			}
			docId++;
			return record; 
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public Iterator<DocumentRecord> getDocumentRecords() throws StorageException
	{
		return new DocumentTextIterator();
	}

	/**
	 * Counts live documents only, so deleted ones are excluded, unlike maxDoc.
	 */
	public  int getNbLiveDocs()
	{
		return reader.numDocs();
	}

	/**
	 * Encodes the TA id with LuceneUtils.longToBytesRef and looks that term up in the docid field,
	 * skipping deleted documents. It returns the first live match together with its stored
	 * document, or null when none exists.
	 */
	private Doc_DocId getLuceneDocFromTAdocId(long taDocId) throws StorageException 
	{           
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			BytesRef bytesRef = LuceneUtils.longToBytesRef(taDocId);
			DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs,  "docid", bytesRef) ;
			int luceneDocNum;
			if(de == null || (luceneDocNum = de.nextDoc()) == Integer.MAX_VALUE) {
				return null;
			}

			Document doc =  reader.document(luceneDocNum);
			if (doc == null) {
				return null;
			}
			Doc_DocId doc_docId = new Doc_DocId(doc, luceneDocNum); 
			return doc_docId;
		} catch (IOException e) {
			throw new StorageException(e);
		}  
	}
	
	
}
