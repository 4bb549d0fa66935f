/*
 * Reads one Lucene extraction index and answers counts, ranked term pages, highlighted document
 * text and id lookups over it. The index is either the leadterm index of concepts, whose types sit
 * in payloads, or an index whose terms are type names. open() must run first: it sets the reader,
 * the merged field view and the shared searcher that the query methods read, and close() releases
 * the reader. getTopMostFreq walks the content terms, filters them through isValidTerm and a type
 * set, keeps a bounded sorted window and caches pages on disk. The candidate-mining methods scan
 * every live document, rebuild term occurrences from term vectors with buildTermPositionList,
 * match them against regex hits in the raw text, and print or write what they find.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

public class ExtractionIndexReaderLucene {
	
	private static final Logger log = Logger.getLogger(ExtractionIndexReaderLucene.class);

    private String indexName = null;
    private StorageManagerLucene parent = null;
    private Directory directory = null;
    private DirectoryReader reader = null;
    /**
     * Merged view of all segment fields, set by open(); null until then, which getNbElems and
     * getSumTotalTermFreq treat as an empty index.
     */
    private Fields indexFields;
	/**
	 * Shared searcher used by getDocTextByLuceneDocId and getDocText for stored document reads and
	 * highlighting.
	 */
	private IndexSearcher indexSearcher;
	
	/**
	 * Maps a lead term form to the type read from its first payload, sized 30000; getLeadTermType
	 * fills it and never stores the "TypeNotFound" answer.
	 */
	LRUCache<String,String> leadform2type = new LRUCache<String,String>(30000);

    public ExtractionIndexReaderLucene() {
    }
    public ExtractionIndexReaderLucene(StorageManagerLucene parent, String indexName) {
        this.parent = parent;
        this.indexName = indexName;
    }

    /**
     * Set before open() to read a given directory; otherwise open() builds a file-system directory
     * from the parent's storage path and the index name.
     */
    public void setDirectory(Directory dir) throws StorageException {
        directory = dir;
    }

    public void open() throws StorageException {
        String path = "";
        try {
            // parent must be set on this path, since the directory path is the parent's storage
            // path, a slash and the index name.
            if (directory == null) {
            	path = parent.getStoragePath() + "/" + indexName;
				this.directory = FSDirectory.open(new File(path));
            }
            this.setReader(DirectoryReader.open(directory));
			try {
				// MultiFields merges the per-segment fields into one view; getNbElems,
				// getTermEnums, getTopMostFreq and others read this snapshot, so it belongs to the
				// reader opened just above.
				this.indexFields = MultiFields.getFields(reader);
			} catch (IOException e) {
				throw new StorageException("error ... ");
			}
            // A searcher already present, from setIndexSearcher or from an earlier open with no
            // close in between, is kept and not rebuilt over the new reader.
            if (indexSearcher == null) {
            	indexSearcher = new IndexSearcher(reader);
            }
        } catch (IOException e) {
            throw new StorageException("error while opening " + path+" : "+e);
        }
    }

    public boolean isOpen() {
        return reader != null;
    }

    /**
     * Only the reader is closed. The reference is kept, so isOpen still returns true afterwards;
     * the searcher is dropped, so the next open() builds one over the new reader.
     */
    public void close() throws StorageException {
        indexSearcher = null;
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            throw new StorageException("error while closing " + indexName);
        }
    }

    public void setReader(DirectoryReader reader) {
        this.reader = reader;
    }

    public DirectoryReader getReader() {
        return reader;
    }


    /**
     * Number of distinct terms in the field, or 0 when no fields are loaded or the field is
     * absent; Lucene may report -1 when the codec does not store this count.
     */
    public long getNbElems(String fieldName) throws StorageException {
        try {
        	if (indexFields==null) {return 0;}
			Terms terms = indexFields.terms(fieldName);
			if (terms==null) {return 0;}
			return terms.size();
		} catch (IOException e) {
            throw new StorageException("error while computing nbelems for " + indexName);
		}
    }


    /**
     * Counts documents holding the exact term form; Lucene's docFreq still includes deleted
     * documents until their segments are merged.
     */
    public int getNbDocs(String fieldName,String form) throws StorageException {
        try {
			return reader.docFreq(new Term(fieldName, form));
		} catch (IOException e) {
            throw new StorageException("error while computing getNbDoc for " + indexName);
		}
    }
    /**
     * Total occurrences of the term over all documents, taken from index statistics rather than a
     * scan.
     */
    public long getNbOccs(String fieldName,String typeName) throws StorageException {
        try {
			return reader.totalTermFreq(new Term(fieldName, typeName));
		} catch (IOException e) {
            throw new StorageException("error while computing getNbOcc for " + indexName);
		}
    }

	/**
	 * Fresh iterator over the field's terms from the merged view, or null when open() has not set
	 * fields, the field is absent or an I/O error was printed.
	 */
	public TermsEnum getTermEnums(String fieldName) {
		return getTermsEnum(indexFields, fieldName);
	}

	private TermsEnum getTermsEnum(Fields fields, String field) {
		if (fields == null) return null;
		try {
			Terms terms = fields.terms(field);
			if (terms == null) return null;
			return terms.iterator(null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
    /**
     * The type is the payload of the first position in the first document holding the form in
     * content; only that one payload is read. Found types are cached, while a miss returns
     * "TypeNotFound" without being cached.
     */
    public String getLeadTermType(String leadTermForm) throws StorageException {
		try {
			String cachedResult = leadform2type.get(leadTermForm);
			if (cachedResult!=null) return cachedResult;
			Fields fields = this.getIndexFields();
			if (fields == null) return "TypeNotFound";
			Terms terms = fields.terms("content");
			if (terms == null) return "TypeNotFound";
			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);
			if (currentTermEnum.seekExact(new BytesRef(leadTermForm))==false) {
				return "TypeNotFound";
			}
			// Offsets and payloads are requested with the positions; nextDoc and nextPosition must
			// both run before getPayload has a position to read from.
			DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
			currDocsAndPositions.nextDoc();
			currDocsAndPositions.nextPosition();
			String type = currDocsAndPositions.getPayload().utf8ToString();
			leadform2type.put(leadTermForm,type);
			return type;

		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}

    /**
     * Same as the filtered overload with no filter, so its pages can be served from and stored in
     * the disk cache.
     */
    public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
    	return getTopMostFreq(extractionReader,config,maxPerPage,pageNum,null);
    	
    }
	public static String getTopMostFreqCacheName = "getTopMostFreq";

    /**
     * Builds one page of terms from the content field: each term must pass isValidTerm, the
     * optional filter and the type set; a sorted window of the best maxPerPage*pageNum terms is
     * kept, the earlier pages are dropped, and the rest gets follow terms and category flags.
     */
    public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config, int maxPerPage, int pageNum,DescriptorFilter filter) throws StorageException {
		boolean GET_TYPE_FROM_LEADTERM_MAPPING_INDEX = false; // not anymore, to be deleted
		// The cache key cannot hold a filter, so a filtered list is not cached.
		boolean USE_CACHE = (filter == null);
		PagedResult<TermInfo> pagedResult = null;
	    // In the leadterm index each term is a concept whose type sits in its payloads; in any
	    // other index each term is itself a type name, which changes how TermInfo is built and how
	    // types are filtered below.
	    boolean isTermIndex = "leadterm".equals(indexName);
	    // The flag manager opened here is closed before each return below, including the cache hit
	    // and the two empty-index returns.
	    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(), !isTermIndex);
		inCategoryFlagManager.open();
		// Cache files are named getTopMostFreq_ plus the index name, so each index keeps its own
		// cached pages.
		InfoCacheManager<TermInfo> termInfoCacheManager = (USE_CACHE)?(new InfoCacheManager<TermInfo>(parent.getStoragePath(),getTopMostFreqCacheName + "_" + indexName)):null;
      
		
    	// A cached page is looked up, in the cache of this index, by config, page size and page
    	// number. Category flags are added again to every cached entry before it is returned.
    	if (USE_CACHE) {
	        // get entry from disk cache
			pagedResult = termInfoCacheManager.getCachedPage(config,maxPerPage,pageNum);
			
			if (pagedResult!=null) {
					for (TermInfo termInfo:pagedResult.getList()) {
						inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
					}
					inCategoryFlagManager.close();
					return pagedResult;
			}
    	}

    	boolean doSort = true;
        log.debug("Prepare comparator to be used");
        Comparator<TermInfo> comparator = null;
        // The sort kind picks the comparator; a kind with no case leaves doSort false, and terms
        // come back in the order the terms enum yields them.
        switch (config.getSortKind()) {
		case BY_GLOBAL_FREQ:
            comparator = com.ibm.spss.textanalytics.TermInfo.TermFreqComparator;
            break;
		case BY_DOC_FREQ:
        	comparator = com.ibm.spss.textanalytics.TermInfo.DocFreqComparator; 
       		break;
		case BY_CONCEPT:
        	comparator = com.ibm.spss.textanalytics.TermInfo.ConceptComparator; 
       		break;
		case BY_TYPE:
        	comparator = com.ibm.spss.textanalytics.TermInfo.TypeComparator; 
       		break;
		case BY_IN_CATEGORY_OR_RULE:
			comparator = com.ibm.spss.textanalytics.TermInfo.InCategoryComparator;
			break;
		default:
			doSort = false;
			break;
        }
        // DESCENDING reverses the chosen comparator; NONE turns sorting off whatever the kind.
        switch (config.getSortOrder()) {
		case DESCENDING:
			comparator = Collections.reverseOrder(comparator); 
			break;
		case NONE:
			doSort = false;
			break;
		default:
			break;
        }

        // Sorted collection of concepts
        ConcurrentSkipListSet<TermInfo> topTerms = null;
        // The skip-list set stays ordered by the comparator as terms arrive, so last() gives the
        // worst kept term without a scan.
        if (doSort) {
        	topTerms = new ConcurrentSkipListSet<TermInfo>(comparator);
        }

        // Filter on type
        Set<String> validTypes = null;
        // An empty type list in the config means no type filter, which is signalled by leaving
        // validTypes null.
        if (!config.getTypes().isEmpty()) {
	        validTypes = new HashSet<String>(config.getTypes());
        }

        // Opened only for the leadterm index; while GET_TYPE_FROM_LEADTERM_MAPPING_INDEX is false
        // it is never queried, and types come from payloads.
        LeadTermMappingReaderLucene leadTermMappingReader = null;  
		if (isTermIndex) {
			leadTermMappingReader = new LeadTermMappingReaderLucene(parent);
			leadTermMappingReader.open();
		}


        // Results for a page
        List<TermInfo> result = new ArrayList<TermInfo>();
        // tmp placeholder for terms in case we do not order the list of concepts
        List<TermInfo> unsorted = new ArrayList<TermInfo>(); 
        // count tracks terms placed in the window, total every term that passed all filters; total
        // drives the page count.
        int count = 0;
        int total = 0;
        
        try {

			Fields fields = this.getIndexFields();
			// With no fields or no content field, the result is an empty page with total 0 and 0
			// pages.
			if (fields == null) {
				inCategoryFlagManager.close();
				if (leadTermMappingReader != null) leadTermMappingReader.close();
                // Create the paged result
                pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum,(total==0)?0:(total/maxPerPage + 1));
                pagedResult.setList(result);			
			    return pagedResult;
			}
			Terms terms = fields.terms("content");
			if (terms == null) {
				inCategoryFlagManager.close();
				if (leadTermMappingReader != null) leadTermMappingReader.close();
                // Create the paged result
                pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum,(total==0)?0:(total/maxPerPage + 1));
                pagedResult.setList(result);			
			    return pagedResult;
			}
			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);
			while (currentTermEnum.next() != null) {
				if (!isValidTerm(currentTermEnum, config)) {
					continue;
				}
				String form = currentTermEnum.term().utf8ToString();
				
				// Check if the term is matching the filter only
				if ((filter!=null) && !filter.isValid(form)) {
					continue;
				}

				TermInfo termInfo;
				if (isTermIndex) {
					// Get type
					String type = null;
					if (GET_TYPE_FROM_LEADTERM_MAPPING_INDEX) {
						type = leadTermMappingReader.getLeadTermType(form);
					}
					if (type==null) {
						// Type of the concept from the first payload of its first document, as in
						// getLeadTermType.
						DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
						currDocsAndPositions.nextDoc();
						currDocsAndPositions.nextPosition();
						type = currDocsAndPositions.getPayload().utf8ToString();
					}
					if (type==null) {
						log.error("Could not find type for concept: "+form);
						type = "Unknown";
					}
					// The type filter runs once the type is known, so rejected concepts add to
					// neither count nor total.
					if ((validTypes != null) && !validTypes.contains(type)) {
						continue;
					}
					
					termInfo = new TermInfo(form, type, currentTermEnum.docFreq(),currentTermEnum.totalTermFreq());
				
				} else {
					// Here the term is the type, so the type filter tests the term itself and
					// TermInfo gets an empty form.
					if ((validTypes != null) && !validTypes.contains(form)) {
						continue;
					}
					
					termInfo = new TermInfo("", form, currentTermEnum.docFreq(),currentTermEnum.totalTermFreq());
				}
				// Category flags must be in place before insertion only when they are the sort
				// key; otherwise they are added later, to the returned page only.
				if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
					inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
				}
				// The first maxPerPage*pageNum accepted terms fill the set; after that a new term
				// replaces the current worst one when the comparator puts it ahead. With 10 per
				// page and page 3, the set holds the best 30 seen so far, and the first 20 are
				// skipped when the page is read out.
				if (count>=maxPerPage*pageNum) {
					// We are outside the requested window and need to know if current concept belongs in the set
					if (doSort) {
						// Get the smallest element in our selected set and compare with current concept
						// Replace the concept if current concept is actually smaller
						TermInfo lowestConcept = topTerms.last();
						// compare(worst, new) > 0 means the new term sorts before the worst kept
						// one, so the swap keeps the set at the window size.
						if (comparator.compare(lowestConcept,termInfo) > 0 ) {
							topTerms.remove(lowestConcept);
							topTerms.add(termInfo);
							count++;
						}
					} 
					//else we skip the element
				} else {
					if (doSort) {
						topTerms.add(termInfo);
					} else {
						// Avoid memory explosion
						if (count >= maxPerPage*(pageNum-1)) {
							unsorted.add(termInfo);
						} 
					}
					count++;
				}
				total++;
			}
		} catch (IOException e) {
			if (leadTermMappingReader != null) leadTermMappingReader.close();
			inCategoryFlagManager.close();
            throw new StorageException("error while computing top most frequent concepts");
		}
		if ("leadterm".equals(indexName)) {
			leadTermMappingReader.close();
		}
		// i counts kept terms from 1; in sorted mode terms 1 to maxPerPage*(pageNum-1) belong to
		// earlier pages and are skipped, while the unsorted list already holds only this page.
		int i = 0;
		for (TermInfo termInfo: (doSort)?topTerms:unsorted) {
			i++;

			if (doSort && (i<=maxPerPage*(pageNum-1))) {
				continue;
			}
			// Follow terms are fetched only for the leadterm index and only for terms on the
			// returned page.
			if (isTermIndex) {
				// in transfer concept index, we do not get followterms yet
				termInfo.setFollowTerms(extractionReader.getFollowTerms(termInfo.getForm()));
			}
			if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
				inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
			}
			result.add(termInfo);
		}
		
		inCategoryFlagManager.close();

		
        // Create the paged result
        pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum,(total==0)?0:((total + maxPerPage - 1)/maxPerPage));
        pagedResult.setList(result);
        
    	// The page is stored with its flags and follow terms; only unfiltered calls have a cache
    	// manager.
    	if (USE_CACHE) {
        // store entry in disk cache
	        termInfoCacheManager.updateCache(pagedResult);
    	}

        log.debug("Nb total elems: "+pagedResult.getTotalElem());

        return pagedResult;
    }

	/**
	 * Reads the form and statistics of the enum's current term, so next() must already have
	 * positioned it.
	 */
	public static boolean isValidTerm(TermsEnum currentTermEnum, XtrTopMostFreqConfig config) throws IOException, StorageException {
		String form = currentTermEnum.term().utf8ToString();
		int nbDoc =  currentTermEnum.docFreq();
		long nbOcc = currentTermEnum.totalTermFreq();
		return isValidTerm(form, nbDoc, nbOcc, config);
	}
	/**
	 * Keeps a term when minNbD <= nbDoc <= maxNbD and nbOcc >= minNbOcc, then, if a search form is
	 * set, only when the form matches it. The search form goes into the regex unquoted, so its
	 * metacharacters act as regex syntax. String.matches tests the whole form: STARTWITH "car"
	 * builds ^car.* and accepts "cargo" but not "scar".
	 */
	public static boolean isValidTerm(String form, int nbDoc, long nbOcc,XtrTopMostFreqConfig config) throws IOException, StorageException {
		if (config.getMinNbD() > nbDoc) return false;
		if (nbDoc > config.getMaxNbD()) return false;
		if (config.getMinNbOcc() > nbOcc) return false;
		if (config.getSearchForm()!=null && !config.getSearchForm().isEmpty()) {
			String match;
			switch (config.getSearchFormAnchor()) {
			case CONTAINS:
				match = ".*"+config.getSearchForm()+".*";;
				break;
			case EXACT:
				match = "^"+config.getSearchForm()+"$";
				break;
			case ENDWITH:
				match = ".*"+config.getSearchForm()+"$";;
				break;
			case STARTWITH:
				match = "^"+config.getSearchForm()+".*";;
				break;
			default:
				throw new StorageException("unexpacted Anchor: "+config.getSearchFormAnchor());
			}
			if (form.matches(match)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
		
	}
    /**
     * Accepts every term outside the leadterm index and every term when no type set is given;
     * otherwise it reads the first payload as the type, as getLeadTermType does, and tests set
     * membership.
     */
    private boolean isValidType(String indexName,TermsEnum currentTermEnum,Set<String> validTypes) throws IOException {

		if (!"leadterm".equals(indexName)) {  return true;}
		if (validTypes==null) return true;
		
		// get payloads from positions
		DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
		currDocsAndPositions.nextDoc();
		currDocsAndPositions.nextPosition();
		String type = currDocsAndPositions.getPayload().utf8ToString();
	
		if (!validTypes.contains(type)) {
			return false;
		}
		return true;
    }
    

    /**
     * nthdoc is 1-based: the search returns the top nthdoc hits by score and the id of the last
     * one is returned, e.g. nthdoc 3 gives scoreDocs[2]. Returns -1 when fewer documents match in
     * total. Each call builds a new searcher over the current reader.
     */
    public int getLuceneDocId(int nthdoc, Query luceneQuery) throws StorageException {
		IndexSearcher searcher = new IndexSearcher(reader);
		TopDocs hits;
		try {
			hits = searcher.search(luceneQuery,nthdoc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
		int nbhits=hits.totalHits;
		if (nbhits<nthdoc) return -1; 
		int id = hits.scoreDocs[nthdoc-1].doc;
		System.out.println("getDocId nthid="+nthdoc+" Lucene query="+luceneQuery+"docid="+id);
    	return id;
    }
    public static int MAX_BESTHIGHLIGHT_LENGTH = 40;
    /**
     * Reads the stored document through the searcher set by open(), then highlights it as
     * getDocText does.
     */
    public String getDocTextByLuceneDocId(ExtractionReaderLucene extractionReader,String fieldName, int luceneDocId, Query luceneQuery, boolean besthighlight) throws StorageException {
        try {
        	   Document doc = indexSearcher.doc(luceneDocId);
        	   return getDocText(extractionReader,doc,fieldName,luceneDocId,luceneQuery,besthighlight);
        	   
		} catch (IOException e) {
			throw new StorageException(e);
		}
   }


    /**
     * Resolves the TA id through the docid field first; an id with no live document gives an empty
     * string rather than an error.
     */
    public String getDocTextByTAdocId(ExtractionReaderLucene extractionReader,String fieldName, long taDocId, Query luceneQuery, boolean besthighlight) throws StorageException {
    	Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
    	if (doc_docId == null) {
    		return "";
    	}
    	Document doc = doc_docId.doc;
    	int luceneDocId = doc_docId.docId;
        return getDocText(extractionReader,doc,fieldName,luceneDocId,luceneQuery,besthighlight);
    }

    /**
     * Takes the stored field text, or the text from extractionReader when that field is not
     * stored, and highlights it with ExtractionHighlightFormatter against the query. Without a
     * content term vector the plain text is returned, because the highlighting token stream is
     * rebuilt from that vector.
     */
    private String getDocText(ExtractionReaderLucene extractionReader,Document doc,String fieldName, int luceneDocId, Query luceneQuery, boolean besthighlight) throws StorageException {
    	
		StringBuffer result = new StringBuffer();
			
			try {
				String doctext = doc.get(fieldName);
				if (doctext==null) doctext = extractionReader.getDocTextByLuceneDocId(luceneDocId);
				Terms terms = indexSearcher.getIndexReader().getTermVector(luceneDocId,"content");
				
				if (terms == null) {
					result.append(doctext);
				} else {

					QueryScorer queryScorer = new  QueryScorer(luceneQuery);
		
					TokenStream tokenStream =  TokenSources.getTokenStreamWithOffsets(indexSearcher.getIndexReader(),luceneDocId,"content");
					ExtractionHighlightFormatter tahlformatter = new ExtractionHighlightFormatter(indexName,extractionReader);
				 	Highlighter highlighter = new Highlighter(tahlformatter,queryScorer);
					
					// Full mode uses one fragment as large as the document and analyzes all of it;
					// best mode analyzes only the first 1000 characters with the default
					// fragmenter.
					if (besthighlight==false) {
						highlighter.setTextFragmenter(new org.apache.lucene.search.highlight.SimpleSpanFragmenter(queryScorer, Integer.MAX_VALUE));
						highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
					} else {
						
					 	highlighter.setMaxDocCharsToAnalyze(1000);
					}
					TextFragment[] frag = new TextFragment[0];;
					try {
						// false turns off merging of neighbouring fragments and 5 caps the
						// fragment count. When the vector offsets do not fit the text, full mode
						// falls back to the plain text and best mode to the snippet fallback
						// below.
						frag = highlighter.getBestTextFragments(tokenStream, doctext,false,5);
					} catch (InvalidTokenOffsetsException e) {
						log.debug(e);
						if (!besthighlight) result.append(doctext);
					}
					for (int j = 0; j < frag.length; j++) {
					    // Fragments with no query match are dropped unless the highlighter
					    // returned just one.
					    if ((frag[j] != null) && ((frag[j].getScore() > 0) || (frag.length==1))) {
							if (besthighlight) result.append("...");
							result.append((frag[j].toString()));
							if (besthighlight) {result.append("END_FRAGMENT");}
					    }
					}
					// Best mode never returns an empty snippet: it falls back to the first
					// fragment or, with none, to at most MAX_BESTHIGHLIGHT_LENGTH leading
					// characters, e.g. 40 of a 100-character text.
					if (result.length()==0 && besthighlight) {
						result.append("...");
						if (frag.length>0) {
							result.append(frag[0].toString());
						} else {
							int maxLen = doctext.length()<MAX_BESTHIGHLIGHT_LENGTH?doctext.length():MAX_BESTHIGHLIGHT_LENGTH;
							// take the first characters of doc
							result.append(doctext.substring(0,maxLen));
						}
						result.append("END_FRAGMENT");
					}
					
				}
				// Line breaks are removed from the snippet and each END_FRAGMENT marker becomes
				// "...\n", so every fragment lands on its own line framed by dots, e.g.
				// "...foo...\n".
				if (besthighlight) {
				    return result.toString().replace("\r\n","").replace("\n","").replace("END_FRAGMENT","...\n");
				}
			    return result.toString();
			} catch (IOException e) {
				log.debug(e);
				throw new StorageException("getDocForTerm: error while accessing a documents from the index", e);
			} catch (Exception e) {
				log.debug(e);
				throw new StorageException("getDocForTerm: error while accessing a documents from the index", e);
			}
    	
		
	}
    
	/**
	 * Same as the sorted overload with no sort, so hits keep score order.
	 */
	public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField,int maxPerPage, int pageNum,Query luceneQuery) throws StorageException {
		return getDocs(extractionReaderLucene,commonContentField,maxPerPage, pageNum, luceneQuery, null);
	}

	/**
	 * Fetches at most 10000 top hits. With a sort, a snippet is built for every fetched hit before
	 * sorting and paging, one highlight per hit; without a sort only the requested page is
	 * highlighted. Ranks are 1-based across pages, e.g. page 2 of 10 gives ranks 11 to 20.
	 */
	public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField, int maxPerPage, int pageNum,
			Query luceneQuery, DocTextSort sort) throws StorageException {

		IndexSearcher searcher = new IndexSearcher(reader);
		try {

			// get 10000 max and sort if needed

			TopDocs hits = searcher.search(luceneQuery, 10000);
			List<DocInfo> docs = new ArrayList<DocInfo>();
			
			if ((sort!=null) && (sort!=DocTextSort.NONE)) {
				List<DocFragment> documents = new ArrayList<DocFragment>(hits.scoreDocs.length);
				for (int i = 0; i < hits.scoreDocs.length; i++) {
					int luceneDocId = hits.scoreDocs[i].doc;
					Document doc = searcher.doc(luceneDocId);
					String taDocId = doc.get("docid");
					String highlightedTextSnippet = getDocText(extractionReaderLucene,doc, "content", luceneDocId,luceneQuery, true);
					String userDocid = doc.get("userdocid");
					// A missing user id falls back to the Lucene id plus one, so document 0 shows
					// as "1".
					if (userDocid==null || userDocid.isEmpty()) {
						userDocid = Integer.toString(luceneDocId+1);
					}
					DocFragment docFragment = new DocFragment(highlightedTextSnippet, luceneDocId,taDocId,userDocid);
					documents.add(docFragment);
				}

				// The comparator for the chosen sort is always built for English.
				Comparator<DocFragment> comparator  = DocFragmentComparatorFactory.getComparator(sort,Language.en);
				Collections.sort(documents,comparator);
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage
							* pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++) {
					DocFragment frag = documents.get(nthdoc-1);
					DocInfo docInfo = new DocInfo();
					docInfo.setBesthl(frag.getTextWithTags());
					docInfo.setDocid(frag.getTaDocId());
					docInfo.setRank(nthdoc);
					docInfo.setUserDocid(frag.getUserDocId());
					docs.add(docInfo);
				}
			} else {
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage
							* pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++) {
					int docid = hits.scoreDocs[nthdoc - 1].doc;
					Document doc = searcher.doc(docid);
					String taDocId = doc.get("docid");
					String userDocid = doc.get("userdocid");
					if (userDocid==null || userDocid.isEmpty()) {
						userDocid = Integer.toString(docid+1);
					}
					String highlightedTextSnippet = getDocText(extractionReaderLucene,doc, "content",docid, luceneQuery, true);
					DocInfo docInfo = new DocInfo();
					docInfo.setBesthl(highlightedTextSnippet);
					docInfo.setDocid(taDocId);
					docInfo.setRank(nthdoc);
					docInfo.setUserDocid(userDocid);
					docs.add(docInfo);
				}
			}
			// Pages are counted from totalHits, rounding up, e.g. 25 hits at 10 per page give 3.
			int totalPage = (hits.totalHits + maxPerPage - 1) / maxPerPage;
			PagedResult<DocInfo> pagedresult = new PagedResult<DocInfo>(hits.totalHits, maxPerPage, pageNum, totalPage);
			pagedresult.setList(docs);
			return pagedresult;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void setIndexSearcher(IndexSearcher indexSearcher) {
		this.indexSearcher = indexSearcher;
	}

	public IndexSearcher getIndexSearcher() {
		return indexSearcher;
	}

	public Fields getIndexFields() {
		return indexFields;
	}

	/**
	 * Sum of all occurrences of all content terms, from index statistics; 0 when no fields are
	 * loaded or content is absent.
	 */
	public long getSumTotalTermFreq() throws StorageException {
		try {
			if (indexFields == null) {
				return 0;
			}
			Terms terms = indexFields.terms("content");
			if (terms == null) {
				return 0;
			}
			return terms.getSumTotalTermFreq();
		} catch (IOException e) {
			throw new StorageException("error while computing nbelems for "
					+ indexName);
		}
	}

    
    public String getDocTextByLuceneDocId(int luceneDocId) throws StorageException {
        Document doc;
		try {
			doc = getReader().document(luceneDocId);
		} catch (IOException e) {
			throw new StorageException("error while requesting doc text for doc id ="+luceneDocId);
		}
        return doc.getField("content").stringValue();
    }

    public String getDocTextByTAdocId(long taDocId) throws StorageException {
    	Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
    	if (doc_docId == null) {
    		return "";
    	}
    	Document doc = doc_docId.doc;
        return doc.getField("content").stringValue();
    }
    
    /**
     * TA ids are indexed in docid as longs encoded by LuceneUtils.longToBytesRef, so the id is
     * encoded the same way for the lookup. Only live documents are enumerated, and the first match
     * is returned with its Lucene id; null when none matches.
     */
    public Doc_DocId getLuceneDocFromTAdocId(long taDocId) throws StorageException {
    	Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			BytesRef bytesRef = LuceneUtils.longToBytesRef(taDocId);
			DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs, "docid", bytesRef);
			int luceneDocNum;
			if (de == null || (luceneDocNum = de.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return null;
			Document doc = reader.document(luceneDocNum);
			if (doc == null) {

				return null;
			}
			return new Doc_DocId(doc, luceneDocNum);
		} catch (IOException e) {
			throw new StorageException(e);
		}
    }


    /**
     * The TA id is looked up in docid through the long encoding, as in getLuceneDocFromTAdocId.
     * The first live match wins.
     */
    public String getUserDocIdFromTADocId(String taDocId) throws StorageException {
    	Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			BytesRef bytesRef = LuceneUtils.longToBytesRef(Long.parseLong(taDocId));
			DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs, "docid", bytesRef);
			
			int luceneDocNum;
			if (de == null || (luceneDocNum = de.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return null;
			Document doc = reader.document(luceneDocNum);
			if (doc == null) {

				return null;
			}
			return doc.get("userdocid");
		} catch (IOException e) {
			throw new StorageException(e);
		}
    }
	/**
	 * User ids are indexed as plain strings, so the raw text is the term; the stored docid of the
	 * first live match is returned, or null.
	 */
	public String getTADocIdFromUserDocId(String userDocId) throws StorageException {
    	Bits liveDocs = MultiFields.getLiveDocs(reader);
		try {
			BytesRef bytesRef = new BytesRef(userDocId);
			DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs, "userdocid", bytesRef);
			
			int luceneDocNum;
			if (de == null || (luceneDocNum = de.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return null;
			Document doc = reader.document(luceneDocNum);
			if (doc == null) {

				return null;
			}
			return doc.getField("docid").stringValue();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	/**
	 * A document's term vector acts as a one-document index, so summing freq over its terms gives
	 * the document's total content occurrences, e.g. term frequencies 2 and 3 give 5.
	 */
	public int getSumNbOccForDoc(int luceneDocId) throws StorageException {
        try {
			int sumNbOcc = 0;
        	Terms terms = reader.getTermVector(luceneDocId,"content");
        	if (terms==null || terms.size()==0) {
        		return sumNbOcc;
        	}
			TermsEnum termsEnum  = terms.iterator(null);
			if (termsEnum==null) {	// Occurs if no single term was extracted
				return sumNbOcc;
			}
			BytesRef term= null;
			while ((term=termsEnum.next())!=null)  {
				DocsEnum docsEnum = termsEnum.docs(null,null);
				if (docsEnum==null) {
					continue;
				}
				int docIdEnum;
		        while ((docIdEnum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
		        	sumNbOcc += docsEnum.freq();
		        }
			}
			return sumNbOcc;
		} catch (IOException e) {
            throw new StorageException("error while requesting term freq for doc id ="+luceneDocId);
		}
	}
		/**
		 * One term occurrence: form, type from the payload, character offsets in the text and
		 * token position; BY_POS orders by position. The mining methods also use it for regex
		 * hits, with pos set to -1.
		 */
		public static class TermWithOffsets {
			public String term;
			public String type;
			public int startOffset;
			public int endOffset;
			public int pos;
			public static Comparator<TermWithOffsets> BY_POS = new Comparator<TermWithOffsets>() {
				@Override
				public int compare(TermWithOffsets a, TermWithOffsets b) {
					return (a.pos < b.pos) ? -1 : ((a.pos == b.pos) ? 0 : 1);
				}
			};
		}
		/**
		 * Start index of every occurrence, overlapping ones included because each search resumes
		 * one past the last hit, e.g. "aa" in "aaa" gives [0, 1].
		 */
		private List<Integer> findAllInstancesOf(String substring, String string) {
			int lastIndex = 0;
			List<Integer> result = new ArrayList<Integer>();

			while(lastIndex != -1){

			    lastIndex = string.indexOf(substring,lastIndex);
	        	if (lastIndex != -1){
			        result.add(lastIndex);
	            	lastIndex++;
	        	}
			}
			return result;
		}
		/**
		 * Rebuilds the occurrence list of one document from its content term vector, which must
		 * store positions, offsets and payloads; there is one entry per occurrence, sorted by
		 * position. A document without a vector gives an empty list.
		 */
		public List<TermWithOffsets> buildTermPositionList(int docId) throws StorageException {
			List<TermWithOffsets>  positions= new ArrayList<TermWithOffsets>();
			try {
		        Terms terms = reader.getTermVector(docId,"content");
		        if (terms==null) {
		        	return positions;
		        }
        		TermsEnum termsEnum  = terms.iterator(null);
        		if (termsEnum==null) {	// Occurs if no single term was extracted
        			return positions;
        		}
        		BytesRef term= null;
        		while ((term=termsEnum.next())!=null) {
					String termString = term.utf8ToString();
        			DocsAndPositionsEnum docsAndPositionsEnum  = termsEnum.docsAndPositions(null,null,DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
        			while (docsAndPositionsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
        				int freq = docsAndPositionsEnum.freq();
						for (int i = 0, len = freq; i < len; i++) {
							int pos = docsAndPositionsEnum.nextPosition();
							int startOffset = docsAndPositionsEnum.startOffset();
							int endOffset = docsAndPositionsEnum.endOffset();
							TermWithOffsets termWithOffsest = new TermWithOffsets();
							termWithOffsest.startOffset = startOffset;
							termWithOffsest.endOffset = endOffset;
							termWithOffsest.term = termString;
							termWithOffsest.pos = pos;
							termWithOffsest.type = docsAndPositionsEnum.getPayload().utf8ToString();
							positions.add(termWithOffsest);
						}
					}
				}
			} catch (IOException e) {
				throw new StorageException(e);
			}
			// sort positions by position in document
			Collections.sort(positions,TermWithOffsets.BY_POS);
			return positions;
		}

		////////////////////////////
		//  METHODS TO COLLECT STATS AND CANDIDATES
		////////////////////////////
		public void getCandidateAcronymSynonyms() throws StorageException {
			// Prints full form and acronym pairs: an acronym found in parentheses in the text is
			// tied to the term occurrence starting at the same offset, and the occurrence just
			// before it is the candidate full form when couldBeFullForm accepts it.
			boolean DEBUG = false;
			// Two to six capitals inside parentheses, group 1 holding the letters; they are keyed
			// in lower case below so that lower-case term forms find them.
			Pattern ACRONYM_PATTERN = Pattern.compile("\\(\\s*([A-Z]{2,6})\\s*\\)");
			Map<String,String> fullForm2acronym = new HashMap<String,String>();
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs != null && !liveDocs.get(i))
			                continue;
					Document doc = reader.document(i);
		            String docText = doc.getField("content").stringValue();
		        	Map<String,TermWithOffsets> acronyms = new HashMap<String,TermWithOffsets>();
		        	Matcher m = ACRONYM_PATTERN.matcher(docText);
		        	while (m.find()) {
		        		String docseg= docText.substring(m.start(), m.end());
		        		if (DEBUG) {System.out.println(docText.substring(m.start(), m.end()));}
		        		String acronym = m.group(1);
		        		TermWithOffsets twa = new TermWithOffsets();
		        		twa.term = acronym;
		        		twa.startOffset = m.start(1);
		        		twa.endOffset = m.end(1);
		        		twa.pos=-1;
		        		acronyms.put(acronym.toLowerCase(),twa);
		        	}
		        	if (acronyms.size()>0) {
		        		List<TermWithOffsets> positions = buildTermPositionList(i);
		        		for (TermWithOffsets position:positions) {
		        			String maybeAcronym = position.term;
		        			TermWithOffsets acronym = acronyms.get(maybeAcronym);
		        			if (acronym!=null) {
		        				// The same start offset ties the regex hit to this exact
		        				// occurrence rather than to another mention of the same letters.
		        				if (acronym.startOffset==position.startOffset) {
			        				// candidate acronym found !!
		        					int fullFormPosition=positions.indexOf(position)-1;
		        					if (fullFormPosition<0) continue;
		        					TermWithOffsets candidateFullForm = positions.get(fullFormPosition);
		        					// For "world health organization (WHO)", with those words as
		        					// the term before "who" and tokenize yielding them as three
		        					// words, the initials w, h, o all match and the pair is kept.
		        					if (couldBeFullForm(candidateFullForm.term,maybeAcronym)) {
		        						fullForm2acronym.put(candidateFullForm.term,maybeAcronym);
			        				}
		    					}

		        			}
		        		}
	
		        			
		        	}
		        }
		        List<String> fullForms = new ArrayList<String>(fullForm2acronym.keySet());
		        Collections.sort(fullForms);
		        for (String fullForm: fullForms) {
		        	System.out.println(fullForm+"\t"+fullForm2acronym.get(fullForm));
		        }
		        System.out.println("TOTAL:"+fullForm2acronym.keySet().size());
		        
		    	
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
		}
		/**
		 * Prints generic terms followed by a parenthesised run of terms of the same type, e.g.
		 * "fruits (apples, pears)" links fruits to apples and pears, stopping after a generic once
		 * more than maxTotalLinks links are printed.
		 */
		public void getCandidateSpecifics(int maxTotalLinks) throws StorageException {
			int nbLinksFound = 0;
			int maxSpecifics = 4;
			boolean DEBUG = false;
			Map<String,Set<String>> generic2specifics = new HashMap<String, Set<String>>();
			// A marker is "(" with any whitespace before it; markers are keyed by start offset, so
			// a term whose end offset equals a key is directly followed by a marker.
			Pattern HAS_SPE_MARKER = Pattern.compile("(\\s*\\()");
			Pattern ALLOWED_SPECIFICS_SEPARATORS = Pattern.compile("(\\s|,| or | and )+");
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs != null && !liveDocs.get(i))
			                continue;
					Document doc = reader.document(i);
		            String docText = doc.getField("content").stringValue();
		            if (docText.isEmpty()) {
		            	continue;
		            }
		        	Map<Integer,TermWithOffsets> markers = new HashMap<Integer,TermWithOffsets>();
		        	Matcher m = HAS_SPE_MARKER.matcher(docText);
		        	while (m.find()) {
		        		if (DEBUG) {System.out.println(docText.substring(m.start(), m.end()));}
		        		String marker = m.group(1);
		        		
		        		TermWithOffsets twa = new TermWithOffsets();
		        		twa.term = marker;
		        		twa.startOffset = m.start();
		        		twa.endOffset = m.end();
		        		twa.pos=-1;
		        		markers.put(twa.startOffset,twa);
		        	}
		        	if (markers.size()>0) {
		        		List<TermWithOffsets> positions = buildTermPositionList(i);
		        		for (int j=0;j<positions.size();j++) {
		        			TermWithOffsets position = positions.get(j);
		        			String genericTerm = position.term;
		        			// Numbers are never taken as generic terms.
		        			if (StringUtil.isNumber(genericTerm)) continue;
		        			String genericTermType = position.type;
		        			TermWithOffsets marker =  markers.get(position.endOffset);
		        			if (marker!=null) {
		        				if (DEBUG) {System.out.println(genericTerm+" "+marker.term);}
		        				// now walk to the right to detect all next words belonging to the same noun phrase
		        				int lastTermEndOffSet = ((TermWithOffsets) marker).endOffset; 
		        				int nbSpecifics = 0;
		        				// nbSpecifics counts every position looked at, skipped ones too,
		        				// so at most maxSpecifics positions after the generic are
		        				// considered.
		        				for (int k=j+1;nbSpecifics<maxSpecifics && (k < positions.size()); k++) {
			        				nbSpecifics++;
		        					TermWithOffsets specificTerm = positions.get(k);
		        					if (!specificTerm.type.equals(genericTermType)) {
		        						continue;
		        					}
			        				if (specificTerm.term.equals(genericTerm)) {
			        					// specific term should be different from generic term !
			        					continue;
			        				}
			        				int startOffsetOfSpecificTerm=specificTerm.startOffset;
			            			// A term starting before the previous accepted end overlaps it
			            			// and is skipped.
			            			if (lastTermEndOffSet>startOffsetOfSpecificTerm) {
			            				continue;
			            			}
		        					String separatorText = docText.substring(lastTermEndOffSet,startOffsetOfSpecificTerm);
				        			Matcher msep = ALLOWED_SPECIFICS_SEPARATORS.matcher(separatorText);
			        				// Any separator other than whitespace, commas, " or " and "
			        				// and " ends the noun phrase; an empty separator is accepted.
			        				if (separatorText.length()>0 && !msep.matches()) {
			        					// end of noun phrase reached
			        					break;
			        				}
			        				nbLinksFound++;
			        				Set<String> specifics = generic2specifics.get(genericTerm);
			        				if (specifics==null) {
			        					specifics=new HashSet<String>();
			        					generic2specifics.put(genericTerm,specifics);
			        				}
			        				specifics.add(specificTerm.term);
			        				if (DEBUG) {System.out.println("\t\t:"+separatorText+":");}
				            		// The next separator is measured from the end of this
				            		// specific's text, computed from its form length.
				            		lastTermEndOffSet = startOffsetOfSpecificTerm + specificTerm.term.length();
		        				}
		        			}
		        		}
		        	}
		        }
		        List<String> generics = new ArrayList<String>(generic2specifics.keySet());
		        Collections.sort(generics);
		        int nbLinks=0;
		        for (String generic:generics) {
		        	System.out.println(generic);
		        	Set<String> specifics = generic2specifics.get(generic);
		        	for (String specific: specifics) {
		        		System.out.println("\t"+specific);
		        		nbLinks++;
		        	}
		        	// The limit is checked after a whole generic is printed, so the printed total
		        	// can pass maxTotalLinks by that generic's specifics.
		        	if (nbLinks>maxTotalLinks) {
		        		break;
		        	}
		        }
		        System.out.println("TOTAL:"+nbLinks+" specifics for "+generics.size()+" generics");
		        
		    	
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
		}
		
		private boolean isEndOfSentence(char c) {
			return c=='.' || c==';' || c==':';
		}
		
		/**
		 * For each term occurrence, reads the words between the previous occurrence and this one,
		 * going left, and counts a verb-term pair for each word that the verbs map turns into a
		 * lemma. Pairs are scored by computeCoWordSimilarity from the pair count and the document
		 * counts of verb and term, then printed grouped by verb.
		 */
		public void getCandidateVerbNounPairs(int maxLeftContextWords, Map<String,String> verbs, Set<String> stopWords) throws StorageException {

			// Test parameters
			List<String> determiners = new ArrayList<String>();
			determiners.add("a");
			determiners.add("an");
			determiners.add("the");
			determiners.add("this");
			determiners.add("those");
			int MAX_DOC = 100000;
			int minNbCooc = 1;
			boolean DEBUG = false;
			// With SELECTED_DOC_ID at 6 only Lucene document 6 is scanned; -1 scans every live
			// document up to MAX_DOC.
			int SELECTED_DOC_ID = 6; // -1 for all docs
			
			
			Map<String,Integer> pair2nbCooc = new HashMap<String,Integer>();
			Map<String,Integer> word2nbDoc = new HashMap<String,Integer>();	// key is noun. values is nb docs containing the noun.
			Map<String,Integer> verb2nbDoc = new HashMap<String,Integer>();	// key is verb. values is nb docs containing the verb
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs != null && !liveDocs.get(i))
			                continue;
		            if (SELECTED_DOC_ID!=-1 && i!=SELECTED_DOC_ID) {
		            	continue;
		            }
		            if (i>MAX_DOC) break;

					Document doc = reader.document(i);
		            String docText = doc.getField("content").stringValue();
		            if (docText.isEmpty()) {
		            	continue;
		            }
		        
	        		List<TermWithOffsets> positions = buildTermPositionList(i);
	        		Set<String> verbSeenInDoc = new HashSet<String>();
	        		Set<String> termSeenInDoc = new HashSet<String>();
	        		int lastPositionEndOffset = -1;
	        		for (int j=0;j<positions.size();j++) {
	        			TermWithOffsets position = positions.get(j);
	        			String term = position.term;
	        			String conceptType = position.type;
	        			// Numeric, date, hashtag, url and currency concepts are left out of both
	        			// counts and pairs.
	        			if (conceptType.equals("Digit") || conceptType.equals("Percent") || conceptType.equals("Date") || 
	        			    conceptType.equals("Hashtag") || conceptType.equals("url") || conceptType.equals("Currency")) {
	        				continue;
	        			}
	        			// update nb doc for concept for tf.id ranking
	        			if (termSeenInDoc.add(term)) {	// true if not already present. will occur when several occurrences of this term within the doc
	        				Integer nbDoc =  word2nbDoc.get(term);
	        				if (nbDoc==null) {
	        					word2nbDoc.put(term,1);
	        				} else {
	        					word2nbDoc.put(term,nbDoc+1);
	        				}
	        			}
	        			
	        			// walk words to the left
	        			int startOffset = position.startOffset;
	        			int endOffset = position.endOffset;
	        			List<String> leftContextWords =  new ArrayList<String>();
	        			int nbWords = 0;
	        			if ( startOffset>0) {
	        				StringBuilder currWordSb = new StringBuilder();
	        				boolean inWord = false;
	        				// The scan never passes the end of the previous occurrence, so context
	        				// words are the plain text between two terms, and it stops at a
	        				// period, semicolon or colon. nbWords grows with each non-letter
	        				// character passed, so maxLeftContextWords bounds separator characters
	        				// rather than words.
	        				for (int k=startOffset-1; k>= 0 && (k>lastPositionEndOffset);k--) {
	        					char c = docText.charAt(k);
	        					boolean isSeparatorChar=!Character.isAlphabetic(c); 
	        					if (isSeparatorChar) {
	        						if ( currWordSb.length()>0) {
	        							// Characters are read right to left, so each word is
	        							// reversed when it closes.
	        							leftContextWords.add(currWordSb.reverse().toString());
	        							currWordSb = new StringBuilder();
	        						}
	        						if (isEndOfSentence(c)) {
	        							break;
	        						}
	        						if (++nbWords>=maxLeftContextWords) break;	
	            				} else {
	            					currWordSb.append(c);
	            				}
	        				}
	        				
	        				if ( currWordSb.length()>0) {
	        					leftContextWords.add(currWordSb.reverse().toString());
	            			}
	        				// Restores text order so previousWord is the word before; in "the
	        				// repair" the word repair is skipped because a determiner precedes it.
	        				Collections.reverse(leftContextWords);
	        				for (int iWord=0; iWord<leftContextWords.size();iWord++){
	        					String word = leftContextWords.get(iWord);
	        					String lcword = word.toLowerCase();
	        					if (stopWords.contains(lcword))
	        						continue;
	        					String previousWord = (iWord==0)?"":leftContextWords.get(iWord-1).toLowerCase();
	        					if (determiners.contains(previousWord)) {
	        						continue;
	        					}
	        					String verbLemma = verbs.get(lcword);
	        	        		// Only words longer than two letters can count as verbs; a pair is
	        	        		// counted once per occurrence, but a verb's document count only
	        	        		// once per document.
	        	        		if ((lcword.length()>2)  && verbLemma!=null) {
	        	        			String pair = verbLemma+"\t"+term;
	        	        			Integer cnt = pair2nbCooc.get(pair);
	        	        			if (cnt==null) {
	        	        				cnt = 1;
	        	        				pair2nbCooc.put(pair,cnt);
	        	        			} else {
	        	        				pair2nbCooc.put(pair,cnt+1);
	        	        			}
		        					if (verbSeenInDoc.add(verbLemma)) { // true if not already present  will occur when in same sentence or several occurrences of the verb within the doc
		        						cnt = verb2nbDoc.get(verbLemma);
				        				if (cnt==null) {
				        					cnt=1;
				        					verb2nbDoc.put(verbLemma,cnt);
				        				} else {
				        					verb2nbDoc.put(verbLemma,cnt+1);
				        				}
		        					}
	        	            	}
	        				}
	        			}
	        			lastPositionEndOffset =endOffset;
	        		}
		        	
		        }
		        List<LinkInfo> links = new ArrayList<LinkInfo>();
		        for (String verb_word: pair2nbCooc.keySet()) {
		        	if (verb_word.isEmpty()) continue;
		        	// Keys are the lemma, a tab and the term, as built above.
		        	int i = verb_word.indexOf('\t');
		        	String verb = verb_word.substring(0,i);
		        	String word = verb_word.substring(i+1);
		        	int nbDocVerb = verb2nbDoc.get(verb);
		        	int nbDocWord = word2nbDoc.get(word);
		        	int nbCooc = pair2nbCooc.get(verb_word);
		        	if (nbCooc>=minNbCooc) {
		        		int sim = computeCoWordSimilarity(nbDocVerb, nbDocWord,nbCooc );
		    			LinkInfo linkInfo = new LinkInfo(verb, LinkType.HAS_COOC, sim, nbCooc, word);
			        	linkInfo.setiValue(sim);
		            	links.add(linkInfo);
	        		}
		        }
			    int maxLinksToDisplay = 100000;
		        displayLinksBySourceTerm(links, maxLinksToDisplay);
		    	
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
			
		}
		/**
		 * Score in thousandths: co-occurrences squared over the product of both document counts,
		 * e.g. 2 co-occurrences with counts 4 and 5 give 4/20 = 0.2, returned as 200. The asserts
		 * require the co-occurrence count to be at most each document count.
		 */
		static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2,int docFreqTerm1and2) {
			assert docFreqTerm1and2<=docFreqTerm1;
			assert docFreqTerm1and2<=docFreqTerm2;
		 	float fSim = (float)docFreqTerm1and2*(float)docFreqTerm1and2/((float)docFreqTerm1*(float)docFreqTerm2);
		 	return Math.round(1000*fSim);
		}

		private void displayLinksByDescendingNbDoc(List<LinkInfo> links, int maxLinksToDisplay) {
	        Collections.sort(links,BY_DESCENDING_NBDOC);
	        int nbLinksDisplayed = 0;
	        for (LinkInfo link : links) {
				System.out.println(link.getSourceTerm()+"\t"+link.getTargetTerm()+"\t"+link.getNbLinks());
				if (nbLinksDisplayed++ >= maxLinksToDisplay) break;
	        }
			
		}
		/**
		 * Links are grouped by source term; a header line is printed when the source changes, and
		 * only links with a positive score are listed under it.
		 */
		private void displayLinksBySourceTerm(List<LinkInfo> links, int maxLinksToDisplay) {
	        Collections.sort(links,BY_DESCENDING_SRC);
	        int nbLinksDisplayed = 0;
	        String lastVerb = "";
	        for (LinkInfo link : links) {
	        	if (!link.getSourceTerm().equals(lastVerb)) {
	        		lastVerb = link.getSourceTerm();
	        		System.out.println(lastVerb);
	        	}
	        	if (link.getiValue()>0) {
	        		System.out.println("\t"+link.getTargetTerm()+"\t"+link.getNbLinks()+"\t"+link.getiValue());
	        	}
				if (nbLinksDisplayed++ >= maxLinksToDisplay) break;
	        }
			
		}

		
		    /**
		     * Orders by link count descending, then score descending, then source and target
		     * ascending.
		     */
		    public static final Comparator<LinkInfo> BY_DESCENDING_NBDOC = new Comparator<LinkInfo>() {

		        @Override
		        public int compare(LinkInfo t1, LinkInfo t2) {
		        	if (t1.getNbLinks() < t2.getNbLinks()) return 1;
		        	if (t1.getNbLinks() > t2.getNbLinks()) return -1;
		        	int i = (t1.getiValue() - t2.getiValue())  ; // reverse order
		        	if (i> 0) return -1;
		        	if (i < 0) return 1;
		        	
		        	i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
		        	if (i==0) {
			        	i = t1.getTargetTerm().compareTo(t2.getTargetTerm());
		        	}
		        	return i;
		        }
		    };
		    		    /**
		    		     * Orders by score descending, falling back to BY_DESCENDING_NBDOC on ties.
		    		     */
		    		    public static final Comparator<LinkInfo> BY_DESCENDING_IVALUE = new Comparator<LinkInfo>() {

		        @Override
		        public int compare(LinkInfo t1, LinkInfo t2) {
		        	if (t1.getiValue() < t2.getiValue()) return 1;
		        	if (t1.getiValue() > t2.getiValue()) return -1;
		        	return BY_DESCENDING_NBDOC.compare(t1,t2);
		        }
		    };
		    		    /**
		    		     * Orders by source term ascending, so links of one verb are adjacent, with
		    		     * ties ordered by BY_DESCENDING_IVALUE.
		    		     */
		    		    public static final Comparator<LinkInfo> BY_DESCENDING_SRC = new Comparator<LinkInfo>() {

		        @Override
		        public int compare(LinkInfo t1, LinkInfo t2) {
		        	int i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
		        	if (i==0) {
		        		return BY_DESCENDING_IVALUE.compare(t1,t2);
		        	}
		        	return i;
		        }
		    };
		    /**
		     * Pairs a target noun with the compound it came from; equality and hash use both
		     * fields and accept nulls, so instances behave as values in sets.
		     */
		    public static class NounAndOriginalCompound {
		    	  String noun;
		    	  String originalCompound;
		    	  public NounAndOriginalCompound(String targetNoun,
		    			String compound) {
		    		noun=targetNoun;
		    		originalCompound = compound;
		    	}
		    	@Override
		    	public int hashCode() {
		    		final int prime = 31;
		    		int result = 1;
		    		result = prime * result + ((noun == null) ? 0 : noun.hashCode());
		    		result = prime
		    				* result
		    				+ ((originalCompound == null) ? 0 : originalCompound
								.hashCode());
		    		return result;
		    	}
		    	@Override
		    	public boolean equals(Object obj) {
		    		if (this == obj)
		    			return true;
		    		if (obj == null)
		    			return false;
		    		if (getClass() != obj.getClass())
		    			return false;
		    		NounAndOriginalCompound other = (NounAndOriginalCompound) obj;
		    		if (noun == null) {
		    			if (other.noun != null)
		    				return false;
		    		} else if (!noun.equals(other.noun))
		    			return false;
		    		if (originalCompound == null) {
		    			if (other.originalCompound != null)
		    				return false;
		    		} else if (!originalCompound.equals(other.originalCompound))
		    			return false;
		    		return true;
		    	}

		    	@Override
		    	public String toString() {
		    		return "NounAndOriginalCompound [noun=" + noun
		    				+ ", originalCompound=" + originalCompound + "]";
		    	}
		    	  
		    }

			
		/**
		 * Writes to outputFileName, per original compound, the text fragments where one of the
		 * given verbs appears within 35 characters of a concept containing one of its target
		 * nouns, with no sentence boundary and no "not" in between.
		 */
		public void  getCandidateVerbNounPairs(Map<String,Set<NounAndOriginalCompound>> verb2targetNouns,
				String outputFileName) throws StorageException, IOException {
			int nbLinksFound = 0;
			boolean DEBUG = true;
			int maxWindowSizeInChars = 35;
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFileName));

		    final int MAX_DOCS = 10000 ; // for test
			StringBuilder sb = new StringBuilder();
			int nb = 0;

			Map<String,Set<String>> compound2textFragments = new HashMap<String,Set<String>>();
			
			// to avoid comparing each concept found in each doc with all the verbs' targetnouns, we create an uber set
			Set<String> allTargetNouns = new HashSet<String>();
			// Verb keys are quoted and joined with | into one case-insensitive alternation, and
			// all target nouns go into one set so most concepts are rejected by a single lookup.
			for (String verb:verb2targetNouns.keySet()) {
				String verbForm = Pattern.quote(verb);
				Set<NounAndOriginalCompound> nouns = verb2targetNouns.get(verb);
				for (NounAndOriginalCompound noun:nouns) {
					String nounForm = noun.noun;
					allTargetNouns.add(nounForm);
				}
		        if (nb++ > 0) {
		            sb.append("|");
		        }
		        sb.append(verbForm);
			}
	        // A match takes in the whitespace around the verb, so a verb's offsets cover that
	        // whitespace; group 1 is the verb as written.
	        Pattern VERB = Pattern.compile("\\s*\\b("+sb.toString()+")\\b\\s*",Pattern.CASE_INSENSITIVE);
	        // A boundary is a fixed marker before COLON, a period, exclamation mark or colon, or
	        // three or more whitespace characters anywhere in the text between verb and concept.
	        Pattern SENTENCE_BOUNDARY = Pattern.compile(".*(\u00ef\u00bf\u00bdCOLON|[\\.\\!\\!:]|\\s{3,}).*");
	        Pattern NEGATIVES = Pattern.compile(".*\\b("+"not)\\b.*",Pattern.CASE_INSENSITIVE);
			int nbDocs=0;
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs != null && !liveDocs.get(i))
			                continue;
					Document doc = reader.document(i);
					// Counts live documents, empty ones included, and stops once more than
					// MAX_DOCS have been read.
					if (nbDocs++>MAX_DOCS) break;
		            String docText = doc.getField("content").stringValue();
		            if (docText.isEmpty()) {
		            	continue;
		            }
		            List<TermWithOffsets> verbList  = new ArrayList<TermWithOffsets>();
		        	
		        	Matcher m = VERB.matcher(docText);
		        	while (m.find()) {
		        		String verb = m.group(1);
		        		TermWithOffsets twa = new TermWithOffsets();
		        		twa.term = verb;
		        		twa.startOffset = m.start();
		        		twa.endOffset = m.end(); 
		        		twa.pos=-1;
		        		verbList.add(twa);
		        	}
					if (verbList.size()>0) {
		        		List<TermWithOffsets> positions = buildTermPositionList(i);
		        		for (int j=0;j<positions.size();j++) {
		        			TermWithOffsets position = positions.get(j);
		        			String concept = position.term;
		        			String conceptType = position.type;
		        			if (Character.isDigit(concept.charAt(0)) || conceptType.equals("Digit") || conceptType.equals("Percent") || conceptType.equals("Date") || 
		        				conceptType.equals("Hashtag") || conceptType.equals("url") || conceptType.equals("Currency")) {
		        				continue;
		        			}
		        			if (!allTargetNouns.contains(concept)) {
		        				continue;
		        			}
		        			for (TermWithOffsets verb:verbList) {
		        				String verbForm = verb.term.toLowerCase();
		        				if (verbForm.equals(concept))   {
		        					continue;
		        				}
		        				// The lookup uses the lowercased matched text, so the map keys
		        				// must be lower case to be found.
		        				Set<NounAndOriginalCompound> nounsForVerb= verb2targetNouns.get(verbForm);
		        				if (nounsForVerb==null) {
		        					continue;
		        				}
		        				for (NounAndOriginalCompound nounForVerb:nounsForVerb)  {
		        					// Containment, not equality: any concept with the noun inside
		        					// it qualifies.
		        					if (!concept.contains(nounForVerb.noun)) {
		        						continue;
		        					}
		        					int verbStart = verb.startOffset;
		            				// diff is concept start minus verb match start: in "we repair
		            				// the engine" the match " repair " starts at 2 and engine at
		            				// 14, diff 12 is within 35, and the fragment joins REPAIR,
		            				// "the " and ENGINE with spaces.
		            				int diff=position.startOffset-verbStart;
		        					if (diff>0  && (diff <=maxWindowSizeInChars)) {
		            					// concept follows the verb
		            					if (verb.endOffset<0 || position.startOffset>docText.length()) continue;
		            					// The concept must start after the verb match, whitespace
		            					// included, or there is no text between them.
		            					if (verb.endOffset>=position.startOffset) {
		            						continue;
		            					}
		            					String intermediateText = docText.substring(verb.endOffset,position.startOffset);
			        					Matcher boundaryMatcher = SENTENCE_BOUNDARY.matcher(intermediateText);
			        					Matcher negativeMatcher = NEGATIVES.matcher(intermediateText);
			        					if (!boundaryMatcher.matches() && !negativeMatcher.matches()) {
			    		        			String text = verb.term.toUpperCase()+" "+intermediateText+" "+position.term.toUpperCase();
					        				Set<String> texts = compound2textFragments.get(nounForVerb.originalCompound);
				        					if (texts==null) {
				        						texts = new HashSet<String>();
				        						compound2textFragments.put(nounForVerb.originalCompound,texts);
				        					}
				        					texts.add(text);
				        					nbLinksFound++;
				        				}
		        					} else if (diff<0  && (verb.startOffset-position.startOffset) <=maxWindowSizeInChars)  {
		        						// verb appears after concept
				            			if (verb.endOffset<0 || position.startOffset<0 || position.endOffset<0 || verb.startOffset>docText.length()) continue;
			            				// Verb after concept: the text runs from the concept's end
			            				// to the verb match start, which includes the whitespace
			            				// matched before the verb.
			            				if (position.endOffset>=verb.startOffset) {
			            					continue;
			            				}
		            					String intermediateText = docText.substring(position.endOffset,verb.startOffset);
			        					Matcher boundaryMatcher = SENTENCE_BOUNDARY.matcher(intermediateText);
			        					Matcher negativeMatcher = NEGATIVES.matcher(intermediateText);
				        				if (!boundaryMatcher.matches() && !negativeMatcher.matches()) {
			    		        			String text = position.term.toUpperCase()+" "+intermediateText+" "+verb.term.toUpperCase();
					        				Set<String> texts = compound2textFragments.get(nounForVerb.originalCompound);
				        					if (texts==null) {
				        						texts = new HashSet<String>();
				        						compound2textFragments.put(nounForVerb.originalCompound,texts);
				        					}
				        					texts.add(text);
				        					nbLinksFound++;
				        				}
		        					}
		        				}
		        			}
		        		}
					}
		        }
		        // One line per compound, then each of its fragments on a line of its own,
		        // tab-indented and framed by dots, with line breaks turned into spaces.
		        for (String compound:compound2textFragments.keySet()) {
		        	writer.write(compound);
		        	writer.newLine();
		        	for (String text:compound2textFragments.get(compound)) {
		        		text = text.replaceAll("[\\n\\r]+"," ");
		        		String fragment = "\t..."+text+"...";
		        		writer.write(fragment);
		        		writer.newLine();
		        	}
		        }
		        writer.close();
		        System.out.println("Found "+nbLinksFound +" for "+compound2textFragments.keySet().size()+" concepts");
		        
		    	
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			} finally {
				// The writer is also closed here, so an error during the scan does not leave the
				// file open.
				writer.close();
			}
				
		}

		public static String startTag = "_";
		public static String endTag = "_";
		/**
		 * Each word of the full form, skipping "of", must start with the next acronym letter, and
		 * the words must use up every letter. With tokenize yielding bank, of, america, "bank of
		 * america" passes for "ba", while "bank" alone fails because one letter is left.
		 */
		private boolean couldBeFullForm(String candidateFullForm,String candidateAcronym) {
			String[] letters = candidateAcronym.split("(?!^)");
			int i=0;
			for (String word: MorphoUtils.tokenize(candidateFullForm)) {
				if (word.equals("of")) {
					continue;
				}
				if (i>=letters.length) {
					return false;
				}
				String letter = letters[i];
				if (! word.startsWith(letter)) {
					return false;
				}
				i++;
			}
			return i==candidateAcronym.length();
		}


		/**
		 * Builds a record from stored content and userdocid; terms and types are collected only in
		 * the leadterm index, each type from the first payload of a term in this document's
		 * vector. isEmpty marks a document without a term vector.
		 */
		public DocumentRecord getDocumentRecord(int id) throws StorageException {
			boolean isEmpty = false;
    	    boolean isLeadtermIndex = "leadterm".equals(indexName);
			Set<String> termSet = new HashSet<String>();
			Set<String> typeSet = new HashSet<String>();

		    Document doc;
		    try {
				doc = this.getReader().document(id);
	            Terms terms = reader.getTermVector(id,"content");
	            if (terms==null) {
	    			isEmpty = true;
	            } else {
		        	TermsEnum currentTermEnum = null;
		    		currentTermEnum = terms.iterator(currentTermEnum);
		    	
		    		while (currentTermEnum.next()!=null) {
		    			String form = currentTermEnum.term().utf8ToString();	    			
		    			if (isLeadtermIndex) {
		    				termSet.add(form);
		    				DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
		    				currDocsAndPositions.nextDoc();
		    				currDocsAndPositions.nextPosition();
		    				String type = currDocsAndPositions.getPayload().utf8ToString();
		    				typeSet.add(type);
		    			}
		    			
		    		}
	            }
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text for doc id ="+id);
			}
		    DocumentRecord docRecord = new DocumentRecord(id,doc.getField("content").stringValue(),doc.get("userdocid"),isEmpty);
		    docRecord.setTerms(termSet);
		    docRecord.setTypes(typeSet);
		    return docRecord;
			
		}
		/**
		 * hasNext() moves docId past deleted documents, and next() reads docId as it stands, so
		 * hasNext() must come before each next(). A StorageException is wrapped because
		 * Iterator.next cannot throw checked exceptions.
		 */
		private class DocumentTextIterator implements Iterator<DocumentRecord> {

			protected int docId = 0;
		    Bits liveDocs = null;

		    DocumentTextIterator() throws StorageException {
				liveDocs = MultiFields.getLiveDocs(reader);
		    }
		    
	
			@Override
			public boolean hasNext() {

	            while ((docId < reader.maxDoc()) && liveDocs != null && !liveDocs.get(docId)) {
	            	docId++;
	            }
				return docId < reader.maxDoc();
			}

			@Override
			public DocumentRecord next() {
				DocumentRecord record = null;
				try {
					record = getDocumentRecord(docId);
				} catch (StorageException e) {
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
		public Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
			return new DocumentTextIterator();

		}
		
		/**
		 * numDocs excludes deleted documents, unlike maxDoc used by the scans.
		 */
		public int getNbLiveDocs() {
			return reader.numDocs();
			
		}

		/**
		 * Decodes every term of the docid field as a prefix-coded long into a decimal string; the
		 * values come from the term dictionary, not from stored per-document fields as in
		 * getTADocIds_V2.
		 */
		public Set<String> getTADocIds() throws StorageException {
			Set<String> results = new HashSet<String>();
			try {
				
			Terms terms = indexFields.terms("docid");
			if (terms==null) return results;
    		TermsEnum termsEnum  = terms.iterator(null);
    		while (termsEnum.next()!=null) {
    			BytesRef term = termsEnum.term();
    			Long docId = NumericUtils.prefixCodedToLong(term);
    			results.add(Long.toString(docId));
    		}
			} catch (IOException e) {
				throw new StorageException(e);
			}
			return results;
		}

		/**
		 * Stored docid of each live document, read one document at a time.
		 */
		public Set<String> getTADocIds_V2() throws StorageException {
			Set<String> results = new HashSet<String>();
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs == null || liveDocs.get(i)) {
		            	Document doc = this.getReader().document(i);
						String taDocIdStr = doc.get("docid");
		                results.add(taDocIdStr);
		            }
		        }
		    } catch (IOException e) {
				throw new StorageException(e);
			}
			return results;
		}

		/**
		 * nbDocs counts live documents; a document without content terms counts as no-concept, and
		 * still as non-empty when StringUtil.isWhitepace finds text that is not whitespace.
		 */
		public NbDocStats getNbDocStats() throws StorageException {
			NbDocStats nbDocStats = new NbDocStats();
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs == null || liveDocs.get(i)) {
		            	nbDocStats.nbDocs++;
		            	Terms terms = reader.getTermVector(i,"content");
		            	if (terms==null || terms.size()==0) {
			            	nbDocStats.nbNoConceptsExtractedDocs++;
		            		// maybe it contains only whitespaces ?
		            		String text = getDocTextByLuceneDocId(i);
		            		if (!StringUtil.isWhitepace(text)) {
				            	nbDocStats.nbNonEmptyDocs++;
		            		}
		            	} else {
			            	nbDocStats.nbNonEmptyDocs++;
		            	}
		            }
		        }
		    } catch (IOException e) {
				throw new StorageException(e);
			}
			return nbDocStats;
		}

		/**
		 * Counts live documents whose content term vector has terms.
		 */
		public int getNbDocsNonEmpty() throws StorageException {
			int nbDocsNonEmpty = 0;
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs == null || liveDocs.get(i)) {
		            	Terms terms = reader.getTermVector(i,"content");
		            	if (terms!=null && terms.size()!=0) {
		            		nbDocsNonEmpty++;
		            	}
		            }
		        }
		    } catch (IOException e) {
				throw new StorageException(e);
			}
			return nbDocsNonEmpty;
		}

		/**
		 * Stored docid of each live document whose content term vector is missing or empty; a
		 * failed read is reported with the Lucene id.
		 */
		public Set<String> getNoConceptExtractedDocIds() throws StorageException {
			Set<String> result = new HashSet<String>();
		    try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
		        for (int i=0; i<reader.maxDoc(); i++) {
		            if (liveDocs == null || liveDocs.get(i)) {
		            	Terms terms = reader.getTermVector(i,"content");
		            	if (terms==null || terms.size()==0) {
		    				Document doc;
		    				try {
		    					doc = this.getReader().document(i);
				    			String taDocIdStr = doc.get("docid");
				    			result.add(taDocIdStr);
		    				} catch (IOException e) {
		    					throw new StorageException("error while requesting doc text for doc with luceneDocid ="+i);
		    				}
		    			}
		            }
		        }
		    } catch (IOException e) {
				throw new StorageException(e);
			}
			return result;
		}


}
