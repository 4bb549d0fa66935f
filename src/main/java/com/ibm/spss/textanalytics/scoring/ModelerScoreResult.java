package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.scoring.ModelerScoreField.Storage;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Model score result to be send back to SPSS modeler.
 * <p>
 * Contains a list of records with fields.
 *
 */
public class ModelerScoreResult
{
	/**
	 * Logger.
	 */
	private static final Logger log = Logger.getLogger(ModelerScoreResult.class);
	
	
	/**
	 * Set once in constructor.
	 */
	private SPSSScoringParameter scoringParameter = null;

	/**
	 * Original score result.
	 */
	private ScoreResult scoreResult = null;

	
	/**
	 * Instantiate output record with fields.
	 * 
	 * @param scoringParameter	model scoring properties.
	 * @param scoreResult		original score result to be extracted.
	 */
	public ModelerScoreResult(SPSSScoringParameter scoringParameter, ScoreResult scoreResult)
	{
		this.scoringParameter = scoringParameter;
		this.scoreResult = scoreResult;
		
		// Field initializers run before this body, so lRecords already exists although it is
		// declared at the end of the class.
		init();
	}
	
	/**
	 * Initialize String fields list on selected 
	 * categories.
	 * <p>
	 * Ensure order between names & fields values.
	 */
	private void init()
	{
		// Each branch must add values in the same order, and the same number of them, as
		// getDataModel declares fields for the same parameters.
		if (this.scoringParameter.isInteractiveScoring()) {
			// explicit matched concepts & TLs unfold mode.
			Iterator<ScoreRecord> scoreRecordIt = this.scoreResult.getScoreRecords();
			
			nbMatchedTargets = 0;
			
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				ModelerScoreRecord record = new ModelerScoreRecord();
				this.lRecords.add(record);
				
				// The six values match Category, Target, Id, NbOcc, Concepts, TLs in getDataModel.
				record.addField(scoreRecord.isCategory() ? "T" : "F");
				record.addField(scoreRecord.getTarget());
				record.addField(scoreRecord.getId());
				record.addField(Integer.toString(scoreRecord.getNbOcc()));
				
				// concepts join list.
				String concepts = "";
				List<String> conceptMatches = scoreRecord.getConceptMatches();
				if (conceptMatches != null) {
					// A null match list gives an empty field, not a missing one.
					concepts = StringUtil.joinWithEscape(conceptMatches, ',');
				}
				record.addField(concepts);
				
				
				// TLs join list.
				String tlas = "";
				List<String> tlaMatches = scoreRecord.getTlaMatches();
				if (tlaMatches != null) {
					tlas = StringUtil.joinWithEscape(tlaMatches, ',');
				}
				record.addField(tlas);
				
				nbMatchedTargets++;
			}
		} else if (this.scoringParameter.isScoringAsFields()) {
			/**
			 * As fields representation	for future uses
			 * (expecially training dataset).
			 */
			
			ModelerScoreRecord record = new ModelerScoreRecord();
			// This mode yields exactly one record, whatever the number of score records.
			this.lRecords.add(record);
			
			/**
			 * Initialized categories map to 'F' flag (or false entry),
			 * whatever tested or not.
			 * <p>
			 * Ensure all category based fields are available.
			 */
			HashMap<String,String> resultsAsFields = new HashMap<String,String>();
			String defaultValue = this.scoringParameter.getFalseValue();
			// With counts, an unmatched category reads 0, which fits the INT storage getDataModel
			// picks for this case.
			if (this.scoringParameter.isConceptModel() && this.scoringParameter.isFieldAsCounts()) {
				// counts in fields.
				defaultValue = "0";
			}
			
			Set<String> categories = this.scoringParameter.getSelectedCategoriesCodes().keySet();
			
			Iterator<String> it = categories.iterator();
			while (it.hasNext())
			{
				// Prefilling gives every selected category a value even when no score record
				// matches it.
				resultsAsFields.put(it.next(), defaultValue);
			}
			
			Iterator<ScoreRecord> scoreRecordIt = this.scoreResult.getScoreRecords();
			
			nbMatchedTargets = 0;
			
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				
				String target = scoreRecord.getTarget();
				String entry = this.scoringParameter.getTrueValue();
				
				if (this.scoringParameter.isConceptModel() && this.scoringParameter.isFieldAsCounts()) {
					// number of occurrence from scoring record for a 
					// given concept match.
					entry = Integer.toString(scoreRecord.getNbOcc());
				}
				
				// A repeated target overwrites the earlier entry, so the last record wins, but
				// nbMatchedTargets still counts both.
				resultsAsFields.put(target, entry);
				
				nbMatchedTargets++;
			}
			
			// sort resultsAsFields keySet to ensure matching between
			// data model and associated names.
			Set<String> fields = resultsAsFields.keySet();
			String[] cats = fields.toArray(new String[fields.size()]);
			
