package com.ibm.spss.textanalytics;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Break iterators that the JDK lacks: paragraphs, one per line. A boundary stands at the start
 * of the text, after each line break ("\n", "\r\n" or "\r") and at the end of the text.
 */
public class ExtendedBreakIterator extends BreakIterator {
	private CharacterIterator text = new StringCharacterIterator("");
	private List<Integer> boundaries = new ArrayList<Integer>();
	private int current = 0;

	private ExtendedBreakIterator() {
		setText(text);
	}

	/**
	 * @return a break iterator on line breaks
	 */
	public static BreakIterator getParagraphInstance() {
		return new ExtendedBreakIterator();
	}

	@Override
	public void setText(CharacterIterator newText) {
		text = newText;
		boundaries.clear();
		int begin = newText.getBeginIndex();
		int end = newText.getEndIndex();
		boundaries.add(begin);
		for (char c = newText.first(); c != CharacterIterator.DONE; c = newText.next()) {
			int index = newText.getIndex();
			if (c == '\r' && index + 1 < end && newText.setIndex(index + 1) == '\n') {
				newText.setIndex(index);
				continue; // the boundary follows the '\n' of "\r\n"
			}
			newText.setIndex(index);
			if ((c == '\n' || c == '\r') && index + 1 < end) {
				boundaries.add(index + 1);
			}
		}
		if (end > begin) {
			boundaries.add(end);
		}
		current = 0;
	}

	@Override
	public CharacterIterator getText() {
		return text;
	}

	@Override
	public int first() {
		current = 0;
		return boundaries.get(current);
	}

	@Override
	public int last() {
		current = boundaries.size() - 1;
		return boundaries.get(current);
	}

	@Override
	public int next(int n) {
		int target = current + n;
		if (target < 0 || target >= boundaries.size()) {
			current = (target < 0) ? 0 : boundaries.size() - 1;
			return DONE;
		}
		current = target;
		return boundaries.get(current);
	}

	@Override
	public int next() {
		return next(1);
	}

	@Override
	public int previous() {
		return next(-1);
	}

	@Override
	public int following(int offset) {
		for (int i = 0; i < boundaries.size(); i++) {
			if (boundaries.get(i) > offset) {
				current = i;
				return boundaries.get(i);
			}
		}
		current = boundaries.size() - 1;
		return DONE;
	}

	@Override
	public int current() {
		return boundaries.get(current);
	}
}
