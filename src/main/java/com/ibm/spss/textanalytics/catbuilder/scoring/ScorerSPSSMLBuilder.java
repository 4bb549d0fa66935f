package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.TermModel;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.SynoRuleMap;
import com.ibm.spss.textanalytics.utils.XMLUtils;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Writes the categories of a repository as SPSSML for a scorer, with the term model their
 * descriptors need (CategoryTermModelBuilder):
 * <ul>
 * <li>&lt;types role="TYPES"&gt;: a &lt;type id="yK" name=…/&gt; per type of the model;</li>
 * <li>&lt;textModel&gt;: per type a lexGroup role="XT_LEAD_TERMS" type="yK" name="Type" of
 * &lt;tm idx=… f=…/&gt;, with id="tK" on the terms the descriptors refer to; pseudo-terms in
 * TLA_PSEUDO_TERM groups; the repository's synonym rules in SYNO_RULE_FOLLOW_TERMS groups (tm
 * holding &lt;l f="lead"/&gt;); a CATEGORY_TERMS group of &lt;tm id f/&gt; (no idx) for the terms
 * referred to that no other group holds;</li>
 * <li>the linguistic resources, without their XML declaration;</li>
 * <li>&lt;categories&gt;: a &lt;category name code label annotation sort&gt; per category, holding
 * &lt;descriptors op="OR"&gt; with each descriptor in SPSSML v17 (DescriptorExpr.toSPSSML_v17);</li>
 * <li>&lt;docFlags&gt;: the document flags of the repository, if it has any (DocFlagReaderLucene).</li>
 * </ul>
 * v18 nests the subcategories in their category; v17_18 lists every category flat, parents first,
 * named by its path (names joined by PATH_SEPARATOR); v17_18_flatCats lists the top-level
 * categories only, each with the descriptors of its subcategories at all depths.
 */
public class ScorerSPSSMLBuilder {

	private static final Logger logger = Logger.getLogger(ScorerSPSSMLBuilder.class);

	public static final String SPSSML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/** Joins the names of a category path in SPSSML v17_18. */
	public static final char PATH_SEPARATOR = '\\';

	/** The terms of the TLA_PSEUDO_TERM groups of the linguistic resources loaded last. */
	private Set<String> pseudoTerms = new HashSet<String>();

	// the state of one export
	private TermAndTypeReferencesWithIds refs;
	private Set<String> referencedTerms;
	private Set<String> writtenTerms;
	private int nbTerms;

