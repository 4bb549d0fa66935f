/*
 * Builds concept clusters and reads them back. buildClusters loads the lead concepts from the
 * extraction store, keeps the chosen ones and their links from the sorted_cooc_link index, and
 * grows clusters greedily from the strongest link down. It then turns each cluster into a JSON
 * object of string fields and parallel string arrays and writes one Lucene document per cluster.
 * getClusters rebuilds ClusterInfo objects from those documents, sorts them and cuts out one page,
 * so it sees only what the last build wrote.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.CLUSTER_INDEX;
import com.ibm.spss.textanalytics.StorageManagerLucene.SORTED_COOC_LINK_INDEX;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.linkbuilder.CoocExperiments;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

/**
 * Interface to the cluster builder. This is a Lucene-specific implementation: the links are read
 * from the sorted_cooc_link index of the repository and the clusters stored in its cluster index.
 */
public class ClusterBuilderAPI_Lucene implements ClusterBuilderAPI {

	private static final Logger logger = Logger.getLogger(ClusterBuilderAPI_Lucene.class);

	/**
	 * A cluster of this many concepts is saturated: it takes no more.
	 */
	static final int MAX_CONCEPTS_PER_CLUSTER = 20;

	/**
	 * Puts the most frequent concepts first, both when choosing the top concepts and when choosing
	 * which member names a cluster.
	 */
	private static final Comparator<TermInfo> BY_DESCENDING_NBOCC = Collections.reverseOrder(TermInfo.TermFreqComparator);

