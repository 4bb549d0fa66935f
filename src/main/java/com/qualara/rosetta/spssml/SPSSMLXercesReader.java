/*
 * Builds the SPSSML bean tree from XML with one SAX pass, keeping a stack of the beans that
 * enclose the current element. Each start tag peeks the top of the stack, makes and links a child
 * bean when the name and parent type match a known pair, copies the tag's attributes into it and
 * pushes it. Each end tag pops one entry. The parser is set up before parsing, and its failures
 * come back as SPSSMLHelperException.
 */
package com.qualara.rosetta.spssml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an SPSSML document into the bean model with the JDK's SAX parser. Elements are known by
 * name and parent: types, textModel, textService anywhere; type in types; lexGroup in textModel;
 * tm in lexGroup; l in tm; defGroup in textService or defGroup; def in defGroup; val in def.
 * Other elements (the root, categories, descriptors, ...) are passed through: their known
 * descendants are read as if they stood in their place.
 */
public class SPSSMLXercesReader {

	/**
	 * Adds what the document holds to bean.
	 */
	public void readSPSSML(Reader reader, final SPSSMLRawBean bean) throws SPSSMLHelperException {
		// The root bean stays at the bottom, so an unknown top-level element and any types,
		// textModel or textService found outside known beans still have a parent to peek.
		final Deque<Object> parents = new ArrayDeque<Object>();
		parents.push(bean);
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				// Example: in <spssml><textModel><x><lexGroup/></x></textModel></spssml>, spssml
				// pushes the root bean, textModel pushes its bean, x pushes that bean again, so
				// lexGroup's parent is the text model and the group is added there.
				Object parent = parents.peek();
				AbstractSPSSMLBean child = null;
				// These three are added to the root bean's lists whatever the current parent is,
				// so nesting them inside another known element does not change where they are
				// stored.
				if (qName.equals("types")) {
					bean.getTypess().add((SPSSMLTypesBean) (child = new SPSSMLTypesBean()));
				} else if (qName.equals("textModel")) {
					bean.getTextModels().add((SPSSMLTextModelBean) (child = new SPSSMLTextModelBean()));
				} else if (qName.equals("textService")) {
					bean.getTextServices().add((SPSSMLTextServiceBean) (child = new SPSSMLTextServiceBean()));
				} else if (qName.equals("type") && parent instanceof SPSSMLTypesBean) {
					((SPSSMLTypesBean) parent).getTypes().add((SPSSMLTypeBean) (child = new SPSSMLTypeBean()));
				} else if (qName.equals("lexGroup") && parent instanceof SPSSMLTextModelBean) {
					((SPSSMLTextModelBean) parent).getLexGroups().add((SPSSMLLexGroupBean) (child = new SPSSMLLexGroupBean()));
				} else if (qName.equals("tm") && parent instanceof SPSSMLLexGroupBean) {
					((SPSSMLLexGroupBean) parent).getTms().add((SPSSMLTermBean) (child = new SPSSMLTermBean()));
				} else if (qName.equals("l") && parent instanceof SPSSMLTermBean) {
					((SPSSMLTermBean) parent).l = (SPSSMLTermBean) (child = new SPSSMLTermBean());
				} else if (qName.equals("defGroup") && parent instanceof SPSSMLTextServiceBean) {
					((SPSSMLTextServiceBean) parent).getDefGroups().add((SPSSMLDefGroupBean) (child = new SPSSMLDefGroupBean()));
				} else if (qName.equals("defGroup") && parent instanceof SPSSMLDefGroupBean) {
					((SPSSMLDefGroupBean) parent).getDefGroups().add((SPSSMLDefGroupBean) (child = new SPSSMLDefGroupBean()));
				} else if (qName.equals("def") && parent instanceof SPSSMLDefGroupBean) {
					((SPSSMLDefGroupBean) parent).getDefs().add((SPSSMLDefBean) (child = new SPSSMLDefBean()));
				} else if (qName.equals("val") && parent instanceof SPSSMLDefBean) {
					((SPSSMLDefBean) parent).getVals().add((SPSSMLValBean) (child = new SPSSMLValBean()));
				}
				// Pushing the parent again for an unmatched element keeps one push per start tag,
				// which the single pop in endElement relies on; its known descendants then attach
				// to the nearest known ancestor.
				if (child == null) {
					parents.push(parent);
					return;
				}
				// Attributes are keyed by qualified name, so a prefixed attribute is stored with
				// its prefix.
				for (int i = 0; i < attrs.getLength(); i++) {
					child.attributes.put(attrs.getQName(i), attrs.getValue(i));
				}
				parents.push(child);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// Pops exactly one entry per end tag, matching the one push made for every start
				// tag, known or not.
				parents.pop();
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Secure processing and the three features below keep the parser from fetching
			// external entities or an external DTD named in the document. A factory that does not
			// support one of them throws here, and that exception ends up as an
			// SPSSMLHelperException.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new InputSource(reader), handler);
		} catch (SAXException e) {
			// Beans are linked into the root bean as their start tags are read, so content read
			// before a parse error stays in bean after this exception.
			throw new SPSSMLHelperException("Malformed SPSSML: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new SPSSMLHelperException("Cannot read SPSSML: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new SPSSMLHelperException("No XML parser: " + e.getMessage(), e);
		}
	}
}
