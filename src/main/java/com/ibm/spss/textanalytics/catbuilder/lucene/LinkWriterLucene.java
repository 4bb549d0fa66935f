/*
 * Stores term-to-term links as Lucene documents in a sub-directory of the storage path, one
 * document per link. Each document holds seven stored, untokenized string fields: source term,
 * source type, link type name, link value, link count, target term and target type. Callers must
 * call open, which recreates the index, or openForAppend before write, delete or commit, and call
 * close afterwards. The writer and directory created in open are the state every other method
 * relies on. The shorter write overloads fill in defaults and funnel into the seven-argument
 * write, and delete by term removes documents that match source, target and link type together.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

/**
 * Lucene implementation for LinkWriter.
 *
 */
public class LinkWriterLucene extends StorageManagerLucene implements LinkWriter{

	private static final Logger log = Logger.getLogger(LinkWriterLucene.class) ;
	private Analyzer analyzer ;
	/**
	 * Set by open and null before it, so write, commit, deleteAll and delete by term all need open
	 * to have run first.
	 */
	private IndexWriter writer = null; 
	
	/**
	 * Name of the index sub-directory under the storage path; it stays link unless the
	 * two-argument constructor replaces it.
	 */
	private String dirname = "link";

	/**
	 * Kept so that close can release the directory after the writer; it stays null until open
	 * succeeds.
	 */
	private Directory directory = null;


