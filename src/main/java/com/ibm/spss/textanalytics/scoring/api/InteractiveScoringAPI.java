/*
 * Declares the scoring operations a backend offers, together with the value types those calls
 * exchange: running a score over a repository, fetching per-category score trees by id or by
 * category tree, and paging category web-table rows. Each nested type reads itself from a
 * JSONObject constructor and writes itself back through toJSONObject. toJSON wraps that in
 * serialize(false), and the sort and score configs can also go to Properties. ScoreConfig adds its
 * three fields on top of what its parent export config already serializes. CatScoreInfoTree adds
 * descriptor lists and nested subcategories to CatScoreInfo and recurses through them both when
 * reading and when writing.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public interface InteractiveScoringAPI {

	/**
	 * Chooses the sort column and direction for category web-table pages. It defaults to
	 * nbSharedDocs descending, and the JSON and Properties constructors start from those defaults
	 * and override only the keys that are present.
	 */
	public static class CategoryWebTableSortConfig implements JSONable {
		
		public enum SortOrderParamValue {
			ascending, descending
		}

		/**
		 * The constant names are the serialized strings: valueOf reads them and toString writes
		 * them, so renaming a constant breaks existing JSON and Properties data.
		 */
		public enum SortFieldParamValue {
			nbSharedDocs, category1, category2, NONE
		};

		
		/* ==================== Members ======================= */
		
		SortFieldParamValue sortField = SortFieldParamValue.nbSharedDocs;
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

		
		/* ================ Constructors/deserialization ================= */

		public CategoryWebTableSortConfig() { }
		
		/**
		 * A missing key keeps the default. A present value must be a String that matches a
		 * constant name exactly, case included. Otherwise valueOf throws IllegalArgumentException,
		 * or the cast throws ClassCastException for a non-String.
		 */
		public CategoryWebTableSortConfig(JSONObject obj) {
			/* value of 'sortField' argument */
			Object sortField = obj.get("sortField");
			if (sortField!= null){
				this.sortField = SortFieldParamValue.valueOf((String) sortField);
			}
			/* value of 'sortOrder' argument */
			Object sortOrder = obj.get("sortOrder");
			if (sortOrder != null){
				this.sortOrder = SortOrderParamValue.valueOf((String)sortOrder);
			}
		}

		/**
		 * Copies both fields; the enum values are immutable, so the copy and the source can then
		 * be changed independently.
		 */
		CategoryWebTableSortConfig(CategoryWebTableSortConfig config) {
			this.sortField = config.sortField;
			this.sortOrder = config.sortOrder;
		}
		
		/**
		 * Follows the same rules as the JSON constructor: absent properties keep the defaults, and
		 * unknown names make valueOf throw.
		 */
		public CategoryWebTableSortConfig(Properties props) {
			String value;
			if ((value = props.getProperty("sortField")) != null)
				this.sortField = SortFieldParamValue.valueOf(value);
			if ((value = props.getProperty("sortOrder")) != null)
				this.sortOrder = SortOrderParamValue.valueOf(value);
		}
		
		/* ===================== Methods: serialization ================ */
		
		public Properties toProperties() {
			// Both keys are always written. A null stored through a setter makes toString throw
			// NullPointerException here.
			Properties props = new Properties();
			props.setProperty("sortField", sortField.toString());
			props.setProperty("sortOrder", sortOrder.toString());
		
			return props;
		}

		@Override
		public JSONable fromJSON(Object json) {
			// Ignores this instance's state and builds a new object from the argument, which must
			// be a JSONObject.
			return new CategoryWebTableSortConfig((JSONObject) json);
		}

		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			json.put("sortField", sortField.toString());
			json.put("sortOrder", sortOrder.toString());
			return json;
		}

		@Override
		public String toJSON() {
			boolean compact = false;
			// On an IOException from serialize, the stack trace is printed and null is returned,
			// so callers must handle a null string.
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(compact);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/* ===================== Methods: getters/setters ================ */
		
		public SortFieldParamValue getSortField() {
			return sortField;
		}
		
		public void setSortField(SortFieldParamValue sortField) {
			this.sortField = sortField;
		}

		public SortOrderParamValue getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(SortOrderParamValue sortOrder) {
			this.sortOrder = sortOrder;
		}

	}

	/**
	 * Scoring options that extend the export config with a relevance flag, a statistics-only flag
	 * and module language codes. These default to false, false and the single code "en".
	 */
	public static class ScoreConfig extends CategoryBuilderAPI.ExportCategoriesConfig implements JSONable {

		private boolean calculateRelevance = false;
		private boolean documentStatisticsOnly = false;

		private String[] moduleLanguages = { "en" };

		public ScoreConfig() {
		}

		public ScoreConfig(JSONObject obj) {
			super(obj);

			// When the key is present, its array replaces the default as a whole and each element
			// is cast to String; an empty JSON array gives a zero-length array.
			JSONArray moduleLanguages = (JSONArray) obj.get("moduleLanguages");
			if (moduleLanguages != null) {
				this.moduleLanguages = new String[moduleLanguages.size()];
				for (int i = 0; i < moduleLanguages.size(); i++) {
					this.moduleLanguages[i] = (String) moduleLanguages.get(i);
				}
			}

			// The flags are stored as strings, matching what toJSONObject writes, so a JSON
			// boolean here fails the cast. parseBoolean gives true only for "true" in any case;
			// "yes" gives false.
			String value = (String) obj.get("calculateRelevance");
			if (value != null) {
				this.calculateRelevance = Boolean.parseBoolean(value);
			}

			value = (String) obj.get("documentStatisticsOnly");
			if (value != null) {
				this.documentStatisticsOnly = Boolean.parseBoolean(value);
			}
		}

		@Override
		public Properties toProperties() {
			// The parent's properties come first, and the keys added below overwrite any
			// same-named ones.
			Properties props = super.toProperties();

			props.put("calculateRelevance", Boolean.toString(calculateRelevance));
			props.put("documentStatisticsOnly", Boolean.toString(documentStatisticsOnly));

			// do module languages as a single string separated by commas
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < moduleLanguages.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(moduleLanguages[i]);
			}
			props.put("moduleLanguages", sb.toString());

			return props;
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new ScoreConfig((JSONObject) json);
		}

		@Override
		public String toJSON() {
			boolean compact = false;
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(compact);
			} catch (IOException e) {
				e.printStackTrace();
				// On an IOException this returns an empty string rather than null.
				return "";
			}
		}

		public Object toJSONObject() {
			// Starts from the parent's JSON. The array is put into the object before it is filled;
			// because the same reference is then filled, the stored value ends up complete.
			JSONObject json = (JSONObject) super.toJSONObject();
			JSONArray array = new JSONArray();
			json.put("moduleLanguages", array);
			for (int i = 0; i < this.moduleLanguages.length; i++) {
				array.add(moduleLanguages[i]);
			}
			json.put("calculateRelevance", Boolean.toString(calculateRelevance));
			json.put("documentStatisticsOnly", Boolean.toString(documentStatisticsOnly));
			return json;
		}

		/**
		 * Keeps the given array reference. A null array makes toProperties and toJSONObject throw
		 * NullPointerException.
		 */
		public void setModuleLanguages(String[] langCodes) {
			this.moduleLanguages = langCodes;
		}

		public String[] getModuleLanguages() {
			return this.moduleLanguages;
		}

		public boolean isCalculateRelevance() {
			return calculateRelevance;
		}

		public void setCalculateRelevance(boolean calculateRelevance) {
			this.calculateRelevance = calculateRelevance;
		}

		public boolean isDocumentStatisticsOnly() {
			return documentStatisticsOnly;
		}

		public void setDocumentStatisticsOnly(boolean documentStatisticsOnly) {
			this.documentStatisticsOnly = documentStatisticsOnly;
		}
	}

	/**
	 * Document counts from a scoring run, all zero until read from JSON.
	 */
	public static class ScoreCategoriesResult implements JSONable {
		int nbDocuments = 0;
		int nbEmptyDocuments = 0;
		int nbDocumentsUncategorized = 0;
		int nbDocumentsWithoutExtractedConcepts = 0;

		public ScoreCategoriesResult() {
		}

		/**
		 * Each present value must be a Long and is narrowed with intValue, so values beyond the
		 * int range wrap. Missing keys leave zero.
		 */
		public ScoreCategoriesResult(JSONObject obj) {
			Object nbDocumentsObj = obj.get("nbDocuments");
			if (nbDocumentsObj != null)
				this.nbDocuments = ((Long) nbDocumentsObj).intValue();
			nbDocumentsObj = obj.get("nbEmptyDocuments");
			if (nbDocumentsObj != null)
				this.nbEmptyDocuments = ((Long) nbDocumentsObj).intValue();
			nbDocumentsObj = obj.get("nbDocumentsUncategorized");
			if (nbDocumentsObj != null)
				this.nbDocumentsUncategorized = ((Long) nbDocumentsObj).intValue();
			nbDocumentsObj = obj.get("nbDocumentsWithoutExtractedConcepts");
			if (nbDocumentsObj != null)
				this.nbDocumentsWithoutExtractedConcepts = ((Long) nbDocumentsObj).intValue();
		}

		public int getNbDocuments() {
			return this.nbDocuments;
		}

		public int getNbEmptyDocuments() {
			return nbEmptyDocuments;
		}

		/**
		 * This is the only setter for the counts here; the others are filled by the JSON
		 * constructor.
		 */
		public void setNbEmptyDocuments(int nbEmptyDocuments) {
			this.nbEmptyDocuments = nbEmptyDocuments;
		}

		public int getNbDocumentsUncategorized() {
			return nbDocumentsUncategorized;
		}

		public int getNbDocumentsWithoutExtractedConcepts() {
			return nbDocumentsWithoutExtractedConcepts;
		}

		public JSONable fromJSON(Object json) {
			return new ScoreCategoriesResult((JSONObject) json);
		}

		public String toJSON() {
			boolean compact = false;
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(compact);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			json.put("nbDocumentsUncategorized", this.nbDocumentsUncategorized);
			json.put("nbDocumentsWithoutExtractedConcepts", this.nbDocumentsWithoutExtractedConcepts);
			json.put("nbDocuments", this.nbDocuments);
			json.put("nbEmptyDocuments", this.nbEmptyDocuments);
			return json;
		}
	}

	/**
	 * Score data for one category: its id, its name and two match counts. The id is null and the
	 * name is empty by default.
	 */
	public static class CatScoreInfo implements JSONable {
		protected String catId = null;
		protected String catName = "";

		protected int nbMatches = 0;
		protected int nbMatchesR = 0;

		public CatScoreInfo() {
		}

		public String getId() {
			return catId;
		}

		public String getName() {
			return catName;
		}

		public int getNbMatches() {
			return this.nbMatches;
		}

		public int getNbMatchesR() {
			return this.nbMatchesR;
		}

		/**
		 * Counts must arrive as Long and are narrowed to int. A missing catId stays null, and a
		 * missing catName stays the empty string.
		 */
		public CatScoreInfo(JSONObject obj) {
			Object nbMatchesObj = obj.get("nbMatches");
			if (nbMatchesObj != null) {
				this.nbMatches = ((Long) nbMatchesObj).intValue();
			}
			nbMatchesObj = obj.get("nbMatchesR");
			if (nbMatchesObj != null) {
				this.nbMatchesR = ((Long) nbMatchesObj).intValue();
			}
			Object catIdObj = obj.get("catId");
			if (catIdObj != null) {
				this.catId = (String) catIdObj;
			}
			catIdObj = obj.get("catName");
			if (catIdObj != null) {
				this.catName = (String) catIdObj;
			}
		}

		/**
		 * Builds a CatScoreInfoTree from the JSON, so any descriptor or subcategory keys in the
		 * input are read as well.
		 */
		public JSONable fromJSON(Object json) {
			return new CatScoreInfoTree((JSONObject) json);
		}

		public String toJSON() {
			boolean compact = false;
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(compact);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			// catId is omitted while null, so reading the output back leaves it null; the name and
			// both counts are always written.
			if (this.catId != null) {
				json.put("catId", this.catId);
			}
			json.put("catName", this.catName);
			json.put("nbMatches", this.nbMatches);
			json.put("nbMatchesR", this.nbMatchesR);
			return json;
		}

	}

	/**
	 * Adds a list of descriptor strings, a separate list of descriptor match counts and child
	 * categories. Each list stays null until its first add, and the getters then return an
	 * immutable empty list instead.
	 */
	public static class CatScoreInfoTree extends CatScoreInfo {
		List<Integer> nbDescriptorMatches = null;
		List<String> descriptors = null;
		List<CatScoreInfoTree> subcats = null;

		public String toString() {
			return "CatScoreInfoTreeImpl [nbMatches=" + nbMatches + ", nbMatchesR=" + nbMatchesR
					+ ", nbDescriptorMatches=" + nbDescriptorMatches + ", catId=" + catId + ", catName=" + catName
					+ ", descriptors=" + descriptors + ", subcats=" + subcats + "]";
		}

		public CatScoreInfoTree() {
		}

		public CatScoreInfoTree(JSONObject obj) {
			super(obj);

			// Numbers must be Long. Each element of subcats is read by a recursive call to this
			// constructor, so nesting depth follows the JSON.
			JSONArray arrayObj = (JSONArray) obj.get("nbDescriptorMatches");
			if (arrayObj != null) {
				for (Object nbDescriptorsO : arrayObj) {
					Long nbDescriptors = (Long) nbDescriptorsO;
					addDescriptorNbMatches(nbDescriptors.intValue());
				}
			}
			arrayObj = (JSONArray) obj.get("descriptors");
			if (arrayObj != null) {
				for (Object descriptorO : arrayObj) {
					String descriptor = (String) descriptorO;
					addDescriptor(descriptor);
				}
			}
			arrayObj = (JSONArray) obj.get("subcats");
			if (arrayObj != null) {
				for (Object subcatO : arrayObj) {
					JSONObject subcatJSON = (JSONObject) subcatO;
					CatScoreInfoTree subcat = new CatScoreInfoTree(subcatJSON);
					addSubcat(subcat);
				}
			}
		}

		/**
		 * Returns the live list once one exists, so a caller's changes alter this object. Before
		 * any add, the returned empty list rejects changes.
		 */
		public List<String> getDescriptors() {
			return descriptors == null ? Collections.<String>emptyList() : descriptors;
		}

		public void addDescriptor(String descriptor) {
			if (this.descriptors == null) {
				this.descriptors = new ArrayList<String>();
			}
			this.descriptors.add(descriptor);
		}

		/**
		 * Stores the given list itself; later changes through either reference are shared.
		 */
		public void setDescriptors(List<String> descriptors) {
			this.descriptors = descriptors;
		}

		public List<? extends CatScoreInfoTree> getSubcats() {
			return this.subcats == null ? Collections.<CatScoreInfoTree>emptyList() : this.subcats;
		}

		public boolean addSubcat(CatScoreInfoTree subcat) {
			if (this.subcats == null) {
				this.subcats = new ArrayList<CatScoreInfoTree>();
			}
			return this.subcats.add(subcat);
		}

		public List<Integer> getDescriptorNbMatches() {
			return nbDescriptorMatches == null ? Collections.<Integer>emptyList() : nbDescriptorMatches;
		}

		public void addDescriptorNbMatches(int nbMatches) {
			if (this.nbDescriptorMatches == null) {
				this.nbDescriptorMatches = new ArrayList<Integer>();
			}
			this.nbDescriptorMatches.add(nbMatches);
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new CatScoreInfoTree((JSONObject) json);
		}

		@Override
		public String toJSON() {
			boolean compact = false;
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(compact);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object toJSONObject() {
			// The descriptors and nbDescriptorMatches keys are always written, even as empty
			// arrays. subcats is written only when there are children, and each child is written
			// recursively.
			JSONObject json = (JSONObject) super.toJSONObject();
			JSONArray array = new JSONArray();
			json.put("descriptors", array);
			for (String desc : getDescriptors()) {
				array.add(desc);
			}
			array = new JSONArray();
			json.put("nbDescriptorMatches", array);
			for (Integer nbDesc : getDescriptorNbMatches()) {
				array.add(nbDesc);
			}
			if (!this.getSubcats().isEmpty()) {
				array = new JSONArray();
				json.put("subcats", array);
				for (CatScoreInfoTree subcat : this.getSubcats()) {
					array.add(subcat.toJSONObject());
				}
			}
			return json;
		}

	}

	public ScoreCategoriesResult scoreCategories(String repository, ScoreConfig scoreConfig,
			String linguisticResourcesSPSSML) throws InteractiveScoringAPIException;

	public int getNbDocuments();

	/**
	 * Get category score results for all categories, or any subset as listed by
	 * id.
	 * 
	 * @param repository
	 * @param catIds
	 *            requested category ids
	 */
	public List<CatScoreInfoTree> getCategoryScoresFromIds(String repository, Collection<String> catIds)
			throws InteractiveScoringAPIException;

	/**
	 * Get category score results for a list of categories.
	 * 
	 * @param repository
	 * @param categoryTrees
	 */
	public List<InteractiveScoringAPI.CatScoreInfoTree> getCategoryScoresFromTrees(String repository,
			List<CategoryInfo> categoryTrees) throws InteractiveScoringAPIException;

	/**
	 * _pageNum and _perPage select the page of rows, and sortConfig gives the column and direction
	 * they are ordered by.
	 */
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String documentExtractionFolder,
			InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig, List<String> userSelectedCatUIDs, int _pageNum,
			int _perPage) throws InteractiveScoringAPIException;

	PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String documentExtractionFolder,
			InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig, String userSelectedCatUID,
			List<String> userSelectedDescriptors, int _pageNum, int _perPage) throws InteractiveScoringAPIException;

}
