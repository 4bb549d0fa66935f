package com.ibm.spss.textanalytics.tla;

/**
 * A text link pattern list config with the page asked for.
 */
public class TLATopMostFreqConfigWithPageInfo extends TLATopMostFreqConfig {
	private int maxPerPage;
	private int pageNum;

	public TLATopMostFreqConfigWithPageInfo(TLATopMostFreqConfig config) {
		super(config);
	}

	public void setMaxPerPage(int maxPerPage) {
		this.maxPerPage = maxPerPage;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
}
