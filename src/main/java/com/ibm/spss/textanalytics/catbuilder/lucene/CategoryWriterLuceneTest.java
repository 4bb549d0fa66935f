package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a fresh temporary repository. The directories are not removed afterwards.
 */
public class CategoryWriterLuceneTest {
	
	Path tempRepositoryPath = null;
	CategoryWriterLucene writer = null;
	CategoryReaderLucene reader = null;
	
	@Before
	public void setUp() throws Exception {
		tempRepositoryPath = Files.createTempDirectory("testCateoryWriter");
		
		
		System.out.println("Temp repository:"+tempRepositoryPath);

		writer = new CategoryWriterLucene(tempRepositoryPath.toString());
		reader = new CategoryReaderLucene(tempRepositoryPath.toString());

	}
	
	//	-----------------------------------------------------------------------------------------
	//	--------------------------  member functions
	//	-----------------------------------------------------------------------------------------

	@Test
	public final void test_write() throws StorageException {
		
		CategoryInfo cat = new CategoryInfo( );
		
		cat.setId("Variety_");
		cat.setName("variety");

		String descriptorStr = "* variety* *";
		cat.addDescriptor(descriptorStr);
		
		// open() uses CREATE mode, so each open starts from an empty index.
		writer.open();
		writer.write(cat);
		writer.close();
	}	
	
	@Test
	public final void test_writeCategories() throws StorageException {

		int maxEmptyCats = 100;
		
		// open the writer with a new index
		writer.open();
		
		long start = System.currentTimeMillis();
		for(int i = 0; i < maxEmptyCats; i++) {
			CategoryInfo cat = new CategoryInfo("Category"+i, Arrays.asList("desc"+i));	// add a simple category to the store
			cat.setId("c"+i);
			

			writer.write(cat);
	
			System.out.println(i+" ");
		}
		long time = System.currentTimeMillis()-start;
		// Integer division means a total run under 100 ms reports 0 ms per category.
		long mSecPerCat = time/maxEmptyCats;
		
		writer.close();		

		System.out.println("Wrote "+ maxEmptyCats+" cats at "+mSecPerCat+" mSec per cat");

	}

	
	/**
	 * test_write reopens in CREATE mode and wipes the 100 categories. The restore is what brings
	 * them back. The backup is taken after close, so the copied files are committed.
	 */
	@Test
	public final void test_backupCategories() throws StorageException {

		// write 100 categories
		test_writeCategories();
		
		// do a backup of the category storage location
		// the next call will copy all files from the category subfolder of the repository into category_backup
		writer.backup();

		
		// and insert one more category into the original store
		test_write();
		
		// restore the store from the backup
		writer.restore();
		
		
		// try to backup and restore two times
		writer.backup();
		writer.restore();
		
	}
	
	
	@Test
	public final void test_writeOrUpdateCategories() throws StorageException {

		int maxEmptyCats = 100;
		String rootId = "_root_";
		
		CategoryInfo root = new CategoryInfo("_ROOT_");	
		root.setId(rootId);
		// open the writer with a new index
		writer.open();
		
		long start = System.currentTimeMillis();
		writer.write(root);
		for(int i = 0; i < maxEmptyCats; i++) {
			CategoryInfo cat = new CategoryInfo("Category"+i, Arrays.asList("desc"+i));	// add a simple category to the store
			cat.setId("c"+i);
						
			// Each category already has an id, so it is updated rather than created. With no
			// existing match, updateDocument simply adds it.
			writer.writeOrUpdateCategoryTree(cat, rootId);
			// The test tracks the root's children itself and writes the root once, at the end, via
			// update.
			root.addSubcatId(cat.getId());
	
			System.out.println(i+" ");
		}
		writer.update(root);
		
		long time = System.currentTimeMillis()-start;
		long mSecPerCat = time/maxEmptyCats;
		
		
		writer.close();		

		System.out.println("Wrote "+ maxEmptyCats+" cats at "+mSecPerCat+" mSec per cat");

	}

}
