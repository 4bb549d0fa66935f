/*
 * Builds SystemT output views, keyed "module.View", as one TupleList per paragraph and turns them
 * into records with XtrResultSystemT. The tests then check the extraction, TLA and non-linguistic
 * records and the document summary. Record offsets are counted over the concatenated text P1 + P2,
 * so a span at index 7 of P2 becomes 17 + 7 = 24, because P1 is 17 characters long. A
 * StructuredTextApplier can retype a match and make overlapping matches invalid.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTypeElem;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * SystemT output views of a two-paragraph document turned into extraction, TLA and
 * non-linguistic records.
 */
public class XtrResultSystemTTest {
	private static final String P1 = "New York is big. ";
	private static final String P2 = "I love pizza on 5/12.";

	/**
	 * A view gets the given schema and one tuple per values array. Passing no arrays gives an
	 * empty view, as used for the first paragraph's non-linguistic matches.
	 */
	private static TupleList view(String[] names, FieldType[] types, Object[]... tuples) {
		TupleList list = new TupleList(new AbstractTupleSchema(names, types));
		for (Object[] values : tuples) {
			list.add(new Tuple(values));
		}
		return list;
	}

	/**
	 * Offsets are relative to the paragraph alone, and indexOf takes the first occurrence. The
	 * text must therefore occur in the paragraph.
	 */
	private static Span span(String paragraph, String text) {
		int begin = paragraph.indexOf(text);
		return new Span(new Text(paragraph), begin, begin + text.length());
	}

	/**
	 * Fills a 16-slot TL tuple in schema order: the match span, the pattern set, the pattern name
	 * "like", the rank, then concept1 and type1. Slot 6 (concept2) stays null while slot 7 (type2)
	 * is "Positive", which is where the "Food_+_Positive" type pattern gets its second part.
	 */
	private static Object[] tl(String paragraph, String match, String concept, String type) {
		Object[] values = new Object[16];
		values[0] = span(paragraph, match);
		values[1] = new Text("Opinions");
		values[2] = new Text("like");
		values[3] = new Text("1");
		values[4] = span(paragraph, concept);
		values[5] = new Text(type);
		values[7] = new Text("Positive");
		return values;
	}

