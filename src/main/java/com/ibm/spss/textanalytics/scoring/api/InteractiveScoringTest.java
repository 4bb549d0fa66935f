/*
 * Scores the records of a text input file one at a time through the inherited scorer and reports
 * per-record timings. scoreAllDocuments reads records from inputPath and skips the first startDocs
 * records and any record index listed in DocsToSkip. It scores each remaining record on the
 * interactive path or the modeler path, chosen by scoringParameter, and sends interactive results
 * to the given DocumentMatchWriter. When an output path is set, it also writes CSV lines. It
 * relies on inherited configuration (inputPath, outputPath, score, mode, refreshRate and the
 * limits), which must be set before it is called.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReader;
import com.ibm.spss.textanalytics.extractor.RecordReaderTextFile;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriter;
import com.ibm.spss.textanalytics.scoring.ModelerScoreField;
import com.ibm.spss.textanalytics.scoring.ModelerScoreRecord;
import com.ibm.spss.textanalytics.scoring.ModelerScoreResult;
import com.ibm.spss.textanalytics.scoring.SPSSTextScorer;
import com.ibm.spss.textanalytics.scoring.ScoreRecord;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * To be run interactively.
 * Test interactive scoring
 * <p><b>This class is for internal test purpose only</b>
 */
public class InteractiveScoringTest extends SPSSTextScorer {

	/**
	 * Has an empty body, so main sets the record limit and then does no scoring.
	 */
	public void runTest() {

	}

	/**
	 * Delegates unchanged to the superclass; scoreAllDocuments calls this override on its
	 * interactive path.
	 */
	@Override
	public ScoreResult scoreSystemTOneDocument(String docId, String docText, String docLanguage) {
		ScoreResult myResult = super.scoreSystemTOneDocument(docId, docText, docLanguage);
		return myResult;
	}

	/***************************************************************************************************
	 * Compute the scoring after init
	 * @param documentMatchWriter writer receiving the interactive score results
	 **************************************************************************************************/
	public void scoreAllDocuments(DocumentMatchWriter documentMatchWriter) {

		// Left false, so every progress print below is skipped, while the refresh counters and
		// timers still run.
		boolean showProgress = false; //for debug
		Date start = new Date();        // get processfunction start time
		// The minimum starts at 9999999 ms so that the first timed record replaces it.
		long minDuration = 9999999, maxDuration = 0;
		int minRecord = 0, maxRecord = 0, minLength = 0, maxLength = 0;
		//check that if interactive scoring and categories are selected
		if (!scoringParameter.isInteractiveScoring() && scoringParameter.getNbSelectedCategories() == 0) {
			System.out.println("Sectected categories/concepts not defined");
			return;
		}
		BufferedWriter output = null;
		try {

			// The file is written as UTF-8 and stays null when no output path is set, which turns
			// off all CSV writing below.
			if (getOutputPath() != null)
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));

			//Used to create and read record from the input file
			RecordReader myRecordReader = new RecordReaderTextFile();

			System.out.println("Scoring settings: "
					+ inputPath + " (input encoding=" + inputEncoding + ")"
			);

			// Must run before getNextRecord is called, since it binds the reader to the input file
			// and encoding.
			myRecordReader.init(inputPath, inputEncoding);

			System.out.println("Starting Scoring...");

			// Used only to forward interactive score records to the DocumentMatchWriter.
			InteractiveScoringAPI_Lucene scoringAPI = new InteractiveScoringAPI_Lucene();

			int irecords = 0;
			Record doc = null;
			int refreshCount = 0;
			Date startRefresh = new Date();
			int docid = 0;

