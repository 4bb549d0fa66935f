package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Writes generated AQL.
 */
public class SPSSToAQLConverter {

	/**
	 * Writes the lines to the file (its folder must exist), UTF-8, one per line.
	 */
	public static void saveAqlInFile(List<String> lines, String path) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		try {
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}
}
