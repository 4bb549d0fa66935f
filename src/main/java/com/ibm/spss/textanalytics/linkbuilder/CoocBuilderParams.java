package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.TextUnit;

/**
 * Parameters of a co-occurrence build: the text unit within which terms co-occur, the minimum
 * number of co-occurrences (support) and the minimum link value (0..1000) of a link, and the
 * language of the texts.
 */
public class CoocBuilderParams {

	private int iMinCoocSupport = 2;
	private int iMinCoocValue = 1;
	TextUnit eCoocTextUnit = TextUnit.SENTENCE;
	private Language language = Language.en;

	public int getiMinCoocSupport() {
		return iMinCoocSupport;
	}

	public void setiMinCoocSupport(int iMinCoocSupport) {
		this.iMinCoocSupport = iMinCoocSupport;
	}

	public int getiMinCoocValue() {
		return iMinCoocValue;
	}

	public void setiMinCoocValue(int iMinCoocValue) {
		this.iMinCoocValue = iMinCoocValue;
	}

	public void seteCoocTextUnit(TextUnit eCoocTextUnit) {
		this.eCoocTextUnit = eCoocTextUnit;
	}

	public Language getLanguage() {
		return language;
	}
}
