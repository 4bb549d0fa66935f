/*
 * Checks the SPSSML model on a small sample. loadSPSSML builds a bean tree whose types, text
 * model, definition groups and structured-text types are read back through getters. The types
 * groups are written as XML and re-read for an identical round trip. Malformed input must raise
 * SPSSMLHelperException, and a hand-built descriptor tree must render both as a user-form
 * expression and as XML.
 */
package com.qualara.rosetta.spssml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;

import com.ibm.spss.spssml.SpssmlStructuredTextElem;

public class SPSSMLModelTest {

	/**
	 * Holds each part the test reads back: two types groups, an escaped ampersand, terms with and
	 * without idx, nested definition groups, and a structured-text definition.
	 */
	static final String SPSSML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SPSSML>\n"
			+ "<types role=\"TYPES\"><type id=\"T1\" name=\"Person\" priority=\"10\"/><type id=\"T2\" name=\"R&amp;D\" color=\"red\"/></types>\n"
			+ "<types role=\"NONLING\"><type id=\"T9\" name=\"Email\"/></types>\n"
			+ "<textModel lang=\"en\"><lexGroup role=\"XT_FOLLOW_TERMS\" type=\"T1\" name=\"Person\">"
			+ "<tm idx=\"2\" f=\"j. smith\"><l f=\"jöhn smith\"/></tm><tm f=\"js\"/></lexGroup></textModel>\n"
			+ "<textService name=\"Extractor\"><defGroup role=\"TLA\">"
			+ "<defGroup role=\"MACRO\"><def name=\"mPlace\"><val v=\"($Location|$Person)\"/></def></defGroup>"
			+ "<defGroup role=\"PATTERN_SETS\"><defGroup role=\"PATTERN_SET\" id=\"1\" name=\"opinions\">"
			+ "<def role=\"PATTERN\" name=\"likes\"><val role=\"VALUE\" v=\"$Person like\"/><val role=\"OUTPUT\" v=\"$1\\t#1\"/></def>"
			+ "</defGroup></defGroup></defGroup>"
			+ "<defGroup role=\"STRUCTURED_TEXT\"><def name=\"author\"><val v=\"Person\"/></def></defGroup></textService>\n"
			+ "<category name=\"Tomato\"><descriptors op=\"OR\"><td t=\"t1\"/></descriptors></category>\n</SPSSML>";

	@Test
	public void readsTheModelAndWritesTypesBack() throws Exception {
		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(new ByteArrayInputStream(SPSSML.getBytes("UTF-8")));
		// Types groups come back in document order, so index 0 is TYPES and index 1 is NONLING.
		SPSSMLTypesBean types = bean.getTypess().get(0);
		// R&amp;D reads back decoded as R&D.
		assertEquals("TYPES|Person|10|R&D|NONLING|Email", types.getRole() + "|" + types.getTypes().get(0).getName() + "|"
				+ types.getTypes().get(0).getPriority() + "|" + types.getTypes().get(1).getName() + "|"
				+ bean.getTypess().get(1).getRole() + "|" + bean.getTypess().get(1).getTypes().get(0).getName());
		SPSSMLLexGroupBean lexGroup = bean.getTextModels().get(0).getLexGroups().get(0);
		SPSSMLTermBean tm = lexGroup.getTms().get(0);
		// The second term has no idx and no l child, so they read as 0 and null.
		assertEquals("en|XT_FOLLOW_TERMS|T1|j. smith|2|jöhn smith|0|null", bean.getTextModels().get(0).getLang() + "|"
				+ lexGroup.getRole() + "|" + lexGroup.getType() + "|" + tm.getF() + "|" + tm.getIdx() + "|" + tm.getL().getF()
				+ "|" + lexGroup.getTms().get(1).getIdx() + "|" + lexGroup.getTms().get(1).getL());
		SPSSMLDefGroupBean tla = bean.getTextServices().get(0).getDefGroups().get(0);
		// Index 1 under the TLA group is PATTERN_SETS, whose first child is the opinions set.
		SPSSMLDefGroupBean set = tla.getDefGroups().get(1).getDefGroups().get(0);
		SPSSMLDefBean pattern = set.getDefs().get(0);
		// The OUTPUT value keeps backslash-t as two characters, and the author definition yields
		// Person as the structured-text type.
		assertEquals("MACRO|mPlace|($Location|$Person)|1|opinions|PATTERN|likes|OUTPUT|$1\\t#1|[Person]",
				tla.getDefGroups().get(0).getRole() + "|" + tla.getDefGroups().get(0).getDefs().get(0).getName() + "|"
				+ tla.getDefGroups().get(0).getDefs().get(0).getVals().get(0).getV() + "|" + set.getId() + "|"
				+ set.getName() + "|" + pattern.getRole() + "|" + pattern.getName() + "|" + pattern.getVals().get(1).getRole()
				+ "|" + pattern.getVals().get(1).getV() + "|" + SpssmlStructuredTextElem.getStructuredModeTypes(bean));

		StringBuffer written = new StringBuffer();
		// Each group writes one tag per line, with attributes in source order and the ampersand
		// escaped again.
		for (SPSSMLTypesBean typesBean : bean.getTypess()) typesBean.write(written);
		assertEquals("<types role=\"TYPES\">\n<type id=\"T1\" name=\"Person\" priority=\"10\"/>\n"
				+ "<type id=\"T2\" name=\"R&amp;D\" color=\"red\"/>\n</types>\n"
				+ "<types role=\"NONLING\">\n<type id=\"T9\" name=\"Email\"/>\n</types>\n", written.toString());
		SPSSMLRawBean reread = new SPSSMLRawBean();
		// The SPSSML root makes the written groups a readable document, and rewriting the re-read
		// beans must give the same text.
		new SPSSMLXercesReader().readSPSSML(new StringReader("<SPSSML>" + written + "</SPSSML>"), reread);
		StringBuffer rewritten = new StringBuffer();
		for (SPSSMLTypesBean typesBean : reread.getTypess()) typesBean.write(rewritten);
		assertEquals(written.toString(), rewritten.toString());
	}

