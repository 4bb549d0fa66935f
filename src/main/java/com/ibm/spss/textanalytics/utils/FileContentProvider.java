package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads text resources.
 */
public class FileContentProvider {
	private static final Logger logger = Logger.getLogger(FileContentProvider.class);

	/**
	 * The non-blank UTF-8 lines of the stream, which is closed; null if there is no stream or it
	 * cannot be read.
	 */
	public static List<String> getFileAsList(InputStream in) {
		if (in == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try (BufferedReader toClose = reader) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					lines.add(line);
				}
			}
			reader.close();
			return lines;
		} catch (IOException e) {
			logger.error("Cannot read the stream", e);
			return null;
		}
	}
}
