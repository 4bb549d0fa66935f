package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The category store of a repository: create, read, update and delete categories and their
 * descriptors, edit the category tree and search it. Every call takes the repository folder
 * first; the store lives in its "category" sub-folder, under a root category.
 */
public interface CategoryBuilderAPI {

	/**
	 * The order of categories, applied at every depth of the tree. Ties, and fields without
	 * values, fall back to the name in the same direction. NONE keeps the stored order.
	 */
	public static class CategorySortConfig {

		public enum SortFieldParamValue {
			NONE, name, nbDescriptorsR, nbDescriptorsGenR, nbDocs, nbDocsR
		}

		public enum SortOrderParamValue {
			ascending, descending
		}

		SortFieldParamValue sortField = SortFieldParamValue.NONE;
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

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
	 * What a read returns of each category, at every depth, and in which order. By default
	 * everything is shown but the code and annotation counts.
	 */
	public static class GetCategoriesConfig extends CategorySortConfig {
		boolean showId = true;
		boolean showParentId = true;
		boolean showDescriptors = true;
		boolean showSubcats = true;
		boolean showSubcatIds = true;
		boolean showNbDescriptors = true;
		boolean showNbDescriptorsR = true;
		boolean showNbSubcats = true;
		boolean showNbSubcatsR = true;
		boolean showNbCodesR = false;
		boolean showNbAnnotationsR = false;

		public GetCategoriesConfig() {
		}

		public GetCategoriesConfig(GetCategoriesConfig config) {
			sortField = config.sortField;
			sortOrder = config.sortOrder;
			showId = config.showId;
			showParentId = config.showParentId;
			showDescriptors = config.showDescriptors;
			showSubcats = config.showSubcats;
			showSubcatIds = config.showSubcatIds;
			showNbDescriptors = config.showNbDescriptors;
			showNbDescriptorsR = config.showNbDescriptorsR;
			showNbSubcats = config.showNbSubcats;
			showNbSubcatsR = config.showNbSubcatsR;
			showNbCodesR = config.showNbCodesR;
			showNbAnnotationsR = config.showNbAnnotationsR;
		}

		public void setShowId(boolean showId) {
			this.showId = showId;
		}

		public void setShowParentId(boolean showParentId) {
			this.showParentId = showParentId;
		}

		public void setShowDescriptors(boolean showDescriptors) {
			this.showDescriptors = showDescriptors;
		}

		public void setShowSubcats(boolean showSubcats) {
			this.showSubcats = showSubcats;
		}

		public void setShowSubcatIds(boolean showSubcatIds) {
			this.showSubcatIds = showSubcatIds;
		}

		public void setShowNbDescriptors(boolean showNbDescriptors) {
			this.showNbDescriptors = showNbDescriptors;
		}

		public void setShowNbDescriptorsR(boolean showNbDescriptorsR) {
			this.showNbDescriptorsR = showNbDescriptorsR;
		}

		public void setShowNbSubcats(boolean showNbSubcats) {
			this.showNbSubcats = showNbSubcats;
		}

		public void setShowNbSubcatsR(boolean showNbSubcatsR) {
			this.showNbSubcatsR = showNbSubcatsR;
		}

		public void setShowNbCodesR(boolean showNbCodesR) {
			this.showNbCodesR = showNbCodesR;
		}

		public void setShowNbAnnotationsR(boolean showNbAnnotationsR) {
			this.showNbAnnotationsR = showNbAnnotationsR;
		}
	}

	/**
	 * A search over all categories but the root: by name (the whole name) or by descriptors
	 * (word by word), with the form anchored as Anchor says.
	 */
	public static class SearchCategoriesConfig {

		public enum SearchFieldParamValue {
			name, descriptors
		}

		SearchFieldParamValue searchField = SearchFieldParamValue.name;
		String searchForm = "";
		Anchor searchAnchor = Anchor.CONTAINS;

