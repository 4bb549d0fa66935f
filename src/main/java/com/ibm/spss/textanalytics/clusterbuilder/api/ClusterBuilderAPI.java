package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Interface to the cluster builder: groups the concepts of a repository into clusters from their
 * co-occurrence links, and reads the clusters back.
 */
public interface ClusterBuilderAPI {

	/**
	 * Parameters of a cluster build.
	 */
	public static class ClusterParams {

		private int minLinkValue = 1;
		private boolean useDisk = false;
		private Set<String> allowedTypeNames = new HashSet<String>();
		private Map<String, Set<String>> antiLinks = new HashMap<String, Set<String>>();
		private int iNbTopConcepts = -1;

		public int getMinLinkValue() {
			return minLinkValue;
		}

		/**
		 * Links of a lower value (0..1000) are not used.
		 */
		public void setMinLinkValue(int minLinkValue) {
			this.minLinkValue = minLinkValue;
		}

		public boolean isUseDisk() {
			return useDisk;
		}

		/**
		 * Keeps the build's working maps in a temporary file instead of memory.
		 */
		public void setUseDisk(boolean useDisk) {
			this.useDisk = useDisk;
		}

		/**
		 * Only concepts of the added types are clustered (none added = all types).
		 */
		public void addAllowedTypeName(String typeName) {
			allowedTypeNames.add(typeName);
		}

		public boolean isAllowedType(String typeName) {
			return allowedTypeNames.isEmpty() || allowedTypeNames.contains(typeName);
		}

		/**
		 * The two concepts are never put in the same cluster.
		 */
		public void addAntiLink(String term1, String term2) {
			addAntiLinkTo(term1, term2);
			addAntiLinkTo(term2, term1);
		}

		private void addAntiLinkTo(String term1, String term2) {
			Set<String> terms = antiLinks.get(term1);
			if (terms == null) {
				terms = new HashSet<String>();
				antiLinks.put(term1, terms);
			}
			terms.add(term2);
		}

		public boolean isAntiLink(String term1, String term2) {
			Set<String> terms = antiLinks.get(term1);
			return terms != null && terms.contains(term2);
		}

		public int getiNbTopConcepts() {
			return iNbTopConcepts;
		}

		/**
		 * Only the given number of most frequent concepts are clustered (-1, the default = all).
		 */
		public void setiNbTopConcepts(int iNbTopConcepts) {
			this.iNbTopConcepts = iNbTopConcepts;
		}
	}

	/**
	 * Order of the clusters read back.
	 */
	public static class ClusterSortConfig {

		public enum SortFieldParamValue {
			/** descending number of concepts */
			nbConcepts
		}

		private SortFieldParamValue sortField = SortFieldParamValue.nbConcepts;

		public SortFieldParamValue getSortField() {
			return sortField;
		}

		public void setSortField(SortFieldParamValue sortField) {
			this.sortField = sortField;
		}
	}

	/**
	 * What a cluster build did.
	 */
	public static class BuildClustersResult {
		public int iNbClustersBuilt = 0;
	}

	/**
	 * Builds the clusters of the repository's concepts from its co-occurrence links
	 * (sorted_cooc_link) and stores them in its cluster index, replacing those there.
	 */
	BuildClustersResult buildClusters(String repository, ClusterParams params) throws ClusterAPIException;

	/**
	 * @return one page (from 1) of the repository's clusters in the configured order
	 */
	PagedResult<ClusterInfo> getClusters(String repository, ClusterSortConfig sortConfig, int pageNum, int perPage) throws ClusterAPIException;
}
