package com.ibm.spss.textanalytics;

/**
 * A storage rooted at one path (a repository folder), optionally kept in memory.
 */
public interface StorageManager {

	/**
	 * Sets the storage path; it must exist and be a directory.
	 */
	void setStoragePath(String storagePath) throws StorageException;

	String getStoragePath();

	/**
	 * @return true if a storage path has been set
	 */
	boolean isStoragePathValid();

	void setStorageInMemoryMode(boolean b);

	boolean isStorageInMemoryMode();
}