	/**
	 * Exports a page of the top-level categories of the repository, with their subcategories, its
	 * synonym rules, its document flags and the term model of their descriptors: MINIMAL = the terms referred to and
	 * what extends them, AUTO = every lead term. The model leaves out the terms the resources type
	 * (TYPE_TERM) and handles the resources' pseudo-terms as the config says: NONE leaves them to
	 * the resources, EXPORT_AS_TERMS writes them as lead terms, EXPORT_AS_PSEUDOTERMS in
	 * TLA_PSEUDO_TERM groups.
	 * 
	 * @param linguisticResourcesSPSSML
	 *            resources written into the SPSSML, or null
	 * @return the SPSSML; or, if the config has a saveFileDir and more categories are exported
	 *         than its threshold, the name of the UTF-8 file (spssml….xml) it was saved to there
	 */
	public String exportCategoriesToSPSSML(String repository, ExportCategoriesConfig config, String linguisticResourcesSPSSML, int pageNum, int perPage) throws CategoryAPIException {
		List<CategoryInfo> cats = new CategoryBuilderAPI_Lucene().getCategories(repository, new GetCategoriesConfig(), pageNum, perPage).getList();
		CategoryBuildContext context = new CategoryBuildContext(repository);
		refs = new TermAndTypeReferencesWithIds();
		StringBuilder sbCats = new StringBuilder("<categories>\n");
		int nbCats = 0;
		try {
			for (CategoryInfo cat : cats) {
				nbCats += writeCategory(sbCats, cat, "", config.getSPSSMLVersion(), context.getDescriptorParser());
			}
		} catch (DescriptorParseException e) {
			throw new CategoryAPIException(e);
		}
		sbCats.append("</categories>\n");

		Map<String, Map<String, List<String>>> typeTerms = new HashMap<String, Map<String, List<String>>>();
		Set<String> termsInTYPE_TERM = new HashSet<String>();
		StringBuffer resources = new StringBuffer();
		pseudoTerms.clear();
		if (linguisticResourcesSPSSML != null) {
			loadLinguisticResourcesSPSSML(linguisticResourcesSPSSML, resources, typeTerms, termsInTYPE_TERM);
		}

		CategoryTermModelBuilder modelBuilder = new CategoryTermModelBuilder(context, refs, typeTerms);
		CategoryTermModelBuilder.CategoryTermModel model = (config.getTermModel() == TermModel.MINIMAL) ? modelBuilder.buildMinimalModel() : modelBuilder.buildMaximalModel();
		StringBuilder sb = new StringBuilder(SPSSML_HEADER);
		sb.append("<SPSSML version=\"").append(config.getSPSSMLVersion()).append("\">\n");
		try {
			ExtractionReader reader = context.getExtractionReader();
			if (!reader.isOpen()) {
				reader.open();
			}
			try {
				writeTermModel(sb, model, reader.getSynoTerms(), termsInTYPE_TERM, config.getPseudoTermHandling());
			} finally {
				reader.close();
			}
			sb.append(resources).append(sbCats);
			if (DocFlagReaderLucene.storeExists(repository)) {
				DocFlagReaderLucene docFlagReader = new DocFlagReaderLucene(repository);
				docFlagReader.open();
				try {
					sb.append("<docFlags>\n");
					docFlagReader.toSPSSML(sb);
					sb.append("</docFlags>\n");
				} finally {
					docFlagReader.close();
				}
			}
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
		sb.append("</SPSSML>\n");
		logger.debug(nbCats + " categories and " + nbTerms + " terms exported from " + repository);
		return save(sb.toString(), nbCats, config);
	}

	/**
	 * @return the number of categories written
	 */
	private int writeCategory(StringBuilder sb, CategoryInfo cat, String path, SPSSMLVersion version, DescriptorParser parser) throws DescriptorParseException {
		String pathName = path.isEmpty() ? cat.getName() : path + PATH_SEPARATOR + cat.getName();
		sb.append("<category");
		appendAttribute(sb, "name", (version == SPSSMLVersion.v17_18) ? pathName : cat.getName());
		appendAttribute(sb, "code", cat.getCode());
		appendAttribute(sb, "label", cat.getLabel());
		appendAttribute(sb, "annotation", cat.getAnnotation());
		if (cat.getSort() != null) {
			appendAttribute(sb, "sort", cat.getSort().toString());
		}
		sb.append(">\n<descriptors op=\"OR\">\n");
		for (String descriptor : (version == SPSSMLVersion.v17_18_flatCats) ? cat.getDescriptorsR() : cat.getDescriptors()) {
			if (!descriptor.isEmpty()) {
				sb.append(parser.parse(descriptor).toSPSSML_v17(refs)).append('\n');
			}
		}
		sb.append("</descriptors>\n");
		int nbCats = 1;
		if (version == SPSSMLVersion.v18) {
			for (CategoryInfo subcat : cat.getSubcats()) {
				nbCats += writeCategory(sb, subcat, pathName, version, parser);
			}
		}
		sb.append("</category>\n");
		if (version == SPSSMLVersion.v17_18) {
			for (CategoryInfo subcat : cat.getSubcats()) {
				nbCats += writeCategory(sb, subcat, pathName, version, parser);
			}
		}
		return nbCats;
	}

	private static void appendAttribute(StringBuilder sb, String name, String value) {
		if (value != null && !value.isEmpty()) {
			sb.append(' ').append(name).append("=\"").append(XMLUtils.encodeHTMLCharacters(value)).append('"');
		}
	}

	private void writeTermModel(StringBuilder sb, CategoryTermModelBuilder.CategoryTermModel model, List<SynoRuleMap> synoRules, Set<String> termsInTYPE_TERM, PseudoTermHandling pseudoTermHandling) {
		referencedTerms = new HashSet<String>(refs.getTerms());
		writtenTerms = new HashSet<String>();
		nbTerms = 0;
		Set<String> types = new TreeSet<String>(model.getTypes());
		if (synoRules != null) {
			for (SynoRuleMap synoRule : synoRules) {
				types.add(synoRule.getLeadTermType());
			}
		}
		sb.append("<types role=\"TYPES\">\n");
		for (String type : types) {
			sb.append("<type id=\"").append(refs.getOrCreateTypeId(type)).append('"');
			appendAttribute(sb, "name", type);
			sb.append("/>\n");
		}
		sb.append("</types>\n<textModel>\n");
		for (String type : types) {
			List<String> leadTerms = new ArrayList<String>();
			List<String> pseudo = new ArrayList<String>();
			for (String term : new TreeSet<String>(model.getTerms(type))) {
				if (termsInTYPE_TERM.contains(term)) {
					continue; // the resources type it
				}
				if (!pseudoTerms.contains(term) || pseudoTermHandling == PseudoTermHandling.EXPORT_AS_TERMS) {
					leadTerms.add(term);
				} else if (pseudoTermHandling == PseudoTermHandling.EXPORT_AS_PSEUDOTERMS) {
					pseudo.add(term);
				}
			}
			writeLexGroup(sb, "XT_LEAD_TERMS", type, leadTerms);
			writeLexGroup(sb, "TLA_PSEUDO_TERM", type, pseudo);
		}
		if (synoRules != null) {
			for (SynoRuleMap synoRule : synoRules) {
				startLexGroup(sb, "SYNO_RULE_FOLLOW_TERMS", synoRule.getLeadTermType());
				for (String followTerm : synoRule.getFollowTerms()) {
					sb.append("<tm idx=\"").append(++nbTerms).append('"');
					appendAttribute(sb, "f", followTerm);
					sb.append("><l");
					appendAttribute(sb, "f", synoRule.getLeadTerm());
					sb.append("/></tm>\n");
				}
				sb.append("</lexGroup>\n");
			}
		}
		sb.append("<lexGroup role=\"CATEGORY_TERMS\">\n");
		for (String term : new ArrayList<String>(refs.getTerms())) {
			if (!writtenTerms.contains(term)) {
				sb.append("<tm id=\"").append(refs.addTerm(term)).append('"');
				appendAttribute(sb, "f", term);
				sb.append("/>\n");
			}
		}
		sb.append("</lexGroup>\n</textModel>\n");
	}

	private void startLexGroup(StringBuilder sb, String role, String type) {
		sb.append("<lexGroup role=\"").append(role).append("\" type=\"").append(refs.getOrCreateTypeId(type)).append('"');
		appendAttribute(sb, "name", type);
		sb.append(">\n");
	}

	private void writeLexGroup(StringBuilder sb, String role, String type, List<String> terms) {
		if (terms.isEmpty()) {
			return;
		}
		startLexGroup(sb, role, type);
		for (String term : terms) {
			sb.append("<tm idx=\"").append(++nbTerms).append('"');
			if (referencedTerms.contains(term)) {
				sb.append(" id=\"").append(refs.addTerm(term)).append('"');
			}
			appendAttribute(sb, "f", term);
			sb.append("/>\n");
			writtenTerms.add(term);
		}
		sb.append("</lexGroup>\n");
	}

	private static String save(String spssml, int nbCats, ExportCategoriesConfig config) throws CategoryAPIException {
		if (config.getSaveFileDir() == null || nbCats <= config.getSaveThreshold_maxNbCategories()) {
			return spssml;
		}
		try {
			File file = File.createTempFile("spssml", ".xml", new File(config.getSaveFileDir()));
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write(spssml);
			} finally {
				out.close();
			}
			return file.getName();
		} catch (IOException e) {
			throw new CategoryAPIException(e);
		}
	}

