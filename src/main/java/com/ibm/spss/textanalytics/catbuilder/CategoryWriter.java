package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;

/**
 * Writes categories to a category store.
 */
public interface CategoryWriter {

	void open() throws StorageException;

	void close() throws StorageException;

	/**
	 * Adds the category as a new one.
	 */
	void write(AbstractCategory category) throws StorageException;

	/**
	 * Writes or updates the tree under parentCategory and adds the tree's id to its subcats.
	 */
	void writeOrUpdateCategoryTree(AbstractCategory categoryTree, AbstractCategory parentCategory) throws StorageException;

	/**
	 * Writes the categories of the tree that have no id, with new ids, and updates the others.
	 */
	AbstractCategory writeOrUpdateCategoryTree(AbstractCategory cat, String parentId) throws StorageException;

	/**
	 * Replaces the stored category that has the same id.
	 */
	AbstractCategory update(AbstractCategory cat) throws StorageException;

	void delete(String catUID) throws StorageException;

	void deleteAll() throws StorageException;
}