		public void setSearchField(SearchFieldParamValue searchField) {
			this.searchField = searchField;
		}

		public void setSearchForm(String searchForm) {
			this.searchForm = searchForm;
		}

		public void setSearchAnchor(Anchor searchAnchor) {
			this.searchAnchor = searchAnchor;
		}
	}

	/**
	 * How categories are exported to SPSSML (also the base of the scoring config). Every field
	 * has a usable default; the JSON and Properties forms hold the enum names.
	 */
	public static class ExportCategoriesConfig {

		public enum SPSSMLVersion {
			v17_18, v17_18_flatCats, v18
		}

		public enum TermModel {
			MINIMAL, AUTO
		}

		public enum PseudoTermHandling {
			NONE, EXPORT_AS_TERMS, EXPORT_AS_PSEUDOTERMS
		}

		public enum SynoRuleHandling {
			EXPORT_AS_SYNO_RULES
		}

		SPSSMLVersion spssmlVersion = SPSSMLVersion.v17_18;
		TermModel termModel = TermModel.AUTO;
		PseudoTermHandling pseudoTermHandling = PseudoTermHandling.NONE;
		SynoRuleHandling synoRuleHandling = SynoRuleHandling.EXPORT_AS_SYNO_RULES;
		String saveFileDir = null;
		int saveThreshold_maxNbCategories = Integer.MAX_VALUE;

		public ExportCategoriesConfig() {
		}

		/**
		 * Keys missing from obj keep the defaults.
		 */
		public ExportCategoriesConfig(JSONObject obj) {
			Object value;
			if ((value = obj.get("spssmlVersion")) != null)
				spssmlVersion = SPSSMLVersion.valueOf((String) value);
			if ((value = obj.get("termModel")) != null)
				termModel = TermModel.valueOf((String) value);
			if ((value = obj.get("pseudoTermHandling")) != null)
				pseudoTermHandling = PseudoTermHandling.valueOf((String) value);
			if ((value = obj.get("synoRuleHandling")) != null)
				synoRuleHandling = SynoRuleHandling.valueOf((String) value);
			saveFileDir = (String) obj.get("saveFileDir");
			if ((value = obj.get("saveThreshold_maxNbCategories")) != null)
				saveThreshold_maxNbCategories = Integer.parseInt(value.toString());
		}

		public Properties toProperties() {
			Properties props = new Properties();
			props.setProperty("spssmlVersion", spssmlVersion.toString());
			props.setProperty("termModel", termModel.toString());
			props.setProperty("pseudoTermHandling", pseudoTermHandling.toString());
			props.setProperty("synoRuleHandling", synoRuleHandling.toString());
			if (saveFileDir != null)
				props.setProperty("saveFileDir", saveFileDir);
			props.setProperty("saveThreshold_maxNbCategories", Integer.toString(saveThreshold_maxNbCategories));
			return props;
		}

		/**
		 * @return a JSONObject that the JSON constructor reads back
		 */
		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			json.put("spssmlVersion", spssmlVersion.toString());
			json.put("termModel", termModel.toString());
			json.put("pseudoTermHandling", pseudoTermHandling.toString());
			json.put("synoRuleHandling", synoRuleHandling.toString());
			if (saveFileDir != null)
				json.put("saveFileDir", saveFileDir);
			json.put("saveThreshold_maxNbCategories", Integer.toString(saveThreshold_maxNbCategories));
			return json;
		}

		public void setSPSSMLVersion(SPSSMLVersion spssmlVersion) {
			this.spssmlVersion = spssmlVersion;
		}

		public void setTermModel(TermModel termModel) {
			this.termModel = termModel;
		}

		public void setPseudoTermHandling(PseudoTermHandling pseudoTermHandling) {
			this.pseudoTermHandling = pseudoTermHandling;
		}

		public void setSynoRuleHandling(SynoRuleHandling synoRuleHandling) {
			this.synoRuleHandling = synoRuleHandling;
		}

