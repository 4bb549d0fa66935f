package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.CategoryWriter;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

/**
 * This implements CategoryWriter for Lucene 
 * All info for a category (descriptors and metadata) is stored in a single Lucene document
 *
 */
public class CategoryWriterLucene extends StorageManagerLucene implements CategoryWriter {

	/**
	 * Stays null until open() is called. Every write, update, delete and commit dereferences it.
	 */
	private IndexWriter writer = null;
	
	// analyzers for categories
	private ListAnalyzer literalsAnalyser;
	/**
	 * These analyzers are stateful. Each list field is added with empty text, and its tokens are
	 * the values last set on its analyzer. A document built by createCategoryDoc must therefore be
	 * added or updated before the next document is built.
	 */
	private ListAnalyzer ruleLiteralsAnalyser;
	private ListAnalyzer wildCardAnalyser;
	
	/**
	 * List fields are joined with this character. Any code that splits the stored value must use
	 * the same character.
	 */
	public static final char LIST_SEPARATOR_CHAR = ',';	// separates list elements for storage
	
	private DescriptorParser descriptorParser = new DescriptorParser();
	
	//---------------------------------------------------------------------------------------
	// Ctors
	
	
	public CategoryWriterLucene(String storagePath) throws StorageException {
		this.setStoragePath(storagePath);
	}

	
	//---------------------------------------------------------------------------------------
	// Members
	
	public IndexWriter getIndexWriter() {
		return writer;
	}
	
	//---------------------------------------------------------------------------------------
	// interface functions
	
	// opens the index, creating a new one
	@Override
	public void open() throws StorageException {
	 // OpenMode.CREATE discards any index already in the category directory, so this open starts
	 // from an empty store.
	 open(IndexWriterConfig.OpenMode.CREATE);
	}

