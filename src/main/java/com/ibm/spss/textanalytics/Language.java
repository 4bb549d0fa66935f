package com.ibm.spss.textanalytics;

import java.util.Locale;

/**
 * Languages of the text analytics resources.
 */
public enum Language {
	en, fr, de, es, it, nl, pt, jp, en_fr, all;

	/**
	 * @return the locale of this language; jp gives Japanese, and the mixed en_fr and all give
	 *         English
	 */
	public Locale getLocale() {
		switch (this) {
		case jp:
			return Locale.JAPANESE;
		case en_fr:
		case all:
			return Locale.ENGLISH;
		default:
			return new Locale(name());
		}
	}
}
