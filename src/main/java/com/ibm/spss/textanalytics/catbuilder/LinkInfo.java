package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A link of some type from a source term to a target term, with a value and the number of times
 * it was seen (-1 if unknown).
 */
public class LinkInfo {

	private String sourceTerm;
	private String sourceType;
	private LinkType linkType;
	private int iValue;
	private int nbLinks;
	private String targetTerm;
	private String targetType;

	public LinkInfo(String sourceTerm, String sourceType, LinkType linkType, int iValue, int nbLinks, String targetTerm, String targetType) {
		this.sourceTerm = sourceTerm;
		this.sourceType = sourceType;
		this.linkType = linkType;
		this.iValue = iValue;
		this.nbLinks = nbLinks;
		this.targetTerm = targetTerm;
		this.targetType = targetType;
	}

	/**
	 * A link between untyped terms: both types are "".
	 */
	public LinkInfo(String sourceTerm, LinkType linkType, int iValue, int nbLinks, String targetTerm) {
		this(sourceTerm, "", linkType, iValue, nbLinks, targetTerm, "");
	}

	/**
	 * A link of value 90 and unknown count.
	 */
	public LinkInfo(String sourceTerm, String sourceType, LinkType linkType, String targetTerm, String targetType) {
		this(sourceTerm, sourceType, linkType, 90, -1, targetTerm, targetType);
	}

	public String getSourceTerm() {
		return sourceTerm;
	}

	public String getSourceType() {
		return sourceType;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public int getiValue() {
		return iValue;
	}

	public void setiValue(int iValue) {
		this.iValue = iValue;
	}

	public int getNbLinks() {
		return nbLinks;
	}

	public String getTargetTerm() {
		return targetTerm;
	}

	public String getTargetType() {
		return targetType;
	}

	@Override
	public String toString() {
		return sourceTerm + " <" + sourceType + "> " + linkType + "(" + iValue + ", " + nbLinks + ") " + targetTerm + " <" + targetType + ">";
	}
}
