/*
 * Tests importing category definitions from XML text into a Lucene-backed category repository, and
 * exporting repository categories back to XML, through one CategoryBuilderAPI_Lucene object. Most
 * import tests empty the repository with clearStore and may seed a small tree with createCategory.
 * They then read an XML file with FileUtils.readFile, call importCategories with an
 * ImportCategoriesConfig, and read the top-level tree back with getCategories using the settings
 * prepared in setUp. Export tests build an ExportCategoriesConfig, call exportCategories or
 * ScorerSPSSMLBuilder, print the result and may write it to disk with two helpers that build their
 * paths from the repository field. Several tests reassign that field first, so the helpers write
 * into whichever folder the test last set.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit 4 creates a fresh instance for every test method, so a field changed inside one test, such
 * as repository, does not carry over into the next.
 */
public class CategoryBuilderAPITest_ImportExport {
	
	/**
	 * Default repository folder used by clearStore, the import and export calls and both
	 * file-writing helpers. Tests that work on another extraction overwrite it before any other
	 * step.
	 */
	String repository = "/Users/testuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository-public";
	
	/**
	 * Every create, import, export and read call goes through this object, and each call is passed
	 * the repository path explicitly.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	
	/**
	 * Receives the category returned by clearStore; stays null if clearing throws.
	 */
	CategoryInfo root = null;
	/**
	 * Read settings for the top-level tree, filled in setUp. Several tests build a per-test config
	 * from it by passing it to the GetCategoriesConfig constructor and then adding more flags.
	 */
	CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
	
