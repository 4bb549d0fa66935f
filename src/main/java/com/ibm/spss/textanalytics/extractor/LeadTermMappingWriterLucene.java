/*
 * Builds a Lucene index with one document per lead term, holding its form, its type, three stored
 * counts and the forms, types and counts of its follower terms. Callers set a directory, or a
 * storage path and index name, and call open. They then pass LeadTermInfo objects to indexOneDoc,
 * which refills one shared Document and its Field objects and hands the follower lists to
 * per-field analyzers before each add. While the writer is open, whole indexes can be added
 * through merge, and low-count groups removed through deleteRecordsBelowNbOccsThreshold. close
 * ends the writer, and serialize returns the bytes of an in-memory index.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.AnalyzerForLeadTermMapping;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LiveIndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A LeadTermMappingWriterLucene provides access to the Lucene index used to
 * store the lead terms of an extraction and their followers terms.
 * A document in this index holds the lead term, its type, 3 multi-valued
 * fields (terms, term types and term number of occurrences for the follower terms)
 * and the stored counts of the lead term.
 */
public class LeadTermMappingWriterLucene extends StorageManagerLucene {
	
	protected static final Logger 	log = Logger.getLogger(LeadTermMappingWriterLucene.class);
	
	/**
	 * Created by open, and every indexing, merge and delete call goes through it, so all of them
	 * require open to have run first.
	 */
	protected IndexWriter 							writer     = null;
	/**
	 * These receive the follower types, forms and counts for each document in indexOneDocSetUp;
	 * open registers them as the analyzers of the type, term and nboccs fields.
	 */
	protected AnalyzerForLeadTermMapping			typeAnalyzer;
	protected AnalyzerForLeadTermMapping			termAnalyzer;
	protected AnalyzerForLeadTermMapping			nboccAnalyzer;
	
	/**
	 * One Document and its Fields are built once in open and reused for every lead term.
	 * indexOneDocSetUp overwrites their values before each add, so calls must not overlap: each
	 * add reads whatever values the last setup wrote.
	 */
	protected Document				doc;
	protected Field					fieldLeaderm;
	protected Field					fieldLeadTermType;
	protected Field					fieldLeadTermNbOccs;	
	protected Field					fieldLeadTermOwnNbOccs;
	protected Field					fieldLeadTermNbDocs;
	protected Field                fieldTerm;
	protected Field                fieldType;
	protected Field                fieldNboccs;
	protected Directory 			directory;
	/**
	 * Counted in indexOneDocSetUp, which runs before addDocument, so it also rises for a document
	 * whose add then throws.
	 */
	protected long                 nbElemIndexed;
	/**
	 * Subfolder under the storage path, used when open builds a file-system directory; change it
	 * with setIndexName before open.
	 */
	protected String 				dirName = LEADERM_MAPPING_INDEX.DIR_NAME;
	protected Map<String,Analyzer>  analyzerPerField;
	
	
	public LeadTermMappingWriterLucene() {

		directory  = null;
		nbElemIndexed = 0L;
		
		writer = null;
		
		typeAnalyzer = null;
		termAnalyzer = null;
		nboccAnalyzer = null;
		
		fieldLeaderm      = null;
		fieldLeadTermType = null;
		fieldTerm  = null;
		fieldType  = null;
		fieldNboccs= null;
		
		fieldLeadTermNbOccs = null;
		fieldLeadTermOwnNbOccs = null;
		fieldLeadTermNbDocs = null;
		
		doc = null;
		
		analyzerPerField = null;
	}
	
	public void setIndexName(String indexName) {
		this.dirName = indexName;
	}
	
	/**
	 * A directory set here is used as is by open, and it makes delete do nothing.
	 */
	public void setDirectory(Directory directory) {
		this.directory = directory;
	}
	
	public void open() throws IOException {
		open(false);
	}
	
	/**
	 * Reuses a directory set by setDirectory, otherwise picks an in-memory
	 * RAMDirectorySerializable or the dirName folder under the storage path. With bAppend false,
	 * CREATE mode replaces any index already in the directory; with true, an existing index is
	 * kept and extended.
	 */
	public void open(boolean bAppend) throws IOException {
		if (directory == null) { 
			if (isStorageInMemoryMode()) {
				directory         = new RAMDirectorySerializable();
			} else {
				directory         = FSDirectory.open(new File(getStoragePath() + File.separatorChar + dirName));
			}
		}
		// New analyzers are made on every open, so values set during an earlier session are not
		// carried over.
		typeAnalyzer     = new AnalyzerForLeadTermMapping();
		termAnalyzer 	 = new AnalyzerForLeadTermMapping();
		nboccAnalyzer  	 = new AnalyzerForLeadTermMapping();
		
		analyzerPerField = new HashMap<String,Analyzer>();
		// KeywordAnalyzer keeps the whole lead form and type as one token each, so deleteDocuments
		// can match a lead term exactly on the leadterm field.
		analyzerPerField.put("leadterm",        new KeywordAnalyzer( ));
		analyzerPerField.put("leadtermType",    new KeywordAnalyzer( ));
		analyzerPerField.put("term",            termAnalyzer);
		analyzerPerField.put("type",            typeAnalyzer);
		analyzerPerField.put("nboccs",          nboccAnalyzer);
		
		// Fields not in the map, such as the three count fields, fall back to a KeywordAnalyzer.
		PerFieldAnalyzerWrapper aWrapper =
			    new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);	
		
		IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION ,
				aWrapper);
        if (bAppend) {
        	iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        } else {
        	iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }       
        writer          = new IndexWriter(directory, iwc);       
        
        // The three follower fields keep term vectors with positions, so each document's follower
        // tokens and their positions are stored with that document.
        FieldType textFieldWithTermVector = new FieldType(TextField.TYPE_STORED);
        textFieldWithTermVector.setIndexed(true);
        textFieldWithTermVector.setStored(true);
        textFieldWithTermVector.setTokenized(true);
        textFieldWithTermVector.setStoreTermVectors(true);
        textFieldWithTermVector.setStoreTermVectorPositions(true);  
        
    	FieldType indexedTextField = new FieldType(TextField.TYPE_STORED);
    	indexedTextField.setIndexed(true);
    	indexedTextField.setStored(true);
    	indexedTextField.setTokenized(true);
 
        // Stored but not indexed: the counts can be read back from a document but cannot be
        // searched.
        FieldType unindexedTextField = new FieldType(TextField.TYPE_STORED);
        unindexedTextField.setIndexed(false);
        unindexedTextField.setStored(true);
        unindexedTextField.setTokenized(true);
        
        // The follower fields start with an empty string value and are never given another one.
        // The follower lists are passed only to the analyzers, in indexOneDocSetUp.
        doc              = new Document(); 
        fieldLeaderm     = new Field("leadterm",  "", indexedTextField); 
		fieldLeadTermType= new Field("leadtermType","",indexedTextField); 	
		fieldTerm  		 = new Field("term",  "",  textFieldWithTermVector); 
		fieldType  		 = new Field("type",  "",     textFieldWithTermVector); 
		fieldNboccs 	 = new Field("nboccs",  "",   textFieldWithTermVector); 
		
		fieldLeadTermNbOccs = new Field("leadtermNboccs",  "",  unindexedTextField); 
		fieldLeadTermOwnNbOccs = new Field("leadtermOwnNboccs",  "",  unindexedTextField); 
		fieldLeadTermNbDocs = new Field("leadtermNbdocs",  "",  unindexedTextField); 
		doc.add(fieldLeaderm); 	
		doc.add(fieldLeadTermType); 		
		doc.add(fieldTerm); 
		doc.add(fieldType); 
		doc.add(fieldNboccs); 	
		doc.add(fieldLeadTermNbOccs); 	
		doc.add(fieldLeadTermOwnNbOccs); 
		doc.add(fieldLeadTermNbDocs); 	
		
		// Logs the buffer limits that Lucene uses to decide when to flush added documents.
		LiveIndexWriterConfig config = writer.getConfig();
		log.debug("LeadTermMapping lucene index (writer) opened" );
		log.info("LeadTermMappingWriterLucene config.getRAMBufferSizeMB() : " +config.getRAMBufferSizeMB() );
		log.info("LeadTermMappingWriterLucene config.getMaxBufferedDocs() : " +config.getMaxBufferedDocs() );
	}
	
	public void close() throws IOException {	
		
		log.debug("LeadTermMapping lucene index (writer) closed" );
		
		// Commits the pending adds and queued deletes. writer is null until open has run.
		writer.close();
	}
	
	/**
	 * Removes the index folder only when no directory is set and storage is on disk. open assigns
	 * directory, so after open this call leaves the files in place.
	 */
	public void delete() throws IOException {	
		if ((directory == null) && (!isStorageInMemoryMode())) {
			FileUtils.deletePath(getStoragePath() + File.separatorChar +  dirName, true);
		}
	}
	
	/**
	 * The setup must run right before addDocument, because the shared Document and analyzers hold
	 * the values of only one lead term at a time. An IOException is rethrown as a StorageException
	 * with the cause's text in the message.
	 */
	public void indexOneDoc(LeadTermInfo leadTermInfo) throws StorageException 
	{
		indexOneDocSetUp( leadTermInfo);

		// add the document to the index
		try {
			writer.addDocument(doc);
		} catch(IOException e) {
			throw new StorageException("error when indexing Term Index\n caused by " + e);
		}	
	}
	
	protected void indexOneDocSetUp(LeadTermInfo leadTermInfo) {
		
		// Called before the lists are fetched, so whatever it adds to the LeadTermInfo is part of
		// them.
		leadTermInfo.addNormalizedForms();
		List<String> followTermForms = leadTermInfo.getListFollows();
		List<String> followTermTypes = leadTermInfo.getListFollowTypes();
		List<String> followTermNboccs = leadTermInfo.getListFollowNboccs();
		
		// Each list goes to a separate analyzer, one per field, for the add that follows.
		termAnalyzer.setValues(followTermForms);
		typeAnalyzer.setValues(followTermTypes);
		nboccAnalyzer.setValues(followTermNboccs);
		
		String stype = leadTermInfo.getLeadtype();
		// A missing type is stored as Unknown and logged, so a null type never reaches
		// leadtermType.
		if (stype == null) {
			log.warn("warning type null for " +leadTermInfo.getLeadform() );
			stype = "Unknown";
		}
	 	
	 	fieldLeaderm.setStringValue(leadTermInfo.getLeadform());
	 	fieldLeadTermType.setStringValue(stype);
		// Counts are stored as decimal strings; for example, a lead count of 3 is stored as "3".
		fieldLeadTermNbOccs.setStringValue(Integer.toString(leadTermInfo.getLeadnboccs()));
		fieldLeadTermOwnNbOccs.setStringValue(Integer.toString(leadTermInfo.getOwnNboccs()));
		fieldLeadTermNbDocs.setStringValue(Integer.toString(leadTermInfo.getNbDocs()));
		
		nbElemIndexed++;
	}
	
	
	public long getTotalElemIndexed() {
		return nbElemIndexed;
	}
	
	/**
	 * Returns index bytes only when the directory is a RAMDirectorySerializable, whether from
	 * in-memory mode or from setDirectory. For a file-system index it returns null.
	 */
	public byte[]  serialize() throws StorageException {
		if (directory instanceof RAMDirectorySerializable) {
			try {
				return ((RAMDirectorySerializable)directory).toBytes();
			} catch (IOException e) {
				throw new StorageException("error when merging Term Index\n caused by " + e);
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds an in-memory directory from serialize output and adds its segments to this index;
	 * the writer must be open.
	 */
	public void merge(byte[] bytes) throws StorageException {
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
		try {
			writer.addIndexes(new Directory[] {ramdir});
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}

	/**
	 * The parameter shadows the directory field. The given directory is closed after its segments
	 * are added, so callers must not use it afterwards; if addIndexes throws, it stays open.
	 */
	public void merge(Directory directory) throws StorageException {
		try {
			writer.addIndexes(new Directory[] {directory});
			directory.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}
	
	public void deleteRecordsBelowNbOccsThreshold(int threshold) throws StorageException {
		// Deletes the groups counted 1 up to threshold-1. For example, threshold 3 deletes counts
		// 1 and 2. A threshold of 1 or less deletes nothing, and 0 is never matched. The count
		// field is stored, not indexed, so the groups are read to find them.
		deleteRecordsBelowNbOccsThreshold(threshold, new ArrayList<String>());
	}
	
	/**
	 * Same as the three-argument form with no forced removals; lead terms in userTerms are kept
	 * whatever their count.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold, List<String> userTerms) throws StorageException {
		deleteRecordsBelowNbOccsThreshold(threshold, userTerms, new HashSet<String>() );
	}
	
	public void deleteRecordsBelowNbOccsThreshold(int threshold, List<String> userTerms, Set<String> termsToRemove) throws StorageException {
		// The reader is built on this writer's directory, committed first, and is iterated while
		// deletes are queued on the same writer.
		try {
			// The commit makes documents added so far visible to the reader opened below; without
			// it, uncommitted lead terms would not be checked.
			writer.commit();
		} catch(IOException e) {
			throw new StorageException("error when deleting records\n caused by " + e);
		}
		// The reader sees the index as of the commit above. Deletes queued below are not visible
		// to it and take effect on the writer's next commit or close.
		LeadTermMappingReaderLucene  leadTermMappingReader = new LeadTermMappingReaderLucene(this);
		leadTermMappingReader.setDirectory(directory);
		leadTermMappingReader.open();
		try {
			Iterator<String> itLeadTerm = leadTermMappingReader.getLeadTerms();
			while (itLeadTerm.hasNext()) {
				String leadterm = itLeadTerm.next();
				int nboccs = leadTermMappingReader.getLeadTermGroupNboccs(leadterm);
				// userTerms always win. Otherwise a group is deleted when its count lies in
				// 1..threshold-1 or its lead term is in termsToRemove. With threshold 3, a count
				// of 2 is deleted, while a count of 5 is kept unless it is listed in
				// termsToRemove.
				if ( !userTerms.contains(leadterm)
					&& ( (nboccs > 0 && nboccs < threshold) || termsToRemove.contains(leadterm) )
				   ) {
					log.debug("delete records where leadterm equals " +leadterm);
					// Deletes by exact term on leadterm, which removes every document with that
					// lead form, not only the one just read.
					Term term = new Term("leadterm", leadterm);
					try {
						writer.deleteDocuments(term);
					}catch(IOException e) {
						throw new StorageException("error when deleting records\n caused by " + e);
					}
    		
				}
			
			}
		} finally {
			// The reader is closed even when a delete throws a StorageException.
			leadTermMappingReader.close();
		}
	}
}
