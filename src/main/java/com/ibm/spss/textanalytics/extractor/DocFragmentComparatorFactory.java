package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Language;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders document hits by their text (markup left out), as the collator of a language sorts it.
 */
public class DocFragmentComparatorFactory {

	/**
	 * @return a comparator by text, ascending or descending; for NONE, by document order
	 */
	public static Comparator<DocFragment> getComparator(DocTextSort sort, Language language) {
		if (sort == DocTextSort.NONE) {
			return new Comparator<DocFragment>() {
				@Override
				public int compare(DocFragment f1, DocFragment f2) {
					return f1.getLuceneDocId() - f2.getLuceneDocId();
				}
			};
		}
		final Collator collator = Collator.getInstance(language.getLocale());
		Comparator<DocFragment> byText = new Comparator<DocFragment>() {
			@Override
			public int compare(DocFragment f1, DocFragment f2) {
				return collator.compare(f1.getTextWithTags().replaceAll("<[^>]*>", ""), f2.getTextWithTags().replaceAll("<[^>]*>", ""));
			}
		};
		return (sort == DocTextSort.DESCENDING) ? Collections.reverseOrder(byText) : byText;
	}
}