	/**
	 * Empties the repository named by the current value of the repository field and keeps the
	 * returned category in root. A CategoryAPIException is swallowed, so a test carries on with
	 * whatever the store already holds, and count assertions later in that test then see any
	 * leftovers.
	 */
	private void clearStore(){
		try {	
			root = api.clearStore(repository);
		} catch (CategoryAPIException e) {
			// failures while clearing the store are ignored
		}
	}
	
	
	/**
	 * Runs before each test, while repository still has its default value. Tests that reassign the
	 * field do so afterwards, so only the default folder is cleared here.
	 */
	@Before
	public void setUp() throws Exception {
		
		clearStore();
		
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);
		// Sorting by recursive descriptor count, largest first, puts the category with the most
		// descriptors in its whole subtree at the top. The tests that inspect "room" find it by
		// name, so they do not depend on this order.
		getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
		
	}
	
	
	@Test	
	public final void test_importCategories_v18_1() {
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		// The source file sits inside an application session folder. If it is absent, readFile
		// throws and the IOException branch only prints the trace.
		String spssmlFile = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/16023/af/taEnvir/repositories/ta_session_09805e2f01812bc700000165ce58da708003/exported_spssml_utf8.xml";

		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			// A default ImportCategoriesConfig is used, so format and duplicate handling follow
			// that class's defaults. The returned list is not kept here.
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			// Each top-level category is printed as formatted JSON; nothing is asserted, and the
			// output is for inspection.
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());	
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	@Test	
	public final void test_importCategories_v18_2() {
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "importExample_1.xml";

		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());	
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	@Test
	public final void test_importCategories_v18_Defect_77115(){
		clearStore();
		// Seeds a top-level "room" with the descriptor "bedroom" and two subcategories, good and
		// bad, so the import below meets a category of the same name already in the store.
		CategoryInfo fruit = new CategoryInfo("room", Arrays.asList("bedroom"),
				new CategoryInfo("good", Arrays.asList("not bad")),
				new CategoryInfo("bad", Arrays.asList("nasty"))	);
		
		try {		
			// If creation fails, the exception is only printed and the import still runs, against
			// a store that lacks the seeded tree.
			api.createCategory(repository, fruit);
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		}
		
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		// Non-legacy format, keep existing categories, merge duplicates. This is the combination
		// checked here; the test ending in _3 turns merging off and the one ending in _4 turns
		// overwriting on, all with the same file.
		importParams.setLegacyFormat(false);
		importParams.setOverwriteExistingCategories(false);
		importParams.setMergeDuplicates(true);
		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "import_v18_defect_77115.xml";

		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			// importCategories returns a list of CategoryInfo, printed here before the whole tree
			// is read again.
			List<CategoryInfo> importedCats = api.importCategories(repository, importParams, spssmlString);
			
			for (CategoryInfo importedCat : importedCats){
				System.out.println(importedCat.toJSON_Formatted());					
			}
			
			//get top level data model tree
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			int nbTopLevelCats = topLevelCategories.getTotalElem();
			System.out.println("Top level cats after import: " + nbTopLevelCats);
			// Exactly two top-level categories must exist afterwards, the seeded "room" being one
			// of them, so the file may add only one new top-level name beside it.
			Assert.assertTrue(nbTopLevelCats == 2);
			
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());	
				//make sure "room" has correct number of subcats
				if("room".equals(cat.getName())){
					// The seeded room has two subcategories, good and bad. Requiring three
					// recursively means the merge leaves room with exactly one more subcategory
					// somewhere beneath it.
					Assert.assertTrue(cat.getNbSubcatsR() == 3);
				}
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	


		
	}
	
	@Test
	public final void test_importCategories_v18_Defect_77115_2(){
		
			clearStore();
			// Same flow as the previous test, but the seeded top-level category is Fruit. The
			// expected two top-level categories are Fruit plus the one the file brings in.
			CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"),
					new CategoryInfo("Apple", Arrays.asList("apple")),
					new CategoryInfo("Orange", Arrays.asList("orange"))	);
			
			try {		
				api.createCategory(repository, fruit);
			} catch (CategoryAPIException e1) {
				e1.printStackTrace();
			}
			
			CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
			importParams.setLegacyFormat(false);
			importParams.setOverwriteExistingCategories(false);
			importParams.setMergeDuplicates(true);
			String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "import_v18_defect_77115.xml";

			try {
				String spssmlString = FileUtils.readFile(spssmlFile);
				List<CategoryInfo> importedCats = api.importCategories(repository, importParams, spssmlString);
				
				for (CategoryInfo importedCat : importedCats){
					System.out.println(importedCat.toJSON_Formatted());					
				}
				
				//get top level data model tree
				CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
				config.setShowNbAnnotationsR(true);
				config.setShowNbCodesR(true);
				PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
				int nbTopLevelCats = topLevelCategories.getTotalElem();
				System.out.println("Top level cats after import: " + nbTopLevelCats);
				Assert.assertTrue(nbTopLevelCats == 2);
				
				for(CategoryInfo cat: topLevelCategories.getList()){
					System.out.println(cat.toJSON_Formatted());	
				}	
				
			} catch (CategoryAPIException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	

		
	}
	
	@Test
	public final void test_importCategories_v18_Defect_77115_3(){
		clearStore();
		// Seeds a "room" shaped differently from the merged one in the first test: one descriptor,
		// "my room", and one subcategory, Whatever, with a single descriptor of its own.
		CategoryInfo fruit = new CategoryInfo("room", Arrays.asList("my room"),
				new CategoryInfo("Whatever", Arrays.asList("whatever"))	);
		
		try {		
			api.createCategory(repository, fruit);
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		}
		
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		importParams.setLegacyFormat(false);
		importParams.setOverwriteExistingCategories(false);
		// Merging is off and overwriting stays off, so a category of the same name that already
		// exists is expected to be left as it was created.
		importParams.setMergeDuplicates(false);
		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "import_v18_defect_77115.xml";

		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			List<CategoryInfo> importedCats = api.importCategories(repository, importParams, spssmlString);
			
			for (CategoryInfo importedCat : importedCats){
				System.out.println(importedCat.toJSON_Formatted());					
			}
		
			//get top level data model tree
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			int nbTopLevelCats = topLevelCategories.getTotalElem();
			System.out.println("Top level cats after import: " + nbTopLevelCats);
			// Still two top-level categories, so the file's room does not appear as a second
			// top-level entry beside the seeded one.
			Assert.assertTrue(nbTopLevelCats == 2);
			
			for(CategoryInfo cat: topLevelCategories.getList()){
				//make sure "room" has been created in its distinct form
				if("room".equals(cat.getName())){
					// Two recursive descriptors ("my room", "whatever") and one direct subcategory
					// describe exactly the seeded tree. The assertions therefore confirm that the
					// imported room was neither merged into it nor replaced it.
					Assert.assertTrue(cat.getNbDescriptorsR() == 2);
					Assert.assertTrue(cat.getNbSubcats() == 1);
				}
				
				System.out.println(cat.toJSON_Formatted());	
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

		
	}
	
	@Test
	public final void test_importCategories_v18_Defect_77115_4(){
		
		clearStore();
		// Seeds Fruit, whose name does not clash with the file's room.
		CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"),
				new CategoryInfo("Apple", Arrays.asList("apple")),
				new CategoryInfo("Orange", Arrays.asList("orange"))	);
		
		try {		
			api.createCategory(repository, fruit);
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		}
		
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		importParams.setLegacyFormat(false);
		// Overwriting is on and merging is left at its default. With only Fruit seeded there is no
		// name clash, so the room checked below comes entirely from the file.
		importParams.setOverwriteExistingCategories(true);
		
		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "import_v18_defect_77115.xml";
		
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			List<CategoryInfo> importedCats = api.importCategories(repository, importParams, spssmlString);
			
			for (CategoryInfo importedCat : importedCats){
				System.out.println(importedCat.toJSON_Formatted());					
			}
		
			//get top level data model tree
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			int nbTopLevelCats = topLevelCategories.getTotalElem();
			System.out.println("Top level cats after import: " + nbTopLevelCats);
			// Fruit plus the file's room.
			Assert.assertTrue(nbTopLevelCats == 2);
			
			for(CategoryInfo cat: topLevelCategories.getList()){
				//make sure "room" has been created in its distinct form
				if("room".equals(cat.getName())){
					// Three recursive descriptors and two direct subcategories are the shape of
					// the imported room. Set against the 2 and 1 asserted in the test ending in
					// _3, this shows that there the seeded room was kept.
					Assert.assertTrue(cat.getNbDescriptorsR() == 3);
					Assert.assertTrue(cat.getNbSubcats() == 2);
				}
				
				System.out.println(cat.toJSON_Formatted());	
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	@Test	
	public final void test_importCategories_v18_noAutoDetection() {
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		// Legacy format is set explicitly rather than left to the config default.
		importParams.setLegacyFormat(true);
		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/" + "import_310516.xml";	
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());	
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	@Test	
	public final void test_importCategories_legacy() {
		
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		importParams.setLegacyFormat(true);
		
		String spssmlFile = "/Users/testuser/Documents/SametimeFileTransfers/import.xml";
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.getName());
				// Prints direct and recursive subcategory counts, then the whole subtree as text
				// through getCategoryTreeAsString.
				System.out.println(cat.getName() + "  Subcats:" + cat.getNbSubcats() + "  SubcatsR:" +cat.getNbSubcatsR());
				System.out.println(cat.getCategoryTreeAsString());
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	@Test
	public final void test_exportCategories_Defect_75919(){
		// Points the field at a prepared extraction before anything else, so both write helpers
		// below put their files into that folder. setUp cleared only the default repository, not
		// this one.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_decathlon";
		
		try{
			// Builds the XML with ScorerSPSSMLBuilder directly rather than through
			// api.exportCategories, with the AUTO term model and pseudo-term handling set to NONE.
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.AUTO);
			config.setPseudoTermHandling(CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.NONE);
	
			// The timing covers only the build. File writing comes after the printed figure and is
			// not included.
			long start = System.currentTimeMillis();
			boolean debug=true;
			
			// The null argument is where other tests pass linguistic-resources XML loaded from a
			// file. The last two arguments, 1 and Integer.MAX_VALUE, are the widest bounds this
			// file passes to an export.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1,Integer.MAX_VALUE);	
			System.out.println("Model built in "+(System.currentTimeMillis()-start)+" msec");	
			
			// Writes the same text twice, once in the platform default charset and once as UTF-8,
			// so the two encodings can be compared side by side.
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
			
			//write spssml to file
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml");
			out.write(spssml);
			out.close();
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Test	
	public final void test_importCategories_Defect_75919() {
		
		// The prepared extraction is not cleared, so the import adds to whatever that repository
		// already holds.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_decathlon";
		
		try {
			
			CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
			importParams.setLegacyFormat(true);
			String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/imports/import_DecathlonSimplified.xml";
			
			String spssmlString = FileUtils.readFile(spssmlFile);
			// Legacy-format import; the returned categories are printed as JSON before the tree is
			// read.
			List<CategoryInfo> importedCats = api.importCategories(repository, importParams, spssmlString);
			
			for (CategoryInfo importedCat : importedCats){
				System.out.println(importedCat.toJSON_Formatted());					
			}
			
			//get top level data model tree
			api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	//for generating files read as utf-8 in text editor
	private void writeSpssmlToFileUTF8(String spssml, String filename){
	    Charset charset = Charset.forName("UTF-8");
	    String fileName = repository + "/" + filename;
	    
	    try {
	      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset.newEncoder()));
	      // Writing from offset 0 for spssml.length() characters sends the whole string.
	      writer.write(spssml, 0, spssml.length());
	      writer.close();
	    } catch (IOException x) {
	      System.err.format("IOException: %s%n", x);
	    }
	}
	
	@Test	
	public final void test_importCategories_ForceIn() {
		clearStore();
	
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		// Imports a legacy-format file, prints each top-level category three ways, then exports
		// the store again so the imported categories can be compared with the output.
		importParams.setLegacyFormat(true);
		
		String spssmlFile = "/Users/testuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/imports/import_DecathlonSimplifiedForceInOut.xml";
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());	
				System.out.println(cat.getName() + "  Subcats:" + cat.getNbSubcats() + "  SubcatsR:" +cat.getNbSubcatsR());
				// getSort is appended to the toString text so each category's sort value shows in
				// the printout.
				System.out.println(cat.toString() + cat.getSort());
			}	
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			// MINIMAL term model with no linguistic resources and bounds 1 to 1000000, the same
			// arguments most export tests in this file use.
			String spssml = api.exportCategories(repository, config, null, 1,1000000);	
			System.out.println("EXPORTED SPSSML");
			System.out.println(spssml);
		
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	
	@Test
	public final void test_exportCategories_legacy(){
		
		try{
			// Points at a session repository inside an application folder, so both helper calls
			// below write their files into that session folder.
			repository  = "/Applications/IBM/SPSS/Modeler/18.2/SPSSModeler.app/Contents/tmp/16023/af/taEnvir/repositories/ta_session_09805e2f01812bc700000165ce58da708003";

			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssml = api.exportCategories(repository, config, null, 1,1000000);	
			System.out.println(spssml);	
			
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
				
		}catch(CategoryAPIException e){
			e.printStackTrace();
		} 

	}
	
	@Test
	public final void test_exportCategories_pseudoterm_handling(){
		
		try{

			// An extraction prepared for pseudo-term cases. It is exported with EXPORT_AS_TERMS,
			// whereas the builder test above passes NONE.
			repository = "/Users/testuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_pseudoterm_handling";
			

			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			config.setPseudoTermHandling(CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.EXPORT_AS_TERMS);
			
			String spssml = api.exportCategories(repository, config, null, 1,1000000);	
			System.out.println(spssml);	
			
			
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
			
			
		}catch(CategoryAPIException e){
			e.printStackTrace();
		} 
		
	}
	
	@Test
	public final void test_exportCategories_legacy_docFlags(){
		try{

			// The folder name contains '#'. The writers build a plain file path from it by
			// appending "/" and the file name.
			repository = "/Users/testuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect#152";
						
			// The DataDisplayAPI_Lucene object is constructed with the repository path and also
			// receives it on each call.
			DataDisplayAPI docFlagApi = new DataDisplayAPI_Lucene(repository);

			//clear doc flags
			docFlagApi.clearFlags(repository);
			
			List<String> taDocIds = new ArrayList<String>();
			taDocIds.add("10");
			taDocIds.add("11");
			taDocIds.add("12");
			taDocIds.add("13");
			
			String taDocFlag = "COMPLETE";
			// Marks documents "10" to "13" with "COMPLETE", so the export runs on a repository
			// whose only flagged documents are these four.
			docFlagApi.markDocuments(repository, taDocIds,  taDocFlag);
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssml = api.exportCategories(repository, config, null, 1,1000000);	
			System.out.println(spssml);	
			
			
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
			
			
			CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
			importParams.setLegacyFormat(true);
			// Feeds the exported text straight back into the same repository as legacy format. The
			// round trip counts as successful only in that no exception is printed.
			api.importCategories(repository, importParams, spssml);
			
		}catch(CategoryAPIException e){
			e.printStackTrace();
		}catch(DataDisplayAPIException e1){
			e1.printStackTrace();
		}
		
	}
	
	
	@Test
	public final void test_exportCategories_AnnotationsAndCodes_2(){
		try{
			repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\9620\\af\\taEnvir\\repositories\\ta_session_09b4d59847d4bf59000001584d71bd838000";

			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			// The only test here using the v17_18_flatCats version. Its output is written under
			// the name spssml.xml in the repository folder.
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18_flatCats);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);

			String spssmlString = api.exportCategories(repository, config, null, 1, 1000000);
			System.out.println(spssmlString);	
			
			writeSpssmlToFileNoCharSet(spssmlString, "spssml.xml");

			
		}catch(CategoryAPIException e){
			e.printStackTrace();
		} 

		
	}
	
	
	
	@Test
	public final void test_exportCategories_AnnotationsAndCodes(){
		try{
			// Rebuilds the fixed Fruit, Vegetables, Good Fruit and Other trees in the default
			// repository, so the export carries the annotation, code and label set on Vegetables.
			createCategoriesForExport();

			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssmlString = api.exportCategories(repository, config, null, 1, 1000000);
			System.out.println(spssmlString);	
	
			CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
			importParams.setLegacyFormat(true);
			String importRepository = "C:/temp";
			// The exported text is imported into the folder "C:/temp", while the read below still
			// queries repository. The printed annotation, code and label therefore come from the
			// categories created above, not from the imported copy.
			api.importCategories(importRepository, importParams, spssmlString);

			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.getName() + " "  + cat.getAnnotation() + " " + cat.getCode() + " " + cat.getLabel());
			}	

			
		}catch(CategoryAPIException e){
			e.printStackTrace();
		} 

		
	}
	
	@Test
	public final void test_exportCategories_legacy_TypeHandling(){
		try{
			// This local repository shadows the field for the rest of the method, so the field,
			// and with it clearStore and the write helpers, is unaffected.
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository_testExport_1";
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			
			String linguisticResourcesSPSSML = null;
			boolean loadLinguisticRessources = true;
			// The flag is the literal true, so the resources file is always read here. With false,
			// null would be passed to exportCategories as in the other tests.
			if(loadLinguisticRessources){
				linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			}
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1,1000000);	
			System.out.println(spssml);	
				
			//write spssml to file
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
		}
		catch(CategoryAPIException e){
			e.printStackTrace();
		} 	catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Test
	public final void test_exportCategories_NoDog(){
		try{
			// Same steps as the type-handling test, against a different extraction and with the
			// same linguistic-resources file.
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_dog_no";
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			
			String linguisticResourcesSPSSML = null;
			boolean loadLinguisticRessources = true;
			if(loadLinguisticRessources){
				linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			}
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1,1000000);	
			System.out.println(spssml);	
				
			//write spssml to file
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
		}
		catch(CategoryAPIException e){
			e.printStackTrace();
		} 	catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	@Test
	public final void test_exportCategories_legacy_toDisk(){
		try{
			
			// createCategoriesForExport makes 13 categories in all: 4 in the Fruit tree, 7 in the
			// Vegetables tree, plus Good Fruit and Other.
			createCategoriesForExport();
			

			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			// The assertions below expect that, with a save directory set and the threshold at one
			// category, exportCategories returns a file name beginning "spssml" and ending ".xml"
			// instead of XML text.
			config.setSaveFileDir("C:/Users/Public/Documents/tmp");
			config.setSaveThreshold_maxNbCategories(1);

			String linguisticResourcesSPSSML = null;
			String spssml;
			// Starts as the empty string, so the first uniqueness check passes. Each later check
			// compares with the name returned on the previous pass.
			String saveFileName = "";
			
			
			// Three exports of unchanged content must each return a different name, so the name
			// cannot depend on the content alone.
			for (int i=0; i<3; i++){
				spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1,1000000);	
				System.out.println(spssml);	
				Assert.assertTrue("Expect file name", spssml.startsWith("spssml") && spssml.endsWith(".xml"));
				
				//check unique names
				Assert.assertTrue("Filename must be unique", !saveFileName.equals(spssml));
				saveFileName = spssml;

			}
			
			// 1000 is far above the 13 categories created; the result of this export is only
			// printed, not checked.
			config.setSaveThreshold_maxNbCategories(1000);
			spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1,1000000);	
			System.out.println(spssml);	
					
		}
		catch(CategoryAPIException e){
			e.printStackTrace();
		} 	
		
	}
	
	@Test
	public final void test_exportCategories_v18(){
		
		try{
			
			createCategoriesForExport();
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			// v18 format. The assertion requires the grandchild Tomato, under Salad under
			// Vegetables, to appear as a name attribute, so subcategories two levels down must be
			// exported.
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			String spssml = api.exportCategories(repository, config, null, 1,1000000);	
			System.out.println(spssml);
			Assert.assertTrue("Expected subcat not present in spssml", spssml.contains("name=\"Tomato\"")); 
			
		}
		catch(CategoryAPIException e){
			e.printStackTrace();
		} 
	}

	/**
	 * Clears the default repository and creates four top-level trees. Fruit holds Apple, which
	 * holds Dessert Apple, and Orange; Vegetables holds Root vegetables with Carrot, Cabbage, and
	 * Salad with Tomato and Lettuce; Good Fruit and Other have no children. Annotation, code and
	 * label are set only on Vegetables. Errors from createCategory propagate to the caller instead
	 * of being swallowed.
	 */
	private void createCategoriesForExport() throws CategoryAPIException {
		clearStore();
		CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"),
				new CategoryInfo("Apple", Arrays.asList("apple"), new CategoryInfo("Dessert Apple", Arrays.asList("dessert apple", "eating apple"))),
				new CategoryInfo("Orange", Arrays.asList("oranges", "navel oranges"))	);
		
		CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"),
				new CategoryInfo("Root vegetables", Arrays.asList("root vegetables"), new CategoryInfo("Carrot", Arrays.asList("carrot"))),
				new CategoryInfo("Cabbage", Arrays.asList("cabbage")),
				new CategoryInfo("Salad", Arrays.asList("salad", "salad vegetables"), 
						new CategoryInfo("Tomato", Arrays.asList("tomato")),
						new CategoryInfo("Lettuce", Arrays.asList("lettuce"))
				)			
						
				);
		vegetables.setAnnotation("Some comments on vegetables");
		vegetables.setCode("Code1.1");
		vegetables.setLabel("VEGGIE LABEL");
		
		// These two use bracketed rule-style descriptors rather than plain terms, so exports see
		// both kinds of descriptor.
		CategoryInfo goodFruit = new CategoryInfo("Good Fruit", Arrays.asList("[!(apples) & <Positive> ]"));
		CategoryInfo other = new CategoryInfo("Other", Arrays.asList("[other & stuff]"));
		
		CategoryInfo _fruit =  api.createCategory(repository, fruit);
		// The stored Fruit must report the same recursive descriptor and subcategory counts as the
		// tree built locally, which checks that the nested levels were created.
		Assert.assertTrue( _fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR() );
		Assert.assertTrue( _fruit.getNbSubcatsR() == fruit.getNbSubcatsR() );
		api.createCategory(repository, vegetables);
		api.createCategory(repository, goodFruit);
		api.createCategory(repository, other);
	}
	
	@Test
	public final void test_getPrefixSuffix() {
		// The Java literal "food\\fruit\\apple" is the text food\fruit\apple. Splitting at the
		// last backslash gives the prefix food\fruit and the suffix apple.
		CategoryBuilderAPI_Lucene.PrefixAndSuffix result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("food\\fruit\\apple", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals("food\\fruit"));
		Assert.assertTrue(result.getSuffix().equals("apple"));
		
		// With no separator, the prefix is empty and the whole text is the suffix.
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("fruit", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals(""));
		Assert.assertTrue(result.getSuffix().equals("fruit"));		
		
		// A leading separator also gives an empty prefix, so "\fruit" and "fruit" yield the same
		// result.
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("\\fruit", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals(""));
		Assert.assertTrue(result.getSuffix().equals("fruit"));	
		
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("food\\fruit\\apple", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals("food\\fruit"));
		Assert.assertTrue(result.getSuffix().equals("apple"));
		
	}

	/**
	 * Works like the UTF-8 helper, but OutputStreamWriter without a charset uses the platform
	 * default. The same text can therefore produce different bytes on different machines, which is
	 * why the tests write both files.
	 */
	private void writeSpssmlToFileNoCharSet(String spssml, String filename){
	    String fileName = repository + "/" + filename;
	    
	    try {
	      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
	      writer.write(spssml, 0, spssml.length());
	      writer.close();
	    } catch (IOException x) {
	      System.err.format("IOException: %s%n", x);
	    }
	}
	
	@Test
	public final void test_importCategories_notimestamp() {
		
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams =  new CategoryBuilderAPI.ImportCategoriesConfig();
		// Legacy-format import into the cleared default repository.
		importParams.setLegacyFormat(true);

		String spssmlFile = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/imports/modelXML0_DEmEnglish.xml";
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			//get top level data model tree
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository,getTopLevelCatsConfig, 1, 100000);
			for(CategoryInfo cat: topLevelCategories.getList()){
				System.out.println(cat.getName() + "  Subcats:" + cat.getNbSubcats() + "  SubcatsR:" +cat.getNbSubcatsR());
				// Prints each top-level category's status and creation time, so the values the
				// import assigns can be inspected.
				System.out.println("Status:" + cat.getStatus() + " Creation time:" + cat.getCreationTime());
			}	
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}

}