	@Test(expected = SPSSMLHelperException.class)
	public void malformedSpssmlFails() throws Exception {
		// The types element is never closed.
		new SPSSMLXercesReader().readSPSSML(new StringReader("<SPSSML><types role=\"TYPES\"></SPSSML>"), new SPSSMLRawBean());
	}

	@Test
	public void descriptorGroupToUserFormAndXml() {
		SPSSMLDescriptorsBean or = new SPSSMLDescriptorsBean();
		or.setOp(SPSSMLDescriptorsBean.OP_OR);
		// The term keeps its text for the user form, but only its id t1 reaches the XML.
		or.addDescript(new SPSSMLTermDescriptorBean("t1", "drag & drop"), true);
		or.addDescript(new SPSSMLTypeDescriptorBean("y1", "Food"), true);
		SPSSMLDescriptorsBean tl = new SPSSMLDescriptorsBean();
		tl.setOp(SPSSMLDescriptorsBean.OP_TL);
		// The TL group shows in user form as brackets around its members, which are joined by a
		// bar.
		tl.addDescriptor(or, true);
		SPSSMLDescriptorsBean not = new SPSSMLDescriptorsBean();
		not.setOp(SPSSMLDescriptorsBean.OP_NOT);
		// With END and BOTH, the wildcard on tast renders as * tast* *, and the NOT wraps it as !(
		// ).
		not.addDescript(new SPSSMLWildCardDescriptorBean("tast", "END", "BOTH"), true);
		SPSSMLDescriptorsBean and = new SPSSMLDescriptorsBean();
		and.setOp(SPSSMLDescriptorsBean.OP_AND);
		and.addDescriptor(tl, true);
		and.addDescriptor(not, true);
		// The ampersand in the term gets a backslash, the type shows in angle brackets, and AND
		// joins its members with & inside parentheses.
		assertEquals("([drag \\& drop|<Food>]&!(* tast* *))", and.toUserForm());
		assertEquals("<descriptors op=\"AND\">\n<descriptors op=\"TL\">\n<descriptors op=\"OR\">\n<td t=\"t1\"/>\n"
				+ "<yd y=\"y1\"/>\n</descriptors>\n</descriptors>\n<descriptors op=\"NOT\">\n"
				+ "<sd s=\"tast\" aStar=\"END\" wStar=\"BOTH\"/>\n</descriptors>\n</descriptors>\n", and.toString());
	}
}
