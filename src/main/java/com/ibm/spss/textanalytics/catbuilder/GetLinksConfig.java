package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Chooses links: those of a source term (OUTGOING), or those where it is source or target (BOTH),
 * of the given link types (all if none is added) and of value at least the threshold (-1: any).
 */
public class GetLinksConfig {

	public enum LinkDirection {
		OUTGOING, BOTH
	}

	private LinkDirection linkDirection;
	private String srcTerm = null;
	private int threshold = -1;
	private Set<LinkType> linkTypes = EnumSet.noneOf(LinkType.class);

	public GetLinksConfig(LinkDirection linkDirection) {
		this.linkDirection = linkDirection;
	}

	public LinkDirection getLinkDirection() {
		return linkDirection;
	}

	public String getSrcTerm() {
		return srcTerm;
	}

	public void setSrcTerm(String srcTerm) {
		this.srcTerm = srcTerm;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public Set<LinkType> getLinkTypes() {
		return linkTypes;
	}

	public void addLinkType(LinkType linkType) {
		linkTypes.add(linkType);
	}
}
