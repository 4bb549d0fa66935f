/*
 * Defines the Lucene naming scheme for a storage directory: one nested holder per index, giving
 * its subdirectory name (DIR_NAME) and the document field names used in it. It also holds the
 * storage path and an in-memory flag for the StorageManager contract. The holders carry only
 * static constants and are reached by class name, so nothing is instantiated. Several holders
 * inherit field names from a parent and hide its DIR_NAME. setStoragePath must succeed before
 * getStoragePath returns anything but null, and the static indexExists checks a repository path
 * plus one of these DIR_NAME values for an existing Lucene index.
 */
package com.ibm.spss.textanalytics;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public  class StorageManagerLucene implements StorageManager
{
	/**
	 * Version constant exposed for other code; nothing in this class reads it.
	 */
	public static final Version LUCENE_VERSION = Version.LUCENE_47; 
	/**
	 * Field names shared by many indexes below, whose per-index constants alias them. Changing a
	 * value here renames that field in every index that reuses it, and indexes already written
	 * under the old name would no longer match.
	 */
	public static final String COMMON_DOCID_FIELD = "docid";
	public static final String COMMON_USERDOCID_FIELD = "userdocid";
	public static final String COMMON_CONTENT_FIELD = "content";
	public static final String COMMON_NBDOC_FIELD = "nbDoc";
	public static final String COMMON_NBOCC_FIELD = "nbOcc";

	/**
	 * Only stored and returned through the StorageManager accessors; indexExists opens an
	 * FSDirectory whatever this flag holds.
	 */
	private boolean inMemoryMode = false;
	
	/**
	 * Empty base type for the index holders; it has no members, so it only groups them by type.
	 */
	public abstract static class LuceneIndex {} 

	
	/**
	 * EXTRACTEDTERM_INDEX, LEADTERM_INDEX and TYPE_INDEX declare the same three fields and differ
	 * only in their directory name.
	 */
	public static final class EXTRACTEDTERM_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "extractedterm";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class LEADTERM_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "leadterm";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class TYPE_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "type";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public static class LEADERM_MAPPING_INDEX extends LuceneIndex
	{
		/**
		 * Not final, unlike most DIR_NAME constants here, so its value can be changed at run time;
		 * LEADERM_PERMUTERM_INDEX hides it with its own value.
		 */
		public static String DIR_NAME = "leadterm_mapping";
		public static final String LEADTERM_FIELD = "leadterm";
		public static final String LEADTERM_TYPE_FIELD = "leadtermType";
		public static final String LEADTERM_NBOCCS_FIELD = "leadtermNboccs";
		public static final String LEADTERM_OWNNBOCCS_FIELD = "leadtermOwnNboccs";
		public static final String LEADTERM_NBDOCS_FIELD = "leadtermNbdocs";
		public static final String TYPE_FIELD = "type";	// type of the ordinary term
		public static final String TERM_FIELD = "term";	// the ordinary term itself
		public static final String NBOCCS_FIELD = "nboccs";
	}
	
	public static final class FOLLOW_MAPPING_INDEX extends LuceneIndex
	{
		public static String DIR_NAME = "follow_mapping";
		public static final String FOLLOW_FIELD = "follow";
		public static final String FOLLOW_TYPE_FIELD = "followType";
		/**
		 * Same strings as the matching constants in LEADERM_MAPPING_INDEX, but declared separately
		 * rather than inherited.
		 */
		public static final String LEADTERM_TYPE_FIELD = "leadtermType";
		public static final String LEADTERM_FIELD = "leadterm";
	}
	
	/**
	 * Inherits every field-name constant of LEADERM_MAPPING_INDEX and adds PERMUTERM_FIELD, so
	 * LEADERM_PERMUTERM_INDEX.LEADTERM_FIELD still gives "leadterm" while DIR_NAME gives
	 * "leadterm_permuterm".
	 */
	public static final class LEADERM_PERMUTERM_INDEX extends LEADERM_MAPPING_INDEX
	{
		public static String DIR_NAME = "leadterm_permuterm";
		public static final String PERMUTERM_FIELD = "permuterms";

	}
	
	public static final class TERMPATTERN_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "termpattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class LEADTERMPATTERN_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "leadtermpattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class TYPEPATTERN_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "typepattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	/**
	 * TLA_INDEX and TLA_LEAD_INDEX declare an identical set of fields and differ only in their
	 * directory name.
	 */
	public static final class TLA_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "tla";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String ID_FIELD = "tlaid";	
		public static final String SLOT_PREF_TERM_FIELD = "term";
		public static final String SLOT_PREF_TYPE_FIELD = "type";
		public static final String TYPEPATTERN_FIELD = "typePattern";
		public static final String TERMPATTERN_FIELD = "termPattern";
	}
	
	public static final class TLA_LEAD_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "tlalead";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String ID_FIELD = "tlaid";	
		public static final String SLOT_PREF_TERM_FIELD = "term";
		public static final String SLOT_PREF_TYPE_FIELD = "type";
		public static final String TYPEPATTERN_FIELD = "typePattern";
		public static final String TERMPATTERN_FIELD = "termPattern";
	}


	/*************************************
	 *            FREQ_INDEX             *
	 *                                   *
	 *************************************/
	public static abstract class FREQ_INDEX extends LuceneIndex
	{
		/**
		 * Static fields are bound by the class named at compile time, not by a subclass, so
		 * FREQ_INDEX.DIR_NAME is null even when a concrete subclass is meant; read it as, for
		 * example, LEADTERM_NBDOC_INDEX.DIR_NAME, which gives "leadterm_nbDoc".
		 */
		public static String DIR_NAME = null;	// each subclass hides it with its own name
		public static final String TERM_FIELD = "term";
		public static final String TYPE_FIELD = "type";
		/**
		 * Both alias the common names, so every frequency index stores its counts under "nbDoc"
		 * and "nbOcc".
		 */
		public static final String NBDOC_FIELD = COMMON_NBDOC_FIELD;
		public static final String NBOCC_FIELD = COMMON_NBOCC_FIELD;
	}
	
	/**
	 * Each FREQ subclass declares its own DIR_NAME, hiding the one of FREQ_INDEX.
	 */
	public static final class LEADTERM_NBDOC_INDEX extends FREQ_INDEX
	{
		/**
		 * The eight FREQ_INDEX subclasses inherit TERM_FIELD, TYPE_FIELD, NBDOC_FIELD and
		 * NBOCC_FIELD, so they share one field layout and differ only in their directory.
		 */
		public static final String DIR_NAME = "leadterm_nbDoc";
	}
	
	public static final class LEADTERM_NBOCC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "leadterm_nbOcc";
	}
	
	public static final class TYPE_NBDOC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "type_nbDoc";
	}
	
	public static final class TYPE_NBOCC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "type_nbOcc";
	}
	
	
	public static final class TYPEPATTERN_NBDOC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "typepattern_nbDoc";
	}
	
	public static final class TYPEPATTERN_NBOCC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "typepattern_nbOcc";
	}

	
	public static final class LEADTERMPATTERN_NBDOC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "leadtermpattern_nbDoc";
	}
	
	public static final class LEADTERMPATTERN_NBOCC_INDEX extends FREQ_INDEX
	{
		public static final String DIR_NAME = "leadtermpattern_nbOc";
	}
	
	
	
	/*************************************
	 *            CATEGORY_INDEX         *
	 *                                   *
	 *************************************/
	public static final class CATEGORY_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "category";				
		/**
		 * A second directory name; no separate field constants are declared for it.
		 */
		public static final String BACKUP_DIR_NAME = "category_backup";
		public static final String CATEGORY_NAME = "name";						// string
		public static final String CATEGORY_ID = "id";							// string
		public static final String PARENT_ID = "parentId";						// string
		/**
		 * "docId" differs in case from COMMON_DOCID_FIELD ("docid"), and Lucene field names are
		 * case-sensitive, so these are distinct fields.
		 */
		public static final String DOC_ID = "docId";
		public static final String SORT = "sort";								// int
		public static final String ANNOTATION = "annotation";					// string
		public static final String CREATION_TIME = "creationTime";				// long
		public static final String MODIFICATION_TIME = "modificationTime";		// long
		public static final String LABEL = "label";								// int
		public static final String CODE = "code";								// string

		public static final String NB_GENERALIZED_R = "nbDescriptorsGenR";		// int
		
		public static final String CATEGORY_DESCRIPTION = "descriptors";		// string, format Descriptor,Level\nDescriptor,Level\n...		Terms surrounded by quotes

		public static final String SUBCAT_IDS = "subcatIds";

		public static final String LITERALS = "literals";
		public static final String RULE_LITERALS = "ruleLiterals";
		public static final String WILD_CARDS = "wildcards";

		/**
		 * Unlike the other constants in CATEGORY_INDEX, these two are field values to store or
		 * match, not field names.
		 */
		public static final String ROOT_CATEGORY_ID = "__ROOT__";
		public static final String ROOT_CATEGORY_NAME = "RootCategory";
	}
	


	/**
	 * Inner (non-static) class, unlike most holders; its static final String constants are
	 * compile-time constants, so they are still read as TRIPLE_STORE_INDEX.SUBJECT_FIELD with no
	 * enclosing instance.
	 */
	public class TRIPLE_STORE_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "tripleStore";

		public static final String SUBJECT_FIELD = "subj";
		public static final String PREDICATE_FIELD = "pred";
		public static final String OBJECT_FIELD = "obj";
	}
	
	public class ALLDOC_MATCH_INDEX extends TRIPLE_STORE_INDEX
	{
		/**
		 * Same directory name as TRIPLE_STORE_INDEX, so both resolve to one "tripleStore"
		 * directory and share its subject, predicate and object fields.
		 */
		public static final String DIR_NAME = "tripleStore";
	}
	


	/**
	 * Private, so code outside StorageManagerLucene reaches these field names through the public
	 * subclasses, such as LINK_INDEX.SRC_TERM_FIELD.
	 */
	private class LINK_INDEX_BASE extends LuceneIndex
	{
		public static final String DIR_NAME = "link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
	}
	
	
	/**
	 * Redeclares DIR_NAME with the base's own "link" value. CONCEPT_COOC_LINK_INDEX,
	 * TL_COOC_LINK_INDEX and TERM2TOP_CAT_INDEX extend it and change only the directory.
	 */
	public class LINK_INDEX extends LINK_INDEX_BASE
	{
		public static final String DIR_NAME = "link";
	}
	
	public class SORTED_COOC_LINK_INDEX extends LINK_INDEX_BASE
	{
		public static final String DIR_NAME = "sorted_cooc_link";
	}

	/**
	 * Same field names and values as LINK_INDEX_BASE, declared again rather than inherited, so a
	 * change to LINK_INDEX_BASE does not reach this class or COMPONENT_COMPONENT_LINK_INDEX.
	 */
	public class TL_TL_LINK_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "tl_tl_link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
	}


	public class COMPONENT_COMPONENT_LINK_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "component_component_link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
	}


	public static final class CLUSTER_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "cluster";
		public static final String CLUSTER_NAME_FIELD = "name";
		public static final String CLUSTER_ID_FIELD = "id";
		public static final String CLUSTER_THRESHOLD_FIELD = "threshold";
		public static final String CLUSTER_SATURATED_FIELD = "saturated";
		public static final String TERMS_FIELD = "term";
		public static final String TYPES_FIELD = "type";
		/**
		 * Holds "nbOcc", the same string as COMMON_NBOCC_FIELD, through a separate literal.
		 */
		public static final String NBOCCS_FIELD = "nbOcc";
		public static final String INTERNAL_LINK_SRC_TERMS_FIELD = "ilinksrcterm";
		public static final String INTERNAL_LINK_TRG_TERMS_FIELD = "ilinktrgterm";
		public static final String INTERNAL_LINK_VALUES_FIELD = "ilinkvalue";
		public static final String INTERNAL_LINK_SUPPORTS_FIELD = "ilinksupport";
		public static final String EXTERNAL_LINK_SRC_TERMS_FIELD = "elinksrcterm";
		public static final String EXTERNAL_LINK_TRG_TERMS_FIELD = "elinktrgterm";
		public static final String EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD = "elinksrcclustername";
		public static final String EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD = "elinktrgclustername";
		public static final String EXTERNAL_LINK_VALUES_FIELD = "elinkvalue";
		/**
		 * The fields holding one value per concept or per link; name, id, threshold and saturated
		 * are not in it.
		 */
		public static final String[] listFields = { TERMS_FIELD, TYPES_FIELD, NBOCCS_FIELD, INTERNAL_LINK_SRC_TERMS_FIELD, 
													INTERNAL_LINK_TRG_TERMS_FIELD, INTERNAL_LINK_VALUES_FIELD, INTERNAL_LINK_SUPPORTS_FIELD,
													EXTERNAL_LINK_SRC_TERMS_FIELD, EXTERNAL_LINK_TRG_TERMS_FIELD, EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD,
													EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD, EXTERNAL_LINK_VALUES_FIELD };
		
	}

	
	public class CONCEPT_COOC_LINK_INDEX extends LINK_INDEX
	{
		public static final String DIR_NAME = "cooclink_concept";
	}
	
	public class TL_COOC_LINK_INDEX extends LINK_INDEX
	{
		public static final String DIR_NAME = "cooclink_tl";
	}

	public class TERM2TOP_CAT_INDEX extends LINK_INDEX
	{
		public static final String DIR_NAME = "term2top";
	}

	
	public static final class TERM_COMPONENT_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "term2components";
		public static final String TERM_FORM = "termform";
		public static final String TERM_COMPONENTS = "components";
	}

	
	public static final class BEST_COOC_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "bestcooc";
		public static final String TERM_FIELD = "term";
		public static final String BEST_COOCS_FIELD = "coocs";
	}
	
	
	public static final class DOC_MATCH_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "docMatch";
		/**
		 * Same string as COMMON_DOCID_FIELD, written as its own literal rather than an alias.
		 */
		public static final String DOCID_FIELD = "docid";
		public static final String CAT_ID_FIELD = "catId";
		public static final String CAT_PATH_FIELD = "catPath";
		public static final String DESCRIPTOR_FIELD = "desc";
		public static final String DESCRIPTOR_IS_RULE_FIELD = "descIsRule";
		public static final String MATCH_TERMS_FIELD = "matchTerms";
		public static final String MATCH_TLS_FIELD = "matchTLs";
	} 	

	public static final class CAT_DOC_RELEVANCE_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "catDocRelevance";
		public static final String CAT_ID_DOC_ID_FIELD = "catIdDocId";
		public static final String RELEVANCE_FIELD = "relevance";
	}


	public static final class DESCRIPTOR_MATCH_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "descriptorMatch";
		public static final String DESCRIPTOR_FIELD = "desc";
		public static final String MATCH_DOCIDS_FIELD = "docIds";
	} 
	
	public static final class DOCUMENT_FLAG_INDEX extends LuceneIndex
	{
		public static final String DIR_NAME = "documentFlag";
		public static final String DOC_ID = "docId";
		public static final String DOC_FLAG = "docFlag";
	} 
	
	
	
