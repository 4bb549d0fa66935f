/*
 * Builds a typing table of priority, type name and regular-expression rows. It checks that concept
 * typing returns the type of the row whose expression matches the normalised concept, and
 * "Unknown" when no row matches. It also checks the span helpers for a leading capital and for the
 * context around a concept.
 */
package com.ibm.spss.textanalytics.scoring.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;

import org.junit.Test;

public class LaurentsTypingFunctionTest {

	@Test
	public void typesConceptsAndChecksSpans() {
		// The columns must come in this order, since each Tuple below supplies values
		// positionally.
		TupleList typeTable = new TupleList(new AbstractTupleSchema(new String[] { "priority", "typeName", "regexps" },
				new FieldType[] { FieldType.INT, FieldType.TEXT, FieldType.TEXT }));
		typeTable.add(new Tuple(1, new Text("Food"), new Text("^pizza$|^green salad$")));
		typeTable.add(new Tuple(2, new Text("Organization"), new Text("^.* corp$")));
		typeTable.add(new Tuple(3, new Text("Food"), new Text("^(pepperoni|garlic bread)$")));
		typeTable.add(new Tuple(4, new Text("Organization"), new Text("^at&t \\(usa\\)$")));
		typeTable.add(new Tuple(5, new Text("Location"), new Text("^(USA|Café|New York)$")));
		LaurentsTypingFunction typing = new LaurentsTypingFunction();
		// "Pizzà" typed as Food against "^pizza$" shows the concept is lowercased and its accent
		// dropped before matching.
		assertEquals("Food", typing.typeConceptv2(typeTable, "Pizzà"));
		assertEquals("Food", typing.typeConceptv2(typeTable, "green salad"));
		assertEquals("Organization", typing.typeConceptv2(typeTable, "Acme corp"));
		// The anchors make the match whole-string, so "big pizza" matches no row.
		assertEquals("Unknown", typing.typeConceptv2(typeTable, "big pizza"));
		// a group's alternatives are exact matches; an escaped parenthesis is a real one
		assertEquals("Food", typing.typeConceptv2(typeTable, "pepperoni"));
		assertEquals("Food", typing.typeConceptv2(typeTable, "garlic bread"));
		assertEquals("Organization", typing.typeConceptv2(typeTable, "AT&T (USA)"));
		// entries with capitals or accents match the cleansed concept
		assertEquals("Location", typing.typeConceptv2(typeTable, "USA"));
		assertEquals("Location", typing.typeConceptv2(typeTable, "café"));
		assertEquals("Location", typing.typeConceptv2(typeTable, "New York"));

		// The concept span 2 to 7 covers "Pizza", with ":" before it and ", " after it.
		Text doc = new Text("x:Pizza, 5");
		Span concept = new Span(doc, 2, 7);
		assertTrue(typing.isStartingWithUpperCase(concept));
		// A left context of "x:" is refused while ":" alone (1 to 2) is accepted, with the same
		// concept and right context.
		assertFalse(typing.isValidContext(new Span(doc, 0, 2), concept, new Span(doc, 7, 9)));
		assertTrue(typing.isValidContext(new Span(doc, 1, 2), concept, new Span(doc, 7, 9)));
	}
}