			// Sorts by category code, as getDataModel does, so value i lines up with field i;
			// codes {"b","a"} give the value for "a" first.
			Arrays.sort(cats);
			for (String cat: cats) {
				String key = cat;
				String value = resultsAsFields.get(key);
				record.addField(value); 
			}
		} else {
			// One record per score record; a concept model adds type name and count after the
			// name.
			Iterator<ScoreRecord> scoreRecordIt = this.scoreResult.getScoreRecords();
			
			nbMatchedTargets = 0;
			
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				ModelerScoreRecord record = new ModelerScoreRecord();
				this.lRecords.add(record);
				
				// target category name
				record.addField(this.scoringParameter.getOutputCategoryName(scoreRecord.getTarget()));
				
				if (this.scoringParameter.isConceptModel()) {
					// concept model returns category with nb occurrence and string type.
					record.addField(scoreRecord.getTypeName());
					record.addField(Integer.toString(scoreRecord.getNbOcc()));
				}
				
				nbMatchedTargets++;
			}
		}
	}
	
	/**
	 * Try to check on parsing exception to determine (isInteger) 
	 * true and false values in selected metadata & data mapping.
	 * 
	 * @param s string value to be tested as integer.
	 * 
	 * @return true if the value can be parsed as integer.
	 */
	private static boolean isInteger(String s) {
		// True for "1" or "0", false for "T"; decides whether flag fields get INT storage.
		try { 
			Integer.parseInt(s); 
		} catch(NumberFormatException e) { 
			return false; 
		}
		
		// only got here if we didn't return false
		return true;
	}

	/**
	 * Return SPSS Modeler dataModel (fields signature) for 
	 * a given scoring parameter (model info).
	 * 
	 * @param scoringParameter model scoring parameters and properties.
	 * 
	 * @return SPSS Modeler fields list.
	 */
	public static ArrayList<ModelerScoreField> getDataModel(SPSSScoringParameter scoringParameter) {
		ArrayList<ModelerScoreField> dataModel = new ArrayList<ModelerScoreField>();
		
		if (scoringParameter.isInteractiveScoring()) {
			// explicit matched concepts & TLs unfold mode.
			ModelerScoreField field = new ModelerScoreField("Category", Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Target", Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Id", Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("NbOcc", Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Concepts", Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("TLs", Storage.STRING, "");
			dataModel.add(field);
		} else if (scoringParameter.isScoringAsFields())
		{
			/**
			 * As fields representation	for future uses
			 * (expecially training dataset).
			 */
			Storage storage = Storage.STRING;
			String type = ModelerScoreField.Type_FLAG;
			
			// Counts take precedence over integer flag values; the empty type stops true/false
			// values being set below.
			if (scoringParameter.isConceptModel() && scoringParameter.isFieldAsCounts()) {
				// counts in fields.
				storage = Storage.INT;
				type="";
			} else if (isInteger(scoringParameter.getTrueValue()) && isInteger(scoringParameter.getFalseValue())) {
				// ensure numerical field values.
				storage = Storage.INT;
			}
	
			// sort resultsAsFields keySet to ensure matching between
			// data model and associated names.
			Set<String> categories = scoringParameter.getSelectedCategoriesCodes().keySet();
			String[] cats = categories.toArray(new String[categories.size()]);
			// Must stay the same sort as in init, otherwise names and values no longer line up.
			Arrays.sort(cats);
			
			for (String cat: cats) {
				// field names matches target (score result) values.
				String name = scoringParameter.getOutputCategoryName(cat);
				ModelerScoreField field = new ModelerScoreField(name, storage, type);
				
				if (type.equalsIgnoreCase(ModelerScoreField.Type_FLAG)) {
					field.setFalseValue(scoringParameter.getFalseValue());
					field.setTrueValue(scoringParameter.getTrueValue());
				}
				
				dataModel.add(field);		
			}
		} else {
			if (scoringParameter.isConceptModel()) {
				// concept model fields is different (!!)
				ModelerScoreField field = new ModelerScoreField("Concept", Storage.STRING, "");
				dataModel.add(field); 
				// concept model also returns type name and number of occurrences.
				// type name is also an already allocated word in SPSS Modeler (!!).
				field = new ModelerScoreField("Type", Storage.STRING, "");
				dataModel.add(field);
				field = new ModelerScoreField("Count", Storage.INT, "");
				dataModel.add(field);
			} else {
				ModelerScoreField field = new ModelerScoreField("Category", Storage.STRING, "");
				dataModel.add(field);
			}
		}
		
		return dataModel;
	}
	
	/**
	 * Iterator on modeler score record.
	 * 
	 * @return iterator on the modeler score records.
	 */
	public Iterator<ModelerScoreRecord> getModelerScoreRecords()
	{
		// Each call starts a new pass over the same records.
		return new ModelerScoreRecordIterator();
	}
	
	/**
	 * ModelScoreRecords iterator class.
	 *
	 */
	public class ModelerScoreRecordIterator implements Iterator<ModelerScoreRecord> {
		private Iterator<ModelerScoreRecord> it;
		
		/**
		 * Constructor iterates on vector list.
		 */
		ModelerScoreRecordIterator() {
			it = lRecords.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public ModelerScoreRecord next() {
			return it.next();
		}

		/**
		 * Records cannot be removed through this iterator.
		 */
		@Override
		public void remove() {
			// does nothing.
		}
		
	}
	
	/**
	 * Get the total number of tested targets.
	 * 
	 * @return number of tested targets.
	 */
	public int getNbMatchedTargets() {
		// Counts every score record read, including repeated targets.
		return nbMatchedTargets;
	}

	// local property.
	private Vector<ModelerScoreRecord> lRecords = new Vector<ModelerScoreRecord>();
	
	private int nbMatchedTargets = 0;

}
