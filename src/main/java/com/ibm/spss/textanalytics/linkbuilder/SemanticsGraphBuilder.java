package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds the semantic links between the concepts of a repository from their words: a concept
 * HAS_SPE each longer concept holding all its words (food HAS_SPE food quality), which HAS_GEN it
 * back; two concepts of the same words in other forms (word order, ignorable words) are HAS_EQU
 * both ways. When this holds for the lemmas of the words only, the links are HAS_SPE_SEM and
 * HAS_GEN_SEM (foods HAS_SPE_SEM food quality), or HAS_EQU.
 */
public class SemanticsGraphBuilder {

	private static final Logger logger = Logger.getLogger(SemanticsGraphBuilder.class);

	private LinkBuildContext context;
	private boolean appendToLinkStore;

	/**
	 * @param appendToLinkStore
	 *            true to add the links to the store of the context's writer, false to replace it
	 */
	public SemanticsGraphBuilder(LinkBuildContext context, boolean appendToLinkStore) {
		this.context = context;
		this.appendToLinkStore = appendToLinkStore;
	}

	/**
	 * Reads the concepts of allowed types of the context's repository and writes their links with
	 * the context's writer.
	 */
	public void loadAndRun(Language language) throws LinkBuilderException {
		try {
			Dictionary dictionary = new Dictionary(language);
			List<TermInfo> concepts = new ArrayList<TermInfo>();
			List<Set<String>> words = new ArrayList<Set<String>>();
			List<Set<String>> lemmas = new ArrayList<Set<String>>();
			Map<String, List<Integer>> lemma2concepts = new HashMap<String, List<Integer>>();

			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(context.getRepository());
			extractionReader.open();
			try {
			Iterator<TermInfo> it = extractionReader.getLeadTermInfos();
			while (it.hasNext()) {
				TermInfo concept = it.next();
				List<String> components = dictionary.componentize(concept.getForm(), false);
				if (!context.getParams().isAllowedType(concept.getType()) || components.isEmpty()) {
					continue;
				}
				Set<String> conceptLemmas = new HashSet<String>();
				for (String component : components) {
					conceptLemmas.add(dictionary.getLemma(component));
				}
				for (String lemma : conceptLemmas) {
					List<Integer> lemmaConcepts = lemma2concepts.get(lemma);
					if (lemmaConcepts == null) {
						lemmaConcepts = new ArrayList<Integer>();
						lemma2concepts.put(lemma, lemmaConcepts);
					}
					lemmaConcepts.add(concepts.size());
				}
				concepts.add(concept);
				words.add(new HashSet<String>(components));
				lemmas.add(conceptLemmas);
			}
			} finally {
				extractionReader.close();
			}

			LinkWriter writer = context.getTermLinkWriter();
			if (appendToLinkStore) {
				writer.openForAppend();
			} else {
				writer.open();
			}
			int nbLinks = 0;
			try {
			for (int i = 0; i < concepts.size(); i++) {
				// the concepts holding all lemmas of concept i are among those holding its rarest one
				List<Integer> candidates = null;
				for (String lemma : lemmas.get(i)) {
					List<Integer> lemmaConcepts = lemma2concepts.get(lemma);
					if (candidates == null || lemmaConcepts.size() < candidates.size()) {
						candidates = lemmaConcepts;
					}
				}
				TermInfo source = concepts.get(i);
				for (int j : candidates) {
					if (j == i || !lemmas.get(j).containsAll(lemmas.get(i))) {
						continue;
					}
					TermInfo target = concepts.get(j);
					boolean sameWords = words.get(j).containsAll(words.get(i));
					if (lemmas.get(j).size() == lemmas.get(i).size()) {
						writer.write(source.getForm(), source.getType(), LinkType.HAS_EQU, target.getForm(), target.getType());
						nbLinks++;
					} else {
						writer.write(source.getForm(), source.getType(), sameWords ? LinkType.HAS_SPE : LinkType.HAS_SPE_SEM, target.getForm(),
								target.getType());
						writer.write(target.getForm(), target.getType(), sameWords ? LinkType.HAS_GEN : LinkType.HAS_GEN_SEM, source.getForm(),
								source.getType());
						nbLinks += 2;
					}
				}
			}
			} finally {
				writer.close();
			}
			logger.info(nbLinks + " semantic links written for " + concepts.size() + " concepts of " + context.getRepository());
		} catch (GrouperException e) {
			throw new LinkBuilderException(e);
		} catch (StorageException e) {
			throw new LinkBuilderException(e);
		}
	}
}
