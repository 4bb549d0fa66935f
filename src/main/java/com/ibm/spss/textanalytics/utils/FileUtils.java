package com.ibm.spss.textanalytics.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Deletes a file or a directory; a directory that is not empty is deleted only if recursive is
	 * true. A missing path is ignored.
	 */
	public static void deletePath(String path, boolean recursive) {
		deleteFile(new File(path), recursive);
	}

	private static void deleteFile(File file, boolean recursive) {
		File[] children = file.listFiles();
		if (recursive && children != null) {
			for (File child : children) {
				deleteFile(child, true);
			}
		}
		file.delete();
	}

	/**
	 * Reads a whole UTF-8 file.
	 */
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
