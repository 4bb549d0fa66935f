package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a UTF-8 CSV file row by row (RFC 4180): fields are separated by commas; a field in double
 * quotes may hold commas, line breaks and doubled quotes ("").
 */
public class CSVParser {
	private BufferedReader reader;

	/**
	 * Opens the file to read.
	 */
	public void open(String path) throws IOException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
	}

	/**
	 * The fields of the next row, or null at the end of the file or when no file was opened.
	 */
	public List<String> next() throws IOException {
		if (reader == null) {
			return null;
		}
		int c = reader.read();
		if (c < 0) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (;; c = reader.read()) {
			if (quoted) {
				if (c < 0) {
					break;
				}
				if (c == '"') {
					reader.mark(1);
					if (reader.read() == '"') {
						field.append('"');
					} else {
						reader.reset();
						quoted = false;
					}
				} else {
					field.append((char) c);
				}
			} else if (c < 0 || c == '\n' || c == '\r') {
				if (c == '\r') {
					reader.mark(1);
					if (reader.read() != '\n') {
						reader.reset();
					}
				}
				break;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else {
				field.append((char) c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	/**
	 * Closes the file.
	 */
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}
}
