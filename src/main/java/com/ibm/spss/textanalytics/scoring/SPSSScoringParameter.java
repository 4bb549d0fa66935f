package com.ibm.spss.textanalytics.scoring;

import java.util.Map;

/**
 * The scoring settings of a model: where the model is, which output it gives (interactive, one
 * record per match or one field per selected target, flags or counts), the flag values and the
 * selected targets (category codes, or concepts for a concept model) with their output names.
 */
public class SPSSScoringParameter {

	private String modelPath;
	private boolean interactiveScoring;
	private boolean scoringAsFields;
	private boolean conceptModel;
	private boolean fieldAsCounts;
	private String trueValue;
	private String falseValue;
	private Map<String, String> selectedCategoriesCodes;

	/**
	 * @param modelPath			repository holding the model's extraction and categories.
	 * @param interactiveScoring	score all categories and their descriptors, with the matches.
	 * @param scoringAsFields		one record with one field per selected target.
	 * @param conceptModel		the selected targets are concepts (lead terms).
	 * @param fieldAsCounts		concept fields hold counts instead of flags.
	 * @param trueValue			flag value of a matched target.
	 * @param falseValue		flag value of a target not matched.
	 * @param selectedCategoriesCodes	selected category code (or concept) to output name.
	 */
	public SPSSScoringParameter(String modelPath, boolean interactiveScoring, boolean scoringAsFields, boolean conceptModel, boolean fieldAsCounts,
			String trueValue, String falseValue, Map<String, String> selectedCategoriesCodes) {
		this.modelPath = modelPath;
		this.interactiveScoring = interactiveScoring;
		this.scoringAsFields = scoringAsFields;
		this.conceptModel = conceptModel;
		this.fieldAsCounts = fieldAsCounts;
		this.trueValue = trueValue;
		this.falseValue = falseValue;
		this.selectedCategoriesCodes = selectedCategoriesCodes;
	}

	/** @return the repository holding the model. */
	public String getModelPath() {
		return modelPath;
	}

	/** @return true to score all categories and their descriptors, with the matches. */
	public boolean isInteractiveScoring() {
		return interactiveScoring;
	}

	/** @return true for one record with one field per selected target. */
	public boolean isScoringAsFields() {
		return scoringAsFields;
	}

	/** @return true if the targets are concepts. */
	public boolean isConceptModel() {
		return conceptModel;
	}

	/** @return true if concept fields hold counts. */
	public boolean isFieldAsCounts() {
		return fieldAsCounts;
	}

	/** @return the flag value of a matched target. */
	public String getTrueValue() {
		return trueValue;
	}

	/** @return the flag value of a target not matched. */
	public String getFalseValue() {
		return falseValue;
	}

	/** @return the selected category codes (or concepts) with their output names. */
	public Map<String, String> getSelectedCategoriesCodes() {
		return selectedCategoriesCodes;
	}

	/** @return the output name of a category code (or concept), the code itself if it is not selected. */
	public String getOutputCategoryName(String code) {
		String name = selectedCategoriesCodes.get(code);
		return (name == null) ? code : name;
	}

	/** @return the number of selected targets. */
	public int getNbSelectedCategories() {
		return selectedCategoriesCodes.size();
	}
}
