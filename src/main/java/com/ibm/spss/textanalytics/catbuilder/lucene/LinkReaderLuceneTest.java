/*
 * Tests LinkReaderLucene against link indexes that already exist on disk. Each test builds a
 * reader on a repository directory, opens it, runs one query and closes it. Two tests fill a
 * GetLinksConfig with a source term, a threshold and a set of link types, ask getLinksPaged for a
 * single page, and print the total, the last page and the size of that page. The third looks up
 * the stored type of two target terms in a named sub-index and asserts that both equal the same
 * expected string. The tests share no state, and setUp does nothing.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LinkReaderLuceneTest {

	@Before
	public void setUp() throws Exception {

	}

	/**
	 * Prints totals only and asserts nothing else; a StorageException is printed and fails the
	 * test.
	 */
	@Test
	public final void test_linkReaderPaging() {
		
		String repositoryPath  = "C:\\Users\\jdoe\\AppData\\Local\\Temp\\2820\\af\\taEnvir\\repositories\\ta_session_09b4d5982c8157e500000156e4bc4ed38000" ;
		
		// OUTGOING asks only for links that leave the source term, narrowed to the five link types
		// added below.
		GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING) ;
		config.setSrcTerm("music");
		config.setThreshold(1);
		config.addLinkType(LinkType.HAS_SPE_SEM);
		config.addLinkType(LinkType.HAS_SPE) ;
		config.addLinkType(LinkType.HAS_GEN) ;
		config.addLinkType(LinkType.HAS_GEN_SEM) ;
		config.addLinkType(LinkType.HAS_COOC) ;

		int perPage = 20 ;
		int pageNum = 3 ;
		LinkReader linkReader = null ;
		try {
			linkReader = new LinkReaderLucene(repositoryPath) ;
			linkReader.open() ;
			PagedResult<LinkInfo> result = linkReader.getLinksPaged(config, perPage, pageNum) ;
			System.out.println(result.getTotalElem() + "  links.  Last page=" + result.getLastPage()) ;
			System.out.println("Nb links on this page: " + result.getList().size()) ;
			// The reference is set to null only after a successful close, so the finally block
			// does not close the reader a second time.
			linkReader.close();
			linkReader = null ;
		} catch (StorageException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage()) ;
		} finally {
			// The reader is non-null here only when the try block stopped before the null
			// assignment. An error while closing is printed rather than thrown, so it cannot
			// replace the original failure.
			if (linkReader != null) {
				try {
					linkReader.close() ;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Test
	public final void test_getLinks() {
		
		String repositoryPath  = "C:\\Users\\jdoe\\AppData\\Local\\Temp\\2820\\af\\taEnvir\\repositories\\ta_session_09b4d5982c8157e500000156e4bc4ed38000" ;
		repositoryPath = "C:\\Users\\jdoe\\AppData\\Local\\Temp\\7964\\af\\taEnvir\\repositories\\ta_session_09b4d5987f091a0b00000159ca6bd7a78000" ;
		repositoryPath = "\\\\fileserver.example\\public\\UserA\\fromUserB\\ta_session_storage" ;		
		// BOTH asks for links in either direction around the source term, and every link on the
		// single page of up to 100 is printed before the count.
		GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.BOTH) ;
		
		config.setSrcTerm("storage");
		config.setThreshold(-1);
		config.addLinkType(LinkType.HAS_COOC);
		config.addLinkType(LinkType.HAS_SPE) ;
		config.addLinkType(LinkType.HAS_SPE_SEM) ;
		config.addLinkType(LinkType.HAS_EQU) ;

		
		int perPage = 100 ;
		int pageNum = 1 ;
		try {
			LinkReader linkReader = new LinkReaderLucene(repositoryPath) ;
			linkReader.open() ;
			PagedResult<LinkInfo> result = linkReader.getLinksPaged(config, perPage, pageNum) ;
			System.out.println(result.getTotalElem() + "  links.  Last page=" + result.getLastPage()) ;

			for (LinkInfo link: result.getList()){
				System.out.println(link);
			}
			System.out.println("Nb links on this page: " + result.getList().size()) ;
			linkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void test_getTermType() {

		String repositoryPath =  "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_Defect_74117" ;
		try {
			// The second argument selects the index directory under the repository path by name
			// instead of the default.
			LinkReaderLucene linkReader = new LinkReaderLucene(repositoryPath, "tl_tl_link") ;
			linkReader.open() ;
			
			// Both lookups go through getTrgTermType, so the source term is also looked up as a
			// target, and both terms are expected to carry the same type string.
			String srcTerm = "colour+." ;
			String srcType = linkReader.getTrgTermType(srcTerm) ;
			System.out.println(srcType);
			
			Assert.assertTrue(srcType.equals("Unknown_+_<>")) ;
			
			String trgTerm = "colour of the device+." ;
			String trgType = linkReader.getTrgTermType(trgTerm) ;
			System.out.println(trgType);
			Assert.assertTrue(trgType.equals("Unknown_+_<>")) ;

			linkReader.close() ;
		} catch (StorageException e) {
			Assert.fail() ;
			e.printStackTrace();
		}
	}


}
