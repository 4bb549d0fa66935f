package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;

/**
 * What a link build needs: the repository to read, its language, the parameters and the writer
 * of the links.
 */
public class LinkBuildContext {

	private String repository;
	private Language language;
	private LinkBuilderAPI.LinkParams params = new LinkBuilderAPI.LinkParams();
	private LinkWriter termLinkWriter = null;

	public LinkBuildContext(String repository, Language language) {
		this.repository = repository;
		this.language = language;
	}

	public String getRepository() {
		return repository;
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * @return the parameters of this context, changed in place by the caller
	 */
	public LinkBuilderAPI.LinkParams getParams() {
		return params;
	}

	public LinkWriter getTermLinkWriter() {
		return termLinkWriter;
	}

	/**
	 * Sets the writer of the term links, not yet opened.
	 */
	public void setTermLinkWriter(LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}
}
