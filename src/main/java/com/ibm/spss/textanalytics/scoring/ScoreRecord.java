package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;

/**
 * One target matched in one scored document: a category (target = its code, id = its UID), a
 * descriptor of a category (target = the descriptor, id = the category UID) or, for a concept
 * model, a concept (target and id = the lead term, with its type).
 */
public class ScoreRecord {

	private boolean category;
	private String target;
	private String id;
	private int nbOcc;
	private ArrayList<String> conceptMatches;
	private String typeName;

	/**
	 * @param category		true for a category, false for a descriptor or a concept.
	 * @param target		category code, descriptor or concept.
	 * @param id			category UID, or the concept.
	 * @param nbOcc			occurrences in the document of the matched concepts.
	 * @param conceptMatches	lead terms of the matched concepts.
	 * @param typeName		type of the concept (concept model), else null.
	 */
	public ScoreRecord(boolean category, String target, String id, int nbOcc, ArrayList<String> conceptMatches, String typeName) {
		this.category = category;
		this.target = target;
		this.id = id;
		this.nbOcc = nbOcc;
		this.conceptMatches = conceptMatches;
		this.typeName = typeName;
	}

	/** @return true if the target is a category. */
	public boolean isCategory() {
		return category;
	}

	/** @return the category code, descriptor or concept matched. */
	public String getTarget() {
		return target;
	}

	/** @return the category UID, or the concept. */
	public String getId() {
		return id;
	}

	/** @return the occurrences in the document of the matched concepts. */
	public int getNbOcc() {
		return nbOcc;
	}

	/** @return the lead terms of the matched concepts. */
	public ArrayList<String> getConceptMatches() {
		return conceptMatches;
	}

	/**
	 * @return the matched TLs: always null, as no text link analysis runs on a new text.
	 */
	public ArrayList<String> getTlaMatches() {
		return null;
	}

	/** @return the type of the concept (concept model). */
	public String getTypeName() {
		return typeName;
	}
}
