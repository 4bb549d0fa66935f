/*
 * Stores one object in one file under a repository folder by Java serialization. Write replaces
 * the file whole; read returns null when there is no file. I/O and class-lookup failures are
 * rethrown as StorageException naming the file.
 */
package com.ibm.spss.textanalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object in the file &lt;repository&gt;/&lt;cacheName&gt;.
 */
public class CacheManager {
	/**
	 * Fixed at construction; both write and read use only this path.
	 */
	private final File file;

	public CacheManager(String repository, String cacheName) {
		this.file = new File(repository, cacheName);
	}

	/**
	 * Replaces the cached object.
	 */
	public void write(Object object) throws StorageException {
		File dir = file.getParentFile();
		// Fails only when the parent folder is missing and cannot be created.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new StorageException("cannot create cache folder " + dir);
		}
		try {
			// FileOutputStream truncates any existing file, so the old object is replaced, not
			// appended to.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new StorageException("cannot write cache " + file, e);
		}
	}

	/**
	 * @return the cached object, or null if nothing is cached
	 */
	public Object read() throws StorageException {
		// A missing file, or a directory at that path, reads as nothing cached rather than as an
		// error.
		if (!file.isFile()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new StorageException("cannot read cache " + file, e);
		} catch (ClassNotFoundException e) {
			throw new StorageException("cannot read cache " + file, e);
		}
	}
}