//---------------------------------------------------------------------------------------------	
	private String storagePath = null;					// storage location for all indexes

	/**
	 * Checks existence first and then directory-ness, so a missing path and a plain file give
	 * different messages. On either failure storagePath keeps its previous value. A null argument
	 * makes new File throw NullPointerException before any check.
	 */
	@Override
	// MUST call before accessing any index storage.
	public void setStoragePath(String storagePath) throws StorageException
	{
		File f = new File(storagePath);
		
		if(!f.exists() )
		{
			throw new StorageException("Storage path is not valid (" + storagePath + ")");
		}
		if(!f.isDirectory() )
		{
			throw new StorageException("Storage path is not a directory (" + storagePath + ")");
		}
		
		// Stored as given, without normalizing it or making it absolute.
		this.storagePath = storagePath;
	}
	
	/**
	 * Static and independent of storagePath: the caller passes the repository directory and one of
	 * the DIR_NAME constants. A missing subdirectory returns false without touching Lucene;
	 * otherwise DirectoryReader.indexExists looks for a commit in it. The try-with-resources
	 * closes the Directory on both the return and the exception path, and an IOException is
	 * wrapped in StorageException with its text. Example: on a Unix-like system, repository
	 * "/data/s1" with TYPE_INDEX.DIR_NAME opens "/data/s1/type".
	 */
	public static boolean indexExists(String repository, String indexDirName) throws StorageException 
	{
		File dirPath = new File(repository + File.separatorChar + indexDirName);
		if(!dirPath.exists()){
			logger.debug("check if indexExists for " + dirPath.getAbsolutePath() + " return false");
			return false;
		}
		try (Directory directory = FSDirectory.open(dirPath)) {
			boolean exists = DirectoryReader.indexExists(directory);
			logger.debug("check if indexExists for " + dirPath.getAbsolutePath() + " returns " + exists);
			return exists;
			
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}

	
	/**
	 * @return the storagePath
	 */
	@Override
	public String getStoragePath() {
		return storagePath;
	}


	/**
	 * @return true if a storage path has been set
	 */
	@Override
	public boolean isStoragePathValid() {
		// Only tells whether setStoragePath has succeeded at least once; it does not recheck that
		// the directory still exists.
		return (this.storagePath != null);
	}

	@Override
	public void setStorageInMemoryMode(boolean b) {
		this.inMemoryMode = b;
	}
	
	@Override
	public boolean isStorageInMemoryMode() {
		return this.inMemoryMode;
	}
	
	/**
	 * Directory names with no LuceneIndex holder and no field constants of their own.
	 */
	public static final String PRE_BAKED_CATEGORY_DIR_NAME = "prebakedcats";
	public static final String SERIALIZED_CAT_DIR_NAME = "serializedcat";

	/**
	 * Declared last but, being static, initialized when the class is initialized, which completes
	 * before indexExists can run.
	 */
	static final Logger logger = Logger.getLogger(StorageManagerLucene.class); 

}
