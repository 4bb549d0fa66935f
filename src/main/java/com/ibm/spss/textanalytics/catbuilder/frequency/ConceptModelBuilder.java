/*
 * Reads the lead terms of a repository's extraction, keeps those of the requested types, ranks
 * them and writes the top ones, grouped by type, as an SPSSML text model. build drives the whole
 * flow. readParameters flattens every def of the parameter document into a map from name to
 * values, and getInt turns the numeric ones into limits. The extraction reader is drained through
 * the shared context and then closed. toSPSSML renders the grouped list as one string, which build
 * then writes out. The context is closed once the terms are read, so nothing after that step
 * touches the extraction.
 */
package com.ibm.spss.textanalytics.catbuilder.frequency;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.utils.XMLUtils;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLValBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the frequency concept model of a repository: its most frequent lead terms, with their
 * types, numbers of documents and occurrences and follow forms, written as SPSSML.
 * <p>
 * The parameters are SPSSML def elements of any textService, read by name: minNbDoc (the
 * documents a concept needs, default 1), maxNbConcepts (default all) and types (one val per type
 * kept, default all), e.g. &lt;def name="minNbDoc"&gt;&lt;val v="2"/&gt;&lt;/def&gt;.
 */
public class ConceptModelBuilder {

	private static final Logger logger = Logger.getLogger(ConceptModelBuilder.class);

	private final CategoryBuildContext context;

	public ConceptModelBuilder(String repository) {
		context = new CategoryBuildContext(repository);
	}

	/**
	 * Writes the model, in UTF-8, to out: types (role TYPES), then per type a lexGroup TYPE_TERM of
	 * its concepts (tm f, nbDoc, nbOcc), most frequent first, and a lexGroup XT_FOLLOW_TERMS of
	 * their follow forms (tm f with l f = the concept).
	 */
	public void build(InputStream parametersXml, OutputStream out) throws StorageException, CategoryBuilderException {
		Map<String, List<String>> parameters = readParameters(parametersXml);
		int minNbDoc = getInt(parameters, "minNbDoc", 1);
		int maxNbConcepts = getInt(parameters, "maxNbConcepts", Integer.MAX_VALUE);
		// A types def with no val gives an empty list, which keeps no concept at all; only an
		// absent def keeps every type.
		List<String> types = parameters.get("types");
		// Every matching concept is collected before sorting, because maxNbConcepts can only cut
		// after the full ranking.
		List<TermInfo> concepts = new ArrayList<TermInfo>();
		try {
			Iterator<TermInfo> termInfos = context.getExtractionReader().getLeadTermInfos(Integer.MIN_VALUE, minNbDoc);
			while (termInfos.hasNext()) {
				TermInfo termInfo = termInfos.next();
				if (types == null || types.contains(termInfo.getType())) {
					concepts.add(termInfo);
				}
			}
		} finally {
			// Closed in finally so the reader is released even when iteration throws; the rest of
			// build works only on the collected list.
			context.close();
		}
		// Ranks by documents, then occurrences, both descending, then by form ascending: (5 docs,
		// 9 occ, "b") comes before (5, 7, "a"), which comes before (5, 7, "c").
		Collections.sort(concepts, new Comparator<TermInfo>() {
			@Override
			public int compare(TermInfo t1, TermInfo t2) {
				if (t1.getDocFreq() != t2.getDocFreq()) {
					return t2.getDocFreq() - t1.getDocFreq();
				}
				return (t1.getTermFreq() != t2.getTermFreq()) ? Long.compare(t2.getTermFreq(), t1.getTermFreq()) : t1.getForm().compareTo(t2.getForm());
			}
		});
		// The LinkedHashMap keeps types in the order their best concept appears, so T1 is the type
		// of the top concept and each list stays in rank order.
		Map<String, List<TermInfo>> conceptsByType = new LinkedHashMap<String, List<TermInfo>>();
		// The cut happens before grouping, so maxNbConcepts bounds the whole model, not each type;
		// with 0 the model has an empty types element and an empty textModel.
		for (TermInfo concept : concepts.subList(0, Math.min(maxNbConcepts, concepts.size()))) {
			List<TermInfo> ofType = conceptsByType.get(concept.getType());
			if (ofType == null) {
				conceptsByType.put(concept.getType(), ofType = new ArrayList<TermInfo>());
			}
			ofType.add(concept);
		}
		try {
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(toSPSSML(conceptsByType));
			// The writer is flushed but not closed, so out stays open for the caller.
			writer.flush();
		} catch (IOException e) {
			throw new CategoryBuilderException(e);
		}
		logger.info(concepts.size() + " concepts of at least " + minNbDoc + " documents, " + Math.min(maxNbConcepts, concepts.size()) + " in the model");
	}