	/**
	 * Reads linguistic resources. Fills typeTerms (type name → term → inflections; no inflection
	 * forms are read, so the lists stay empty) with the terms of the TYPE_TERM, XT_LEAD_TERMS and
	 * TLA_PSEUDO_TERM groups, termsInTYPE_TERM with those of the TYPE_TERM groups, and
	 * outWithoutHeader with the document without its XML declaration; keeps the terms of the
	 * TLA_PSEUDO_TERM groups for the export that loads them.
	 * 
	 * @return the types elements of the document
	 */
	public List<SPSSMLTypesBean> loadLinguisticResourcesSPSSML(String spssml, StringBuffer outWithoutHeader, Map<String, Map<String, List<String>>> typeTerms, Set<String> termsInTYPE_TERM) throws CategoryAPIException {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		try {
			new SPSSMLXercesReader().readSPSSML(new StringReader(spssml), bean);
		} catch (SPSSMLHelperException e) {
			throw new CategoryAPIException(e);
		}
		Map<String, String> typeNames = new HashMap<String, String>();
		for (SPSSMLTypesBean types : bean.getTypess()) {
			for (SPSSMLTypeBean type : types.getTypes()) {
				typeNames.put(type.getId(), type.getName());
			}
		}
		for (SPSSMLTextModelBean textModel : bean.getTextModels()) {
			for (SPSSMLLexGroupBean lexGroup : textModel.getLexGroups()) {
				String role = lexGroup.getRole();
				if (!role.equals("TYPE_TERM") && !role.equals("XT_LEAD_TERMS") && !role.equals("TLA_PSEUDO_TERM")) {
					continue;
				}
				String typeName = typeNames.containsKey(lexGroup.getType()) ? typeNames.get(lexGroup.getType()) : lexGroup.getName();
				Map<String, List<String>> terms = typeTerms.get(typeName);
				if (terms == null) {
					terms = new HashMap<String, List<String>>();
					typeTerms.put(typeName, terms);
				}
				for (SPSSMLTermBean tm : lexGroup.getTms()) {
					if (!terms.containsKey(tm.getF())) {
						terms.put(tm.getF(), new ArrayList<String>());
					}
					if (role.equals("TYPE_TERM")) {
						termsInTYPE_TERM.add(tm.getF());
					} else if (role.equals("TLA_PSEUDO_TERM")) {
						pseudoTerms.add(tm.getF());
					}
				}
			}
		}
		outWithoutHeader.append(spssml.replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", ""));
		return bean.getTypess();
	}
}