	/**
	 * Equal sizes fall back to the name, so sizes 5, 5 and 3 with names "b" and "a" for the fives
	 * give "a", "b" and then the three-concept cluster, whatever order the index returns.
	 */
	private static final Comparator<ClusterInfo> BY_DESCENDING_NB_CONCEPTS = new Comparator<ClusterInfo>() {
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			int diff = c2.getInternalTerms().size() - c1.getInternalTerms().size();
			return (diff != 0) ? diff : c1.getName().compareTo(c2.getName());
		}
	};

	/**
	 * Takes the concepts of allowed types (the iNbTopConcepts most frequent if set) and their
	 * HAS_COOC links of at least the minimum value, not anti-links. Each link, strongest first,
	 * puts its two concepts in a new cluster when neither is in one, or the one not clustered in
	 * the cluster of the other unless that cluster is saturated or holds an anti-link of it. A
	 * cluster is named after its most frequent concept.
	 */
	@Override
	public BuildClustersResult buildClusters(String repository, ClusterParams params) throws ClusterAPIException {
		// Maps a concept form to its cluster number, which indexes both clusters and thresholds;
		// with useDisk it is a MapDB temporary map, closed in the finally block.
		Map<String, Integer> term2cluster = params.isUseDisk() ? DBMaker.<String, Integer> newTempHashMap() : new HashMap<String, Integer>();
		try {
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			List<TermInfo> concepts = new ArrayList<TermInfo>();
			Iterator<TermInfo> it = extractionReader.getLeadTermInfos();
			while (it.hasNext()) {
				TermInfo concept = it.next();
				if (params.isAllowedType(concept.getType())) {
					concepts.add(concept);
				}
			}
			extractionReader.close();
			// Sorting before the cut makes subList keep the most frequent concepts; a limit of 0
			// keeps none, so no link passes and no cluster is built.
			Collections.sort(concepts, BY_DESCENDING_NBOCC);
			if (params.getiNbTopConcepts() >= 0 && concepts.size() > params.getiNbTopConcepts()) {
				concepts = concepts.subList(0, params.getiNbTopConcepts());
			}
			// Keyed by form because link ends are forms; two concepts with the same form leave
			// only the later one here.
			Map<String, TermInfo> term2concept = new HashMap<String, TermInfo>();
			for (TermInfo concept : concepts) {
				term2concept.put(concept.getForm(), concept);
			}

			List<CoocLinkInfo> links = new ArrayList<CoocLinkInfo>();
			DirectoryReader linkReader = DirectoryReader.open(FSDirectory.open(new File(repository, SORTED_COOC_LINK_INDEX.DIR_NAME)));
			try {
				// A null liveDocs means the index has no deleted documents, so every document is
				// read.
				Bits liveDocs = MultiFields.getLiveDocs(linkReader);
				for (int i = 0; i < linkReader.maxDoc(); i++) {
					if (liveDocs != null && !liveDocs.get(i)) {
						continue;
					}
					Document doc = linkReader.document(i);
					String src = doc.get(SORTED_COOC_LINK_INDEX.SRC_TERM_FIELD);
					String trg = doc.get(SORTED_COOC_LINK_INDEX.TRG_TERM_FIELD);
					int value = Integer.parseInt(doc.get(SORTED_COOC_LINK_INDEX.LINK_VALUE_FIELD));
					// Both ends must be chosen concepts, self-links are dropped, and since
					// addAntiLink stores each pair both ways, one isAntiLink call covers either
					// direction.
					if (LinkType.HAS_COOC.name().equals(doc.get(SORTED_COOC_LINK_INDEX.LINK_TYPE_FIELD)) && value >= params.getMinLinkValue()
							&& term2concept.containsKey(src) && term2concept.containsKey(trg) && !src.equals(trg) && !params.isAntiLink(src, trg)) {
						links.add(new CoocLinkInfo(src, trg, value, Integer.parseInt(doc.get(SORTED_COOC_LINK_INDEX.LINK_CNT_FIELD))));
					}
				}
			} finally {
				linkReader.close();
			}
			// Link order decides membership: the first link that reaches a free concept places it,
			// and later links cannot move it.
			Collections.sort(links, CoocExperiments.BY_DESCENDING_VALUE);

			// Parallel lists indexed by cluster number: members and the threshold of each cluster.
			List<List<TermInfo>> clusters = new ArrayList<List<TermInfo>>();
			List<Integer> thresholds = new ArrayList<Integer>();
			for (CoocLinkInfo link : links) {
				Integer c1 = term2cluster.get(link.getSourceTerm());
				Integer c2 = term2cluster.get(link.getTargetTerm());
				if (c1 == null && c2 == null) {
					List<TermInfo> members = new ArrayList<TermInfo>();
					members.add(term2concept.get(link.getSourceTerm()));
					members.add(term2concept.get(link.getTargetTerm()));
					term2cluster.put(link.getSourceTerm(), clusters.size());
					term2cluster.put(link.getTargetTerm(), clusters.size());
					clusters.add(members);
					thresholds.add(link.getiValue());
				} else if (c1 == null || c2 == null) {
					int c = (c1 == null) ? c2 : c1;
					String term = (c1 == null) ? link.getSourceTerm() : link.getTargetTerm();
					List<TermInfo> members = clusters.get(c);
					// A refused concept stays free and may still start or join another cluster
					// through a later, weaker link.
					if (members.size() < MAX_CONCEPTS_PER_CLUSTER && !hasAntiLink(params, term, members)) {
						members.add(term2concept.get(term));
						term2cluster.put(term, c);
						// Links come in descending value, so the threshold only falls: a cluster
						// made by a link of 800 and grown by one of 650 ends with threshold 650.
						thresholds.set(c, link.getiValue());
					}
				}
			}

			List<JSONObject> jsons = new ArrayList<JSONObject>();
			for (int c = 0; c < clusters.size(); c++) {
				List<TermInfo> members = clusters.get(c);
				// After this sort the first member is the most frequent, which gives the cluster
				// name; ids count from 1 in creation order.
				Collections.sort(members, BY_DESCENDING_NBOCC);
				JSONObject json = new JSONObject();
				json.put(CLUSTER_INDEX.CLUSTER_NAME_FIELD, members.get(0).getForm());
				json.put(CLUSTER_INDEX.CLUSTER_ID_FIELD, Integer.toString(c + 1));
				json.put(CLUSTER_INDEX.CLUSTER_THRESHOLD_FIELD, Integer.toString(thresholds.get(c)));
				// Members are only added below the maximum, so a cluster never holds more than 20
				// and saturated means exactly 20.
				json.put(CLUSTER_INDEX.CLUSTER_SATURATED_FIELD, Boolean.toString(members.size() >= MAX_CONCEPTS_PER_CLUSTER));
				// Every list field starts as an empty array, so add can cast without a null check
				// and absent data reads back as an empty list.
				for (String field : CLUSTER_INDEX.listFields) {
					json.put(field, new JSONArray());
				}
				// Terms, types and occurrence counts are appended together, keeping the three
				// arrays aligned by position.
				for (TermInfo member : members) {
					add(json, CLUSTER_INDEX.TERMS_FIELD, member.getForm());
					add(json, CLUSTER_INDEX.TYPES_FIELD, member.getType());
					add(json, CLUSTER_INDEX.NBOCCS_FIELD, Long.toString(member.getTermFreq()));
				}
				jsons.add(json);
			}
			// This second pass over every kept link also records the links that did not grow a
			// cluster; a link with a free end belongs to no cluster and is skipped.
			for (CoocLinkInfo link : links) {
				Integer c1 = term2cluster.get(link.getSourceTerm());
				Integer c2 = term2cluster.get(link.getTargetTerm());
				if (c1 == null || c2 == null) {
					continue;
				}
				String value = Integer.toString(link.getiValue());
				if (c1.equals(c2)) {
					JSONObject json = jsons.get(c1);
					add(json, CLUSTER_INDEX.INTERNAL_LINK_SRC_TERMS_FIELD, link.getSourceTerm());
					add(json, CLUSTER_INDEX.INTERNAL_LINK_TRG_TERMS_FIELD, link.getTargetTerm());
					add(json, CLUSTER_INDEX.INTERNAL_LINK_VALUES_FIELD, value);
					add(json, CLUSTER_INDEX.INTERNAL_LINK_SUPPORTS_FIELD, Integer.toString(link.getNbLinks()));
				} else {
					// An external link is stored in both clusters with the same source and target;
					// ClusterInfo.getExternalLinks can turn it so that the external concept comes
					// last.
					for (JSONObject json : new JSONObject[] { jsons.get(c1), jsons.get(c2) }) {
						add(json, CLUSTER_INDEX.EXTERNAL_LINK_SRC_TERMS_FIELD, link.getSourceTerm());
						add(json, CLUSTER_INDEX.EXTERNAL_LINK_TRG_TERMS_FIELD, link.getTargetTerm());
						add(json, CLUSTER_INDEX.EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD, (String) jsons.get(c1).get(CLUSTER_INDEX.CLUSTER_NAME_FIELD));
						add(json, CLUSTER_INDEX.EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD, (String) jsons.get(c2).get(CLUSTER_INDEX.CLUSTER_NAME_FIELD));
						add(json, CLUSTER_INDEX.EXTERNAL_LINK_VALUES_FIELD, value);
					}
				}
			}

			IndexWriterConfig config = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
			// CREATE discards the clusters of any earlier build.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			IndexWriter writer = new IndexWriter(FSDirectory.open(new File(repository, CLUSTER_INDEX.DIR_NAME)), config);
			try {
				for (JSONObject json : jsons) {
					Document doc = new Document();
					// Each array element becomes a separate stored value of the same field, added
					// in list order, which getClusters reads back with getValues.
					for (Map.Entry<String, Object> entry : json.entrySet()) {
						if (entry.getValue() instanceof JSONArray) {
							for (Object value : (JSONArray) entry.getValue()) {
								doc.add(new StringField(entry.getKey(), (String) value, Field.Store.YES));
							}
						} else {
							doc.add(new StringField(entry.getKey(), (String) entry.getValue(), Field.Store.YES));
						}
					}
					writer.addDocument(doc);
				}
			} finally {
				// Closing the writer commits the documents, so they are visible to getClusters
				// only after this.
				writer.close();
			}
			logger.info(clusters.size() + " clusters built from " + links.size() + " links in " + repository);

			BuildClustersResult result = new BuildClustersResult();
			result.iNbClustersBuilt = clusters.size();
			return result;
		} catch (StorageException e) {
			throw new ClusterAPIException(e);
		} catch (IOException e) {
			throw new ClusterAPIException(e);
		} finally {
			if (term2cluster instanceof HTreeMap) {
				((HTreeMap<?, ?>) term2cluster).close();
			}
		}
	}

	/**
	 * Returns true when the term is anti-linked to any member; an empty member list gives false.
	 */
	private static boolean hasAntiLink(ClusterParams params, String term, List<TermInfo> members) {
		for (TermInfo member : members) {
			if (params.isAntiLink(term, member.getForm())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects listField to be one of the arrays preset for every cluster.
	 */
	private static void add(JSONObject json, String listField, String value) {
		((JSONArray) json.get(listField)).add(value);
	}

	@Override
	public PagedResult<ClusterInfo> getClusters(String repository, ClusterSortConfig sortConfig, int pageNum, int perPage) throws ClusterAPIException {
		List<ClusterInfo> clusters = new ArrayList<ClusterInfo>();
		try {
			DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(repository, CLUSTER_INDEX.DIR_NAME)));
			try {
				for (int i = 0; i < reader.maxDoc(); i++) {
					Document doc = reader.document(i);
					JSONObject json = new JSONObject();
					// Scalar fields come back as single strings, or null when the document lacks
					// them.
					for (String field : new String[] { CLUSTER_INDEX.CLUSTER_NAME_FIELD, CLUSTER_INDEX.CLUSTER_ID_FIELD,
							CLUSTER_INDEX.CLUSTER_THRESHOLD_FIELD, CLUSTER_INDEX.CLUSTER_SATURATED_FIELD }) {
						json.put(field, doc.get(field));
					}
					for (String field : CLUSTER_INDEX.listFields) {
						JSONArray values = new JSONArray();
						// A field with no values adds nothing, giving an empty array rather than
						// null.
						Collections.addAll(values, doc.getValues(field));
						json.put(field, values);
					}
					clusters.add(new ClusterInfo(json));
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new ClusterAPIException(e);
		}
		// nbConcepts is the only sort field, so any other value keeps index order.
		if (sortConfig.getSortField() == ClusterSortConfig.SortFieldParamValue.nbConcepts) {
			Collections.sort(clusters, BY_DESCENDING_NB_CONCEPTS);
		}
		int total = clusters.size();
		// The page count rounds up: 45 clusters at 20 per page give (45 + 19) / 20 = 3 pages;
		// perPage must be above zero whenever there are clusters.
		PagedResult<ClusterInfo> result = new PagedResult<ClusterInfo>(total, perPage, pageNum, (total == 0) ? 0 : (total + perPage - 1) / perPage);
		// Clamping to total makes a page past the end empty; page 3 of 45 at 20 per page takes
		// clusters 40 to 44.
		int from = Math.min((pageNum - 1) * perPage, total);
		// Copying the slice gives the page a list of its own rather than a view into the full
		// list.
		result.setList(new ArrayList<ClusterInfo>(clusters.subList(from, Math.min(from + perPage, total))));
		return result;
	}
}
