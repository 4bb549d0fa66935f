package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.tla.TLAReader;

import java.util.Iterator;
import java.util.List;

/**
 * Reader for the extraction
 *
 */

public interface ExtractionReader
{
    /**
     * Opens the underlying storage. ExtractionReaderRAM.init opens its source reader before
     * copying and closes it afterwards. The tests reopen one reader several times after close, so
     * an implementation is expected to allow open again after close.
     */
    public void open() throws StorageException ;

    /**
     * Reports whether open has succeeded and close has not yet been called. The in-memory
     * implementation has no storage of its own and throws UnsupportedOperationException here.
     */
    public boolean isOpen() ;

    /**
     * Releases the storage opened by open. The in-memory copy keeps its loaded maps after its
     * source reader is closed, so it can still answer queries.
     */
    public void close() throws StorageException ;

    /**
     * Gives access to the TLA data behind the extraction. The in-memory implementation does not
     * provide it and throws UnsupportedOperationException.
     */
    public TLAReader getTLAReader() ;

    /**
     * Returns the type name corresponding to a lead term 
     * @param leadTerm 
     * @return the type corresponding to leadTerm, or a null value if none 
     */
    public String getLeadTermType(String leadTerm) throws StorageException ;
    
    /**
     * @param leadterms list of leadterms to match
     * @return the list of types corresponding to the leadTerms: {termType} (or null if no given lead term type found) 
     */
    public List<String> getLeadTermType(List<String> leadterms) throws StorageException ;

    /**
     * Retrieve all the lead terms (all categories)
     * 
     * @return iterator over the lead term TermInfos
     */
    public Iterator<TermInfo> getLeadTermInfos() throws StorageException ;
    
    /**
     * Retrieve all the lead terms (all categories)
     * in Iterator filtered by minimum number of occurrences and number of documents
     * 
     * @param minNbOcc the min number of occurrences of a term
     * @param minNbDoc the min number of document of term occurrence
     * @return iterator over the matching lead term TermInfos
     */
    public Iterator<TermInfo> getLeadTermInfos(int minNbOcc, int minNbDoc) throws StorageException ;