			InteractiveScoringAPI_Lucene.DescriptorMatchManager descriptorMatchManager = null;
			// irecords counts every record read, skipped ones included, while docid counts only
			// the records that reach scoring, so the two drift apart once anything is skipped.
			for (irecords = 0; (doc = myRecordReader.getNextRecord()) != null && irecords < nbMaxRecords; irecords++) {
				// refreshCount is shared by the skip and scoring branches. Starting at 0 with
				// refreshRate 100, the first reset happens on the 101st counted record, and after
				// that on every 100th.
				if (irecords < startDocs) {
					//We want to skip the first skip document
					if (refreshRate == refreshCount) {
						refreshCount = 1;
						if (showProgress) {
							System.out.println("Docs:" + irecords + "/" + myRecordReader.getNbRecords() + " skipped \r");
						}
					} else {
						refreshCount++;
					}
				} else if (DocsToSkip.contains(Integer.toString(irecords))) {
					//We need to skip the current record not used
					if (showProgress)
						System.out.println("Docs:" + irecords + "/" + myRecordReader.getNbRecords() + " skipped" + " ->" + doc.getId());
				} else {
					//Append blank lines at the end of the document text
					String docText = doc.getText();
					// The two added characters are included in the lengths reported for the
					// fastest and slowest records.
					docText = docText + "\n\n";

					Date startOneRecord = new Date();

					ScoreResult scoreResult = null;
					ModelerScoreResult modelerScoreResult = null;

					if (!score.equalsIgnoreCase("none")) {
						if (scoringParameter.isInteractiveScoring()) {
							String docId = doc.getId();
							// A record with an empty id falls back to its read index, e.g. "42".
							if (docId.isEmpty())
								docId = Integer.toString(irecords);
							scoreResult = scoreSystemTOneDocument(docId, docText, "en");
							Iterator<ScoreRecord> scoreRecordIterator = scoreResult.getScoreRecords();
							// The writer receives the sequential docid counter, not the record's
							// own id.
							scoringAPI.writeScoreResult(documentMatchWriter, null, Integer.toString(docid), scoreRecordIterator);
						} else {
							// Unlike the interactive path, the record id is passed as-is, even
							// when it is empty.
							modelerScoreResult = scoreOneDocument(doc.getId(), docText, "en");
						}
					}
					if (refreshRate == refreshCount) {
						refreshCount = 1;
						long duration = TimeUtil.getElapsedDuration(startRefresh);        // get processfunction end time
						if (showProgress)
							System.out.println("Docs:" + irecords + "/" + myRecordReader.getNbRecords() + " " + TimeUtil.getElapsedTime(duration));
						startRefresh = new Date();
					} else {
						refreshCount++;
					}
					//if document to generate the outputs
					if (output != null && !score.equalsIgnoreCase("none")) {
						if (scoringParameter.isInteractiveScoring()) {
							Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
							while (scoreRecordIt.hasNext()) {
								ScoreRecord scoreRecord = scoreRecordIt.next();
								// Text mode writes the document counter, score record id, target,
								// category name, occurrence count, record id and raw text. It then
								// adds optional concept and TLA groups, with each match followed
								// by " - ".
								if (mode.equalsIgnoreCase("text")) {
									output.write(docid + "," +
											scoreRecord.getId() + "," +
											scoreRecord.getTarget() + "," +
											scoringParameter.getOutputCategoryName(scoreRecord.getTarget()) + "," +
											scoreRecord.getNbOcc() + "," +
											doc.getId() + "," +
											doc.getText()
									);
									ArrayList<String> matches = scoreRecord.getConceptMatches();
									if (matches != null) {
										output.write(",{Concepts: ");
										for (Iterator<String> it = matches.iterator(); it.hasNext(); ) {
											output.write(it.next() + " - ");
										}
										output.write("}");
									}
									matches = scoreRecord.getTlaMatches();
									if (matches != null) {
										output.write(",{TLA: ");
										for (Iterator<String> it = matches.iterator(); it.hasNext(); ) {
											output.write(it.next() + " - ");
										}
										output.write("}");
									}
								} else {
									output.write(docid + "," +
											doc.getId() + "," +
											scoreRecord.getTarget() + "," +
											scoreRecord.getNbOcc()
									);
								}
								output.newLine();
							}
						} else {
							// The header is written only before the first non-skipped record,
							// because docid is still 0 there. Its columns follow the modeler data
							// model of the current scoring parameters.
							if (docid == 0) {
								String header = "DocId,Text";
								for (Iterator<ModelerScoreField> it = ModelerScoreResult.getDataModel(super.getScoringParameter()).iterator(); it.hasNext(); ) {
									header += ",";
									header += it.next().getName();
								}
								output.write(header);
								output.newLine();
							}
							Iterator<ModelerScoreRecord> scoreRecordIt = modelerScoreResult.getModelerScoreRecords();
							while (scoreRecordIt.hasNext()) {
								// Each modeler score record gets its own line, starting with the
								// document counter and raw text.
								String record = docid + "," + doc.getText();
								ModelerScoreRecord scoreRecord = scoreRecordIt.next();
								for (Iterator<String> it = scoreRecord.getFields().iterator(); it.hasNext(); ) {
									record += ",";
									record += it.next();
								}
								output.write(record);
								output.newLine();
							}
						}
					}
					// Increments for every non-skipped record, even when score is "none".
					docid++;
					long duration = TimeUtil.getElapsedDuration(startOneRecord);
					// The fastest and slowest records are kept by read index and text length,
					// which includes the two appended newlines.
					if (minDuration > duration) {
						minDuration = duration;
						minRecord = irecords;
						minLength = docText.length();
					}
					if (maxDuration < duration) {
						maxDuration = duration;
						maxRecord = irecords;
						maxLength = docText.length();
					}
				}
			}
			// Only reached when no exception was thrown; otherwise the finally block below closes
			// the output.
			if (output != null) output.close();    //close output CSV file.

			// irecords is the number of records read, including skipped ones.
			System.out.println("Docs:" + irecords + "/" + myRecordReader.getNbRecords() + ""
			);

			long duration = TimeUtil.getElapsedDuration(start);        // get processfunction end time
			System.out.println(irecords + " records scored in " + TimeUtil.getElapsedTime(duration));
			System.out.println("min execution: " + minDuration + " ms (record#=" + minRecord + " len=" + minLength + ")");
			System.out.println("max execution: " + maxDuration + " ms (record#=" + maxRecord + " len=" + maxLength + ")");
			// The whole run time, including setup and skipped records, is divided by irecords. For
			// example, 3000 ms over 1500 records reports 2 ms.
			if (irecords > 0) System.out.println("avg execution: " + duration / irecords + " ms");

		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so a failure part-way ends the run without
			// the timing summary.
			e.printStackTrace();
		} finally {
			// On a normal run the output was already closed above; closing a BufferedWriter a
			// second time has no effect.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/***************************************************************************************************
	 * Used to do the test.
	 *
	 * @param args the command line arguments
	 **************************************************************************************************/
	public static void main(String[] args) {
		InteractiveScoringTest interactiveScoringTest = new InteractiveScoringTest();
		// Caps the run at 3000 documents through the inherited setter.
		interactiveScoringTest.setNbMaxDocs(3000);
		interactiveScoringTest.runTest();
	}

}
