package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.StorageManagerLucene.CLUSTER_INDEX;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One cluster of concepts: its name, id, threshold (value of the weakest link that made it
 * grow) and saturated flag (it reached its maximum size), its concepts with their types and
 * numbers of occurrences, its internal links and its external links (to concepts of other
 * clusters). The JSON form is keyed by the field names of the cluster index; every value is a
 * string, and each list field (CLUSTER_INDEX.listFields) an array of strings in parallel order.
 */
public class ClusterInfo {

	private JSONObject json;

	public ClusterInfo(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return (String) json.get(CLUSTER_INDEX.CLUSTER_NAME_FIELD);
	}

	public List<String> getInternalTerms() {
		return getList(CLUSTER_INDEX.TERMS_FIELD);
	}

	/**
	 * @return the number of occurrences of a concept of the cluster, 0 for another term
	 */
	public int getTermNbOcc(String term) {
		int i = getInternalTerms().indexOf(term);
		return (i < 0) ? 0 : Integer.parseInt(getList(CLUSTER_INDEX.NBOCCS_FIELD).get(i));
	}

	/**
	 * @return the links between concepts of the cluster, with their value and support
	 */
	public List<CoocLinkInfo> getInternalLinks() {
		List<String> srcTerms = getList(CLUSTER_INDEX.INTERNAL_LINK_SRC_TERMS_FIELD);
		List<String> trgTerms = getList(CLUSTER_INDEX.INTERNAL_LINK_TRG_TERMS_FIELD);
		List<String> values = getList(CLUSTER_INDEX.INTERNAL_LINK_VALUES_FIELD);
		List<String> supports = getList(CLUSTER_INDEX.INTERNAL_LINK_SUPPORTS_FIELD);
		List<CoocLinkInfo> links = new ArrayList<CoocLinkInfo>();
		for (int i = 0; i < srcTerms.size(); i++) {
			links.add(new CoocLinkInfo(srcTerms.get(i), trgTerms.get(i), Integer.parseInt(values.get(i)), Integer.parseInt(supports.get(i))));
		}
		return links;
	}

	/**
	 * @param ensureTargetTermIsExternal
	 *            true to turn each link so that its source is the concept of this cluster
	 * @return the links between a concept of the cluster and a concept of another cluster, with
	 *         their value (support unknown: -1)
	 */
	public List<CoocLinkInfo> getExternalLinks(boolean ensureTargetTermIsExternal) {
		List<String> terms = getInternalTerms();
		List<String> srcTerms = getList(CLUSTER_INDEX.EXTERNAL_LINK_SRC_TERMS_FIELD);
		List<String> trgTerms = getList(CLUSTER_INDEX.EXTERNAL_LINK_TRG_TERMS_FIELD);
		List<String> values = getList(CLUSTER_INDEX.EXTERNAL_LINK_VALUES_FIELD);
		List<CoocLinkInfo> links = new ArrayList<CoocLinkInfo>();
		for (int i = 0; i < srcTerms.size(); i++) {
			int value = Integer.parseInt(values.get(i));
			if (ensureTargetTermIsExternal && terms.contains(trgTerms.get(i))) {
				links.add(new CoocLinkInfo(trgTerms.get(i), srcTerms.get(i), value, -1));
			} else {
				links.add(new CoocLinkInfo(srcTerms.get(i), trgTerms.get(i), value, -1));
			}
		}
		return links;
	}

	/**
	 * @return the JSON text of the cluster, indented
	 */
	public String toJSON_Formatted() {
		try {
			return json.serialize(false);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the strings of a list field, empty if absent
	 */
	private List<String> getList(String field) {
		List<String> list = new ArrayList<String>();
		JSONArray array = (JSONArray) json.get(field);
		if (array != null) {
			for (Object value : array) {
				list.add((String) value);
			}
		}
		return list;
	}
}
