package com.ibm.spss.textanalytics.extractor.StructuredText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Applies the structured-text typing of one document: its typed elements take precedence over the
 * linguistic matches, so a concept or TL match overlapping an element is not valid.
 */
public class StructuredTextApplier {
	private final List<StructuredTypeElem> typedElements;

	/**
	 * @param typedElements the typed elements of the document (none for plain text)
	 */
	public StructuredTextApplier(List<StructuredTypeElem> typedElements) {
		this.typedElements = new ArrayList<StructuredTypeElem>(typedElements);
		Collections.sort(this.typedElements, new Comparator<StructuredTypeElem>() {
			@Override
			public int compare(StructuredTypeElem e1, StructuredTypeElem e2) {
				return e1.getCleansedStart() - e2.getCleansedStart();
			}
		});
	}

	/** @return the typed elements in increasing start offset */
	public Iterator<StructuredTypeElem> getTypedElements() {
		return typedElements.iterator();
	}

	/**
	 * @return false if [begin,end) overlaps a typed element
	 */
	public boolean isValidMatch(int begin, int end) {
		for (StructuredTypeElem elem : typedElements) {
			if (begin < elem.getCleansedEnd() && elem.getCleansedStart() < end) {
				return false;
			}
		}
		return true;
	}
}
