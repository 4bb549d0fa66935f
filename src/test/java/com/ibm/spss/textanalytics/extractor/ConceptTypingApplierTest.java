/*
 * Initialises a typing applier from an XML text model, a base and a user file of regexp tuples and
 * a language, then checks the type each concept gets; a later init with a tuple list gives rome,
 * which had no type, the Location type.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Typing concepts from the regexp tuples of a type base and type user and from user terms.
 */
public class ConceptTypingApplierTest {
	private static final String SPSSML = "<SPSSML><types role=\"TYPES\"><type id=\"T1\" name=\"Nickname\" priority=\"10\"/></types>"
			+ "<textModel lang=\"en\"><lexGroup role=\"TYPE_TERM\" type=\"T1\"><tm idx=\"3\" f=\"big apple\"/></lexGroup></textModel></SPSSML>";

	@Test
	public void typesConceptsFromTuplesAndUserTerms() throws Exception {
		// Tuples take the form (number, regex, type); "new york" matches a base and a user tuple,
		// and the test expects the user tuple's City.
		String typeBase = "(3, '^(new york|paris)$', 'Location')\n(5, '.* (city)$', 'Place')\n";
		// The Java literal yields a\\|b in the tuple text, and the test expects it to match the
		// literal form a|b.
		String typeUser = "(1, '^(new york)$', 'City')\n(2, '^(a\\\\|b)$', 'Bar')\n";
		ConceptTypingApplier applier = new ConceptTypingApplier();
		applier.initWithXtrEnvir(new ByteArrayInputStream(SPSSML.getBytes("UTF-8")), new ByteArrayInputStream(typeBase.getBytes("UTF-8")),
				new ByteArrayInputStream(typeUser.getBytes("UTF-8")), "en");
		assertEquals("City", applier.typeConcept("new york"));
		assertEquals("Location", applier.typeConcept("paris"));
		assertEquals("Place", applier.typeConcept("old-city"));
		assertEquals("Bar", applier.typeConcept("a|b"));
		assertEquals("Nickname", applier.typeConcept("big apple"));
		// No tuple or typed term covers rome, so it falls back to Unknown.
		assertEquals("Unknown", applier.typeConcept("rome"));
		applier.init(Arrays.asList(new TypeTuple(1, "Location", "^(rome)$")));
		assertEquals("Location", applier.typeConcept("rome"));
	}
}
