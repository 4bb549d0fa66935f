package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A category with its subcategories held in memory, as the category API builds, returns and
 * takes them. A count that is not set (-1) is computed from the lists held in memory.
 */
public class CategoryInfo extends AbstractCategory implements JSONable {

	private static final DescriptorParser descriptorParser = new DescriptorParser();

	private List<CategoryInfo> subcats = new ArrayList<CategoryInfo>();
	private List<String> matches = new ArrayList<String>();
	private Error error = null;
	private boolean extended = false;

	private int nbDescriptors = -1;
	private int nbDescriptorsR = -1;
	private int nbSubcats = -1;
	private int nbSubcatsR = -1;
	private int nbCodesR = -1;
	private int nbAnnotationsR = -1;

	public CategoryInfo() {
	}

	public CategoryInfo(String name) {
		setName(name);
	}

	public CategoryInfo(String name, List<String> descriptors) {
		this(name);
		getDescriptors().addAll(descriptors);
	}

	public CategoryInfo(String name, List<String> descriptors, CategoryInfo... subcats) {
		this(name, descriptors);
		this.subcats.addAll(Arrays.asList(subcats));
	}

	/**
	 * A category as stored; null lists are left empty.
	 */
	public CategoryInfo(String id, String name, String parentId, String annotation, List<String> descriptors, List<String> subcatIds) {
		this(name);
		setId(id);
		setParentId(parentId);
		setAnnotation(annotation);
		if (descriptors != null) {
			getDescriptors().addAll(descriptors);
		}
		if (subcatIds != null) {
			getSubcatIds().addAll(subcatIds);
		}
	}

	/**
	 * Rebuilds a tree written by toJSONObject and parses the descriptors of all its categories.
	 */
	public CategoryInfo(JSONObject json) throws DescriptorParseException {
		fromJSON(json);
		parseDescriptorsR();
	}

	private void parseDescriptorsR() throws DescriptorParseException {
		parseDescriptors(descriptorParser);
		for (CategoryInfo subcat : subcats) {
			subcat.parseDescriptorsR();
		}
	}

	// ---------------------------------------------------------------------------------------
	// tree building

	public void addDescriptor(String descriptor) {
		getDescriptors().add(descriptor);
	}

	/**
	 * Adds the term as a descriptor, with a backslash before each descriptor operator in it.
	 */
	public void addDescriptorAsTerm(String term) {
		addDescriptor(DescriptorExpr.backslashOperatorChars(term));
	}

	public void addSubcat(CategoryInfo subcat) {
		subcats.add(subcat);
	}

	public void addSubcatId(String subcatId) {
		getSubcatIds().add(subcatId);
	}

	@Override
	public List<CategoryInfo> getSubcats() {
		return subcats;
	}