	private static String toSPSSML(Map<String, List<TermInfo>> conceptsByType) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SPSSML>\n<types role=\"TYPES\">\n");
		int typeId = 0;
		for (String type : conceptsByType.keySet()) {
			sb.append("<type id=\"T").append(++typeId).append("\" name=\"").append(XMLUtils.encodeHTMLCharacters(type)).append("\"/>\n");
		}
		sb.append("</types>\n<textModel>\n");
		// Both loops walk the same map in the same order, which makes the ids in types match those
		// on the lexGroups; that is why typeId starts again from 0 here.
		typeId = 0;
		// idx is one counter for the whole textModel, shared by concepts and follow forms, so ids
		// never repeat but skip inside a group: concept A with follows x and y gets 1, x gets 2, y
		// gets 3, and the next concept gets 4.
		int idx = 0;
		for (Map.Entry<String, List<TermInfo>> entry : conceptsByType.entrySet()) {
			// The same attribute tail opens both lexGroups of a type, so the follow group carries
			// the type id and name of its concept group.
			String group = " type=\"T" + (++typeId) + "\" name=\"" + XMLUtils.encodeHTMLCharacters(entry.getKey()) + "\">\n";
			sb.append("<lexGroup role=\"TYPE_TERM\"").append(group);
			StringBuilder follows = new StringBuilder();
			for (TermInfo concept : entry.getValue()) {
				// Encoded once and reused as the l f of each follow form, so the link matches the
				// concept's f exactly.
				String form = XMLUtils.encodeHTMLCharacters(concept.getForm());
				sb.append("<tm idx=\"").append(++idx).append("\" f=\"").append(form).append("\" nbDoc=\"").append(concept.getDocFreq()).append("\" nbOcc=\"")
						.append(concept.getTermFreq()).append("\"/>\n");
				if (concept.getFollowTerms() != null) {
					for (String follow : concept.getFollowTerms()) {
						// A follow form equal to the concept itself is dropped, so no entry points
						// to itself.
						if (!follow.equals(concept.getForm())) {
							follows.append("<tm idx=\"").append(++idx).append("\" f=\"").append(XMLUtils.encodeHTMLCharacters(follow)).append("\"><l f=\"").append(form)
									.append("\"/></tm>\n");
						}
					}
				}
			}
			sb.append("</lexGroup>\n");
			// A type without follow forms gets no XT_FOLLOW_TERMS group rather than an empty one.
			if (follows.length() > 0) {
				sb.append("<lexGroup role=\"XT_FOLLOW_TERMS\"").append(group).append(follows).append("</lexGroup>\n");
			}
		}
		return sb.append("</textModel>\n</SPSSML>\n").toString();
	}

	/**
	 * @return the values of the def elements of the text services, by def name
	 */
	private static Map<String, List<String>> readParameters(InputStream parametersXml) throws CategoryBuilderException {
		Map<String, List<String>> parameters = new HashMap<String, List<String>>();
		try {
			SPSSMLRawBean spssml = SPSSMLUtils.loadSPSSML(parametersXml);
			for (SPSSMLTextServiceBean textService : spssml.getTextServices()) {
				readParameters(textService.getDefGroups(), parameters);
			}
		} catch (SPSSMLHelperException e) {
			throw new CategoryBuilderException(e);
		}
		return parameters;
	}

	/**
	 * Nested def groups are read after the group's own defs, and put replaces any earlier def of
	 * the same name, so the last def met in this walk wins.
	 */
	private static void readParameters(List<SPSSMLDefGroupBean> defGroups, Map<String, List<String>> parameters) {
		for (SPSSMLDefGroupBean defGroup : defGroups) {
			for (SPSSMLDefBean def : defGroup.getDefs()) {
				List<String> values = new ArrayList<String>();
				for (SPSSMLValBean val : def.getVals()) {
					values.add(val.getV());
				}
				parameters.put(def.getName(), values);
			}
			readParameters(defGroup.getDefGroups(), parameters);
		}
	}

	private static int getInt(Map<String, List<String>> parameters, String name, int defaultValue) throws CategoryBuilderException {
		List<String> values = parameters.get(name);
		try {
			// Only the first val counts, trimmed: vals " 3 " and "7" give 3, and a def with no val
			// gives the default.
			return (values == null || values.isEmpty()) ? defaultValue : Integer.parseInt(values.get(0).trim());
		} catch (NumberFormatException e) {
			throw new CategoryBuilderException("Parameter " + name + " is not a number: " + values.get(0));
		}
	}
}
