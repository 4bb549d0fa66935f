package com.ibm.spss.textanalytics.extractor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the records of a text file, one record a line: "id&lt;TAB&gt;text", or just the text, the
 * id then being the line number (from 1).
 */
public class RecordReaderTextFile implements RecordReader {
	private List<String> lines;
	private Iterator<String> lineIterator;
	private int lineNumber;

	public RecordReaderTextFile() {
	}

	@Override
	public void init(String inputPath, String encoding) throws IOException {
		lines = Files.readAllLines(new File(inputPath).toPath(), Charset.forName(encoding));
		lineIterator = lines.iterator();
		lineNumber = 0;
	}

	@Override
	public Record getNextRecord() {
		if (lineIterator == null || !lineIterator.hasNext()) {
			return null;
		}
		String line = lineIterator.next();
		lineNumber++;
		int tab = line.indexOf('\t');
		if (tab < 0) {
			return new Record(Integer.toString(lineNumber), line);
		}
		return new Record(line.substring(0, tab), line.substring(tab + 1));
	}

	@Override
	public int getNbRecords() {
		return (lines == null) ? 0 : lines.size();
	}

	@Override
	public void close() {
		lines = null;
		lineIterator = null;
	}
}