		/**
		 * @param saveFileDir
		 *            the folder where an export of more than saveThreshold_maxNbCategories
		 *            categories is saved; null = never save
		 */
		public void setSaveFileDir(String saveFileDir) {
			this.saveFileDir = saveFileDir;
		}

		public void setSaveThreshold_maxNbCategories(int saveThreshold_maxNbCategories) {
			this.saveThreshold_maxNbCategories = saveThreshold_maxNbCategories;
		}

		public SPSSMLVersion getSPSSMLVersion() {
			return spssmlVersion;
		}

		public TermModel getTermModel() {
			return termModel;
		}

		public PseudoTermHandling getPseudoTermHandling() {
			return pseudoTermHandling;
		}

		public String getSaveFileDir() {
			return saveFileDir;
		}

		public int getSaveThreshold_maxNbCategories() {
			return saveThreshold_maxNbCategories;
		}
	}

	/**
	 * How SPSSML categories are imported.
	 */
	public static class ImportCategoriesConfig {
		boolean legacyFormat = false;
		boolean overwriteExistingCategories = false;
		boolean mergeDuplicates = false;

		public void setLegacyFormat(boolean legacyFormat) {
			this.legacyFormat = legacyFormat;
		}

		public void setOverwriteExistingCategories(boolean overwriteExistingCategories) {
			this.overwriteExistingCategories = overwriteExistingCategories;
		}

		public void setMergeDuplicates(boolean mergeDuplicates) {
			this.mergeDuplicates = mergeDuplicates;
		}
	}

	/**
	 * The parameters of building and extending categories.
	 */
	public static class CategoryParams {

		/**
		 * What a category built by frequency is made of: a term or a type.
		 */
		public enum KindOfDescriptor {
			TERM, TYPE
		}

		boolean createCategoriesByFrequency = false;
		KindOfDescriptor kindOfDescriptor = KindOfDescriptor.TERM;
		boolean usePatterns = false;
		boolean startFromUnused = false;
		boolean allowSharedDescriptors = true;
		boolean inclusionAlgorithm = true;
		boolean semanticsAlgorithm = false;
		boolean generalizeWStar = false;
		boolean generalizeTerm2Type = false;
		boolean alsoExtendSubcat = false;
		boolean alsoGeneralizeSubcat = false;
		boolean mergeCategories = false;
		boolean wantToExtendDescriptors = true;
		boolean extendFromName = false;
		boolean extendFromAnnotation = false;
		boolean extendFromImport = false;
		boolean undoBuildOrExtend = false;
		int minElementsPerCat = 1;
		int maxElementsPerCat = Integer.MAX_VALUE;
		int maxTopLevelCats = 30;
		int minNbD = 1;
		int maxElementsInNonClassifiedCat = Integer.MAX_VALUE;
		int maxExtension = Integer.MAX_VALUE;
		String nonClassifiedCatName = "Other";
		String topicTypeName = null;
		List<String> allowedTypeNames = new ArrayList<String>();
		List<String[]> antiLinks = new ArrayList<String[]>();

		/**
		 * Builds one category per frequent term or type (see setKindOfDescriptor and setMinNbD).
		 */
		public void setCreateCategoriesByFrequency() {
			this.createCategoriesByFrequency = true;
		}

		public void setKindOfDescriptor(KindOfDescriptor kindOfDescriptor) {
			this.kindOfDescriptor = kindOfDescriptor;
		}

		public void setUsePatterns(boolean usePatterns) {
			this.usePatterns = usePatterns;
		}

		public void setStartFromUnused(boolean startFromUnused) {
			this.startFromUnused = startFromUnused;
		}

		public boolean startFromUnused() {
			return startFromUnused;
		}

		public void setAllowSharedDescriptors(boolean allowSharedDescriptors) {
			this.allowSharedDescriptors = allowSharedDescriptors;
		}