	@Test
	public void turnsViewsIntoRecords() {
		String[] docFields = { "text" };
		FieldType[] docTypes = { FieldType.TEXT };
		String[] conceptFields = { "concept", "typeName", "lead" };
		FieldType[] conceptTypes = { FieldType.SPAN, FieldType.TEXT, FieldType.TEXT };
		Map<String, List<TupleList>> views = new HashMap<String, List<TupleList>>();
		views.put("concepts.Final_Docs", Arrays.asList(view(docFields, docTypes, new Object[] { new Text(P1) }),
				view(docFields, docTypes, new Object[] { new Text(P2) })));
		views.put("concepts.Final_Concepts", Arrays.asList(
				view(conceptFields, conceptTypes, new Object[] { span(P1, "New York"), new Text("Location"), new Text("new york") }),
				view(conceptFields, conceptTypes, new Object[] { span(P2, "pizza"), new Text("Food"), new Text("pizza") })));
		views.put("nonlings.Nonling", Arrays.asList(view(new String[] { "concept", "typeName" }, new FieldType[] { FieldType.SPAN, FieldType.TEXT }),
				view(new String[] { "concept", "typeName" }, new FieldType[] { FieldType.SPAN, FieldType.TEXT },
						new Object[] { span(P2, "5/12"), new Text("Date") })));
		// one TL match a paragraph; the first one is not valid (it overlaps a structured element)
		List<String> tlaFields = new ArrayList<String>(Arrays.asList("pattern_val", "patternSetName", "patternName", "outputRank"));
		List<FieldType> tlaTypes = new ArrayList<FieldType>(Arrays.asList(FieldType.SPAN, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT));
		// Four fixed fields plus six concept/type pairs give 16 fields, matching the 16-element
		// arrays built by tl.
		for (int i = 1; i <= 6; i++) {
			tlaFields.add("concept" + i);
			tlaTypes.add(FieldType.SPAN);
			tlaFields.add("type" + i);
			tlaTypes.add(FieldType.TEXT);
		}
		String[] tlaNames = tlaFields.toArray(new String[0]);
		FieldType[] tlaFieldTypes = tlaTypes.toArray(new FieldType[0]);
		views.put("tla.Final_Tlas", Arrays.asList(view(tlaNames, tlaFieldTypes, tl(P1, "New York is big", "New York", "Location")),
				view(tlaNames, tlaFieldTypes, tl(P2, "love pizza", "pizza", "Food"))));
		views.put("sentence_en.Sentences_en", Arrays.asList(view(new String[] { "sentence" }, new FieldType[] { FieldType.SPAN },
				new Object[] { span(P1, "New York is big.") }), view(new String[] { "sentence" }, new FieldType[] { FieldType.SPAN },
				new Object[] { span(P2, P2) })));

		// "New York" is a typed element of the structured text: its concept match is not valid
		StructuredTextApplier applier = new StructuredTextApplier(Arrays.asList(new StructuredTypeElem("New York", 0, 8, "City")));
		// The element covers offsets 0 to 8, exactly the "New York" span of P1 in the joined text.
		XtrResultSystemT result = new XtrResultSystemT("en", views, applier);
		// The detagged text is the paragraphs of the document view joined in order.
		assertEquals(P1 + P2, result.getDetaggedText());
		Iterator<XtrRecordApi> records = result.getXtrRecords();
		// hasNext is called before each next, as an iterator client would. Its result is only
		// checked at the end.
		records.hasNext();
		XtrRecordApi city = records.next();
		// The concept comes from the lead column, but the type is City, taken from the structured
		// element, not Location.
		assertEquals("new york/City/0/8", city.getConcept() + "/" + city.getTypeName() + "/" + city.getOffsetBegin() + "/" + city.getOffsetEnd());
		records.hasNext();
		XtrRecordApi pizza = records.next();
		// "pizza" starts at index 7 of P2, so it spans 17 + 7 = 24 to 29 in the joined text.
		assertEquals("pizza/Food/24/29/pizza", pizza.getConcept() + "/" + pizza.getTypeName() + "/" + pizza.getOffsetBegin() + "/"
				+ pizza.getOffsetEnd() + "/" + pizza.getLeadTerm());
		assertFalse(records.hasNext());

		Iterator<TLARecord> tlas = result.getTLARecords();
		tlas.hasNext();
		TLARecord like = tlas.next();
		// "love pizza" starts at index 2 of P2, giving 19 to 29. The type pattern joins type1
		// "Food" and type2 "Positive".
		assertEquals("like/19/29/Food_+_Positive", like.getName() + "/" + like.getOffsetBegin() + "/" + like.getOffsetEnd() + "/" + like.getTypePattern());
		assertFalse(tlas.hasNext());

		Iterator<NonLingRecord> nonLings = result.getNonLingRecords();
		nonLings.hasNext();
		NonLingRecord date = nonLings.next();
		// "5/12" starts at index 16 of P2, so its offset is 17 + 16 = 33.
		assertEquals("5/12/Date/33", date.getText() + "/" + date.getTypeName() + "/" + date.getOffsetBegin());
		DocSummary summary = result.getDocSummary();
		// The two sentences are 16 and 21 characters long, giving a minimum of 16 and an average
		// of (16 + 21) / 2 = 18.5.
		assertEquals(2, summary.nbSentences);
		assertEquals(16, summary.minLen);
		assertEquals(18.5, summary.avgLen, 0.001);
	}

	@Test
	public void skipsAnEmptyTextSlotOfATextLinkMatch() {
		List<String> names = new ArrayList<String>();
		List<FieldType> types = new ArrayList<FieldType>();
		// This view has only five text-typed concept/type pairs and no match or pattern columns,
		// and no structured text applier is given.
		for (int i = 1; i <= 5; i++) {
			names.add("concept" + i);
			types.add(FieldType.TEXT);
			names.add("type" + i);
			types.add(FieldType.TEXT);
		}
		// Only concept1 and type1 are set. The other four pairs stay null and are expected to
		// yield no concept.
		Object[] values = new Object[10];
		values[0] = new Text("pizza");
		values[1] = new Text("Food");
		Map<String, List<TupleList>> views = new HashMap<String, List<TupleList>>();
		views.put("tla.Final_Tlas", Arrays.asList(view(names.toArray(new String[0]), types.toArray(new FieldType[0]), values)));
		Iterator<XtrRecordApi> concepts = new XtrResultSystemT("en", views, null).getTLAConcepts();
		XtrRecordApi pizza = concepts.next();
		assertEquals("pizza/Food", pizza.getConcept() + "/" + pizza.getTypeName());
		assertFalse(concepts.hasNext());
	}
}