	// stores term vectors for the fields
	// the fields are stored in order terms may later be retrieved. Else index segments must be read
	private static FieldType termVectorFieldType = new FieldType();
	static {
		// Term vectors let each document's tokens be read back per field.
		termVectorFieldType.setIndexed(true);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);
	}
	

	
	File makeDirPath() {
		return new File(makeDirPathString());
	}
	
	String makeDirPathString() {
		// The store lives in "<storagePath>/category". The backup goes in the sibling
		// "category_backup", see below.
		String targetDirFullpath = this.getStoragePath()+ File.separatorChar + "category";
		return targetDirFullpath;
	}

	File makeDirPathForBackup() {
		return new File( makeDirPathStringForBackup() );
	}
	
	String makeDirPathStringForBackup() {
		String targetDirFullpath = this.getStoragePath()+ File.separatorChar + "category_backup";		
		return targetDirFullpath;
	}
	
	// returns true if at least one file starting with "segment" exists in the category directory, else false
	public boolean hasSegmentFiles() {
		boolean result = false;
		File catStorageDir = makeDirPath();
	
		if (catStorageDir.exists() && catStorageDir.isDirectory()){
			for (String fileName : catStorageDir.list()) {
				// Lucene commit files are named segments_N, so a match means a commit has been
				// written to this directory.
				if (fileName.startsWith("segment")) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	// copies the complete category store to backup
	public void backup() throws StorageException {
		// Copies the files as they are on disk, so only committed changes reach the backup. Any
		// earlier backup is deleted first, so stale files never mix with the new copy.
		File catStorageDir = makeDirPath();
	    Directory src = null;
	    Directory dst = null;
		try {
			src = FSDirectory.open(catStorageDir);	

		FileUtils.deletePath(makeDirPathStringForBackup(), true);
		File catStorageDirForBackup = makeDirPathForBackup();
	    dst = FSDirectory.open(catStorageDirForBackup);
	    
	    for (String fileName :src.listAll()) {
	        src.copy(dst, fileName, fileName, IOContext.DEFAULT);
	     }
	    
	    src.close();
	    dst.close();
		}
		catch (IOException e) {
			IOUtils.closeWhileHandlingException(src, dst);
			throw new StorageException(e);
		}
	}
	
	// restore the complete category store from backup
	// returns false if the backup repository is empty or non-existing
	public boolean restore() throws StorageException {

		boolean result = true;
		
		File catStorageDirForBackup = makeDirPathForBackup();
		
		// If the backup is missing or empty, the current store is left untouched and false is
		// returned.
		if (catStorageDirForBackup.isDirectory() && catStorageDirForBackup.list().length != 0 ) {		
			
			// The live store is deleted before copying, so files that are not in the backup do not
			// survive the restore.
			FileUtils.deletePath(makeDirPathString(), true);
			File catStorageDir = makeDirPath();
			Directory dst = null;
			Directory src = null;
			 
			    
			try {
				dst = FSDirectory.open(catStorageDir);	

				src = FSDirectory.open(catStorageDirForBackup);
				    
				for (String fileName :src.listAll()) {
				        src.copy(dst, fileName, fileName, IOContext.DEFAULT);
				     }
			    
				src.close();
				dst.close();
			}
			catch (IOException e) {
				IOUtils.closeWhileHandlingException(src, dst);
				throw new StorageException(e);
			}
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	
	
	
	
	// opens the index
	@SuppressWarnings("deprecation")
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		
		try {
			
			File catStorageDir = makeDirPath();
			Directory catStorage = FSDirectory.open(catStorageDir);

			// create one analyzer per list field
			this.literalsAnalyser = new ListAnalyzer();
			this.ruleLiteralsAnalyser = new ListAnalyzer();
			
			this.wildCardAnalyser = new ListAnalyzer();

			// Fields not listed here fall back to the KeywordAnalyzer default, which indexes the
			// whole value as one token.
			Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
			analyzerPerField.put("name", new KeywordAnalyzer());
			analyzerPerField.put("id", new KeywordAnalyzer());
			analyzerPerField.put("parentId", new KeywordAnalyzer());
			analyzerPerField.put("docId", new KeywordAnalyzer());
			analyzerPerField.put("sort", new KeywordAnalyzer());
			analyzerPerField.put("annotation", new KeywordAnalyzer());
			analyzerPerField.put("creationTime", new KeywordAnalyzer());
			analyzerPerField.put("modificationTime", new KeywordAnalyzer());
			analyzerPerField.put("label", new KeywordAnalyzer());
			analyzerPerField.put("code", new KeywordAnalyzer());
			
			// Only "descriptors" is tokenized for full-text search.
			analyzerPerField.put("descriptors", new StandardAnalyzer(Version.LUCENE_47));

			analyzerPerField.put("subcatIds", new KeywordAnalyzer());
	 
			// list analyzers: their tokens are the values set on them before a document is added
			analyzerPerField.put("literals", literalsAnalyser);
			analyzerPerField.put("ruleLiterals", ruleLiteralsAnalyser);

			analyzerPerField.put("wildcards", wildCardAnalyser);
						
		   PerFieldAnalyzerWrapper aWrapper =
			      new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
			
			// prepare to write the fields to the category store in lucene
			IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, aWrapper);
			
			// Set open mode: create a new index or append to an existing index
			iwc.setOpenMode(openMode);
			
			// The IndexWriter holds the directory's write lock until close(), so no second writer
			// can open this store meanwhile.
			try {
				writer = new IndexWriter(catStorage, iwc);
			} catch (IOException e) {
				IOUtils.closeWhileHandlingException(catStorage);
				throw e;
			}
			
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}
	
	// closes the index
	@Override
	public void close() throws StorageException {

		// Closing a writer that was never opened does nothing.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:"+e);
			}
		}
	}
			
		@Override
		public void write(AbstractCategory category) throws StorageException {
			// Marks the category before the document is built, so the mark is in place when
			// createCategoryDoc runs.
			if( !category.isImported()) {
				category.setNewlyCreated();
			}
			
			Document doc = createCategoryDoc(category);

			try {
				// addDocument never replaces anything. Writing an id that is already in the index
				// leaves two documents with that id, so use update() to replace one.
				writer.addDocument(doc);
			} catch (IOException e) {
				throw new StorageException("Unable to write:"+e);
			}
		}
	
	@Override
	public void writeOrUpdateCategoryTree(AbstractCategory categoryTree, AbstractCategory parentCategory) throws StorageException {
		String parentCategoryId = parentCategory.getId();
		// The parent must already carry an id, because it is recorded as the parentId of the tree
		// root.
		assert (parentCategoryId != null);
		
		categoryTree = writeOrUpdateCategoryTree( categoryTree, parentCategoryId);
		
		// add id of root of categoryTree to subcategories of parentCategory and update parentCategory
		if( parentCategory.addSubcatIdIfNotPresent(categoryTree.getId())) {
			this.update(parentCategory);
		}
	}
	
	// this operates directly on cat
	@Override
	public AbstractCategory writeOrUpdateCategoryTree(AbstractCategory cat, String parentId) throws StorageException {

		// A category without an id gets a new UID and is added. One with an id is updated, unless
		// its createMe flag is set. Children without an id get a UID and createMe, so the
		// recursive call adds them rather than updates them.
		String id = cat.getId();
		boolean create = false;
		
		// write or update the category itself
		if(id == null || id.isEmpty()) {
			// there is no id within the category. Create a new one
			id = CategoryStoreUIDGenerator.makeUID();
			cat.setId(id);
			create = true;
		
			assert(cat.getSubcatIds().isEmpty());	// normally there should not be subcategories in a non-existing category
		}
		else {
			if(cat.isCreateMe()) {
				create = true;	// create this category with the given id although it is non-empty
				// Cleared so that a later pass over the same object updates it instead of adding a
				// duplicate.
				cat.setCreateMe(false);
			}
		}

		// if cat does not have a parentId set it to the given parentId
		String parentId2 = cat.getParentId();
		if(parentId2 == null || parentId2.isEmpty()) {
			cat.setParentId(parentId);
		}
		else {
			assert(parentId == null || parentId.equals(parentId2));	// the current parentId must be the same as the parentId of the cat
			// else this is probably a serious error
		}
	
		
		// prepare subcategories for writing or updating
		for (AbstractCategory subcat: cat.getSubcats()) {
			String subCatId = subcat.getId();
			if(subCatId == null || subCatId.isEmpty()) {
				// there is no id. Create a new one
				subCatId = CategoryStoreUIDGenerator.makeUID();
				subcat.setId(subCatId);
				subcat.setCreateMe(true);
			}
			
			// The child's parentId is always overwritten with this id. That is the same id passed
			// in the recursive call below, so the parentId assertion holds there.
			subcat.setParentId(id);	// we are the parent of the subcategories
			// Children are recorded in subcatIds before this category is written, so its stored
			// document lists every child.
			cat.addSubcatIdIfNotPresent(subCatId);
		}
		
		// write or update the category itself
		if( create) {
			write( cat);
		}
		else {
			update( cat);
		}
		
		// call for every child
		for (AbstractCategory subcat: cat.getSubcats()) {
			writeOrUpdateCategoryTree(subcat, cat.getId());
		}
		
		return cat;
	}
	
	@Override
	public AbstractCategory update(AbstractCategory cat) throws StorageException {
		return update(cat, false);
	}
	
	/**
	 * updateDocument deletes every document whose "id" term matches and then adds the replacement.
	 * If none matches, this acts as a plain add. forceModified selects setModified_Force over
	 * setModified.
	 */
	public AbstractCategory update(AbstractCategory cat, boolean forceModified) throws StorageException {

		assert(cat.getId() != null && !cat.getId().isEmpty());	// the id must be set
		
		// set modification time to NOW and update modification counter
		if( forceModified) {
			cat.setModified_Force();
		}
		else {
			cat.setModified();
		}
		
		Document replacementDoc = createCategoryDoc(cat);

		try {
			writer.updateDocument(new Term("id", cat.getId()), replacementDoc);
		} catch (IOException e) {
			throw new StorageException("Unable to update: "+e);
		}
		
		return cat;
	}

	// this method adds a root category (named "__ROOT__"), which is always above all others, to the empty but open category store lucene index
	public CategoryInfo createRootCategory() throws StorageException {
		
		final String ROOT_CAT_NAME = "__ROOT__";	/** the uid name of the root category always has this name */

		CategoryInfo cat = null;
		
		// insert a ROOT category first into the store index
		cat =  new CategoryInfo( ROOT_CAT_NAME, "RootCategory",  null, null, null, null);
		// A fresh root starts with zero descriptors and zero subcategories.
		cat.setNbDescriptors(0);
		cat.setNbSubcats(0);
		this.write(cat);
		
		return cat;
	}

	/**
	 * commits the last write action 
	 */
	public void commit() throws StorageException {
		try {
			// Documents added, updated or deleted are seen only by readers opened after a commit.
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
	}

	/**
	 * writes a category to the index. Recursively all subcategories are inserted as well.
	 * 
	 * @param category
	 * @throws StorageException
	 * @see CategoryInfo
	 */
	void writeRecursive(CategoryInfo category) throws StorageException {
		
		// write the category in parameter category
		this.write(category);
		
		// recursively write subcategories
		for(CategoryInfo subcat: category.getSubcats()) {
			writeRecursive(subcat);
		}
	}

	
		
	/**
	 * creates a Document for a category
	 * @param category
	 * @return
	 * @throws StorageException 
	 */
	public Document createCategoryDoc(AbstractCategory category) throws StorageException {
		Document doc = new Document();

		// Name and id are added without a null check, unlike the optional fields below, so both
		// must be set.
		doc.add(new StringField("name", category.getName(), Field.Store.YES));
		// StringField indexes the id as a single untokenized term, which is what update() and
		// delete() match on.
		doc.add(new StringField("id", category.getId(), Field.Store.YES));
		
		// add optional info
		String parentId = category.getParentId();
		if(parentId != null && ! parentId.isEmpty() ) {
			doc.add(new StringField("parentId", parentId, Field.Store.YES));
		}
		
		
		String annotation = category.getAnnotation();
		if(annotation != null && ! annotation.isEmpty() ) {
			doc.add(new StringField("annotation", annotation, Field.Store.YES));
		}

		String docId = category.getDocId();
		if(docId != null && ! docId.isEmpty() ) {
			doc.add(new StringField("docId", docId, Field.Store.YES));
		}

		AbstractCategory.CategorySort sort = category.getSort();
		if(sort != null ) {
			doc.add(new StringField("sort", sort.toString(), Field.Store.YES));
		}

		String label = category.getLabel();
		if(label != null && ! label.isEmpty() ) {
			doc.add(new StringField("label", label, Field.Store.YES));
		}

		String code = category.getCode();
		if(code != null && ! code.isEmpty()) {
			doc.add(new StringField("code", code, Field.Store.YES));
		}

		// if category is not imported then add the creation time stamp and modification time stamp
		if(!category.isImported()) {
			// add creation time
			long creationTime = category.getCreationTime();
			doc.add(new LongField("creationTime", creationTime, Field.Store.YES));
			
			// add modification time
			long modificationTime = category.getModificationTime();
			doc.add(new LongField("modificationTime", modificationTime, Field.Store.YES));
		}
		
		// add the number of descriptors, if known
		int nbDescriptorsGenR = category.getNbDescriptorsGenR();
		// A negative count means unknown, and the field is then left out.
		if(nbDescriptorsGenR >= 0) {
			doc.add(new StringField("nbDescriptorsGenR", Integer.toString(nbDescriptorsGenR), Field.Store.YES));
		}

		// add all descriptors to a single Lucene field named "descriptors"
		List<String> descs = category.getDescriptors();
		// The stored value keeps the joined list, while StandardAnalyzer tokenizes the same text
		// for search.
		String content = StringUtil.joinWithEscape( descs, LIST_SEPARATOR_CHAR);
		// we must add the descriptors in a field for analyzing. Hence TextField is used
		doc.add(new TextField("descriptors", content, Field.Store.YES));
		
		// add literals, ruleLiterals and wildcards
		this.writeLiterals(category, doc);
		
		

		// add the ids of all subcategories
		List<String> subcatIds = category.getSubcatIds();
		
		// This field is always added, even when the category has no subcategories.
		doc.add(new StringField("subcatIds", StringUtil.joinWithEscape(subcatIds,LIST_SEPARATOR_CHAR), Field.Store.YES));
		
	
		return doc;
	}
	

	/**
	 * parses the descriptors of the category, unless already parsed, and adds the literals, rule literals and wildcards
	 * from them as fields to the document
	 * @param category : the category whose descriptors are analyzed
	 * @param doc : the document that is created
	 * @throws StorageException
	 */
	private void writeLiterals(AbstractCategory category, Document doc) throws StorageException {
		
		// Expressions that were already parsed are reused. Otherwise each non-empty descriptor is
		// parsed, and a single parse error aborts building the whole document with a
		// StorageException.
		List<DescriptorExpr> descriptorExpressions = category.getDescriptorExprs();
		
		if(descriptorExpressions == null) {
			descriptorExpressions = new ArrayList<DescriptorExpr>( category.getDescriptors().size());
			for(String descriptor: category.getDescriptors()) {
				if( descriptor.isEmpty())
					continue;
				
				DescriptorExpr descriptorExpr;
				try {
					descriptorExpr = descriptorParser.parse(descriptor);
					descriptorExpressions.add(descriptorExpr);
				} catch (DescriptorParseException e) {
					throw new StorageException( e);
				}
			}
		}
		this.writeLiterals(descriptorExpressions, doc);
	}
	
	private void writeLiterals(List<DescriptorExpr> descriptorExpressions, Document doc) {
		
		if( descriptorExpressions!=null) {
		
			// use one HashSet each for literals and ruleLiterals and wildCards to assure uniqueness
			// the literals of single-leaf descriptors and the leaves of rules are kept in separate sets
			Set<String> literals = new HashSet<String>(descriptorExpressions.size());	// this is the set of simple literals
			Set<String> ruleLiterals = new HashSet<String>(descriptorExpressions.size()); // this is the set of leaves of rules

			Set<String> wildCards = new HashSet<String>(descriptorExpressions.size());

			for(DescriptorExpr descriptorExpr: descriptorExpressions) {

				if( descriptorExpr == null) {
					boolean debug = true;
					continue;
				} 

				final boolean excludeConceptsInTLs = false;
				if( excludeConceptsInTLs && descriptorExpr.isTL()) {
					continue;
				}


				// add wildCards to wildCards, if any
				List<DescriptorExpr> wildCardExprs = descriptorExpr.getWildCardsR();
				if( wildCardExprs != null && !wildCardExprs.isEmpty()) {
					for( DescriptorExpr wildCardExpr: wildCardExprs) {
						wildCards.add(wildCardExpr.toString());
					}
				}

				// A plain non-wildcard leaf goes to literals with its backslashes removed. For
				// example, a\,b is stored as a,b. Wildcards and rules fall through to the rule
				// branch.
				if( descriptorExpr.isLeaf() && ! descriptorExpr.isWildCard()) {
					// it is a single literal: add the string without backslashes to the literals set

					String literal = descriptorExpr.toString();
					String literalWithoutBackslashes = literal.replace("\\","");
					literals.add(literalWithoutBackslashes);

				}
				else {
					// per rule: add all term leaves to ruleLiterals, and the type leaves unless the rule is a TL

					Set<String> termLeaves = new HashSet<String>();
					Set<String> typeLeaves = new HashSet<String>();
					// Term leaves are always kept. Type leaves are kept only when the rule is not
					// a TL.
					descriptorExpr.getLeavesByKindR(termLeaves, typeLeaves, true);

					ruleLiterals.addAll(termLeaves);
					if( ! descriptorExpr.isTL())
						ruleLiterals.addAll(typeLeaves);

				}			
			} // for(DescriptorExpr descriptorExpr: descriptorExpressions) 

			// store all literals, rule literals, ... for this category in the index
			literalsAnalyser.setValues(literals);
			// The text is empty because the tokens come from literalsAnalyser. The values just set
			// must not change before this document is added.
			doc.add( new Field("literals", "", termVectorFieldType));

			ruleLiteralsAnalyser.setValues(ruleLiterals);
			doc.add( new Field("ruleLiterals", "", termVectorFieldType));

			wildCardAnalyser.setValues(wildCards);
			doc.add( new Field("wildcards", "", termVectorFieldType));

		}	// if(descriptorExpressions
	}
	
	@Override
	public void delete(String catUID) throws StorageException {
		// delete category from the store
		Term term = new Term("id", catUID);
		try {
			writer.deleteDocuments(term);
			// Every delete commits immediately, so each call pays for a commit.
			writer.commit();	// all writes into the reader must be committed before they can be accessed by the reader
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void deleteAll() throws StorageException {
		try {
			// This also removes the root category, so the store is left completely empty.
			writer.deleteAll();
			writer.commit();	// all writes into the reader must be committed before they can be accessed by the reader
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