	/**
	 * @return the first subcategory named name, searched depth first below this one; null if none
	 */
	public CategoryInfo getSubcatNamedR(String name) {
		for (CategoryInfo subcat : subcats) {
			if (name.equals(subcat.getName())) {
				return subcat;
			}
			CategoryInfo found = subcat.getSubcatNamedR(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the descriptors of this category and of its subcategories, depth first
	 */
	public List<String> getDescriptorsR() {
		List<String> descriptorsR = new ArrayList<String>(getDescriptors());
		for (CategoryInfo subcat : subcats) {
			descriptorsR.addAll(subcat.getDescriptorsR());
		}
		return descriptorsR;
	}

	/**
	 * @return the id of this category and of its subcategories, depth first
	 */
	public Collection<String> getIdsR() {
		List<String> ids = new ArrayList<String>();
		ids.add(getId());
		for (CategoryInfo subcat : subcats) {
			ids.addAll(subcat.getIdsR());
		}
		return ids;
	}

	/**
	 * @return true if a descriptor is in two categories of the tree
	 */
	public boolean hasSharedDescriptors() {
		return hasSharedDescriptorsR(new HashSet<String>());
	}

	private boolean hasSharedDescriptorsR(Set<String> seen) {
		for (String descriptor : new HashSet<String>(getDescriptors())) {
			if (!seen.add(descriptor)) {
				return true;
			}
		}
		for (CategoryInfo subcat : subcats) {
			if (subcat.hasSharedDescriptorsR(seen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the names and descriptors of the tree, one category a line, indented by depth
	 */
	public String getCategoryTreeAsString() {
		StringBuilder sb = new StringBuilder();
		appendTreeR(sb, "");
		return sb.toString();
	}

	private void appendTreeR(StringBuilder sb, String indent) {
		sb.append(indent).append(getName()).append(' ').append(getDescriptors()).append('\n');
		for (CategoryInfo subcat : subcats) {
			subcat.appendTreeR(sb, indent + "  ");
		}
	}

	// ---------------------------------------------------------------------------------------
	// counts

	public int getNbDescriptors() {
		return nbDescriptors >= 0 ? nbDescriptors : getDescriptors().size();
	}

	public void setNbDescriptors(int nbDescriptors) {
		this.nbDescriptors = nbDescriptors;
	}

	/**
	 * @return the number of descriptors of the tree
	 */
	public int getNbDescriptorsR() {
		if (nbDescriptorsR >= 0) {
			return nbDescriptorsR;
		}
		int n = getNbDescriptors();
		for (CategoryInfo subcat : subcats) {
			n += subcat.getNbDescriptorsR();
		}
		return n;
	}

	public int getNbSubcats() {
		if (nbSubcats >= 0) {
			return nbSubcats;
		}
		return subcats.isEmpty() ? getSubcatIds().size() : subcats.size();
	}

	public void setNbSubcats(int nbSubcats) {
		this.nbSubcats = nbSubcats;
	}

	/**
	 * @return the number of subcategories at all depths
	 */
	public int getNbSubcatsR() {
		if (nbSubcatsR >= 0) {
			return nbSubcatsR;
		}
		int n = getNbSubcats();
		for (CategoryInfo subcat : subcats) {
			n += subcat.getNbSubcatsR();
		}
		return n;
	}

	/**
	 * @return the number of categories of the tree that have a code
	 */
	public int getNbCodesR() {
		if (nbCodesR >= 0) {
			return nbCodesR;
		}
		int n = isEmpty(getCode()) ? 0 : 1;
		for (CategoryInfo subcat : subcats) {
			n += subcat.getNbCodesR();
		}
		return n;
	}

	/**
	 * @return the number of categories of the tree that have an annotation
	 */
	public int getNbAnnotationsR() {
		if (nbAnnotationsR >= 0) {
			return nbAnnotationsR;
		}
		int n = isEmpty(getAnnotation()) ? 0 : 1;
		for (CategoryInfo subcat : subcats) {
			n += subcat.getNbAnnotationsR();
		}
		return n;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Sets every count of the tree from its lists, so that the counts stay when lists are
	 * dropped.
	 */
	public void setCountsR() {
		for (CategoryInfo subcat : subcats) {
			subcat.setCountsR();
		}
		nbDescriptors = getNbDescriptors();
		nbDescriptorsR = getNbDescriptorsR();
		nbSubcats = getNbSubcats();
		nbSubcatsR = getNbSubcatsR();
		nbCodesR = getNbCodesR();
		nbAnnotationsR = getNbAnnotationsR();
	}

	// ---------------------------------------------------------------------------------------
	// flags

	/**
	 * @return the reason why the category was not created or updated, null if it was
	 */
	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * @return true if extending the categories changed this one
	 */
	public boolean isExtended() {
		return extended;
	}

	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	/**
	 * @return the descriptors a search found, the hits marked &lt;B&gt;…&lt;/B&gt;
	 */
	public List<String> getMatches() {
		return matches;
	}

	public void setMatches(List<String> matches) {
		this.matches = matches;
	}

	/**
	 * @return "IMPORTED" (no time stamps), "MODIFIED" (modified since creation) or "NEW"
	 */
	public String getStatus() {
		if (isImported()) {
			return "IMPORTED";
		}
		return (isModified() || getModificationTime() > getCreationTime()) ? "MODIFIED" : "NEW";
	}

	// ---------------------------------------------------------------------------------------
	// JSON

	/**
	 * @return a JSONObject of the tree; counts are written only when set
	 */
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		putIfSet(json, "id", getId());
		putIfSet(json, "name", getName());
		putIfSet(json, "parentId", getParentId());
		putIfSet(json, "annotation", getAnnotation());
		putIfSet(json, "docId", getDocId());
		putIfSet(json, "label", getLabel());
		putIfSet(json, "code", getCode());
		if (getSort() != null) {
			json.put("sort", getSort().toString());
		}
		if (!isImported()) {
			json.put("creationTime", getCreationTime());
			json.put("modificationTime", getModificationTime());
		}
		putIfSet(json, "nbDescriptors", nbDescriptors);
		putIfSet(json, "nbDescriptorsR", nbDescriptorsR);
		putIfSet(json, "nbDescriptorsGenR", getNbDescriptorsGenR());
		putIfSet(json, "nbSubcats", nbSubcats);
		putIfSet(json, "nbSubcatsR", nbSubcatsR);
		putIfSet(json, "nbCodesR", nbCodesR);
		putIfSet(json, "nbAnnotationsR", nbAnnotationsR);
		putIfSet(json, "descriptors", getDescriptors());
		putIfSet(json, "subcatIds", getSubcatIds());
		putIfSet(json, "matches", matches);
		if (!subcats.isEmpty()) {
			JSONArray array = new JSONArray();
			for (CategoryInfo subcat : subcats) {
				array.add(subcat.toJSONObject());
			}
			json.put("subcats", array);
		}
		if (error != null) {
			json.put("error", error.toString());
		}
		if (isImported()) {
			json.put("imported", true);
		}
		return json;
	}

	private static void putIfSet(JSONObject json, String key, String value) {
		if (value != null) {
			json.put(key, value);
		}
	}

	private static void putIfSet(JSONObject json, String key, int count) {
		if (count >= 0) {
			json.put(key, count);
		}
	}

	private static void putIfSet(JSONObject json, String key, List<String> values) {
		if (!values.isEmpty()) {
			JSONArray array = new JSONArray();
			array.addAll(values);
			json.put(key, array);
		}
	}

	/**
	 * Reads a tree written by toJSONObject into this category.
	 */
	@Override
	public JSONable fromJSON(Object jsonObject) {
		JSONObject json = (JSONObject) jsonObject;
		setId((String) json.get("id"));
		setName((String) json.get("name"));
		setParentId((String) json.get("parentId"));
		setAnnotation((String) json.get("annotation"));
		setDocId((String) json.get("docId"));
		setLabel((String) json.get("label"));
		setCode((String) json.get("code"));
		String sort = (String) json.get("sort");
		setSort(sort == null ? null : CategorySort.valueOf(sort));
		setCreationTime(getLong(json, "creationTime", 0));
		setModificationTime(getLong(json, "modificationTime", 0));
		nbDescriptors = (int) getLong(json, "nbDescriptors", -1);
		nbDescriptorsR = (int) getLong(json, "nbDescriptorsR", -1);
		setNbDescriptorsGenR((int) getLong(json, "nbDescriptorsGenR", -1));
		nbSubcats = (int) getLong(json, "nbSubcats", -1);
		nbSubcatsR = (int) getLong(json, "nbSubcatsR", -1);
		nbCodesR = (int) getLong(json, "nbCodesR", -1);
		nbAnnotationsR = (int) getLong(json, "nbAnnotationsR", -1);
		getList(json, "descriptors", getDescriptors());
		getList(json, "subcatIds", getSubcatIds());
		getList(json, "matches", matches);
		subcats.clear();
		JSONArray array = (JSONArray) json.get("subcats");
		if (array != null) {
			for (Object subcat : array) {
				subcats.add((CategoryInfo) new CategoryInfo().fromJSON(subcat));
			}
		}
		String error = (String) json.get("error");
		this.error = (error == null) ? null : Error.valueOf(error);
		setImported(Boolean.TRUE.equals(json.get("imported")));
		return this;
	}

	private static long getLong(JSONObject json, String key, long unset) {
		Object value = json.get(key);
		return (value == null) ? unset : ((Number) value).longValue();
	}

	private static void getList(JSONObject json, String key, List<String> values) {
		values.clear();
		JSONArray array = (JSONArray) json.get(key);
		if (array != null) {
			for (Object value : array) {
				values.add((String) value);
			}
		}
	}

	@Override
	public String toJSON() {
		try {
			return ((JSONObject) toJSONObject()).serialize(true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the JSON text of the tree, indented
	 */
	public String toJSON_Formatted() {
		try {
			return ((JSONObject) toJSONObject()).serialize(false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
