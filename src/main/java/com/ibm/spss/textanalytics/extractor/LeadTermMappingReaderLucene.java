/*
 * Reads a Lucene index in which each document holds one lead term, with stored fields for its
 * form, type and counts (leadterm, leadtermType, leadtermNboccs, leadtermOwnNboccs,
 * leadtermNbdocs). Each document also has term vectors "term", "type" and "nboccs" that list the
 * forms of its group. open() must run before any other call: it opens the reader, keeps the merged
 * index fields, and sets up either a set of all forms in "term" or an LRU follow-to-lead cache,
 * plus an LRU term-to-type cache. Most lookups seek an exact value in the "leadterm", "term" or
 * "leadtermType" field and read the first live document that matches. Higher-level methods build
 * type and follow maps, run wildcard queries through a searcher built on first use, and produce
 * paged frequency listings with category flags added.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Instances hold open index state. The query parser, the searcher and the shared lead-field enum
 * are reused across calls with no locking, while the two caches are wrapped with
 * Collections.synchronizedMap.
 */
public class LeadTermMappingReaderLucene
{
  protected static final Logger log = Logger.getLogger(LeadTermMappingReaderLucene.class);

  /**
   * Same value as the cap open() puts on the follow-to-lead cache when the follow count is larger
   * than that.
   */
  protected static final int CACHE_MAX_SIZE = 5000000;
  /**
   * open() loads every form into the follows set only when the follow count lies strictly between
   * MAX_FOLLOW_TERMS_TO_USE_CACHE and this value; otherwise it builds the LRU map.
   */
  protected static final int MAX_FOLLOW_TERMS_TO_LOAD_IN_SET = 10000000;
  /**
   * At or below this follow count, open() uses an LRU cache sized to the count rather than loading
   * the full set.
   */
  protected static final int MAX_FOLLOW_TERMS_TO_USE_CACHE = 100000;
  
  /**
   * Capacity of term2typeCache; once it is exceeded, the least recently used entry is dropped.
   */
  protected static final int TERMTYPEPAIR_CACHE_MAX_SIZE = 100000;


  /**
   * Supplies the storage path under which open() looks for the index directory.
   */
  protected StorageManagerLucene parent = null;
  /**
   * Subdirectory name joined to the storage path in open(); setIndexName replaces it.
   */
  protected String dirName = StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME;
  /**
   * When this is already set before open(), it is used as is and no file-system directory is
   * opened from the path.
   */
  protected Directory directory = null;
  protected DirectoryReader reader = null;
  /**
   * Merged view of every segment's fields, set in open(). While it is null, every enum getter
   * returns null, so lookups fall back to their not-found results.
   */
  protected Fields indexFields;
  protected IndexSearcher searcher = null;
  /**
   * Non-null only when open() chose the set branch; it holds every distinct form of the "term"
   * field, leads included.
   */
  protected Set<String> follows = null;
  /**
   * Non-null only when open() chose the cache branch. Values equal their keys for forms that map
   * to themselves.
   */
  protected Map<String, String> mapFollow2Lead = null;
  
  /**
   * Keys are the forms passed to the type lookups and values are the pairs found. Fallback
   * "Unknown" pairs are never stored.
   */
  protected Map<String, TermTypePair> term2typeCache = null;

  protected CategoryReaderLucene categoryReader = null;
  protected CategoryReaderLucene.InCategoryFlagsCache inCategoryFlagsCache = null;


  public LeadTermMappingReaderLucene(StorageManagerLucene parent)
  {
    this.parent = parent;
  }
  
  /**
   * Takes effect only if called before open(), because open() builds an FSDirectory only while
   * this field is null.
   */
  public void setDirectory(Directory dir) throws StorageException
  {
    directory = dir;
  }
  /**
   * Changes the path open() builds; the path is only opened when no directory was set, and
   * otherwise appears only in error messages.
   */
  public void setIndexName(String indexName)
  {
	this.dirName = indexName;
  }

