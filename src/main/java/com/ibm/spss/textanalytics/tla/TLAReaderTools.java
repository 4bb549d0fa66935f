package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Comparator;

/**
 * Helpers shared by the text link pattern readers.
 */
public class TLAReaderTools {

	/**
	 * @return the order asked by the config's sort kind and sort order, or null when nothing is
	 *         sorted. Each order is total: ties are broken by term pattern, then type pattern, in
	 *         ascending order (the sorted sets of the readers drop items that compare as equal).
	 */
	public static Comparator<TLAInfo> comparatorSelector(TLATopMostFreqConfig config) {
		if (config.getSortOrder() == TopMostFreqConfig.SortOrder.NONE) {
			return null;
		}
		final int sign = (config.getSortOrder() == TopMostFreqConfig.SortOrder.DESCENDING) ? -1 : 1;
		switch (config.getSortKind()) {
		case BY_GLOBAL_FREQ:
			return new Comparator<TLAInfo>() {
				@Override
				public int compare(TLAInfo t1, TLAInfo t2) {
					int diff = sign * Long.compare(t1.getGlobalFreq(), t2.getGlobalFreq());
					return (diff != 0) ? diff : t1.compareTo(t2);
				}
			};
		case BY_DOC_FREQ:
			return new Comparator<TLAInfo>() {
				@Override
				public int compare(TLAInfo t1, TLAInfo t2) {
					int diff = sign * Integer.compare(t1.getDocFreq(), t2.getDocFreq());
					return (diff != 0) ? diff : t1.compareTo(t2);
				}
			};
		case BY_IN_CATEGORY_OR_RULE:
			return new Comparator<TLAInfo>() {
				@Override
				public int compare(TLAInfo t1, TLAInfo t2) {
					int diff = Boolean.compare(t1.isDescriptor(), t2.isDescriptor());
					if (diff == 0) {
						diff = Boolean.compare(t1.isInCategoryRule(), t2.isInCategoryRule());
					}
					return (diff != 0) ? sign * diff : t1.compareTo(t2);
				}
			};
		case BY_CONCEPT:
		case BY_TYPE:
		case BY_TL_CONCEPT1:
			final TopMostFreqConfig.SortKind sortKind = config.getSortKind();
			return new Comparator<TLAInfo>() {
				@Override
				public int compare(TLAInfo t1, TLAInfo t2) {
					int diff = sign * StringUtil.compareNullable(sortKey(t1, sortKind), sortKey(t2, sortKind));
					return (diff != 0) ? diff : t1.compareTo(t2);
				}
			};
		default:
			return null;
		}
	}

	/**
	 * BY_TYPE: the type pattern; BY_CONCEPT: the term pattern, or the type pattern of a type
	 * pattern entry; BY_TL_CONCEPT1: the term of the first slot.
	 */
	private static String sortKey(TLAInfo tlaInfo, TopMostFreqConfig.SortKind sortKind) {
		String termPattern = tlaInfo.getTermPattern();
		if (sortKind == TopMostFreqConfig.SortKind.BY_TYPE || termPattern == null) {
			return tlaInfo.getTypePattern();
		}
		int end = termPattern.indexOf("_+_");
		return (sortKind == TopMostFreqConfig.SortKind.BY_TL_CONCEPT1 && end >= 0) ? termPattern.substring(0, end) : termPattern;
	}

}
