/*
 * Runs the category exporter and the lead-term readers against extraction repositories on disk,
 * printing or writing results for inspection. Most tests build an ExportCategoriesConfig (format
 * version, term model, and sometimes pseudo-term or synonym-rule handling), then pass it to
 * exportCategoriesToSPSSML. That call also takes a repository path, an optional
 * linguistic-resource XML string, and the numbers 1 plus either 100 or Integer.MAX_VALUE. Some
 * tests first empty the store through clearStore and recreate categories, so the export reflects
 * only what they define. Other tests time wildcard lead-term queries over persistent and in-memory
 * readers. Some tests turn exceptions into Assert.fail, while others only print the stack trace
 * and still pass.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SynoRuleHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.TermModel;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderRAM;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.extractor.LeadTermPermuTermReaderLucene;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit 4 creates a fresh instance for each test method. Each test therefore starts with the
 * initial repository path and a new API object, whatever earlier tests assigned.
 */
public class ScorerSPSSMLBuilderTest {
	
	static String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
	
	/**
	 * Default repository for the tests that do not assign their own. Both write helpers also build
	 * their output file paths under this directory, so reassigning it moves where output lands.
	 */
	String repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_pseudoterm_handling";
	/**
	 * Shared by clearStore and the two category-building helpers, so each category they create
	 * goes to the current repository path.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	CategoryInfo root = null;

	/**
	 * A failure to clear fails the test, so the caller never creates categories in whatever
	 * the store still holds.
	 */
	private void clearStore() {
		try {
			root = api.clearStore(repository);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Test method for
	 * {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}
	 * .
	 */
	@Test
	public final void testGetSPSSML() {
		// Empties the store, creates two two-level category trees, exports them, and checks that a
		// child category shows up in the output.
		try {
		  // Clear the repository and create a small tree of categories
			clearStore();
			

			// A single CategoryInfo carries its own name, its descriptors, and its child
			// categories. The one createCategory call below therefore stores the parent together
			// with both children.
			CategoryInfo italianFood = new CategoryInfo(
					"Italian food",
					Arrays.asList("italian food", "italian food choices"),
					new CategoryInfo("Pizza", Arrays.asList("pizza")),
					new CategoryInfo("Pasta", Arrays.asList("pasta"))
					);
			
			api.createCategory(repository, italianFood);

			CategoryInfo ethnicFood = new CategoryInfo("Ethnic food",
					Arrays.asList("asian food", "asian dishes", "chinese food", "chinese buffet"),
					new CategoryInfo("Wok bar", Arrays.asList("wok bar")),
					new CategoryInfo("Thai food", Arrays.asList("thai food", "thai"))
					);
			
			api.createCategory(repository, ethnicFood);

			// Export categories in SPSSML format (version 17/18)
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			// The format version and term model are the only settings changed here. Every other
			// export option keeps whatever ExportCategoriesConfig starts with.
			config.setSPSSMLVersion(SPSSMLVersion.v17_18);
			config.setTermModel(TermModel.MINIMAL);
			
			// No linguistic-resource XML is given here. Other tests pass the contents of a
			// resource file in this position.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);
			
			// HERE SHOULD BE PLACED THE TEST OF SPSSML STRUCUTURE
			System.out.println(spssml);
			
			// The Java literal "\\" yields one backslash, so the text searched for is
			// name="Italian food\Pizza". This means the child must be exported under its parent's
			// name joined to its own with a backslash.
			Assert.assertTrue("Expected subcat not present in spssml", spssml.contains("name=\"Italian food\\Pizza\""));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}


	/**
	 * Test method for {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}.
	 * @throws UnsupportedEncodingException 
	 * @throws FileNotFoundException 
	 */
	@Test
	public final void test_export_pseudoterms_2() throws FileNotFoundException, UnsupportedEncodingException {
		try {
			// Uses a separate pseudo-term repository in place of the default field value, and
			// exports it without clearing or creating categories.
			repository = "\\\\fileserver.example\\public\\devuser\\fromColleague\\pseudotermrepository\\ta_session_09b4d59764b655dc000001571e0b8e2b8000";
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			// Selects the v17_18_flatCats variant of the format version, rather than the v17_18
			// used by most other tests.
			config.setSPSSMLVersion(SPSSMLVersion.v17_18_flatCats);
			config.setTermModel(TermModel.MINIMAL);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);
			
			// HERE SHOULD BE PLACED THE TEST OF SPSSML STRUCUTURE
			System.out.println(spssml);
			
			// The PrintWriter constructor that takes a charset name can throw
			// FileNotFoundException and UnsupportedEncodingException. Neither is caught here,
			// which is why the method declares both.
			PrintWriter out = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	


	/**
	 * Test method for {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}.
	 * @throws UnsupportedEncodingException 
	 * @throws FileNotFoundException 
	 */
	@Test
	public final void test_export_in_17_18_format() throws FileNotFoundException, UnsupportedEncodingException {
		// Does not clear or create categories, so the export covers whatever the default
		// repository already holds.
		try {
			// Export categories in SPSSML format (version 17/18)
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			config.setSPSSMLVersion(SPSSMLVersion.v17_18);
			config.setTermModel(TermModel.MINIMAL);
			// Pseudo-term handling and synonym-rule handling are set explicitly here. This makes
			// the result independent of the config's initial values for those two options.
			config.setPseudoTermHandling(PseudoTermHandling.NONE);
			config.setSynoRuleHandling(SynoRuleHandling.EXPORT_AS_SYNO_RULES);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);
			
			// HERE SHOULD BE PLACED THE TEST OF SPSSML STRUCUTURE
			System.out.println(spssml);
			
			PrintWriter out = new PrintWriter("/Users/devuser/Documents/tmp/tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Test method for loading linguistic resources SPSSML.
	 */
	@Test
	public final void test_loadLinguisticResources() {
		String linguisticResourcesSPSSMLFileName = "\\\\fileserver.example\\public\\devuser\\fromColleague\\costoso\\spssml_lingresources.xml";
		String linguisticResourcesSPSSML = null;
		try {
			// FileUtils.readFile returns the whole file as one string. Its IOException is routed
			// to the first catch below and fails the test.
			linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			config.setSPSSMLVersion(SPSSMLVersion.v17_18);
			config.setTermModel(TermModel.MINIMAL);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			// The buffer, map and set are passed empty into loadLinguisticResourcesSPSSML. The
			// buffer is read back afterwards as the resource XML without its header.
			StringBuffer sbLinguisticResourcesSPSSMLWithoutHeader = new StringBuffer();
			Map<String, Map<String, List<String>>> typeTerms = new HashMap();
			
			Set<String> termsInTYPE_TERM = new HashSet();
			
			// The returned type beans are serialized separately from the stripped XML. This lets
			// the test print the types and write the rest to a file.
			List<SPSSMLTypesBean> types = spssmlBuilder.loadLinguisticResourcesSPSSML(linguisticResourcesSPSSML, sbLinguisticResourcesSPSSMLWithoutHeader, typeTerms, termsInTYPE_TERM);
			StringBuffer sb = new StringBuffer();
			// Each bean appends its own XML to the one shared buffer, so the printed text keeps
			// the order of the returned list.
			for(SPSSMLTypesBean typesBean: types){
				typesBean.write(sb);
			}
			System.out.println(sb.toString());
			
			// Without a charset argument, PrintWriter encodes with the platform default. The
			// stripped XML may therefore be written in a different encoding from the UTF-8 files
			// other tests produce.
			PrintWriter out = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml");
			out.write(sbLinguisticResourcesSPSSMLWithoutHeader.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Exports a freshly built set of categories together with a resource file, so the output
	 * combines the repository's categories with the linguistic resources.
	 */
	@Test
	public final void test_export_17_18_FormatMergeResources() {
		try {
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);

			// Must run before the export, because it empties the store and recreates the five
			// categories the export is expected to contain.
			createCategoriesForExport();
			
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			config.setSPSSMLVersion(SPSSMLVersion.v17_18);
			config.setTermModel(TermModel.MINIMAL);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, linguisticResourcesSPSSML, 1, 100);
			
			// HERE SHOULD BE PLACED THE TEST OF SPSSML STRUCUTURE
			System.out.println(spssml);
			
			PrintWriter out = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
			
			
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
		
	}
	
	
	/**
	 * Test method for {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}.
	 */
	@Test
	public final void test_exportCategories() {
		// Exports an existing repository with a full resource file and reports how long the build
		// took. No categories are created.
		repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\6616\\af\\taEnvir\\repositories\\ta_session_09b4d598dae0e23e0000015ad208a0ff8000"; 
		
		
		// Export categories in SPSSML format (version 17/18)
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		config.setTermModel(TermModel.MINIMAL);
		
		// The only pseudo-term setting applied in this test. Synonym-rule handling keeps its
		// initial value.
		config.setPseudoTermHandling(PseudoTermHandling.NONE);

		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\Opinions__(English).xml";

		try {
			String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			long start = System.currentTimeMillis();
			// The elapsed time covers only this call, so the time spent reading the resource file
			// is not included.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, linguisticResourcesSPSSML, 1, 100);
			System.out.println((System.currentTimeMillis() - start) + " msec for spssml length " + spssml.length());
			// Writes through the default-encoding helper, so the file lands under the repository
			// directory set at the top of the test.
			writeSpssmlToFileNoCharSet(spssml, "spssml_model_short.xml");
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}



	/**
	 * Test method for {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}.
	 */
	@Test
	public final void test_exportCategoriesToSPSSML_v18() {
		try {
			// Clear the repository and create a small tree of categories

			createCategoriesForExport();

			// Export categories in SPSSML format (version 18)
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			// The same five categories as the resource-merge test, but exported with format
			// version v18 and no resource XML.
			config.setSPSSMLVersion(SPSSMLVersion.v18);
			config.setTermModel(TermModel.MINIMAL);

			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);

			// HERE SHOULD BE PLACED THE TEST OF SPSSML STRUCUTURE
			System.out.println(spssml);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Times three ways of finding lead terms for a wildcard descriptor and prints the matches of
	 * each.
	 */
	@Test
	public final void testBuildAndReadPermutermIndex() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		// The second assignment replaces the first, so the queries run against the later
		// repository.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";
		try {
			// Building the index runs only when this flag is set to true. As written, the test
			// goes straight to reading.
			boolean buildIndex = false;
			if (buildIndex) {
			BuildLeadTermPermuTermIndex indexBuilder 
			  = new BuildLeadTermPermuTermIndex(repository);
			indexBuilder.build();
			}
			
			// The extraction reader only receives a storage path here. open is called on the
			// permuterm reader that wraps it, not on this reader.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);

			LeadTermPermuTermReaderLucene permuTermReader 
			  = new LeadTermPermuTermReaderLucene(extractionReader);
			
			permuTermReader.open();
			
			// The same parsed descriptor feeds both the regex query and the prefix query. The
			// substring query takes the plain word "apple" instead.
			String wildCardDescriptor = "* apple* *"; 
			String typeName = "Unknown";

			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor 
			  = parser.parse(wildCardDescriptor);
			
			// Each pass repeats all three queries with fresh counters and start times, so the
			// timings of the three passes can be compared.
			for (int i=0; i<3; i++) {
      int nb = 0;			
			System.out.println("RegexQuery");
      Long start = System.currentTimeMillis();
      // The regex and prefix queries both take the type name and a result cap of 100000. Their
      // printed counts show whether the two approaches return the same lead terms.
      for (TermTypePair leadTerm : permuTermReader.getLeadTermsByPermuTermRegexQuery(wcDescriptor, typeName, 100000)) {
      	System.out.println(leadTerm);
      	nb++;
      }
      System.out.println("RegexQuery "+nb + " in " + (System.currentTimeMillis() - start));
			System.out.println("PrefixQuery");
      Long start_ = System.currentTimeMillis();
      nb=0;
      for (TermTypePair leadTerm : permuTermReader.getLeadTermsByPermuTermPrefixQuery(wcDescriptor, typeName, 100000)) {
      	System.out.println(leadTerm);
      	nb++;
      }
      System.out.println("PrefixQuery " + nb + " in " + (System.currentTimeMillis() - start_));
      
      System.out.println("Substring query");
      Long startSubstring = System.currentTimeMillis();
      nb=0;
      // The substring query gets the bare string and the type name but no cap.
      for (TermTypePair leadTerm : permuTermReader.getLeadTermsWhichContainString("apple", typeName)) {
      	System.out.println(leadTerm);
      	nb++;
      }
      System.out.println("Substring query "+nb +" in " + (System.currentTimeMillis() - startSubstring));

			}
      
      permuTermReader.close();
      
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public final void testGetWildcardMatchSuperset() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		try {


			// Unlike the permuterm test, this reader is opened directly and queried itself, with a
			// null type name.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			
			String wildCardDescriptor = "* apple* *"; 
			String typeName = null;

			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor 
			  = parser.parse(wildCardDescriptor);
			
			// Three identical passes over the same reader, each printing its match count and
			// elapsed milliseconds.
			for (int i=0; i<3; i++) {
      int nb = 0;			
			System.out.println("Superset Query");
      Long start = System.currentTimeMillis();
      for (LeadTermMappingReaderLucene.TermTypePair termAndType : extractionReader.getLeadTermsMatching(wcDescriptor, typeName)) {
      	System.out.println(termAndType);
      	nb++;
      }
      System.out.println("Superset Query "+nb + " in " + (System.currentTimeMillis() - start));
			}

      extractionReader.close();
      
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public final void testGetWildcardMatchSuperset_RAM() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		try {


			// The persistent reader is only given its path here. The RAM reader wraps it, and init
			// is called on the wrapper before any query.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			
			ExtractionReaderRAM reader = new ExtractionReaderRAM(extractionReader);
			reader.init();
			
			String wildCardDescriptor = "* apple* *"; 
			String typeName = null;

			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor 
			  = parser.parse(wildCardDescriptor);
			
			for (int i=0; i<3; i++) {
      int nb = 0;			
			System.out.println("Superset Query");
      Long start = System.currentTimeMillis();
      // Same call as in the persistent-reader test, so the two tests' counts can be compared for
      // the same descriptor.
      for (LeadTermMappingReaderLucene.TermTypePair termAndType : reader.getLeadTermsMatching(wcDescriptor, typeName)) {
      	System.out.println(termAndType);
      	nb++;
      }
      System.out.println("Superset Query "+nb + " in " + (System.currentTimeMillis() - start));
			}

      // Closes the wrapped persistent reader. The RAM wrapper has no close call in this test.
      extractionReader.close();
      
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
		
	}
	
	@Test
	public final void testGetWildcardMatchSuperset_RAM_WordWildCardsOnly() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		try {


			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			
			ExtractionReaderRAM reader = new ExtractionReaderRAM(extractionReader);
			reader.init();
			
			// Unlike "* apple* *" in the previous tests, the middle word here has no trailing
			// star, so only whole-word wildcards are exercised.
			String wildCardDescriptor = "* apple *"; 
			String typeName = null;

			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor 
			  = parser.parse(wildCardDescriptor);
			
			for (int i=0; i<3; i++) {
      int nb = 0;			
			System.out.println("Superset Query");
      Long start = System.currentTimeMillis();
      for (LeadTermMappingReaderLucene.TermTypePair termAndType : reader.getLeadTermsMatching(wcDescriptor, typeName)) {
      	System.out.println(termAndType);
      	nb++;
      }
      System.out.println("Superset Query "+nb + " in " + (System.currentTimeMillis() - start));
			}

      extractionReader.close();
      
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Empties the store and then creates four top-level categories. Two are nested trees up to
	 * three levels deep and two use expression descriptors.
	 */
	private void createCategoriesForExport_Embedded() throws CategoryAPIException {
		clearStore();
		// Clear the repository and create a small tree of categories
		CategoryInfo fruit = 
				new CategoryInfo("Fruit", Arrays.asList("fruit"),
						new CategoryInfo("Apple", Arrays.asList("apple"),
								new CategoryInfo("Apple stuff", Arrays.asList("apple pie", "applesauce"))),
								new CategoryInfo("Orange", Arrays.asList("oranges"))
				);
		CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"),
				new CategoryInfo("Root vegetables", Arrays.asList("root vegetables"),
						new CategoryInfo("Carrot", Arrays.asList("carrot"))
						),
						new CategoryInfo("Cabbage", Arrays.asList("cabbage")),
						new CategoryInfo("Salad", Arrays.asList("salad", "salad vegetables"),
								new CategoryInfo("Tomato", Arrays.asList("tomato")),
								new CategoryInfo("Lettuce", Arrays.asList("lettuce"))
								)
				);
		// These two categories have no children. Their single descriptors are written as
		// expressions with brackets, negation, a type in angle brackets, and alternation, rather
		// than as plain terms.
		CategoryInfo goodFruit = new CategoryInfo("Good Fruit", Arrays.asList("[!(apple) & <Positive> ]"));
		CategoryInfo other = new CategoryInfo("Italian", Arrays.asList("(pizza | pasta)"));

		api.createCategory(repository, fruit);
		api.createCategory(repository, vegetables);
		api.createCategory(repository, goodFruit);
		api.createCategory(repository, other);
}
	
	
/**
 * Empties the store, then creates five flat categories whose single descriptors each hold a
 * character or construct the export must carry through. Each is created right after it is built.
 */
private void createCategoriesForExport() throws CategoryAPIException {
	clearStore();
	// Clear the repository and create a small tree of categories
	CategoryInfo contextualThings = 
			new CategoryInfo("Contextual things", Arrays.asList("<Contextual>")
			);
	
	api.createCategory(repository, contextualThings);
	
	// The Java literal "drag \\& drop" yields the descriptor drag \& drop, with one backslash
	// before the ampersand. The category name also keeps its trailing space.
	CategoryInfo embeddedAND = 
			new CategoryInfo("embedded AND ", Arrays.asList("drag \\& drop")
			);
	
	api.createCategory(repository, embeddedAND);
	
	
	// The literal \" yields a double quote inside the descriptor (don"t like room). In XML, a
	// double quote must be escaped inside attribute values that are delimited by double quotes.
	CategoryInfo backslash = 
			new CategoryInfo("backslash double quote ", Arrays.asList("don\"t like room")
			);
	
	api.createCategory(repository, backslash);
	
	
	CategoryInfo pizzas = 
			new CategoryInfo("Pizzas", Arrays.asList("pizza")
			);
	
	api.createCategory(repository, pizzas);
	
	// The apostrophe in this descriptor and the ampersand above are characters XML may require as
	// entity references, depending on where they appear.
	CategoryInfo entityRefs = 
			new CategoryInfo("Entity refs", Arrays.asList("student's budget")
			);
	
	api.createCategory(repository, entityRefs);
}
	

	/**
	 * Writes the text as UTF-8 into a file under the current repository directory.
	 */
	private void writeSpssmlToFileUTF8(String spssml, String filename) {
		Charset charset = Charset.forName("UTF-8");
		String fileName = repository + "/" + filename;

		try {
			// The writer is given an encoder rather than the charset. Its default action is to
			// report malformed input, so an unpaired surrogate raises an IOException instead of
			// being silently replaced.
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fileName),
							charset.newEncoder()));
			writer.write(spssml, 0, spssml.length());
			writer.close();
		} catch (IOException x) {
			// A write failure is only printed to standard error, so the calling test continues and
			// may end with a partial or missing file.
			System.err.format("IOException: %s%n", x);
		}
	}
	
	/**
	 * Same as the UTF-8 helper, but the OutputStreamWriter uses the platform default charset.
	 * Characters that charset cannot encode are replaced rather than reported.
	 */
	private void writeSpssmlToFileNoCharSet(String spssml, String filename) {
		String fileName = repository + "/" + filename;

		try {
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fileName)
							));
			writer.write(spssml, 0, spssml.length());
			writer.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
	}
	
	@Test
	public void test_scoring() {
		// Exports an existing repository together with a resource file, passing Integer.MAX_VALUE
		// as the last argument instead of 100.
		repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\7036\\af\\taEnvir\\repositories\\ta_session_09b4d598ea4fe7470000015bd3fed4e98001";
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
		String linguisticResourcesSPSSML = null;
		try {
			// A resource read failure fails the test here, before the export is attempted.
			linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			Assert.fail(e1.getMessage());
		}

		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		config.setTermModel(TermModel.MINIMAL);


		long start = System.currentTimeMillis();
		boolean debug = true;
		// With the flag on, the raw resource XML is also copied into the repository directory, so
		// it can be compared with the exported file.
		if (debug) {
			// Write the linguistic resources for inspection
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources.xml");
		}
		
		try {
			// Export errors in this call are only printed, so the test passes even when no output
			// file is written.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(
					repository, config, 
					linguisticResourcesSPSSML, 
					1, Integer.MAX_VALUE);


			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		}
	}
	
	@Test
	public void test_export_pseudoterms() {
		// normal repository test
		repository = "\\\\fileserver.example\\public\\devuser\\fromColleague\\costoso";
		repository = "\\\\fileserver.example\\public\\devuser\\fromColleague\\funzionante";
		
		// Of the three assignments, only this last one is used by the export.
		repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\7580\\af\\taEnvir\\repositories\\ta_session_09b4d598cddc277e000001562b53094e8000";
		
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\customerSatisfaction_Opinions__(English).xml";
		String linguisticResourcesSPSSML = null;
		try {
			linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			Assert.fail(e1.getMessage());
		}

		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		// Combines the AUTO term model with exporting pseudo-terms as pseudo-terms, unlike the
		// MINIMAL model used by most other tests.
		config.setTermModel(TermModel.AUTO);
		
		config.setPseudoTermHandling(PseudoTermHandling.EXPORT_AS_PSEUDOTERMS);

		long start = System.currentTimeMillis();
		boolean debug = true;
		if (debug) {
			// Write the linguistic resources for inspection
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources_dev.xml");
		}
		
		try {
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(
					repository, config, 
					linguisticResourcesSPSSML, 
					1, Integer.MAX_VALUE);


			// The same output is written twice, once in the default charset and once as strict
			// UTF-8, so encoding differences between the two files can be inspected.
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
			
			
			// A third copy goes through PrintWriter with the default charset. Its
			// FileNotFoundException is caught below and only printed.
			PrintWriter out2 = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml");
			out2.write(spssml);
			out2.close();
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	@Test
	public void test_export_pseudoterms_laurent() {
		
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_pseudoterms_analyst";
		
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\customerSatisfaction_Opinions__(English).xml";
		String linguisticResourcesSPSSML = null;
		try {
			linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			Assert.fail(e1.getMessage());
		}

		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		// Same setup as the preceding pseudo-term test, but pseudo-term handling is left at the
		// config's initial value.
		config.setTermModel(TermModel.AUTO);

		long start = System.currentTimeMillis();
		boolean debug = true;
		if (debug) {
			// Write the linguistic resources for inspection
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources_dev.xml");
		}
		
		try {
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(
					repository, config, 
					linguisticResourcesSPSSML, 
					1, Integer.MAX_VALUE);


			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
			
			
			PrintWriter out2 = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml");
			out2.write(spssml);
			out2.close();
		} catch (CategoryAPIException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	  public void test_export_Defect_74638() {
		  
		  // normal repository test 
			repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_74638";

			// Only this second repository path is used. No resource XML is passed to the export.
			repository = "C:\\Users\\devuser\\AppData\\Local\\Temp\\2960\\af\\taEnvir\\repositories\\ta_session_09b4d5986dd47c5e0000015bafa7092d8005";

			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			ExportCategoriesConfig config = new ExportCategoriesConfig();
			config.setSPSSMLVersion(SPSSMLVersion.v17_18);
			config.setTermModel(TermModel.AUTO);

			config.setPseudoTermHandling(PseudoTermHandling.EXPORT_AS_PSEUDOTERMS);
			
			long start = System.currentTimeMillis();
			boolean debug = true;
			
			try {
				String spssml = spssmlBuilder.exportCategoriesToSPSSML(
						repository, config, 
						null, 
						1, Integer.MAX_VALUE);

				// The elapsed time covers only the export. It is printed before any of the output
				// files are written.
				System.out.println("Model built in " + (System.currentTimeMillis() - start) + " msec");
				
				writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
				writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml");
				
				
				PrintWriter out2 = new PrintWriter("C:\\Users\\devuser\\Desktop\\tmp.xml");
				out2.write(spssml);
				out2.close();
			} catch (CategoryAPIException e1) {
				e1.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	  }
	
	@Test
	public void test_pattern_compile() {
		
		// This string opens two groups and closes three, so Pattern.compile would reject the
		// unmatched closing parenthesis. The test never compiles it.
		String badregex = "(30|31|[012]?[0-9]|[0-9])(st|nd|rd|th)?)";

		
		// The $(NAME) forms are placeholders. In Java regex syntax, $ is an end anchor followed by
		// a group, so these strings still compile.
		String okregex= "$(HOUR):[012345][0-9](:[0-9]{2})?([ ]?$(AM_PM))?";
		
		okregex = "$(CUR_SYMB)[ -]?$(NUM)([ -]?$(UNIT))?";
		
		okregex = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

		// Three opening and three closing parentheses, so the groups balance.
		String okmacro = "(30|31|([012]?[0-9]|[0-9])(st|nd|rd|th)?)";
		
		// no closing paren to macro
		String badmacro = "(30|31|([012]?[0-9]|([0-9])(st|nd|rd|th)?)";
		
		try {
		// Compiling the unbalanced macro throws PatternSyntaxException. The exception is printed
		// and not rethrown, so the test passes either way.
		Pattern p = Pattern.compile(badmacro);
		} catch (PatternSyntaxException e) {
			System.out.println(e);
		}
	}
	
	
	/**
	 * Times a full export of a large repository with a resource file.
	 */
	@Test
	public final void test_scoring_33K() throws FileNotFoundException, UnsupportedEncodingException {
		try {
		/*
		 * Measures how long the SPSSML build takes for a large repository
		 */
		 
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_scoringNull";
		
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\employeeSatisfaction_Opinions__(English).xml";
		String linguisticResourcesSPSSML = null;
		// A failed read is only printed. The export below then runs with a null resource argument
		// instead of the file contents.
		try {
			linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			boolean debug = false;
			if (debug) {
			// Write the linguistic resources for inspection
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources.xml");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		// Uses the AUTO term model and Integer.MAX_VALUE as the last argument, matching the other
		// full-size exports.
		config.setTermModel(TermModel.AUTO);


		try {
			long start = System.currentTimeMillis();
			System.out.println("Build SPSSML ...");
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(
					repository, config, 
					linguisticResourcesSPSSML, 
					1, Integer.MAX_VALUE);
			
			long end = System.currentTimeMillis();
			System.out.println("Build SPSSML in " + (end-start) + " msec");
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Test method for {@link com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder#exportCategoriesToSPSSML}.
	 */
	@Test
	public final void test_exportCategories_Defect238() {
		// normal repository test 
		repository = "/Users/devuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_Defect_238";

		// Exports an existing repository with a separate resource file and writes the result in
		// both encodings under that repository.
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		config.setTermModel(TermModel.MINIMAL);
		config.setPseudoTermHandling(PseudoTermHandling.NONE);
		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		String linguisticResourcesSPSSMLFileName = "/Users/devuser/Documents/SametimeFileTransfers/scoring_linguistic_resources_v18.xml";

		try {
			String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			long start = System.currentTimeMillis();
			// The timing excludes the file read and both file writes.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, linguisticResourcesSPSSML, 1, 100);
			System.out.println((System.currentTimeMillis() - start) + " msec for spssml length " + spssml.length());

			writeSpssmlToFileNoCharSet(spssml, "spssml_model_short.xml");
			writeSpssmlToFileUTF8(spssml, "spssml_utf8.xml");
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void test_exportCategories_idx_posizione() {
		
		String str = "rapporto qualita'\\prezzo";
		str.replaceAll("\\\\p", "p");
		  
		// Exports an existing repository with MINIMAL terms and no pseudo-terms, using the same
		// resource file as the previous test.
		repository = "/Users/devuser/Documents/SametimeFileTransfers/ta_session_c0a8004d098d76c600000166a569ef838004";

		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(SPSSMLVersion.v17_18);
		config.setTermModel(TermModel.MINIMAL);
		config.setPseudoTermHandling(PseudoTermHandling.NONE);
		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		String linguisticResourcesSPSSMLFileName = "/Users/devuser/Documents/SametimeFileTransfers/scoring_linguistic_resources_v18.xml";

		try {
			String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			long start = System.currentTimeMillis();
			// The printed length counts characters of the returned string, not bytes in either
			// written file.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, linguisticResourcesSPSSML, 1, 100);
			System.out.println((System.currentTimeMillis() - start) + " msec for spssml length " + spssml.length());

			// Both encodings are written so the two files can be compared for characters the
			// default charset cannot represent.
			writeSpssmlToFileNoCharSet(spssml, "spssml_model_short.xml");
			writeSpssmlToFileUTF8(spssml, "spssml_utf8.xml");
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