	@Override
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll() ;
			// The commit makes the emptied index visible to readers opened afterwards.
			writer.commit() ;
		} catch (IOException e) {
						throw new StorageException(e);
		}
	}
	
	public LinkWriterLucene(String storagePath) throws StorageException {
		
		setStoragePath(storagePath);
	}
	
	public LinkWriterLucene(String storagePath, String dirname) throws StorageException {
		
		setStoragePath(storagePath);
		this.dirname = dirname;
	}
	
	
	public void open(boolean append) throws StorageException {
		
		// open file and start writing
		Directory dir = null;
		try {
			// With a storage path of /data/repo and the default dirname, the index lives in
			// /data/repo/link.
			File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
			dir = FSDirectory.open(dirPath) ;
			analyzer = new StandardAnalyzer(LUCENE_VERSION) ;

			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION,  analyzer) ;
			// Create a brand new index unless appending
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE );
			writer = new IndexWriter(dir, iwc) ;
			directory = dir;
		} catch (IOException e) {
			// The directory is closed here on failure because it has not yet been stored in the
			// field that close relies on.
			IOUtils.closeWhileHandlingException(dir);
			throw new StorageException("Storage exception: " + e );
		}
	}	
	
	
	
	@Override
	public void open() throws StorageException {

		// CREATE mode discards existing documents, so open empties the store, while openForAppend
		// keeps what is there.
		this.open(false) ;
	}
	
	@Override
	public void commit() throws StorageException{
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e );
		}
	}
	
	@Override
	public void openForAppend() throws StorageException {

		this.open(true) ;
	}
	
	@Override
	public void close() throws StorageException {

		// If open never succeeded there is nothing to release, and close returns quietly.
		if (writer!=null){
			try {
				try {
					writer.close();
				} finally {
					if (directory != null) {
						directory.close();
					}
				}
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e );
			}
		}
	}
	
	public void delete() throws IOException{
		// Files are removed only outside in-memory mode and only while writer is null. That means
		// only before any successful open, since close leaves the field set.
		if (writer == null && !isStorageInMemoryMode()){
			FileUtils.deletePath(getStoragePath() + File.separatorChar + dirname, true);
		}
	}
	

	
	@Override
	public void write(LinkInfo link) throws StorageException{
		write(link.getSourceTerm() ,link.getSourceType(),link.getLinkType(), link.getiValue(), link.getNbLinks(), link.getTargetTerm(), link.getTargetType());
	}
	
	
	@Override
	public void write(String srcTerm, String srcType, LinkType linkType, int linkValue, int nbLinks, String trgTerm, String trgType ) throws StorageException {
		
		Document doc = new Document() ;

		// StringField indexes each value as a single untokenized term, so the exact TermQuery
		// lookups in delete match whole values and the analyzer does not touch these fields.
		doc.add(new StringField("src", srcTerm, Field.Store.YES));
		doc.add(new StringField("srctype", srcType, Field.Store.YES));
		doc.add(new StringField("lt", linkType.name(), Field.Store.YES));
		// Numbers are stored as decimal text, so 90 becomes the term 90, which matches only as an
		// exact string.
		doc.add(new StringField("lv", Integer.toString(linkValue), Field.Store.YES));
		doc.add(new StringField("nbl", Integer.toString(nbLinks), Field.Store.YES));
		doc.add(new StringField("trg", trgTerm, Field.Store.YES));
		doc.add(new StringField("trgtype", trgType, Field.Store.YES));
		try {
			writer.addDocument(doc) ;
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e );
		}
	}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.catbuilder.LinkWriter#delete(java.lang.String, com.ibm.spss.textanalytics.LinkType, java.lang.String)
	 */
	@Override
	public void delete(String srcTerm, LinkType linkType, String trgTerm) throws StorageException {
		
		// All three clauses are MUST, so only documents whose source, target and link type all
		// equal the arguments are removed, whatever their types or values.
		BooleanQuery q = new BooleanQuery() ;
		q.add(new TermQuery(new Term("src",srcTerm)), BooleanClause.Occur.MUST);
		q.add(new TermQuery(new Term("trg",trgTerm)), BooleanClause.Occur.MUST);
		q.add(new TermQuery(new Term("lt",linkType.name())), BooleanClause.Occur.MUST);
		
		try {
			// The deletion is buffered by the writer and reaches the stored index at the next
			// commit or close.
			writer.deleteDocuments(q);
		} catch (IOException e) {
			throw new StorageException("Unable to delete:" + e );
		}
	}
	

	@Override
	public void write(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType ) throws StorageException {
		
		// A link given with types but no value is stored with value 90 and link count -1.
		write(srcTerm, srcType, linkType,  90, -1,  trgTerm, trgType ) ;
	}
	
	@Override
	public void write(String srcTerm, LinkType linkType, int linkValue, int nbLinks, String trgTerm) throws StorageException {
		// Types default to empty strings, so the seven-argument write still receives non-null
		// values for srctype and trgtype.
		write(srcTerm, "", linkType,  linkValue, nbLinks,  trgTerm, "" ) ;
	}

	@Override
	public void write(String srcTerm, LinkType linkType, int linkValue, String trgTerm) throws StorageException {
		
		// The count defaults to -1, and the five-argument overload then adds empty types.
		write(srcTerm, linkType, linkValue, -1, trgTerm) ;
	}
	


	
	/////////////////////  test data /////////////////////////
	
	private static void test_StoreSomeLinks()
	{
		// Fills a store with 1000 source terms times 500 target terms, 500000 links in total, all
		// with value 100. Even j gets HAS_SPE and odd j gets HAS_COOC.
		String storeFile = "C:/temp/linkstore" ;
		try {
			LinkWriter lw = new LinkWriterLucene(storeFile) ;
			
			lw.open();
			
			long start = System.currentTimeMillis() ;
			int linkCnt=0;
			LinkType spe = LinkType.HAS_SPE ;
			LinkType cooc = LinkType.HAS_COOC ;
			int iValue = 100 ;
			// Create fake link data
			for (int i=0;i<1000;i++){
				String srcTerm = "src" + i;
				for (int j=0;j<500;j++){
					String trgTerm = "trg" + j;
					if (j%2==0){
						lw.write(srcTerm, spe, iValue, trgTerm);
					}else{
						lw.write(srcTerm, cooc, iValue, trgTerm);
					}
					linkCnt++;
				}
			}
			long end = System.currentTimeMillis() ;
			// Integer division truncates, so 2700 ms prints as 2 secs.
			System.out.println("Stored " + linkCnt + " links in " + (end-start)/1000 + " secs");
			
			
			//Check out storage retrieval.
			lw.close();
			
			// The same path is reopened for reading once the writer has been closed.
			LinkReader lr = new LinkReaderLucene(storeFile) ;
			lr.open();
			
			start = System.currentTimeMillis() ;
			int linkFound=0;
			linkFound = 0;
			for (int i=1000;i>=0;i--){
				String s = "src" + i;
			}

			lr.close();
			
			System.out.println("Lookup " + linkFound + " links in " + (System.currentTimeMillis()-start) + " msecs");
			
		} catch (StorageException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs the sample store and timing from the command line.
	 */
	public static void main(String[] args) {

		test_StoreSomeLinks();
	}

	

}
