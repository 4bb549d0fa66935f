/*
 * Runs ClusterBuilderAPI_Lucene against extraction repositories at fixed file-system paths, so the
 * tests only work where those directories exist. Each build test sets ClusterParams and calls
 * buildClusters. It then reads the first page of clusters, sorted by concept count, with
 * getClusters and prints each one as formatted JSON. test_getClusters and test_ExternalLinks skip
 * the build and only read, so they depend on the default repository already holding clusters. They
 * also rebuild each ClusterInfo from its own JSON text to exercise that round trip.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.BuildClustersResult;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterParams;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClusterBuilderAPI_LuceneTest {

	/**
	 * Default repository for tests that do not set their own. Because JUnit 4 creates a new test
	 * instance per method, a test that reassigns this field affects only its own run.
	 */
	String repository = "C:\\Users\\jdoe\\AppData\\Local\\Temp\\4408\\af\\taEnvir\\repositories\\ta_session_09b4d598a1ee2c1b00000159d02a43e78000";

	/**
	 * Each test instance gets its own API object. Apart from what the repository on disk holds,
	 * nothing is shared between test methods.
	 */
	ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void test_buildClusters()
	{
		ClusterParams params = new ClusterParams ();
		// Link threshold 5, on-disk building and one allowed type name. The assertion below
		// requires at least one cluster to be built from these settings.
		params.setMinLinkValue(5);
		params.setUseDisk(true);
		params.addAllowedTypeName("Unknown");

		try {
			BuildClustersResult result = api.buildClusters(repository, params);

			System.out.println("Number clusters built:" + result.iNbClustersBuilt);
			Assert.assertTrue(result.iNbClustersBuilt > 0);

			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			// Page 1 with 100 per page asks for the first hundred clusters in concept-count order.
			int _pageNum = 1;
			int _perPage = 100;

			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			for (ClusterInfo cluster : clusters) {
				System.out.println(cluster.toJSON_Formatted());
			}
			System.out.println("Nb Clusters retrieved:" + clusters.size());


		} catch (ClusterAPIException e) {
			// A ClusterAPIException is printed and then fails the test.
			e.printStackTrace();
			Assert.fail(e.toString());
		}


	}


	@Test
	public final void test_buildClusters_food4students()
	{
		// Reassigns the field rather than declaring a local, so the later getClusters call reads
		// the same repository that was just built.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\FoodForStudents_EnglishOpinion_210217";

		ClusterParams params = new ClusterParams ();
		params.setMinLinkValue(12);
		params.setUseDisk(true);
		params.addAllowedTypeName("Unknown");

		try {
			BuildClustersResult result = api.buildClusters(repository, params);

			System.out.println("Number clusters built:" + result.iNbClustersBuilt);
			Assert.assertTrue(result.iNbClustersBuilt > 0);

			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			int _pageNum = 1;
			int _perPage = 100;

			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			for (ClusterInfo cluster : clusters) {
				System.out.println(cluster.toJSON_Formatted());
			}
			System.out.println("Nb Clusters retrieved:" + clusters.size());


		} catch (ClusterAPIException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}


	}


	@Test
	public final void test_buildClusters_food4students_externalLinks()
	{
		// Unlike the other build tests, no allowed type name is added here, and the link threshold
		// is set as low as 2.
		repository = "/Users/jdoe/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_food4students_031018";

		ClusterParams params = new ClusterParams ();
		params.setMinLinkValue(2);
		params.setUseDisk(true);

		try {
			BuildClustersResult result = api.buildClusters(repository, params);

			System.out.println("Number clusters built:" + result.iNbClustersBuilt);
			Assert.assertTrue(result.iNbClustersBuilt > 0);

			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			int _pageNum = 1;
			int _perPage = 100;

			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			for (ClusterInfo cluster : clusters) {
				System.out.println(cluster.toJSON_Formatted());
			}
			System.out.println("Nb Clusters retrieved:" + clusters.size());


		} catch (ClusterAPIException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}


	}


	@Test
	public final void test_getClusters() {

		try {

			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			int _pageNum = 1;
			int _perPage = 10;

			// Reads without building first. With 10 per page, only the first ten clusters by
			// concept count are inspected.
			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			int i = 1;
			for (ClusterInfo cluster : clusters) {

				List<CoocLinkInfo> coocLinks = cluster.getInternalLinks();

				try {

					// Serialises each cluster to formatted JSON and parses it back into a new
					// ClusterInfo. The printed values therefore come from the reconstructed object
					// and show whether links and term occurrence counts survive the round trip.
					JSONObject obj = JSONObject.parse(cluster.toJSON_Formatted());
					ClusterInfo info = new ClusterInfo(obj);
					System.out.println("Cluster " + i++);
					System.out.println(info.toJSON_Formatted());

					for (CoocLinkInfo coocLink : info.getInternalLinks()) {
						System.out.println(coocLink);
						// Occurrence counts for both ends of each internal link are looked up on
						// the reconstructed cluster.
						System.out.println(info.getTermNbOcc(coocLink.getSourceTerm()));
						System.out.println(info.getTermNbOcc(coocLink.getTargetTerm()));
					}
				} catch (IOException e) {
					// A parse failure for one cluster is printed and the loop moves on to the next
					// cluster, so it does not fail the test.
					e.printStackTrace();
				}
			}

			System.out.println("Nb Clusters:" + clusters.size());

		} catch (ClusterAPIException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public final void test_ExternalLinks() {

		try {

			int nbExternalLinksTested = 0 ;
			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			int _pageNum = 1;
			// A page size of 10000 fetches up to that many clusters in a single call.
			int _perPage = 10000;

			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			int i = 1;
			for (ClusterInfo cluster : clusters) {

				List<CoocLinkInfo> coocLinks = cluster.getInternalLinks();

				try {

					JSONObject obj = JSONObject.parse(cluster.toJSON_Formatted());
					ClusterInfo info = new ClusterInfo(obj);
					System.out.println("Cluster " + info.getName() + " " + i++);

					//
					// Print the internal terms
					//
					System.out.println("\t" + info.getInternalTerms());

					//
					// print the external Links
					//
					boolean ensureTargetTermIsExternal = true;
					// Every link returned is printed and counted. The total is only reported,
					// never asserted.
					for (CoocLinkInfo  coocLink : info.getExternalLinks(ensureTargetTermIsExternal)) {
						System.out.println("\t" + coocLink.getSourceTerm() + "\t" + coocLink.getTargetTerm());
						nbExternalLinksTested ++;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.out.println("Nb Clusters:" + clusters.size());
			System.out.println(" ... having " + nbExternalLinksTested + " external links");

		} catch (ClusterAPIException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}



	@Test
	public final void test_buildClusters_musicSurvey()
	{
		// Declares a local that shadows the field, so this test builds and reads a different
		// repository while the field keeps its default.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_cluster2";

		ClusterParams params = new ClusterParams ();
		params.setMinLinkValue(6);
		params.setUseDisk(true);
		// One anti-link pair is registered before building.
		params.addAntiLink("apple", "orange");
		params.setiNbTopConcepts(100*250); // use the top 25000 concepts
		params.addAllowedTypeName("Unknown");

		try {
			BuildClustersResult result = api.buildClusters(repository, params);

			// Unlike the other build tests, this one prints the cluster count without asserting
			// that any were built.
			System.out.println("Number clusters built:" + result.iNbClustersBuilt);

			ClusterSortConfig sortConfig = new ClusterSortConfig();
			sortConfig.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
			int _pageNum = 1;
			int _perPage = 100;

			PagedResult<ClusterInfo> pagedResult =  api.getClusters(repository, sortConfig, _pageNum, _perPage);
			List<ClusterInfo> clusters = pagedResult.getList();
			for (ClusterInfo cluster : clusters) {
				System.out.println(cluster.toJSON_Formatted());
			}
			System.out.println("Nb Clusters retrieved:" + clusters.size());


		} catch (ClusterAPIException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}


	}


	@Test
	public void test_percentage()
	{
		long totalNbConceptsHavingAllowedType = 500;
		int percent = 100;

		// Takes a percentage share of the total in float arithmetic: 500 * (100 / 100.0f) = 500.0,
		// which casts to 500, and 40 percent would give 500 * 0.4f = 200. Nothing is asserted, so
		// the test only prints the value.
		int nbTopMostConcepts = (int)(totalNbConceptsHavingAllowedType * ((float)percent/100.0f));

		System.out.println("nbTopmostConcetps:"+nbTopMostConcepts);
	}
}
