/*
 * Builds semantic links for an English extraction repository. A LinkBuildContext is created for
 * the repository, and its link params get a set of allowed type names. A Lucene link writer aimed
 * at a temporary output directory is then installed, and SemanticsGraphBuilder runs. Storage and
 * link-builder failures are only printed, so the test still passes when they occur.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;

import org.junit.Before;
import org.junit.Test;

public class SemanticsGraphBuilderTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void test_makeSemanticLinks() {
		String repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\7772\\af\\taEnvir\\repositories\\ta_session_09b4d598489cefa10000015aeb1275518003";
		String tempOutputRepository = "C:\\tmp"; // output the links into
													// a temp directory

		LinkBuildContext context = new LinkBuildContext(repository, Language.en);
		LinkBuilderAPI.LinkParams linkParams = context.getParams();
		linkParams.addAllowedTypeName("Term");
		linkParams.addAllowedTypeName("Unknown");
		linkParams.addAllowedTypeName("Person");
		linkParams.addAllowedTypeName("Organization");
		linkParams.addAllowedTypeName("Disorders");
		linkParams.addAllowedTypeName("Product");
		linkParams.addAllowedTypeName("Anatomy");
		linkParams.addAllowedTypeName("Location");
		// Links are written to this "link" directory under the temporary output repository, never
		// under the input repository.
		String semanticLinkDir = "link";
		boolean appendToLinkStore = false; // overwrite
		try {
			context.setTermLinkWriter(new LinkWriterLucene(tempOutputRepository, semanticLinkDir));
			// Passing false makes the builder overwrite the existing link store instead of
			// appending to it.
			SemanticsGraphBuilder sn = new SemanticsGraphBuilder(context, appendToLinkStore);
			sn.loadAndRun(context.getLanguage());
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (LinkBuilderException e) {
			e.printStackTrace();
		}
	}
}
