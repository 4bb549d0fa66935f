package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.io.IOException;
import java.util.List;

/**
 * Lists the documents of a repository that match a selection (categories, descriptors, concepts,
 * types or text link patterns), each with its snippet, categories, relevance and flag; shows one
 * document's concepts, patterns and highlighted text; flags documents (DocFlagAPI).
 */
public interface DataDisplayAPI extends DocFlagAPI {

	/**
	 * How a document list is sorted: by nothing (index order) or by one field, ascending or
	 * descending. Defaults: NONE, descending.
	 */
	public static class DataDisplaySortConfig {

		public enum Field {
			NONE, relevance, nbCategory, category, document, documentId, documentUserId, documentFlag
		}

		public enum Order {
			ascending, descending
		}

		Field sortField = Field.NONE;
		Order sortOrder = Order.descending;

		public void setSortField(Field sortField) {
			this.sortField = sortField;
		}

		public Order getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(Order sortOrder) {
			this.sortOrder = sortOrder;
		}
	}

	/**
	 * The sort, how the selected items combine (OR: documents matching any; AND: matching all),
	 * and what each document shows. Defaults: OR, categories and relevance shown, flags not.
	 */
	public static class DataDisplayConfig extends DataDisplaySortConfig {

		public enum Operator {
			AND, OR
		}

		Operator operator = Operator.OR;
		boolean showCategories = true;
		boolean showRelevance = true;
		boolean showDocumentFlags = false;

		public DataDisplayConfig() {
		}

		public void setOperator(Operator operator) {
			this.operator = operator;
		}

		public void setShowCategories(boolean showCategories) {
			this.showCategories = showCategories;
		}

		public void setShowRelevance(boolean showRelevance) {
			this.showRelevance = showRelevance;
		}

		public void setShowDocumentFlags(boolean showDocumentFlags) {
			this.showDocumentFlags = showDocumentFlags;
		}

		/**
		 * @return the settings as pretty-printed JSON, enums by name
		 */
		public String toJSON() {
			JSONObject json = new JSONObject();
			json.put("sortField", sortField.toString());
			json.put("sortOrder", sortOrder.toString());
			json.put("operator", operator.toString());
			json.put("showCategories", showCategories);
			json.put("showRelevance", showRelevance);
			json.put("showDocumentFlags", showDocumentFlags);
			try {
				return json.serialize(false);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Documents in the categories (with their subcategories) as scoring filed them; the ids
	 * "__ROOT__" (every document), "__UNCAT__" (in no category) and "__NOCON__" (no concept
	 * extracted) may be given too. The snippets highlight the concepts the categories matched.
	 * 
	 * @param pageNum
	 *            1-based
	 * @param leadtermReader
	 *            the opened leadterm index of the repository
	 * @throws DataDisplayAPIException
	 *             if an id names no category, or the repository was not scored
	 */
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String repository, DataDisplayConfig config, List<String> catUIDs, int pageNum,
			int perPage, ExtractionIndexReaderLucene leadtermReader) throws DataDisplayAPIException;

	/**
	 * Documents matched by descriptors of the category catUID as scoring found them; the relevance
	 * shown is that in catUID.
	 */
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String repository, DataDisplayConfig config, String catUID,
			List<String> descriptors, int pageNum, int perPage, ExtractionIndexReaderLucene leadtermReader) throws DataDisplayAPIException;

	/** Documents holding the concepts (lead forms). */
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String repository, DataDisplayConfig config, List<String> terms, int pageNum,
			int perPage) throws DataDisplayAPIException;

	/** Documents holding concepts of the types. */
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String repository, DataDisplayConfig config, List<String> types, int pageNum,
			int perPage) throws DataDisplayAPIException;

	/** Documents holding the text link patterns, in index form ("a_+_b"). */
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String repository, DataDisplayConfig config, List<String> tlTerms, int pageNum,
			int perPage) throws DataDisplayAPIException;

	/** @return the concepts of a document in text order, each with its follow forms */
	public List<TermInfo> getConceptsInDoc(String repository, long taDocId) throws DataDisplayAPIException;

	/** @return the text link patterns of a document in text order */
	public List<TLAInfo> getTLsInDoc(String repository, long taDocId) throws DataDisplayAPIException;

	/** @return the whole text of a document, the concepts the categories matched in it highlighted */
	public String getDocumentTextForCategories(String repository, List<String> catUIDs, long docId) throws DataDisplayAPIException;

	/** @return the whole text of a document, the concepts the descriptors matched in it highlighted */
	public String getDocumentTextForDescriptors(String repository, List<String> descriptors, long docId) throws DataDisplayAPIException;
}
