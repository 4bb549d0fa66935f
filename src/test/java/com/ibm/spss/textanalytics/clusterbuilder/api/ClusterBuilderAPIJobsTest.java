/*
 * Writes three tagged documents and a tab-separated list of eight co-occurrence links, builds a
 * repository from the documents, imports the links, and builds clusters with a minimum link value,
 * one allowed type and one anti-link. Clusters are read back one per page, sorted by concept
 * count, and a rebuild with a limit on top concepts changes how many clusters form.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterParams;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig;
import com.ibm.spss.textanalytics.example.ExtractionExample;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI_Lucene;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: build clusters from imported co-occurrence links, read them back paged and sorted.
 */
public class ClusterBuilderAPIJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void clustersStrongestLinksFirstWithoutAntiLinks() throws Exception {
		File docs = folder.newFile("docs.txt");
		// Each token is [form|type]; pizza occurs 3 times in document 1 and twice in document 2,
		// which gives the 5 checked for pizza below.
		Files.write(docs.toPath(), Arrays.asList("1\t[pizza|Unknown] [pizza|Unknown] [pizza|Unknown] [staff|Unknown] [staff|Unknown] [service|Unknown]",
				"2\t[pizza|Unknown] [pizza|Unknown] [staff|Unknown] [service|Unknown] [apple|Unknown] [apple|Unknown]",
				"3\t[orange|Unknown] [orange|Unknown] [juice|Unknown] [kiwi|Food]"), Charset.forName("UTF-8"));
		File links = folder.newFile("links.txt");
		// Columns are source, source type, link type, value, count, target and target type, as the
		// link strings checked below show for pizza to staff (500, 3).
		Files.write(links.toPath(), Arrays.asList("pizza\tUnknown\tHAS_COOC\t500\t3\tstaff\tUnknown", "staff\tUnknown\tHAS_COOC\t400\t2\tservice\tUnknown",
				"apple\tUnknown\tHAS_COOC\t300\t2\torange\tUnknown", "orange\tUnknown\tHAS_COOC\t250\t2\tjuice\tUnknown",
				"pizza\tUnknown\tHAS_COOC\t200\t2\tapple\tUnknown", "orange\tUnknown\tHAS_COOC\t150\t1\tservice\tUnknown",
				"kiwi\tFood\tHAS_COOC\t600\t1\tpizza\tUnknown", "service\tUnknown\tHAS_COOC\t3\t1\tapple\tUnknown"), Charset.forName("UTF-8"));
		String repository = folder.newFolder("repository").getPath();
		ExtractionExample.buildRepository(docs.getPath(), repository);
		new LinkBuilderAPI_Lucene().importLinks(repository, links.getPath(), "\\t", "sorted_cooc_link");
		ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();
		ClusterParams params = new ClusterParams();
		params.setMinLinkValue(5);
		params.setUseDisk(true);
		params.addAllowedTypeName("Unknown");
		params.addAntiLink("apple", "orange");

		// Tracing the links: kiwi's is typed Food and service to apple has value 3, under the
		// minimum of 5, while apple to orange is an anti-link. That leaves pizza, staff, service
		// and apple joined by 500, 400 and 200, and orange with juice by 250: two clusters.
		assertEquals(2, api.buildClusters(repository, params).iNbClustersBuilt);

		ClusterSortConfig sortConfig = new ClusterSortConfig();
		sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
		PagedResult<ClusterInfo> page = api.getClusters(repository, sortConfig, 1, 1);
		assertEquals(2, page.getTotalElem());
		assertEquals(2, page.getLastPage());
		ClusterInfo pizza = new ClusterInfo(JSONObject.parse(page.getList().get(0).toJSON_Formatted()));
		assertEquals("pizza", pizza.getName());
		assertEquals(new HashSet<String>(Arrays.asList("pizza", "staff", "service", "apple")), new HashSet<String>(pizza.getInternalTerms()));
		assertEquals(5, pizza.getTermNbOcc("pizza"));
		List<CoocLinkInfo> internalLinks = pizza.getInternalLinks();
		assertEquals(3, internalLinks.size());
		// The three internal links of the pizza cluster are pizza-staff, staff-service and
		// pizza-apple, the strongest first.
		assertEquals("pizza staff 500 3", toString(internalLinks.get(0)));
		// The only link between the two clusters, service to orange, reads back with count -1
		// rather than the 1 in the file, and appears from each side with the ends swapped.
		assertEquals("service orange 150 -1", toString(pizza.getExternalLinks(true).get(0)));
		ClusterInfo orange = api.getClusters(repository, sortConfig, 2, 1).getList().get(0);
		assertEquals(Arrays.asList("orange", "juice"), orange.getInternalTerms());
		assertEquals("orange service 150 -1", toString(orange.getExternalLinks(false).get(0)));

		params.setiNbTopConcepts(5); // juice is out, so orange stays alone
		assertEquals(1, api.buildClusters(repository, params).iNbClustersBuilt);
	}

	/**
	 * Formats a link as source, target, value and count separated by spaces.
	 */
	private static String toString(CoocLinkInfo link) {
		return link.getSourceTerm() + " " + link.getTargetTerm() + " " + link.getiValue() + " " + link.getNbLinks();
	}
}
