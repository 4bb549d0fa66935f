/*
 * Holds two JUnit tests. The first runs the co-occurrence map step on a session repository and
 * wraps I/O and storage failures in RuntimeException so that they fail the test. The second
 * imports link records into a Lucene index named "sorted_cooc_link" and lets LinkBuilderException
 * fail the test.
 */
package com.ibm.spss.textanalytics.linkbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.linkbuilder.CoocBuilder_MR;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class LinkBuilderAPITest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testCoocBuilder() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_101115";
		// Reassigning here means only this second path reaches CoocBuilder_MR.
		repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\4408\\af\\taEnvir\\repositories\\ta_session_09b4d598a1ee2c1b00000159d02a43e78000";
		CoocBuilder_MR coocBuilder = new CoocBuilder_MR(repository);

		try {
			coocBuilder.map();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (StorageException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	@Test
	public final void testImportLinks() throws LinkBuilderException {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/test";
		String linksToImport = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/imports/ta17_music_cls_links.txt";
		LinkBuilderAPI api = new LinkBuilderAPI_Lucene();
		// importLinks treats this value as a regex for String.split. Any line that does not split
		// into exactly 7 fields, or that has an unknown link type, is skipped with a warning.
		String fieldSeparatorRegex = "\\t"; // tab

		String outIndexName = "sorted_cooc_link";
		api.importLinks(repository, linksToImport, fieldSeparatorRegex, outIndexName);
	}

}