    /**
     * Retrieve lead terms of a document 
     * filtered according to termFreq >0
     * 
     * @param idoc 0-based document id
     * @return the lead terms of document id, ordered by occurrence position within the document
     */
    public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc) throws StorageException ;


    /**
     * Retrieve lead terms of a document 
     * filtered according to termFreq >0
     * 
     * @param taDocId TA document id
     * @return the lead terms of document id, ordered by occurrence position within the document
     */
    public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(long taDocId) throws StorageException ;

    /**
     * Retrieve all the follow terms (all categories)
     * @return iterator over the follow term TermInfos
     */
    public Iterator<TermInfo> getFollowTermInfos() throws StorageException ;

    /**
     * @param leadTermForm
     * @return the TermInfo associated with {leadTermForm} TermKey
     */
    public TermInfo getLeadTermInfo(String leadTermForm) throws StorageException ;

    /**
     * @param followTermForm
     * @return the TermInfo associated with {followTermForm} TermKey
     */
    public TermInfo getFollowTermInfo(String followTermForm) throws StorageException ;
    
    /**
     * @param term
     * @return lead term type or follow term type of term, null if term is not a lead term or follow term or if type is not known
     */
    public String getTermType(String term) throws StorageException ;

    /**
     * @param leadTermForm
     * @return whether the given leadTermForm is indeed a lead term
     */
    public boolean isLeadTerm(String leadTermForm) throws StorageException ;
    
    /**
     * @param typeName
     * @return whether the given typeName is the name of an actual type
     */
    public boolean isType(String typeName) throws StorageException ;

    /**
     * @param followTermForm
     * @return the mapped lead term of follow term, null if not an existing text item
     */
    public String getLeadTerm(String followTermForm) throws StorageException ;

    /**
     * Return the number of docs in which lead term or lead term group (for follow terms) occurs
     * @param leadTermForm lead term
     * @return the number of documents in which lead term or lead term group or any of its follow term occurs
     */
    public int getLeadTermNbDoc(String leadTermForm) throws StorageException ;

    /**
     * Return the total number of occurrences of a term (lead term or follow term)
     * it is like the collection frequence in Lucene 
     * @param termForm lead term
     * @return the number of occurrences of a term in its entirety, either alone or within a group
     */
    public long getLeadTermNbOcc(String termForm) throws StorageException ;

    /**
     * Return the follow terms for a given lead term
     * 
     * @param leadTerm the lead term
     * @return the follow terms for the given lead term (those having lead_term as lead term)
     */
    public List<String> getFollowTerms(String leadTerm) throws StorageException ;

    /**
     * @param followTermForm the follow term
     * @return the number of documents in which the given follow term occurs
     */
    public int getFollowTermNbDoc(String followTermForm) throws StorageException ;

    /**
     * @param leadTermForm
     * @return the number of docs in which the lead term occurs
     */
    public int getLeadtermNbDocs(String leadTermForm) throws StorageException ;

    /**
     * @param leadTerm
     * @return the number of occurrences of the lead term
     */
    public int getLeadTermOwnNbOcc(String leadTerm) throws StorageException ;

    /**
     * For a given lead term, the number of occurrences of the lead term itself
     * and of all its follow terms
     * @param leadTerm the lead term
     * @return the number of occurrences of the lead term + all the occurrences of its follow terms
     */
    public int getLeadTermGroupNbOcc(String leadTerm) throws StorageException ;

    
    /**
     * returns the number of occurrences of a term (lead or follow)
     */
    public long getTermNbOcc(String leadTermForm) throws StorageException ;
    
    /**
     * returns the number of docs of a type name
     *
     */
    public int getTypeNbDoc(String typeName) throws StorageException ;

    /**
     * returns the number of occurrences of a type name
     *
     */
    public long getTypeNbOcc(String typeName) throws StorageException ;

    /**
     * @return the set of types
     */
    public List<String> getTypes() throws StorageException ;
    
    /**
     * @return the set of lead terms of the given type
     */
    public Iterator<String> getLeadTermsByType(String type, int minLeadTermNbOcc) throws StorageException ;

    /**
     * Return the cumulated number of docs in which the lead term and any of its follow terms occur
     * @param leadTerm lead term
     * @return the cumulated number of documents in which lead term and any of its follow terms occur
     */
    public int getTermCumulNbDoc(String leadTerm) throws StorageException ;

    /**
     * @return total number of documents containing terms
     */
    public int getTermNbDoc();

    /**
     * @return the number of term keys, lead terms + follow terms + types
     */
    public long getNbTerms() throws StorageException ;
    
    /**
     * @return the number of types
     */
    public long getNbTypes() throws StorageException ;
    

    /**
     * @return the number of different lead terms
     */
    public long getNbLeadTerms() throws StorageException ;

    /**
     * @return the number of different follow terms
     */
    public long getNbFollowTerms() throws StorageException ;
    
    /**
     * @return the total number of documents containing terms/concepts
     */
    public int getLeadTermNbDoc() ;

    /**
     * @return the total number of lead term groups
     */
    public int getNbLeadFollowGroups() ;

    /**
     * Set the repository storing the extraction
     * @param storagePath
     */
    public void setStoragePath(String storagePath) throws StorageException ;
    
    /**
     * Returns the lead terms whose form matches the wildcard descriptor, each paired with its
     * type. A null typeName keeps every type; otherwise only lead terms of exactly that type are
     * returned. In the in-memory implementation, a leading or trailing star scans every lead term.
     * Any other pattern first narrows candidates through the components of the wildcard-free form,
     * then checks each with the full regex. That implementation returns an empty list rather than
     * null when nothing matches.
     */
    public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr descriptor, String typeName) throws StorageException ;

	/**
	 * @return the synonym rule maps
	 */
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException;


}
