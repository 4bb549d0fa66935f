package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * One lead group to write in the lead term mapping: the lead form, its type and counts, and the
 * member forms with their types and occurrence counts in three parallel lists.
 */
public class LeadTermInfo {
	private String leadform;
	private String leadtype;
	private int leadnboccs;
	private int ownNboccs;
	private int nbDocs;
	private List<String> listFollows = new ArrayList<String>();
	private List<String> listFollowTypes = new ArrayList<String>();
	private List<String> listFollowNboccs = new ArrayList<String>();

	public LeadTermInfo() {
	}

	/**
	 * Records one occurrence of a follow form: a new form is added with count 1, a known one gets
	 * its count raised by 1.
	 */
	public void addFollow(String form, String type) {
		int i = listFollows.indexOf(form);
		if (i < 0) {
			listFollows.add(form);
			listFollowTypes.add(type);
			listFollowNboccs.add("1");
		} else {
			listFollowNboccs.set(i, Integer.toString(Integer.parseInt(listFollowNboccs.get(i)) + 1));
		}
	}

	/**
	 * Puts the lead form first among the members, with the lead type and its own count, unless it
	 * is already a member: readers find a group by any of its forms, the lead included.
	 */
	public void addNormalizedForms() {
		if (!listFollows.contains(leadform)) {
			listFollows.add(0, leadform);
			listFollowTypes.add(0, (leadtype == null) ? "Unknown" : leadtype);
			listFollowNboccs.add(0, Integer.toString(ownNboccs));
		}
	}

	public String getLeadform() {
		return leadform;
	}

	public void setLeadform(String leadform) {
		this.leadform = leadform;
	}

	public String getLeadtype() {
		return leadtype;
	}

	public void setLeadtype(String leadtype) {
		this.leadtype = leadtype;
	}

	/** @return the occurrences of the whole group */
	public int getLeadnboccs() {
		return leadnboccs;
	}

	public void setLeadnboccs(int leadnboccs) {
		this.leadnboccs = leadnboccs;
	}

	/** @return the occurrences of the lead form itself */
	public int getOwnNboccs() {
		return ownNboccs;
	}

	public void setOwnNboccs(int ownNboccs) {
		this.ownNboccs = ownNboccs;
	}

	/** @return the number of documents in which the group occurs */
	public int getNbDocs() {
		return nbDocs;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	public List<String> getListFollows() {
		return listFollows;
	}

	public List<String> getListFollowTypes() {
		return listFollowTypes;
	}

	public List<String> getListFollowNboccs() {
		return listFollowNboccs;
	}
}
