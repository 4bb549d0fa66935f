/*
 * Builds concept models from stored extraction repositories and checks that no exception escapes.
 * Each test points the shared repository field at its own extraction folder. It then opens an
 * SPSSML parameters file from a fixed directory and an output file, and passes both streams to
 * ConceptModelBuilder.build. Any checked failure prints its stack trace and fails the test with
 * the exception message.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryBuilderAPITest_BLD_ConceptModel {

	/**
	 * Absolute directory of the parameters files; each test appends "/" and a file name to it.
	 */
	static String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";

	/**
	 * Both tests overwrite this field before building, so a test never uses this initial path.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_211016";


	//---------------

	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();

	CategoryInfo root = null;

	//--------------------------------------------------------------------------
	// Helper functions

	private void clearStore() {
		try {
			// On failure the exception is only printed, so root keeps its previous value, null at
			// first.
			root = api.clearStore(repository);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}



	//--------------------------------------------------------------------------
	// Tests member functions of this class
	@Before
	public void setUp() throws Exception {
	}

	// builds a concept model from the given repository and parameters file
	@Test
	public final void test_BuildConceptModel() {
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_besthl_pourri";

		String spssmlParamsFile = "BLD_concept_model_211015.xml";

		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;


		// Both tests write to this same file, so each run overwrites the model written before it.
		File file = new File("c:/temp/conceptModel.xml");
		// Try-with-resources closes both streams even when build throws.
		try (InputStream parameters = new FileInputStream(paramsFilePath);
				OutputStream outputStream = new FileOutputStream(file)) {
			ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(repository);
			conceptModelBuilder.build(parameters, outputStream);
		} catch (FileNotFoundException e){
			// FileNotFoundException is caught before IOException because it is a subclass and
			// would otherwise be unreachable.
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (StorageException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	// builds a concept model from the repository of defect 73052
		@Test
		public final void test_BuildConceptModel_Defect73052() {

			// Same parameters file as the first test, but this extraction folder is used instead.
			repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_73052";

			String spssmlParamsFile = "BLD_concept_model_211015.xml";

			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;


			File file = new File("c:/temp/conceptModel.xml");
			try (InputStream parameters = new FileInputStream(paramsFilePath);
					OutputStream outputStream = new FileOutputStream(file)) {
				ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(repository);
				conceptModelBuilder.build(parameters, outputStream);
			} catch (FileNotFoundException e){
				e.printStackTrace();
				Assert.fail(e.getMessage());
			} catch (StorageException e) {
				e.printStackTrace();
				Assert.fail(e.getMessage());
			} catch (CategoryBuilderException e) {
				e.printStackTrace();
				Assert.fail(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Assert.fail(e.getMessage());
			}
		}




}