		public boolean isAllowSharedDescriptors() {
			return allowSharedDescriptors;
		}

		public void setInclusionAlgorithm(boolean inclusionAlgorithm) {
			this.inclusionAlgorithm = inclusionAlgorithm;
		}

		public void setSemanticsAlgorithm(boolean semanticsAlgorithm) {
			this.semanticsAlgorithm = semanticsAlgorithm;
		}

		public void setGeneralizeWStar(boolean generalizeWStar) {
			this.generalizeWStar = generalizeWStar;
		}

		public boolean isGeneralizeWStar() {
			return generalizeWStar;
		}

		public void setGeneralizeTerm2Type(boolean generalizeTerm2Type) {
			this.generalizeTerm2Type = generalizeTerm2Type;
		}

		public void setAlsoExtendSubcat(boolean alsoExtendSubcat) {
			this.alsoExtendSubcat = alsoExtendSubcat;
		}

		public void setAlsoGeneralizeSubcat(boolean alsoGeneralizeSubcat) {
			this.alsoGeneralizeSubcat = alsoGeneralizeSubcat;
		}

		public boolean alsoGeneralizeSubcats() {
			return alsoGeneralizeSubcat;
		}

		public void setMergeCategories(boolean mergeCategories) {
			this.mergeCategories = mergeCategories;
		}

		public void setWantToExtendDescriptors(boolean wantToExtendDescriptors) {
			this.wantToExtendDescriptors = wantToExtendDescriptors;
		}

		public void setExtendFromName(boolean extendFromName) {
			this.extendFromName = extendFromName;
		}

		public void setExtendFromAnnotation(boolean extendFromAnnotation) {
			this.extendFromAnnotation = extendFromAnnotation;
		}

		public void setExtendFromImport(boolean extendFromImport) {
			this.extendFromImport = extendFromImport;
		}

		/**
		 * Makes the next build or extend roll back the last one instead.
		 */
		public void setUndoBuildOrExtend(boolean undoBuildOrExtend) {
			this.undoBuildOrExtend = undoBuildOrExtend;
		}

		public void setMinElementsPerCat(int minElementsPerCat) {
			this.minElementsPerCat = minElementsPerCat;
		}

		public void setMaxElementsPerCat(int maxElementsPerCat) {
			this.maxElementsPerCat = maxElementsPerCat;
		}

		public void setMaxTopLevelCats(int maxTopLevelCats) {
			this.maxTopLevelCats = maxTopLevelCats;
		}

		public int getMaxTopLevelCats() {
			return maxTopLevelCats;
		}

		/**
		 * @param minNbD
		 *            the number of documents a term or type needs to make a category
		 */
		public void setMinNbD(int minNbD) {
			this.minNbD = minNbD;
		}

		public void setMaxElementsInNonClassifiedCat(int maxElementsInNonClassifiedCat) {
			this.maxElementsInNonClassifiedCat = maxElementsInNonClassifiedCat;
		}

		public int getMaxElementsInNonClassifiedCat() {
			return maxElementsInNonClassifiedCat;
		}

		public void setMaxExtension(int maxExtension) {
			this.maxExtension = maxExtension;
		}

		/**
		 * @param nonClassifiedCatName
		 *            the name of the category that takes what no built category holds
		 */
		public void setNonClassifiedCatName(String nonClassifiedCatName) {
			this.nonClassifiedCatName = nonClassifiedCatName;
		}

		public String getNonClassifiedCatName() {
			return nonClassifiedCatName;
		}

		/**
		 * @param topicTypeName
		 *            a type such as "&lt;Component&gt;"
		 */
		public void setTopicTypeName(String topicTypeName) {
			this.topicTypeName = topicTypeName;
		}

		/**
		 * @param typeName
		 *            a type, or a TL type pattern such as "Unknown_+_Positive"
		 */
		public void addAllowedTypeName(String typeName) {
			allowedTypeNames.add(typeName);
		}

