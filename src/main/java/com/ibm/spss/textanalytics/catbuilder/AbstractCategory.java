package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A category as stored: a named, ordered list of descriptors, the ids of its subcategories, its
 * metadata and time stamps, and the flags the category store sets while writing.
 */
public abstract class AbstractCategory {

	/**
	 * How documents are put in the category: FORCEIN categories hold documents forced in by hand.
	 */
	public enum CategorySort {
		FORCEIN
	}

	/**
	 * Why a category could not be created or updated.
	 */
	public enum Error {
		DUPLICATE_CATEGORY_NAME
	}

	private String id = null;
	private String name = null;
	private String parentId = null;
	private String annotation = null;
	private String docId = null;
	private String label = null;
	private String code = null;
	private CategorySort sort = null;

	private long creationTime = 0;
	private long modificationTime = 0;
	private int nbDescriptorsGenR = -1;

	private List<String> descriptors = new ArrayList<String>();
	private List<String> subcatIds = new ArrayList<String>();

	private List<DescriptorExpr> descriptorExprs = null;
	private List<String> parsedDescriptors = null; // the descriptors that descriptorExprs were parsed from

	private boolean imported = false;
	private boolean createMe = false;
	private boolean modified = false;

	/**
	 * @return the subcategories held in memory (not their ids)
	 */
	public abstract List<? extends AbstractCategory> getSubcats();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	/**
	 * @return the id of the document that a FORCEIN category holds
	 */
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CategorySort getSort() {
		return sort;
	}

	public void setSort(CategorySort sort) {
		this.sort = sort;
	}

	/**
	 * @return the creation time in milliseconds since 1970, 0 if unknown
	 */
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	/**
	 * @return the number of descriptors of the tree before they were generalized, -1 if unknown
	 */
	public int getNbDescriptorsGenR() {
		return nbDescriptorsGenR;
	}

	public void setNbDescriptorsGenR(int nbDescriptorsGenR) {
		this.nbDescriptorsGenR = nbDescriptorsGenR;
	}

	/**
	 * @return the descriptors in order, never null
	 */
	public List<String> getDescriptors() {
		return descriptors;
	}

	/**
	 * @return the parsed non-empty descriptors, or null if they were not parsed since the
	 *         descriptors last changed
	 */
	public List<DescriptorExpr> getDescriptorExprs() {
		return descriptors.equals(parsedDescriptors) ? descriptorExprs : null;
	}

	/**
	 * Parses the non-empty descriptors, so that getDescriptorExprs returns them until the
	 * descriptors change.
	 */
	public void parseDescriptors(DescriptorParser parser) throws DescriptorParseException {
		List<DescriptorExpr> exprs = new ArrayList<DescriptorExpr>(descriptors.size());
		for (String descriptor : descriptors) {
			if (!descriptor.isEmpty()) {
				exprs.add(parser.parse(descriptor));
			}
		}
		descriptorExprs = exprs;
		parsedDescriptors = new ArrayList<String>(descriptors);
	}

	/**
	 * @return the ids of the subcategories in order, never null
	 */
	public List<String> getSubcatIds() {
		return subcatIds;
	}

	/**
	 * @return true if the id was added, false if it was already there
	 */
	public boolean addSubcatIdIfNotPresent(String subcatId) {
		if (subcatIds.contains(subcatId)) {
			return false;
		}
		return subcatIds.add(subcatId);
	}

	/**
	 * @return true for a category read from an import, which has no time stamps
	 */
	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	/**
	 * Sets the creation and modification times to now.
	 */
	public void setNewlyCreated() {
		creationTime = System.currentTimeMillis();
		modificationTime = creationTime;
	}

	/**
	 * @return true if the store must add this category although it has an id
	 */
	public boolean isCreateMe() {
		return createMe;
	}

	public void setCreateMe(boolean createMe) {
		this.createMe = createMe;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Marks the category modified, with modification time now, unless it is imported.
	 */
	public void setModified() {
		if (!imported) {
			setModified_Force();
		}
	}

	/**
	 * Marks the category modified, with modification time now, even if it is imported.
	 */
	public void setModified_Force() {
		modificationTime = System.currentTimeMillis();
		modified = true;
	}
}