  public void open() throws StorageException
  {
    String path = parent.getStoragePath() + File.separatorChar + dirName;
    // Cleared so that the next query builds a fresh IndexSearcher over the reader opened below.
    searcher = null;
    try
    {
      if (directory == null)
        directory = FSDirectory.open(new File(path));

      // The reader has to be stored first, because the field lookup below and every later call
      // read it from the field.
      setReader(DirectoryReader.open(directory));
      try
      {
		// MultiFields presents all segments as one Fields object, so a seek covers the whole
		// index.
		indexFields = MultiFields.getFields(reader);
      }
      catch (IOException e)
      {
        throw new StorageException("error ... ");
      }

      // The count comes from getSumDocFreq, so it counts pairs of form and document: a form found
      // in two groups counts twice.
      int nbFollowTerms = (int) getNbFollowTerms();

      log.debug("LeadTermMappingReader: total number of follows is " + nbFollowTerms);
      // Example: 50,000 follows gives a 50,000-entry cache; 2,000,000 loads the set; 20,000,000
      // gives a cache capped at 5,000,000.
      if ((nbFollowTerms > MAX_FOLLOW_TERMS_TO_USE_CACHE) && (nbFollowTerms < MAX_FOLLOW_TERMS_TO_LOAD_IN_SET))
      {
        Date date = new Date();
        follows = getFollowTerms();
        log.debug("LeadTermMappingReader: load only real follow terms: " + follows.size() + " completed in " + TimeUtil.getElapsedTime(date));
      }
      else
      {
        // Caps the cache at five million entries; a count of 0 gives a cache of 0, so every entry
        // is evicted right after it is put.
        final int cache = (nbFollowTerms > 5000000) ? 5000000 : nbFollowTerms;

        log.debug("LeadTermMappingReader: use cache of size : " + cache);
        // The access-order flag (true) makes the map LRU: each get moves an entry to the end, and
        // removeEldestEntry drops the least recently used entry after a put that exceeds the cap.
        mapFollow2Lead = Collections.synchronizedMap(new LinkedHashMap<String, String>(cache, 0.75f, true)
        {
          private static final long serialVersionUID = 1L;

          @Override
          protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
          {
            return size() > cache;
          }
        });
      }

      int term2typeCacheSize = TERMTYPEPAIR_CACHE_MAX_SIZE;
      
      // Same LRU scheme as above, with a fixed cap of TERMTYPEPAIR_CACHE_MAX_SIZE whatever the
      // index size.
      term2typeCache = Collections.synchronizedMap(new LinkedHashMap<String, TermTypePair>(TERMTYPEPAIR_CACHE_MAX_SIZE, 0.75f, true)
      {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TermTypePair> eldest)
        {
          return size() > TERMTYPEPAIR_CACHE_MAX_SIZE;
        }
      });
    }
    catch (IOException e)
    {
      // The IOException is replaced by a message that holds only the path; its cause is not
      // attached.
      throw new StorageException("error while opening " + path);
    }
    // Shared enum for getFollowTerms(String) and getFollowTermsWithType(String, String). It is
    // fetched after the fields exist and stays null when the index has no "leadterm" field.
    leadFollowMapTermsEnum_byLead = getLeadFollowMapTermsEnum_byLead();
    log.debug("LeadTermMapping lucene index opened");
  }

  public void close() throws StorageException
  {
    log.debug("LeadTermMapping lucene index closed");
    try
    {
      // Only the reader is released. The directory, fields, caches and searcher stay set, and a
      // later open() reuses the same directory.
      if(reader != null)
    	  reader.close();
      reader = null;
    }
    catch (IOException e)
    {
      throw new StorageException("error while closing " + File.separatorChar + StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
    }

  }

  public boolean isOpen()
  {
    return reader != null;
  }


  /**
   * Replaces only the reader; indexFields and the searcher are not rebuilt here, and open()
   * refreshes both.
   */
  public void setReader(DirectoryReader reader)
  {
    this.reader = reader;
  }

  public DirectoryReader getReader()
  {
    return reader;
  }

  public Fields getIndexFields()
  {
	return indexFields;
  }
  

  /**
   * numDocs counts live documents only, so deleted groups are excluded; the next two counters
   * return the same value.
   */
  public int getNbLeadFollowGroups()
  {
    return reader.numDocs();
  }

  public int getNbLiveDocs()
  {
    return reader.numDocs();
  }

  public long getNbLeadAndForcedTerms()
  {
    return reader.numDocs();
  }

  /**
   * Returns 0 when the index has no fields or no "term" field.
   */
  public long getNbFollowTerms() throws StorageException
  {
    Terms follows = getFollowTerms_Terms();
    try
    {
      if(follows == null)
        return 0;

      return follows.getSumDocFreq();
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Null when the index has no fields or lacks a "term" field; callers treat null as no follows.
   */
  private Terms getFollowTerms_Terms() throws StorageException
  {
    Terms follows = null;
    try
    {
	  if(indexFields == null)
        return null;

      follows = indexFields.terms("term");
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return follows;
  }

  /**
   * The set is sized from the pair count, which is an upper bound on the distinct forms added from
   * the sorted "term" enum.
   */
  public Set<String> getFollowTerms() throws StorageException
  {
    int nbfollowterms = (int) getNbFollowTerms();
    Set<String> followTerms = new HashSet<String>(nbfollowterms);
    Terms follows = getFollowTerms_Terms();

    try
    {
      if(follows != null)
      {
        TermsEnum followEnum = follows.iterator(null);
        BytesRef follow;
        while ((follow = followEnum.next()) != null)
          followTerms.add(follow.utf8ToString());
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return followTerms;
  }
  
  /**
   * Looks in the cache first, then in the lead field, then in the follow field, and finally
   * returns an uncached ("form", "Unknown") pair. Any exception, runtime ones included, is wrapped
   * in StorageException.
   */
  public TermTypePair getLeadTermTypePair(String leadOrFollow) throws StorageException
  {
	try
	{
      // A hit returns a pair found earlier through either field.
      if(term2typeCache != null && term2typeCache.containsKey(leadOrFollow))
        return term2typeCache.get(leadOrFollow);
		
      TermsEnum termEnum = getLeadFollowMapTermsEnum_byLead();
      TermTypePair leadtermTypePair = getTermTypePair(leadOrFollow, termEnum);
      if (leadtermTypePair != null)
        return leadtermTypePair;

      // For a form that is only a follow, the pair holds the group's lead form and lead type.
      // Example: "cars" in the group led by "car" gives ("car", type of "car").
      leadtermTypePair = getTermTypePair(leadOrFollow, getLeadFollowMapTermsEnum_byFollow());
      if (leadtermTypePair == null)
      {
        log.warn("getLeadTermTypePair error: form not found (" + leadOrFollow + ")");
        // The fallback is not cached, so a missing form is searched again on every call.
        leadtermTypePair = new TermTypePair(leadOrFollow, "Unknown");
      }
	  return leadtermTypePair;
	}
	catch (Exception e)
	{
	  throw new StorageException("getLeadTermTypePair", e);
	}
  }

  /**
   * Returns null when the enum is null or the term is absent. Otherwise it reads only the first
   * live document, builds the pair from that document's lead fields and caches it under the
   * searched term.
   */
  private TermTypePair getTermTypePair(String term, TermsEnum leadTermsEnum) throws IOException
  {
    if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(term)))
    {
      // A null liveDocs means the reader has no deletions, so every document passes the filter.
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      DocsEnum docsEnum = null;
      DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

      int docId;
      if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
      {
        Document d = reader.document(docId);
        String type = getLeadTermType_fromDocument(d);
        String leadTermForm = getLeadTermForm_fromDocument(d);
        TermTypePair pair = new TermTypePair(leadTermForm, type);
        
        if(term2typeCache != null)
          term2typeCache.put(term, pair);
        
        return pair;
      }
    }
    return null;
  }

  /**
   * The result has the same length and order as the input, with null where a lead or its type was
   * not found. One fresh enum is repositioned for each item.
   */
  public List<String> getLeadTermType(List<String> leadTerms) throws StorageException
  {
    List<String> types = new ArrayList<String>(leadTerms.size());
    String typeName = null;

    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

      for (String leadTerm : leadTerms)
      {
        typeName = null;
        if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
        {
          Bits liveDocs = MultiFields.getLiveDocs(reader);
          DocsEnum docsEnum = null;
          DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

          int docId;
          if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
          {
            Document d = reader.document(docId);
            typeName = getLeadTermType_fromDocument(d);
          }
          else
            log.warn("no type in leadterm mapping for \"" + leadTerm + "\"");
        }
        else
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        types.add(typeName);
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
      
    return types;
  }

  /**
   * Returns an empty TermInfo, not null, when no live group is led by this form.
   */
  public TermInfo getLeadTermInfo(String leadTerm) throws StorageException
  {
    TermInfo termInfo = new TermInfo();
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          termInfo = getLeadTermInfo(d, docId);
        }
        else
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      else
        log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");

      return termInfo;
    }
    catch (IOException e)
    {
      throw new StorageException(e);
    }
  }

  /**
   * Returns null both when no live group is led by this form and when the group has no stored
   * type; each case logs a warning.
   */
  public String getLeadTermType(String leadTerm) throws StorageException
  {
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          String typeName = getLeadTermType_fromDocument(d);
          if (typeName != null)
            return typeName;
          log.warn("no type in leadterm mapping for \"" + leadTerm + "\"");
        }
        else
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      else
        log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");

      return null;
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Returns the group's total occurrence count. It returns -1 when the lead is absent, and the
   * stored-field helper also gives -1 when the field is missing.
   */
  public int getLeadTermGroupNboccs(String leadTerm) throws StorageException
  {
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          return getNbOcc_fromDocument(d) ;
        }
        else
          log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      else
        log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      return -1;
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Package-private builder. A document without a stored lead gives an empty TermInfo; otherwise
   * it fills counts, which are -1 where a field is missing, and the follow forms with the lead
   * excluded.
   */
  TermInfo getLeadTermInfo(Document d, int docId) throws IOException
  {
    String leadTerm = d.get("leadterm");
    if (leadTerm == null)
      return new TermInfo();
    String leadTermType = d.get("leadtermType");

    List<String> followTerms = getFollowTerms(leadTerm, docId);

    String followTermType = null;
      
    Terms lt = reader.getTermVector(docId, "type");
    if(lt != null)
    {
      TermsEnum typeEnum = lt.iterator(null);
      BytesRef typeForm;
      if ((typeForm = typeEnum.next()) != null)
        followTermType = typeForm.utf8ToString();
    }

    // Group count, the lead's own count and the document count come from separate stored fields,
    // so the lead's own count can be lower than the group's.
    int nbOccTermGroup = getNbOcc_fromDocument(d);
    int nbOccLeadTerm = getLeadTermOwnNbOcc_fromDocument(d);
    int nbDocsTermGroup = getNbDocs_fromDocument(d);

    TermInfo termInfo = new TermInfo(leadTerm, leadTermType, nbDocsTermGroup, nbOccTermGroup);
    termInfo.setTermFreq_LeadTerm(nbOccLeadTerm);
    termInfo.setFollowTerms(followTerms);
    return termInfo;
  }

  /**
   * Same lookup as getLeadTermGroupNboccs but reads the lead's own count; -1 means not found or
   * not stored.
   */
  public int getLeadTermOwnNboccs(String leadTerm) throws StorageException
  {
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          return getLeadTermOwnNbOcc_fromDocument(d);
        }
        else
          log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      else
        log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      return -1;
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Searches the "term" field, so the form may be a lead or a follow. The result is the lead type
   * of the first live group holding it, not the follow's own type, and null when no group holds
   * it.
   */
  public String getTermType(String termForm) throws StorageException
  {
    String stype = null;
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byFollow();
      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(termForm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);

          stype = getLeadTermType_fromDocument(d);
        }
      }
      return stype;
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Returns null when the form is its own lead, that is, when it is not a follow. Otherwise it
   * gives the follow's type in the first matching group, as getFollowTermsWithType gives it.
   */
  public String getFollowTermType(String termForm) throws StorageException
  {
    String stype = null;
    try
    {
      // A form that resolves to itself is treated as a lead and answered before any seek.
      String leadform = getLeadTerm(termForm);
      if (leadform.equals(termForm))
        return null;

      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byFollow();

      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(termForm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        // Only the first live group holding the form is inspected; its lead type replaces
        // "Unknown" follow types inside getFollowTermsWithType.
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          String leadType = getLeadTermType_fromDocument(reader.document(docId));
          // The loop does not stop at a match, so when the form occurs at several positions the
          // last one visited sets the type.
          for (TermTypePair follow : getFollowTermsWithType(leadform, leadType, docId))
            if (follow.getTerm().equals(termForm))
              stype = follow.getType();
        }
      }
      return stype;
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Resolves a form to its lead. It checks the follows set, then the cache, then the index, and
   * caches the answer when the cache branch is active.
   */
  public String getLeadTerm(String followTerm) throws StorageException
  {
    // When the full set is loaded, a form missing from it cannot be a follow, so it is returned
    // unchanged without touching the index.
    if ((follows != null) && !follows.contains(followTerm))
      return followTerm;

    if ((mapFollow2Lead != null) && mapFollow2Lead.containsKey(followTerm))
      return mapFollow2Lead.get(followTerm);

    TermsEnum followTermEnum = getLeadFollowMapTermsEnum_byFollow();

    // Without a "term" field the form is its own lead, and this answer is not cached.
    if (followTermEnum == null)
      return followTerm;

    try
    {
      if (followTermEnum.seekExact(new BytesRef(followTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum followDocs = followTermEnum.docs(liveDocs, docsEnum);

        int docId;
        // Walks every live group holding the form and skips the group it leads itself. Example:
        // "cars" appears in its own group and in the group led by "car", so the loop returns
        // "car".
        while ((docId = followDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          String sLeadForm = getLeadTermForm_fromDocument(d);
          if (!sLeadForm.equals(followTerm))
          {
            if (mapFollow2Lead != null)
              mapFollow2Lead.put(followTerm, sLeadForm);

            return sLeadForm;
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }

    // A form found only in its own group, or not found at all, is cached as mapping to itself, so
    // repeat calls skip the index.
    if (mapFollow2Lead != null)
      mapFollow2Lead.put(followTerm, followTerm);

    return followTerm;
  }




  /**
   * Seeks with the shared lead enum and creates it when it is missing. If several live documents
   * carry the same lead, the list from the last one is returned; otherwise the result is an empty
   * list.
   */
  public List<String> getFollowTerms(String leadTerm) throws StorageException
  {
    List<String> followTermsList = null;
    try
    {
      if (leadFollowMapTermsEnum_byLead == null)
        leadFollowMapTermsEnum_byLead = getLeadFollowMapTermsEnum_byLead();

      if ((leadFollowMapTermsEnum_byLead != null) && leadFollowMapTermsEnum_byLead.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadFollowMapTermsEnum_byLead.docs(liveDocs, docsEnum);

        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          followTermsList = getFollowTerms(leadTerm, docId);
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return (followTermsList == null) ? Collections.<String>emptyList() : followTermsList;
  }

  /**
   * A term vector lists each distinct form once in byte order, so the follows come out sorted and
   * the lead form is removed. A document without a "term" vector gives an empty list.
   */
  private List<String> getFollowTerms(String leadTerm, int docId) throws IOException
  {
    List<String> followTermsList = null;
    Terms lt = reader.getTermVector(docId, "term");
    if(lt != null)
    {
      TermsEnum follows = lt.iterator(null);
      BytesRef followForm;
      while ((followForm = follows.next()) != null)
      {
        String followTermForm = followForm.utf8ToString();
        if (!followTermForm.equals(leadTerm))
        {
          if (followTermsList == null)
            followTermsList = new ArrayList<String>();
          followTermsList.add(followTermForm);
        }
      }
    }

    return (followTermsList == null) ? Collections.<String>emptyList() : followTermsList;
  }
  
  /**
   * Each distinct type appears once, in byte order, so the list does not line up one-to-one with
   * getFollowTerms. Example: follows typed Product, Product and Unknown give [Product, Unknown].
   */
  private List<String> getFollowTypes(String leadTerm, int docId) throws IOException
  {
    List<String> followTermsList = null;
    Terms lt = reader.getTermVector(docId, "type");
    if(lt != null)
    {
      TermsEnum follows = lt.iterator(null);
      BytesRef followForm;
      while ((followForm = follows.next()) != null)
      {
        String followTypeForm = followForm.utf8ToString();
        if (followTermsList == null)
          followTermsList = new ArrayList<String>();
        followTermsList.add(followTypeForm);
      }
    }

    return (followTermsList == null) ? Collections.<String>emptyList() : followTermsList;
  }

  /**
   * As with getFollowTerms(String), the last live document carrying the lead decides the list, and
   * an unknown lead gives an empty list.
   */
  public List<TermTypePair> getFollowTermsWithType(String leadTerm, String leadType) throws StorageException
  {
    List<TermTypePair> followTermsList = null;
    try
    {
      if (leadFollowMapTermsEnum_byLead == null)
        leadFollowMapTermsEnum_byLead = getLeadFollowMapTermsEnum_byLead();

      if ((leadFollowMapTermsEnum_byLead != null) && leadFollowMapTermsEnum_byLead.seekExact(new BytesRef(leadTerm)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadFollowMapTermsEnum_byLead.docs(liveDocs, docsEnum);

        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          followTermsList = getFollowTermsWithType(leadTerm, leadType, docId); 
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return (followTermsList == null) ? Collections.<TermTypePair>emptyList() : followTermsList;
  }

  /**
   * Relies on the three term vectors sharing positions: position p in "term", "type" and "nboccs"
   * describes the same form. Example: term {0:car, 1:cars, 2:auto}, type {0:Product, 1:Unknown,
   * 2:Product}, nboccs {0:5, 1:3, 2:0} with lead "car" gives only ("cars", lead type).
   */
  private List<TermTypePair> getFollowTermsWithType(String leadTerm, String leadType, int docId) throws IOException
  {
    List<TermTypePair> followTermsList = new ArrayList<TermTypePair>();
    Map<Integer, String> position2term = getPosition2Elem(leadTerm, docId, "term");
    Map<Integer, String> position2type = getPosition2Elem(leadTerm, docId, "type");
    Map<Integer, String> position2nboccs = getPosition2Elem(leadTerm, docId, "nboccs");
    
    for(Integer position : position2term.keySet())
    {
      String followTermForm = position2term.get(position);
      if (!followTermForm.equals(leadTerm))
      {
        if (followTermsList == null)
          followTermsList = new ArrayList<TermTypePair>();
        String followNboccs = position2nboccs.get(position);
        // Follows whose occurrence entry is "0" are left out of the list.
        if(followNboccs.equals("0"))
          ;
        else
        {
          String followTypeForm = position2type.get(position);
          // A follow typed "Unknown" takes on the lead's type passed in by the caller.
          if(followTypeForm.equals("Unknown"))
            followTypeForm = leadType;
          followTermsList.add(new TermTypePair(followTermForm, followTypeForm));
        }
      }
    }

    return followTermsList;
  }

  /**
   * Inverts a single document's term vector, mapping each token position to its value. Example:
   * "Product" at positions 0 and 2 yields {0:Product, 2:Product}. The vector must store positions
   * for this to work.
   */
  private Map<Integer, String> getPosition2Elem(String leadTerm, int docId, String field) throws IOException
  {
    Map<Integer,String> position2elem = new HashMap<Integer,String>();
	    
    Terms terms = reader.getTermVector(docId, field);
    if(terms != null)
    {
      TermsEnum termEnum = terms.iterator(null);
	  DocsAndPositionsEnum docsAndPositions = null;
      
      BytesRef elemForm;
	  while ((elemForm = termEnum.next()) != null)
	  {
        // The positions enum is reused from one value to the next. A term vector covers one
        // document, so a single nextDoc() reaches it.
        docsAndPositions = termEnum.docsAndPositions(null, docsAndPositions);
        docsAndPositions.nextDoc();
        // freq() is how often the current value occurs in this document, which equals the number
        // of positions to read.
        for(int i = 0; i<docsAndPositions.freq(); i++)
        {
		  int position_type = docsAndPositions.nextPosition();
		  position2elem.put(position_type, elemForm.utf8ToString());
		}
	  }
    }
    return position2elem;
  }

  
  /**
   * Starts at document 0, so every live group is visited.
   */
  public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs()
  {
    return getLeadTermTypePairs(0);
  }
  
   /**
    * Walks document ids from startIndex up to maxDoc. Deleted documents are skipped only inside
    * hasNext(), so callers must call hasNext() before each next(); an IOException yields a null
    * element.
    */
   public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs(final int startIndex)
	  {
	return new Iterator<TermTypePairWithDocIndex>()
	{
	  // Live docs are captured once when the iterator is created, and the index position lives in
	  // the anonymous class.
	  Bits liveDocs = MultiFields.getLiveDocs(reader);
	  int i = startIndex;
		  
	  public boolean hasNext()
	  {
		if (liveDocs != null)
		  while((i < reader.maxDoc()) && !liveDocs.get(i))
		    i++;

		return i < reader.maxDoc();
	  }
		  
		@Override
		public TermTypePairWithDocIndex next()
		{
		try
		{
		  Document doc = reader.document(i++);
		  String leadTerm = getLeadTermForm_fromDocument(doc);
		  String typeName = getLeadTermType_fromDocument(doc);
		  return new TermTypePairWithDocIndex(leadTerm, typeName, i);
		}
		catch (IOException e)
		{
		  return null;
		}
	  }
	  
	  @Override
	  public void remove()
	  {
	    // Removal is not supported because the reader is read-only.
	    throw new UnsupportedOperationException();
	  }
	};
  }
  
  /**
   * Returns null for a deleted document or on an IOException. The returned pair records i as its
   * document index.
   */
  public TermTypePairWithDocIndex getLeadTermTypePair(int i)
  {
    try
    {
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      if((liveDocs != null) && !liveDocs.get(i))
        return null;
    
      Document doc = reader.document(i);
      String leadTerm = getLeadTermForm_fromDocument(doc);
      String typeName = getLeadTermType_fromDocument(doc);
      return new TermTypePairWithDocIndex(leadTerm, typeName, i);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Plain holder filled by getSynoTerms, which sets its package-visible fields directly.
   */
  public static class SynoRuleMap
  {
    String leadTerm;
    String leadTermType;
    List<String> followTerms;
    List<String> followTypes;
    @Override
    public String toString()
    {
      return "SynoRuleMap [leadTerm=" + leadTerm + ", leadTermType="
          + leadTermType + ", followTerms=" + followTerms + ", followTypes="
          + followTypes + "]";
    }
    public String getLeadTerm()
    {
      return leadTerm;
    }
    public void setLeadTerm(String leadTerm)
    {
      this.leadTerm = leadTerm;
    }
    public String getLeadTermType()
    {
      return leadTermType;
    }
    public void setLeadTermType(String leadTermType)
    {
      this.leadTermType = leadTermType;
    }
    public List<String> getFollowTerms()
    {
      return followTerms;
    }
    public void setFollowTerms(List<String> followTerms)
    {
      this.followTerms = followTerms;
    }
    public List<String> getFollowTypes()
    {
      return followTypes;
    }
    public void setFollowTypes(List<String> followTypes)
    {
      this.followTypes = followTypes;
    }
  }
  
  /**
   * Narrows in two steps. The indexed "nboccs" value "0" picks groups in which some form has zero
   * occurrences, and the stored group count "0" keeps only groups where every count is zero.
   * Follow types come from getFollowTypes, so they are distinct and sorted.
   */
  public List<SynoRuleMap> getSynoTerms() throws StorageException
  {
    List<SynoRuleMap> triples = new ArrayList<SynoRuleMap>();
    TermsEnum termsEnum = getTermsEnum(getIndexFields(), "nboccs");
    
    try
    {
      // Seeks the literal value "0" among the indexed "nboccs" values.
      if ((termsEnum != null) && termsEnum.seekExact(new BytesRef("0")))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = termsEnum.docs(liveDocs, docsEnum);

        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          String leadTermNbOccs = d.get("leadtermNboccs");
          
          if(leadTermNbOccs.equals("0"))
          {
            String typeName = getLeadTermType_fromDocument(d);
            String leadTermForm = getLeadTermForm_fromDocument(d);
            SynoRuleMap triple = new SynoRuleMap();
            triple.leadTerm = leadTermForm;
            triple.leadTermType = typeName;
            triple.followTerms = getFollowTerms(leadTermForm, docId);
            triple.followTypes = getFollowTypes(leadTermForm, docId);

            triples.add(triple);
          }
        }
      }
      return triples;
    }
    catch (IOException e)
    {
      throw new StorageException(e);
    }
  }
  
  

  /**
   * Returns the forms of all live groups whose stored lead type equals typeName, in document-id
   * order, or an empty list.
   */
  public List<String> getLeadTermsByType(String typeName) throws StorageException
  {
    List<String> leadTerms = null;
    try
    {
      TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
      if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(typeName)))
      {
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document d = reader.document(docId);
          String leadTermForm = getLeadTermForm_fromDocument(d);
          if (leadTerms == null)
            leadTerms = new ArrayList<String>();

          leadTerms.add(leadTermForm);
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return (leadTerms == null) ? Collections.<String>emptyList() : leadTerms;
  }

  /**
   * Counts are summed per type, so a type listed twice counts twice. Example: ["Person", "Person"]
   * with 3 Person groups returns 6. Types absent from the index add nothing.
   */
  public long getNbLeadTermsHavingType(List<String> typeNames) throws StorageException
  {
    log.info("starting getNbLeadTermsHavingType with " + typeNames);
    long result = 0;
	try
	{
	  TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
	  for (String typeName : typeNames)
	    if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(typeName)))
	    {
	      Bits liveDocs = MultiFields.getLiveDocs(reader);
	      DocsEnum docsEnum = null;
		  DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);

		  while ((mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
			result++;
		}
	}
	catch (IOException e)
	{
	  throw new StorageException("error ... ");
	}
	log.info("getNbLeadTermsHavingType completed. returns: " + result);
	return result;
  }

  /**
   * Groups with fewer than minNbDoc documents are skipped. Example: minNbDoc 3 over groups with 2,
   * 3 and 7 documents counts 2. A missing document count reads as -1 and passes only when minNbDoc
   * is -1 or lower.
   */
  public long getNbLeadTermsHavingType(List<String> typeNames, int minNbDoc) throws StorageException
  {
    log.info("starting getNbLeadTermsHavingType with " + typeNames);
    long result = 0;
	try
	{
	  TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
	  for (String typeName : typeNames)
	    if ((leadTermsEnum != null) && leadTermsEnum.seekExact(new BytesRef(typeName)))
	    {
	      Bits liveDocs = MultiFields.getLiveDocs(reader);
	      DocsEnum docsEnum = null;
		  DocsEnum mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
		  int docId = -1;
			  
		  while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
		  {
		    Document doc = reader.document(docId);
		    int nbDoc = getNbDocs_fromDocument(doc);
		    if(nbDoc < minNbDoc)
		      continue;
		    result++;
		  }
		}
	}
	catch (IOException e)
	{
	  throw new StorageException("error ... ");
	}
	log.info("getNbLeadTermsHavingType completed. returns: " + result);
	return result;
  }

  
  /**
   * Iterates lead forms in byte order over its own enum. hasNext() advances that enum, so it must
   * be called exactly once before each next(), and a second call skips a lead. remove() does
   * nothing.
   */
  public Iterator<String> getLeadTerms()
  {
	final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();

	Iterator<String> termIter = new Iterator<String>()
	{
	  @Override
	  public boolean hasNext()
	  {
	    boolean hasNext = false;
	    try
		{
		  // A null enum, when the index has no lead field, reports no elements; an IOException is
		  // printed and also ends the iteration.
		  hasNext = (leadTermsEnum != null) && (leadTermsEnum.next() != null);
		}
		catch (IOException e)
		{
		  e.printStackTrace();
		}
		return hasNext;
	  }
		
	  @Override
	  public String next()
	  {
	    String term = null;
	    try
		{
		  term = leadTermsEnum.term().utf8ToString();
		}
		catch (IOException e)
		{
		  e.printStackTrace();
		}
		return term;
	  }

	  @Override
	  public void remove()
	  {
	  }
	};
	return termIter;
  }
  
  /**
   * Groups by type the leads whose group count reaches the threshold, together with their follows.
   * Example: threshold 10 and lead "car" (Product, group 12, own 8) with follow "cars" (Unknown,
   * 4) give Product: [car, cars].
   */
  public HashMap<String, ArrayList<String>> getLeadFollowsNbOccsThreshold(int nbOccsThreshold) throws StorageException
  {
    HashMap<String, ArrayList<String>> lTypeLeadFollowTerms = new HashMap<String, ArrayList<String>>();
    Iterator<String> itLeadTerm = getLeadTerms();
    while(itLeadTerm.hasNext())
    {
      String leadterm = itLeadTerm.next();
      // Each of these lookups creates its own enum, so the iterator's position is not disturbed. A
      // missing lead gives -1, which still passes a threshold of -1 or lower.
      int nboccs = getLeadTermGroupNboccs(leadterm);
      if(nboccs >= nbOccsThreshold)
      {
        String leadType = getLeadTermType(leadterm);
        int ownNboccs = getLeadTermOwnNboccs(leadterm);
        // A lead is listed only when its own count is positive; a lead that occurs only through
        // its follows is left out, and a missing count of -1 also excludes it.
        if (ownNboccs > 0)
          addTypeLeadFollowTerms(lTypeLeadFollowTerms, leadterm, leadType);

        List<TermTypePair> follows = getFollowTermsWithType(leadterm, leadType);
        for(TermTypePair follow : follows)
          addTypeLeadFollowTerms(lTypeLeadFollowTerms, follow.getTerm(), follow.getType());
      }
    }

    return lTypeLeadFollowTerms;
  }
  
  /**
   * Appends the term to the list kept for its type and creates the list on first use; a null type
   * is a valid HashMap key.
   */
  private void addTypeLeadFollowTerms(HashMap<String, ArrayList<String>> lTypeLeadFollowTerms, String term, String typeName)
  {
    ArrayList<String> current = null;
    if(lTypeLeadFollowTerms.containsKey(typeName))
      current = lTypeLeadFollowTerms.get(typeName);
    else
    {
      current = new ArrayList<String>();
      lTypeLeadFollowTerms.put(typeName, current);
    }
    current.add(term);
  }
  
  /**
   * Follows are mapped to leads in lead byte order, so a follow present in several qualifying
   * groups ends up with the last of those leads.
   */
  public HashMap<String, String> getFollowsToLeadMap(int nbOccsThreshold) throws StorageException
  {
    HashMap<String, String> mapFollowToLead = new HashMap<String, String>();
    Iterator<String> itLeadTerm = getLeadTerms();
    while(itLeadTerm.hasNext())
    {
      String leadterm = itLeadTerm.next();
      int nboccs = getLeadTermGroupNboccs(leadterm);
      if(nboccs >= nbOccsThreshold)
      {
        List<String> lfollows = getFollowTerms(leadterm);
        for(String follow : lfollows)
          mapFollowToLead.put(follow, leadterm);
      }
    }
    return mapFollowToLead;
  }
  
  /**
   * Leads typed "Unknown" are left out, so the map holds only leads with a known type.
   */
  public HashMap<String, String> getLeadToTypeMap(int nbOccsThreshold) throws StorageException
  {
    HashMap<String, String> mapLeadToType = new HashMap<String, String>();
    Iterator<String> itLeadTerm = getLeadTerms();
    while(itLeadTerm.hasNext())
    {
      String leadterm = itLeadTerm.next();
      int nboccs = getLeadTermGroupNboccs(leadterm);
      if(nboccs >= nbOccsThreshold)
      {
        String typeName = getLeadTermType(leadterm);
        if(!typeName.equals("Unknown"))
          mapLeadToType.put(leadterm, typeName);
      }
    }
    return mapLeadToType;
  }

  /**
   * Shared enum. Every method that seeks it moves its position, and open() sets it while
   * getFollowTerms(String) and getFollowTermsWithType(String, String) create it when it is null.
   */
  TermsEnum leadFollowMapTermsEnum_byLead;

  /**
   * Each call returns a new enum over the "term" field, positioned before the first term.
   */
  TermsEnum getLeadFollowMapTermsEnum_byFollow()
  {
    return getLeadFollowMapTermsEnum("term");
  }

  /**
   * Each call returns a new enum over the "leadterm" field; only the field above is shared.
   */
  TermsEnum getLeadFollowMapTermsEnum_byLead()
  {
    return getLeadFollowMapTermsEnum("leadterm");
  }

  /**
   * Each call returns a new enum over the "leadtermType" field, used for the lookups by type.
   */
  TermsEnum getLeadFollowMapTermsEnum_byLeadTermType()
  {
    return getLeadFollowMapTermsEnum("leadtermType");
  }

  private TermsEnum getLeadFollowMapTermsEnum(String field)
  {
    return getTermsEnum(getIndexFields(), field);
  }
  
  /**
   * Returns null when there are no fields, when the field is absent or on an IOException, which is
   * printed.
   */
  private TermsEnum getTermsEnum(Fields fields, String field)
  {
    if(fields == null)
	  return null;
	
    try
    {
      Terms terms = fields.terms(field);

      if (terms == null)
        return null;
	
      return terms.iterator(null);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Example: "red car" with type "Product" becomes *red\ car* AND leadtermType:Product, searched
   * against the default lead field. A null or empty type adds no type clause, and at most
   * 10,000,000 hits are read.
   */
  public List<TermTypePair> getLeadTermsWhichContainString(String substring, String typeName) throws StorageException
  {
    // spaces are escaped, so that a multi-word substring stays one wildcard term
    String queryString = "*" + escapeQueryText(substring).replace(" ", "\\ ") + "*";
    if (typeName != null && !typeName.isEmpty())
      queryString += " AND leadtermType:" + escapeQueryText(typeName);

    try
    {
      Query query = parseQueryString(queryString);
      return getQueryResult(query, 10000000);
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    catch (ParseException e)
    {
      throw new StorageException(e);
    }
  }

  /**
   * Special characters in the descriptor text are escaped first and spaces afterwards. Unlike
   * getLeadTermsWhichContainString, a ParseException reaches the caller unwrapped.
   */
  public List<TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException, ParseException
  {
    String queryString = makePrefixQueryFromWildCardDescriptor(wildcardDescriptor).replace(" ", "\\ ");

    if (typeName != null && !typeName.isEmpty())
      queryString += " AND leadtermType:" + escapeQueryText(typeName);

    try
    {
      Query query = parseQueryString(queryString);
      return getQueryResult(query, 10000000);
    }
    catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }
  
 
  /**
   * At or below this many live groups, candidates are sorted as a whole list; above it, a skip
   * list keeps only the ones up to the requested page.
   */
  public int MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT = 250;
  
  /**
   * Cache name passed to InfoCacheManager together with the storage path.
   */
  public static String getTopMostFreqCacheName = "getTopMostFreq";
  
  /**
   * Unfiltered results are cached per storage path under getTopMostFreqCacheName; a filtered list is
   * neither looked up nor stored, as the cache key cannot hold the filter. In-category flags are added
   * to every returned page, whether cached or freshly built. Only SearchKind.TERM is accepted, and
   * sorting by category or rule is rejected.
   */
  public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException
  {
    PagedResult<TermInfo> pagedResult = null;
    // The manager is opened only after the search kind is accepted. It is closed on the cache-hit
    // return, on the rejected sort kind, on an IOException while scanning and at the normal end.
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);

    if(config.getSearchKind() != TopMostFreqConfig.SearchKind.TERM)
      throw new UnsupportedOperationException("Require: SearchKind.TERM");
    inCategoryFlagManager.open();

    @SuppressWarnings("rawtypes")
	InfoCacheManager<TermInfo> termInfoCacheManager = new InfoCacheManager<TermInfo>(parent.getStoragePath(), getTopMostFreqCacheName);
    
    // Cached pages do not keep their flags, so the flags are added again on each hit.
    if ((filter == null) && (pagedResult = termInfoCacheManager.getCachedPage(config, maxPerPage, pageNum)) != null)
    {      
      for (TermInfo termInfo : pagedResult.getList())
      {
    	inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      }
	  inCategoryFlagManager.close();

      return pagedResult;
    }

    boolean doSort = true;
    Comparator<TermInfo> comparator = null;
    // Picks the comparator from the sort kind; any other kind turns sorting off and leaves the
    // comparator null.
    switch (config.getSortKind()) {
      case BY_GLOBAL_FREQ:
        comparator = TermInfo.TermFreqComparator;
        break;
  
      case BY_DOC_FREQ:
        comparator = TermInfo.DocFreqComparator;
        break;
  
      case BY_CONCEPT:
        comparator = TermInfo.ConceptComparator;
        break;
  
      case BY_TYPE:
        comparator = TermInfo.TypeComparator;
        break;
        
      case BY_IN_CATEGORY_OR_RULE:
        inCategoryFlagManager.close();
        throw new UnsupportedOperationException();
        
      default:
        doSort = false;
        break;
    }
  
    // DESCENDING reverses the comparator. NONE turns sorting off and then falls through to the
    // empty default.
    switch (config.getSortOrder()) {
      case DESCENDING:
        comparator = Collections.reverseOrder(comparator);
        break;
  
      case NONE:
        doSort = false;
  
      default:
        // no-op
    }
  
    boolean doInMemorySort = false;
    ConcurrentSkipListSet<TermInfo> topTerms = null;
  
    // The choice between a full sort and a skip list is made from the live document count, before
    // any filter applies.
    if (doSort)
    {
      int numberOfLeadTerms = getNbLiveDocs();
      if(numberOfLeadTerms > MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT)
        topTerms = new ConcurrentSkipListSet<TermInfo>(comparator);
      else
        doInMemorySort = true;
    }
  
    // An empty type list in the config means every type is accepted.
    Set<String> validTypes = null;
    if (!config.getTypes().isEmpty())
      validTypes = new HashSet<String>(config.getTypes());
    
    List<TermInfo> result = new ArrayList<TermInfo>();
    List<TermInfo> unsorted = new ArrayList<TermInfo>();
    int count = 0;
    int total = 0;
    try
    {
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      // Walks every document id and skips deleted documents; a null liveDocs means none are
      // deleted.
      for (int docId = 0; docId < reader.maxDoc(); docId++)
      {
        if ((liveDocs == null) || liveDocs.get(docId))
        {
          Document doc = reader.document(docId);
          String form = getLeadTermForm_fromDocument(doc);
          
          if ((filter != null) && !filter.isValid(form))
          continue;
          
          String type = getLeadTermType_fromDocument(doc);          
          if ((validTypes == null) || validTypes.contains(type))
          {
            long nbOcc = getNbOcc_fromDocument(doc);
            int nbDoc = getNbDocs_fromDocument(doc);
            
            if (!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config))
              continue;
            TermInfo termInfo = new TermInfo(form, type, nbDoc, nbOcc);

            if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
              inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);

            
            // Follow forms are attached to each candidate before paging, so items later dropped
            // also pay for this term-vector read.
            List<String> followTerms = getFollowTerms(form, docId);
            termInfo.setFollowTerms(followTerms);
  
            // Pages are 1-based. With maxPerPage 20 and pageNum 3, the first 60 candidates are
            // kept and the page shows items 41 to 60. Unsorted, later items are only counted. With
            // the skip list, each later candidate replaces the lowest kept one when it ranks
            // higher.
            if (count >= maxPerPage * pageNum)
            {
              // Without sorting, candidates past the requested page are only counted.
              if (!doSort)
              {
                total++;
                continue;
              }
              
              // The full in-memory sort keeps every candidate; the page is cut out after sorting.
              if(doInMemorySort)
                unsorted.add(termInfo);
              else
              {
                // last() is the lowest-ranked kept entry. A new candidate that sorts before it
                // takes its place, so the set stays at maxPerPage * pageNum entries.
                TermInfo lowestConcept = topTerms.last();
                if (comparator.compare(lowestConcept, termInfo) > 0)
                {
                  topTerms.remove(lowestConcept);
                  topTerms.add(termInfo);
                  count++;
                }
              }
            }
            else
            {  
              if (doSort)
              {
                if(doInMemorySort)
                  unsorted.add(termInfo);
                else
                  topTerms.add(termInfo);
              }
              else
              {
                // Without sorting, only candidates inside the requested page are kept, so the list
                // already is the page.
                if (count >= maxPerPage * (pageNum - 1))
                  unsorted.add(termInfo);
              }
              count++;
            }
            // total counts every candidate that passes the filters, kept or not, so the page count
            // covers all matches.
            total++;
          }
        }
      }
    }
    catch (IOException e)
    {
      inCategoryFlagManager.close();
      throw new StorageException("error while computing top most frequent concepts");
    }

	// Sorting happens once, after the scan, and only for the full in-memory case.
	if (doSort && doInMemorySort) 
      Collections.sort(unsorted, comparator);
            
    int i = 0;  
    // The skip list is iterated in comparator order and holds at most maxPerPage * pageNum
    // entries, so it needs no break. The full sorted list needs the break below, and the unsorted
    // list already holds just the page.
    for (TermInfo termInfo : doSort ? (doInMemorySort ? unsorted : topTerms) : unsorted)
    {
      i++;
      // In sorted modes, entries belonging to earlier pages are skipped.
      if (doSort && i <= maxPerPage * (pageNum - 1))
        continue;
      
      if (i > maxPerPage * pageNum && doInMemorySort) break;

      // Flags are added only to the items returned, apart from the category sort kind, which is
      // rejected above.
      if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
        inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      
      result.add(termInfo);
    }
    
	// Closed before the result is built and cached.
	inCategoryFlagManager.close();

    // Page count example: total 45 with maxPerPage 20 gives (45 + 19) / 20 = 3. maxPerPage must be
    // non-zero whenever any term matches.
    pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum, ((total == 0) ? 0 : (total + maxPerPage - 1) / maxPerPage));
    pagedResult.setList(result);

    termInfoCacheManager.updateCache(pagedResult);  

    return pagedResult;
  }

  /**
   * Same output as getTopMostFreq, but it walks the "leadterm" field in byte order and reads the
   * first live document of each lead. It neither reads nor updates the page cache, and unsorted
   * results come in lead byte order.
   */
  public PagedResult<TermInfo> getTopMostFreq_V2(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException
  {
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);

    if(config.getSearchKind() != TopMostFreqConfig.SearchKind.TERM)
      throw new UnsupportedOperationException("Require: SearchKind.TERM");
  
    boolean doSort = true;
    Comparator<TermInfo> comparator = null;
    switch (config.getSortKind()) {
      case BY_GLOBAL_FREQ:
        comparator = TermInfo.TermFreqComparator;
        break;
  
      case BY_DOC_FREQ:
        comparator = TermInfo.DocFreqComparator;
        break;
  
      case BY_CONCEPT:
        comparator = TermInfo.ConceptComparator;
        break;
  
      case BY_TYPE:
        comparator = TermInfo.TypeComparator;
        break;
  
      case BY_IN_CATEGORY_OR_RULE:
        throw new UnsupportedOperationException();
        
      default:
        doSort = false;
        break;
    }
  
    switch (config.getSortOrder())
    {
      case DESCENDING:
        comparator = Collections.reverseOrder(comparator);
        break;
  
      case NONE:
        doSort = false;
  
      default:
        // no-op
    }
  
    boolean doInMemorySort = false;
    ConcurrentSkipListSet<TermInfo> topTerms = null;
    if (doSort)
    {
      int numberOfLeadTerms = getNbLiveDocs();
      if (numberOfLeadTerms > MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT)
        topTerms = new ConcurrentSkipListSet<TermInfo>(comparator);
      else
        doInMemorySort = true;
    }
  
    Set<String> validTypes = null;
    if (!config.getTypes().isEmpty())
      validTypes = new HashSet<String>(config.getTypes());
    
    List<TermInfo> result = new ArrayList<TermInfo>();
    List<TermInfo> unsorted = new ArrayList<TermInfo>();
    int count = 0;
    int total = 0;

    try
    {
      // An index without a lead field is reported as an error rather than as an empty page.
      Terms terms = indexFields.terms("leadterm");
      if (terms == null)
        throw new StorageException("error while computing top most frequent concepts (terms is null)");

      TermsEnum currentTermEnum = null;
      currentTermEnum = terms.iterator(currentTermEnum);
      while (currentTermEnum.next() != null)
      {
        String form = currentTermEnum.term().utf8ToString();
        if ((filter != null) && !filter.isValid(form))
          continue;

        // Live docs are fetched again for each lead term.
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        DocsEnum docsEnum = null;
        DocsEnum mappingDocs = currentTermEnum.docs(liveDocs, docsEnum);
        int docId;
        // A lead with no live document is skipped and does not count toward total.
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Document doc = reader.document(docId);
          if ((filter != null) && !filter.isValid(form))
          continue;
          
          String type = getLeadTermType_fromDocument(doc);
          if ((validTypes != null) && !validTypes.contains(type)) 
            continue;

          long nbOcc = getNbOcc_fromDocument(doc);
          int nbDoc = getNbDocs_fromDocument(doc);
          if (!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config))
            continue;
          
          TermInfo termInfo = new TermInfo(form, type, nbDoc, nbOcc);          
          if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
        	inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);

          List<String> followTerms = getFollowTerms(form, docId);
          termInfo.setFollowTerms(followTerms);
          
          // Same page-window rules as getTopMostFreq: candidates past the page are only counted
          // when unsorted, kept for a full sort, or swapped into the skip list.
          if (count >= maxPerPage * pageNum)
          {
            if (!doSort)
            {
              total++;
              continue;
            }
            
              if(doInMemorySort)
                unsorted.add(termInfo);
              else
              {
                TermInfo lowestConcept = topTerms.last();
                if (comparator.compare(lowestConcept, termInfo) > 0)
                {
                  topTerms.remove(lowestConcept);
                  topTerms.add(termInfo);
                  count++;
                }
              }
          }
          else
          {
            if (doSort)
            {
              if(doInMemorySort)
                unsorted.add(termInfo);
              else
                topTerms.add(termInfo);
            }
            else
            {
              if (count >= maxPerPage * (pageNum - 1))
                unsorted.add(termInfo);
            }
            count++;
          }
          total++;
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error while computing top most frequent concepts");
    }

  	if (doSort && doInMemorySort) 
      Collections.sort(unsorted, comparator);
            
    int i = 0;  
    // The skip list stays bounded by the page end, the full sorted list is cut off by the break,
    // and the unsorted list already is the page.
    for (TermInfo termInfo : doSort ? (doInMemorySort ? unsorted : topTerms) : unsorted)
    {
      i++;
      if (doSort && i <= maxPerPage * (pageNum - 1))
          continue;
      
      if (i > maxPerPage * pageNum && doInMemorySort) break;
      log.debug("Set in descriptor/in catgroy rule information");

      if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
        inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      
      result.add(termInfo);
    }

    inCategoryFlagManager.close();
    
    // Page count is total divided by maxPerPage, rounded up, and 0 when nothing matched.
    PagedResult<TermInfo> pagedresult = new PagedResult<TermInfo>(total, maxPerPage, pageNum, ((total == 0) ? 0 : (total + maxPerPage - 1) / maxPerPage));
    pagedresult.setList(result);
    return pagedresult;
  }

  /**
   * Always collects every candidate into one list and sorts it fully: no skip list and no page
   * cache. It reads the lead form and type straight from the stored fields.
   */
  public PagedResult<TermInfo> getTopMostFreq_InMemory(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException
  {
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);

    if(config.getSearchKind() != TopMostFreqConfig.SearchKind.TERM)
      throw new UnsupportedOperationException("Require: SearchKind.TERM");

    config.getMinNbD();

    boolean doSort = true;
    Comparator<TermInfo> comparator = null;
    switch (config.getSortKind()) {
      case BY_GLOBAL_FREQ:
        comparator = TermInfo.TermFreqComparator;
        break;
  
      case BY_DOC_FREQ:
        comparator = TermInfo.DocFreqComparator;
        break;
  
      case BY_CONCEPT:
        comparator = TermInfo.ConceptComparator;
        break;
  
      case BY_TYPE:
        comparator = TermInfo.TypeComparator;
        break;
  
      case BY_IN_CATEGORY_OR_RULE:
        throw new UnsupportedOperationException();
        
      default:
        doSort = false;
        break;
    }
  
    switch (config.getSortOrder())
    {
      case DESCENDING:
        comparator = Collections.reverseOrder(comparator);
        break;
  
      case NONE:
        doSort = false;
  
      default:
        // no-op
    }
  
    Set<String> validTypes = null;
    if (!config.getTypes().isEmpty())
      validTypes = new HashSet<String>(config.getTypes());

    List<TermInfo> result = new ArrayList<TermInfo>();
    // Exactly one of these two lists is created, chosen by doSort.
    List<TermInfo> unsorted = doSort ? null : new ArrayList<TermInfo>();
    List<TermInfo> tosort = doSort ? new ArrayList<TermInfo>() : null;
    int count = 0;
    int total = 0;
    try
    {
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      for (int docId = 0; docId < reader.maxDoc(); docId++)
      {
        if ((liveDocs == null) || liveDocs.get(docId))
        {
          Document doc = reader.document(docId);
          String form = doc.get("leadterm");

          if ((filter != null) && !filter.isValid(form))
            continue;

          String type = doc.get("leadtermType");
          if ((validTypes == null) || validTypes.contains(type))
          {
            long nbOcc = getNbOcc_fromDocument(doc);
            int nbDoc = getNbDocs_fromDocument(doc);

            if (!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config))
              continue;
            TermInfo termInfo = new TermInfo(form, type, nbDoc, nbOcc);

            if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
              throw new UnsupportedOperationException();

            List<String> followTerms = getFollowTerms(form, docId);
            termInfo.setFollowTerms(followTerms);

            if (count >= maxPerPage * pageNum)
            {
              if (!doSort)
              {
                total++;
                continue;
              }

              // When sorting, candidates past the page are kept too, because their rank is known
              // only after the sort.
              tosort.add(termInfo);
            }
            else
            {
              if (doSort)
                tosort.add(termInfo);
              else
              {
                if (count >= maxPerPage * (pageNum - 1))
                  unsorted.add(termInfo);
              }
              count++;
            }
            total++;
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new StorageException("error while computing top most frequent concepts");
    }

    if (doSort)
      Collections.sort(tosort, comparator);

    int i = 0;
    for (TermInfo termInfo : doSort ? tosort : unsorted)
    {
      // Stops once a full page is collected. Example: maxPerPage 10, pageNum 2 and 35 sorted
      // candidates skip items 1 to 10, add items 11 to 20, then stop.
      if (result.size() >= maxPerPage)
        break;

      i++;
      // Only sorted mode skips earlier pages; the unsorted list holds only the window already.
      if (doSort && i <= maxPerPage * (pageNum - 1))
        continue;

      // Flags are added to each returned item, since the category sort kind is rejected earlier.
      inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      result.add(termInfo);
    }

    inCategoryFlagManager.close();

    PagedResult<TermInfo> pagedresult = new PagedResult<TermInfo>(total, maxPerPage, pageNum, ((total == 0) ? 0 : (total + maxPerPage - 1) / maxPerPage));
    pagedresult.setList(result);
    return pagedresult;
  }

  /**
   * Puts a backslash before each listed query-syntax character. Example: "c++ (x)" becomes "c\+\+
   * \(x\)". Spaces, double quotes and slashes are not handled here.
   */
  private static String escapeQueryText(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray())
    {
      if ("\\+-!():^[]{}~*?|&".indexOf(c) >= 0)
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Built on the first parse and reused by every later query on this instance.
   */
  private QueryParser leadTermFieldQueryParser = null;

  private Query parseQueryString(String queryString) throws ParseException
  {
    // Double quotes and slashes are passed to StringUtil.escape before parsing, on top of what
    // escapeQueryText already escaped.
    String escapedQueryString = StringUtil.escape(queryString, '"');
    escapedQueryString = StringUtil.escape(escapedQueryString, '/');

    // the parser is created lazily and reused, searching the lead term field by default
    if (leadTermFieldQueryParser == null)
    {
      // WhitespaceAnalyzer splits query text only on whitespace and keeps case, so a lead form
      // must match case exactly.
      leadTermFieldQueryParser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "leadterm", new WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION));
      // Leading wildcards must be allowed because the contains-search queries begin with '*'.
      leadTermFieldQueryParser.setAllowLeadingWildcard(true);
    }
    return leadTermFieldQueryParser.parse(escapedQueryString);
  }

  /**
   * Mutable form-and-type holder. The lookups put "Unknown" in its type when nothing is found.
   */
  public static class TermTypePair
  {
    String term;
    String type;
    public TermTypePair(String term, String type)
    {
      this.term = term;
      this.type = type;
    }
    
    public String getTerm()
    {
      return term;
    }

    public void setTerm(String term)
    {
      this.term = term;
    }

    public String getType()
    {
      return type;
    }

    public void setType(String type)
    {
      this.type = type;
    }

    @Override
    public String toString()
    {
      return "[term=" + term + ", type=" + type + "]";
    }
  }
  /**
   * docIndex stays -1 unless a document index is passed in; getLeadTermTypePair(int) passes the
   * document id.
   */
  public static class TermTypePairWithDocIndex extends TermTypePair
  {
    int docIndex = -1;
    public TermTypePairWithDocIndex(String term, String type, int docIndex)
    {
      super(term, type);
      this.docIndex = docIndex;
    }
	public int getDocIndex()
	{
	  return docIndex;
	}
	public void setDocIndex(int docIndex)
	{
	  this.docIndex = docIndex;
	}
  }

  /**
   * Returns up to maxResults hits in score order, each as its stored lead form and type, and an
   * empty list when nothing matches.
   */
  protected List<TermTypePair> getQueryResult(Query query, int maxResults) throws IOException
  {
    List<TermTypePair> leadTerms = null;
    // Creates the searcher over the current reader if none exists yet.
    ensureSearcher();
    
    TopDocs topDocs = searcher.search(query, maxResults);
    ScoreDoc[] hits = topDocs.scoreDocs;
    for (int i = 0; i < hits.length; i++)
    {
      ScoreDoc scoreDoc = hits[i];
      int docId = scoreDoc.doc;
      Document doc = searcher.doc(docId);
      String leadTerm = getLeadTermForm_fromDocument(doc);
      String leadTermType = getLeadTermType_fromDocument(doc);
  
      if (leadTerms == null)
        leadTerms = new ArrayList<TermTypePair>();
      leadTerms.add(new TermTypePair(leadTerm, leadTermType));
    }
    return (leadTerms == null) ? Collections.<TermTypePair>emptyList() : leadTerms;
  }

  /**
   * The searcher is built once, over whatever reader is set at that moment, and is kept until the
   * next open().
   */
  private void ensureSearcher()
  {
    if (searcher == null)
      searcher = new IndexSearcher(reader);
  }

  /**
   * Example: wildcard-free form "engine" with a star at the end gives "engine*", and with stars at
   * both ends gives "*engine*". The assert runs only when assertions are enabled.
   */
  private String makePrefixQueryFromWildCardDescriptor(DescriptorExpr wc)
  {
    assert wc.isWildCard();
      String wildCardFreeForm = wc.getWildCardFreeForm();
  
      String exp = escapeQueryText(wildCardFreeForm);
      {
        // The trailing star is appended before the leading one is prefixed; either order gives the
        // same string.
        if(wc.isWStarEND() || wc.isAStarEND())
        {
          exp += '*';
        }
        
        if(wc.isWStarSTART() || wc.isAStarSTART())
        {
          exp = '*' + exp;
        }
      }
    return exp;
  }
  
  /**
   * Null when the document has no stored lead form.
   */
  private String getLeadTermForm_fromDocument(Document doc)
  {
    return doc.get("leadterm");
  }

  /**
   * Null when the document has no stored lead type.
   */
  private String getLeadTermType_fromDocument(Document doc)
  {
    return doc.get("leadtermType");
  }

  /**
   * Gives -1 when the field is missing; a value that is not numeric makes Integer.parseInt throw
   * NumberFormatException.
   */
  private int getLeadTermOwnNbOcc_fromDocument(Document doc)
  {
      int nbOcc = -1;
      String nbOccStr = doc.get("leadtermOwnNboccs");
      if(nbOccStr != null)
        nbOcc = Integer.parseInt(nbOccStr);
    return nbOcc;
  }

  /**
   * Group occurrence count, or -1 when the field is missing; the callers read -1 as not available.
   */
  private int getNbOcc_fromDocument(Document doc)
  {
      int nbOcc = -1;
      String nbOccStr = doc.get("leadtermNboccs");
      if(nbOccStr != null)
        nbOcc = Integer.parseInt(nbOccStr);
    return nbOcc;
  }

  /**
   * Document count of the group, or -1 when the field is missing; a minimum of 0 or more therefore
   * rejects such groups.
   */
  private int getNbDocs_fromDocument(Document doc)
  {
    int nbDocs = -1;
    String nbDocsStr = doc.get("leadtermNbdocs");
    if(nbDocsStr != null)
      nbDocs = Integer.parseInt(nbDocsStr);
    return nbDocs;
  }
}