		/**
		 * Keeps the two terms out of the same category.
		 */
		public void addAntiLink(String term1, String term2) {
			antiLinks.add(new String[] { term1, term2 });
		}

		/**
		 * @return the parameters as indented JSON text, ints prefixed i, booleans b, strings s
		 */
		public String toJSON_formatted() {
			JSONObject json = new JSONObject();
			json.put("bCreateCategoriesByFrequency", createCategoriesByFrequency);
			json.put("sKindOfDescriptor", kindOfDescriptor.toString());
			json.put("bUsePatterns", usePatterns);
			json.put("bStartFromUnused", startFromUnused);
			json.put("bAllowSharedDescriptors", allowSharedDescriptors);
			json.put("bInclusionAlgorithm", inclusionAlgorithm);
			json.put("bSemanticsAlgorithm", semanticsAlgorithm);
			json.put("bGeneralizeWStar", generalizeWStar);
			json.put("bGeneralizeTerm2Type", generalizeTerm2Type);
			json.put("bAlsoExtendSubcat", alsoExtendSubcat);
			json.put("bAlsoGeneralizeSubcat", alsoGeneralizeSubcat);
			json.put("bMergeCategories", mergeCategories);
			json.put("bWantToExtendDescriptors", wantToExtendDescriptors);
			json.put("bExtendFromName", extendFromName);
			json.put("bExtendFromAnnotation", extendFromAnnotation);
			json.put("bExtendFromImport", extendFromImport);
			json.put("bUndoBuildOrExtend", undoBuildOrExtend);
			json.put("iMinElementsPerCat", minElementsPerCat);
			json.put("iMaxElementsPerCat", maxElementsPerCat);
			json.put("iMaxTopLevelCats", maxTopLevelCats);
			json.put("iMinNbD", minNbD);
			json.put("iMaxElementsInNonClassifiedCat", maxElementsInNonClassifiedCat);
			json.put("iMaxExtension", maxExtension);
			json.put("sNonClassifiedCatName", nonClassifiedCatName);
			json.put("sTopicTypeName", topicTypeName);
			JSONArray array = new JSONArray();
			array.addAll(allowedTypeNames);
			json.put("allowedTypeNames", array);
			array = new JSONArray();
			for (String[] antiLink : antiLinks) {
				JSONArray pair = new JSONArray();
				pair.add(antiLink[0]);
				pair.add(antiLink[1]);
				array.add(pair);
			}
			json.put("antiLinks", array);
			try {
				return json.serialize(false);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * The numbers of categories a build made.
	 */
	public static class BuildCategoriesResult {
		private int nbCategories;
		private int nbTopLevelCategories;

		public BuildCategoriesResult(int nbCategories, int nbTopLevelCategories) {
			this.nbCategories = nbCategories;
			this.nbTopLevelCategories = nbTopLevelCategories;
		}

		/**
		 * @return the number of categories built, at all depths
		 */
		public int getNbCategories() {
			return nbCategories;
		}

		/**
		 * @return the number of top-level categories after the build
		 */
		public int getNbTopLevelCategories() {
			return nbTopLevelCategories;
		}

		@Override
		public String toString() {
			return "BuildCategoriesResult [nbCategories=" + nbCategories + ", nbTopLevelCategories=" + nbTopLevelCategories + "]";
		}
	}

	/**
	 * One descriptor of a category, as a page of descriptors lists it.
	 */
	public static class DescriptionString {
		private String descriptor;

		public DescriptionString(String descriptor) {
			this.descriptor = descriptor;
		}

		/**
		 * @return {"descriptor": the descriptor}
		 */
		public String toJSON() {
			JSONObject json = new JSONObject();
			json.put("descriptor", descriptor);
			return json.toString();
		}

		@Override
		public String toString() {
			return descriptor;
		}
	}

	// ---------------------------------------------------------------------------------------
	// store

	/**
	 * Creates an empty category store, replacing any store there, and returns its root.
	 */
	public CategoryInfo createCategoryStore(String repository) throws CategoryAPIException;

	/**
	 * Builds top-level categories from the concepts, types, TL patterns and links of the
	 * repository, as the parameters say, after saving the store; with undoBuildOrExtend, restores
	 * the store saved by the last build or extend instead.
	 */
	public BuildCategoriesResult buildCategories(String repository, CategoryParams params) throws CategoryAPIException;

	/**
	 * Builds and stores the top-level category of one term of the type.
	 * 
	 * @return it; null if the term is on the category exclude list or makes no category
	 */
	public CategoryInfo buildCategories(String repository, CategoryParams params, String term, String type) throws CategoryAPIException;

	/**
	 * Extends (or only generalizes) the categories, after saving the store; with
	 * undoBuildOrExtend, restores the store saved by the last build or extend instead.
	 * 
	 * @return their trees, in order, each changed category marked extended
	 */
	public List<CategoryInfo> extendCategories(String repository, CategoryParams params, List<String> catIds) throws CategoryAPIException;

	/**
	 * Empties the category store, or creates it, and returns its root.
	 */
	public CategoryInfo clearStore(String repository) throws CategoryAPIException;

	/**
	 * Releases what the API holds open. The API stays usable.
	 */
	public void close() throws CategoryAPIException;

	/**
	 * Deletes the categories with their subcategories; null deletes the whole store, root
	 * included.
	 */
	public void delete(String repository, List<String> catIds) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// create

	/**
	 * Writes the category with its subcategories under its parentId, or at the top level, and
	 * sets their ids on it. A sibling of the same name sets DUPLICATE_CATEGORY_NAME on it and
	 * nothing is created.
	 */
	public CategoryInfo createCategory(String repository, CategoryInfo category) throws CategoryAPIException;

	/**
	 * Creates an empty category named "New Category", "New Category1"… under the parent; "" =
	 * the top level.
	 */
	public CategoryInfo createCategory(String repository, String parentId) throws CategoryAPIException;

	/**
	 * Creates the categories as createCategory does, in order, and returns them.
	 */
	public List<CategoryInfo> createCategories(String repository, List<CategoryInfo> categories) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// read

	/**
	 * @return the root with the counts of the whole store; null if there is no store
	 */
	public CategoryInfo getRootCategory(String repository, GetCategoriesConfig config) throws CategoryAPIException;

	/**
	 * @return the category with its subcategories; null if there is none with this id
	 */
	public CategoryInfo getCategory(String repository, String catId, GetCategoriesConfig config) throws CategoryAPIException;

	/**
	 * @return a page (1-based) of the top-level categories
	 */
	public PagedResult<CategoryInfo> getCategories(String repository, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException;

	/**
	 * @return a page of the categories with these ids
	 */
	public PagedResult<CategoryInfo> getCategories(String repository, List<String> catIds, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException;

	/**
	 * @return a page of the categories with these ids, in that order, without their
	 *         subcategories
	 */
	public PagedResult<CategoryInfo> getCategoriesLite(String repository, List<String> catIds, int pageNum, int perPage) throws CategoryAPIException;

	/**
	 * @return a page of the subcategories of the parent
	 */
	public PagedResult<CategoryInfo> getSubcategories(String repository, String parentId, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException;

	/**
	 * @return the ids of the subcategories, in stored order
	 */
	public List<String> getSubcategories(String repository, String catId) throws CategoryAPIException;

	/**
	 * @return a page of the descriptors of the category, in order
	 */
	public PagedResult<DescriptionString> getDescriptors(String repository, String catId, int pageNum, int perPage) throws CategoryAPIException;

	/**
	 * @return the type of each term in the extraction repository, null for an unknown term
	 */
	public List<String> getTypes(String repository, List<String> terms) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// update

	/**
	 * Stores the name, label, code, annotation and descriptors of the category.
	 */
	public CategoryInfo updateCategory(String repository, CategoryInfo category) throws CategoryAPIException;

	/**
	 * Sets the name, label, code, annotation and descriptors of the category. A sibling of the
	 * same name sets DUPLICATE_CATEGORY_NAME on the result and nothing is changed.
	 */
	public CategoryInfo updateCategory(String repository, String catId, String name, String label, String code, String annotation, List<String> descriptors) throws CategoryAPIException;

	/**
	 * Sets the name, label and annotation of the category, as updateCategory does.
	 */
	public CategoryInfo renameCategory(String repository, String catId, String name, String label, String annotation) throws CategoryAPIException;

	/**
	 * Codes every category by its rank in the sort order: "1", "2"… at the top level, "1.1",
	 * "1.2"… below.
	 */
	public void autogenerateCategoryCodes(String repository, CategorySortConfig sortConfig) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// descriptors

	/**
	 * Appends the descriptors to the category.
	 */
	public void addDescriptors(String repository, String catId, List<String> descriptors) throws CategoryAPIException;

	/**
	 * Inserts the descriptors into the category at the position.
	 */
	public void addDescriptors(String repository, String catId, int position, List<String> descriptors) throws CategoryAPIException;

	/**
	 * Removes the descriptors from the category; the others keep their order.
	 */
	public void removeDescriptors(String repository, String catId, List<String> descriptors) throws CategoryAPIException;

	/**
	 * Removes the descriptors from the source category and appends them to the target.
	 */
	public void moveDescriptors(String repository, String srcCatId, List<String> descriptors, String trgCatId) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// tree

	/**
	 * Moves the categories under the parent and returns the parent.
	 */
	public CategoryInfo addSubcategories(String repository, String parentId, List<String> catIds) throws CategoryAPIException;

	/**
	 * Moves the subcategories out of the parent to the top level.
	 */
	public void removeSubcategories(String repository, String parentId, List<String> catIds) throws CategoryAPIException;

	/**
	 * Moves the categories, in order, under the first target; null or empty targets = the top
	 * level.
	 */
	public void moveCategories(String repository, List<String> catIds, List<String> targetIds) throws CategoryAPIException;

	/**
	 * Creates a new category beside the first of the categories and moves them under it.
	 */
	public CategoryInfo mergeToNewCategory(String repository, List<String> catIds) throws CategoryAPIException;

	/**
	 * Gives each category the descriptors of its subcategories at all depths and deletes those.
	 */
	public List<CategoryInfo> flattenCategories(String repository, List<String> catIds) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// search

	/**
	 * @return a page of the categories found; a search by descriptors lists in getMatches() the
	 *         descriptors hit, marked &lt;B&gt;…&lt;/B&gt;
	 */
	public PagedResult<CategoryInfo> searchCategories(String repository, SearchCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException;

	// ---------------------------------------------------------------------------------------
	// import and export

	/**
	 * Adds the categories of an SPSSML document to the store, marked imported (without time
	 * stamps). A category named as a sibling already there replaces it (overwrite), is merged
	 * into it (merge duplicates: new descriptors appended, subcategories merged by name) or else
	 * is created under a new name (name_1, name_2…). In the legacy format a name is a path
	 * ("food\fruit\apple") whose prefix names an imported parent.
	 * 
	 * @return the imported trees
	 */
	public List<CategoryInfo> importCategories(String repository, ImportCategoriesConfig config, String spssml) throws CategoryAPIException;

	/**
	 * Exports a page of the top-level categories with their subcategories to SPSSML (see
	 * ScorerSPSSMLBuilder.exportCategoriesToSPSSML).
	 * 
	 * @return the SPSSML, or the name of the file it was saved to
	 */
	public String exportCategories(String repository, ExportCategoriesConfig config, String linguisticResourcesSPSSML, int pageNum, int perPage) throws CategoryAPIException;
}
