package com.ibm.spss.textanalytics.scoring;

import java.util.Iterator;
import java.util.List;

/**
 * The score records of one scored document.
 */
public class ScoreResult {

	private List<ScoreRecord> scoreRecords;

	public ScoreResult(List<ScoreRecord> scoreRecords) {
		this.scoreRecords = scoreRecords;
	}

	/**
	 * @return a new iterator over the score records, in scoring order.
	 */
	public Iterator<ScoreRecord> getScoreRecords() {
		return scoreRecords.iterator();
	}
}
