package com.ibm.spss.textanalytics.tla;

/**
 * Begin or end of one marked span (hit, pattern or concept) in a text. The natural order is the
 * order in which the tags are inserted: offset descending; at one offset ends are inserted after
 * begins, so that they come first in the text; among begins the hit comes last, so that its span
 * is outermost.
 */
public class MatchInfo implements Comparable<MatchInfo> {

	public enum KindOfMatch {
		MATCH_PATTERN_NO_NAME, MATCH_PATTERN, MATCH_CONCEPT
	}

	public enum KindOfOffset {
		OFFSET_BEGIN, OFFSET_END
	}

	private final KindOfMatch kindOfMatch;
	private final KindOfOffset kindOfOffset;
	private final String value;
	private final int offset;
	private final String payload;
	private boolean hit;

	public MatchInfo(KindOfMatch kindOfMatch, KindOfOffset kindOfOffset, String value, int offset, String payload, boolean isHit) {
		this.kindOfMatch = kindOfMatch;
		this.kindOfOffset = kindOfOffset;
		this.value = value;
		this.offset = offset;
		this.payload = payload;
		this.hit = isHit;
	}

	@Override
	public int compareTo(MatchInfo other) {
		if (offset != other.offset) {
			return (offset > other.offset) ? -1 : 1;
		}
		if (kindOfOffset != other.kindOfOffset) {
			return (kindOfOffset == KindOfOffset.OFFSET_BEGIN) ? -1 : 1;
		}
		if (kindOfOffset == KindOfOffset.OFFSET_BEGIN) {
			boolean isHitSpan = kindOfMatch == KindOfMatch.MATCH_PATTERN_NO_NAME;
			if (isHitSpan != (other.kindOfMatch == KindOfMatch.MATCH_PATTERN_NO_NAME)) {
				return isHitSpan ? 1 : -1;
			}
		}
		return 0;
	}

	public int getOffset() {
		return offset;
	}

	public KindOfOffset getKindOfOffset() {
		return kindOfOffset;
	}

	public KindOfMatch getKindOfMatch() {
		return kindOfMatch;
	}

	public boolean isHit() {
		return hit;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public String getValue() {
		return value;
	}

	public String getPayload() {
		return payload;
	}
}
