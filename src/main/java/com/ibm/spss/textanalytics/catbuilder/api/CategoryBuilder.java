package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.LINK_INDEX;
import com.ibm.spss.textanalytics.StorageManagerLucene.TL_TL_LINK_INDEX;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Builds and extends category trees in memory from the concepts, types, TL patterns and links of
 * a repository; CategoryBuilderAPI_Lucene reads and writes the store.
 * <p>
 * The candidates are nodes: a lead term (its descriptor is the term), a TL head "term+&lt;Type&gt;"
 * (the TL patterns of the term with a qualifier of that type) or a node of the tl_tl_link index.
 * A node's specifics are the nodes that include its words (inclusion) and the targets of its
 * HAS_SPE links (semantics). A category is a node with its specifics: those that have specifics
 * of their own become subcategories, the others descriptors. A descriptor is placed once in a
 * tree, and once in the whole build unless shared descriptors are allowed; the "taken"
 * descriptors given to the builder are never placed.
 */
class CategoryBuilder {

	private static final Logger logger = Logger.getLogger(CategoryBuilder.class);

	private static final String TL_SEPARATOR = "_+_";

	/** Terms that make no category of their own: resource category_exclude_list.txt, one a line. */
	static final Set<String> EXCLUDED = loadExcludeList();

	/** A term without operators or stars */
	private static final Pattern TERM = Pattern.compile("[^*&|!()\\[\\]<>+]+");
	private static final Pattern CONCEPT_WILDCARD = Pattern.compile("\\* ([^*&|!()\\[\\]<>+]+) \\*");
	private static final Pattern TL_GENERALIZED = Pattern.compile("\\[\\((\\* )?(.+?)( \\*)? & <([^<>]+)>\\)\\]");

	/** A candidate: its name, type, documents and the descriptors it brings. */
	static class Node {
		final String name;
		final String type;
		int nbDoc;
		final List<String> descriptors = new ArrayList<String>();
		final Set<String> specifics = new LinkedHashSet<String>();
		private Set<String> allSpecifics = null;

		Node(String name, String type, int nbDoc) {
			this.name = name;
			this.type = type;
			this.nbDoc = nbDoc;
		}
	}

	private final CategoryBuildContext context;
	private final CategoryParams params;
	private final Set<String> baseTaken;
	private Set<String> taken;
	private Set<String> placed;
	private final Set<String> placedAny = new HashSet<String>();
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	/** TL heads by their term, when built from TL patterns */
	private final Map<String, List<Node>> headsByTerm = new HashMap<String, List<Node>>();
	private final Map<String, String> typeCache = new HashMap<String, String>();
	private final Comparator<Node> byRank = new Comparator<Node>() {
		@Override
		public int compare(Node n1, Node n2) {
			int diff = allSpecifics(n2).size() - allSpecifics(n1).size();
			if (diff == 0) {
				diff = n2.nbDoc - n1.nbDoc;
			}
			return (diff != 0) ? diff : n1.name.compareTo(n2.name);
		}
	};

	/**
	 * @param taken
	 *            descriptors never to place
	 */
	CategoryBuilder(CategoryBuildContext context, CategoryParams params, Set<String> taken) {
		this.context = context;
		this.params = params;
		this.baseTaken = taken;
		this.taken = new HashSet<String>(taken);
		this.placed = new HashSet<String>();
	}

	private static Set<String> loadExcludeList() {
		Set<String> terms = new HashSet<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(CategoryBuilder.class.getResourceAsStream("category_exclude_list.txt"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					terms.add(line.trim());
				}
			}
			in.close();
		} catch (IOException e) {
			logger.error("Unable to read the category exclude list", e);
		}
		return terms;
	}

	// ---------------------------------------------------------------------------------------
	// candidates

	/**
	 * Reads the candidates: TL heads (or the tl_tl_link nodes, if that index exists) when
	 * patterns are used, else the lead terms; then their specifics.
	 */
	void load() throws StorageException {
		String repository = context.getRepository();
		if (!params.usePatterns) {
			Iterator<TermInfo> termInfos = context.getExtractionReader().getLeadTermInfos();
			while (termInfos.hasNext()) {
				TermInfo termInfo = termInfos.next();
				if (isAllowed(termInfo.getType(), false)) {
					addNode(termInfo.getForm(), termInfo.getType(), termInfo.getDocFreq()).descriptors.add(DescriptorExpr.backslashOperatorChars(termInfo.getForm()));
				}
			}
			if (params.inclusionAlgorithm) {
				addInclusions(termMap(nodes.values()));
			}
			if (params.semanticsAlgorithm) {
				for (LinkInfo link : readLinks(repository, LINK_INDEX.DIR_NAME)) {
					addSpecific(nodes.get(link.getSourceTerm()), nodes.get(link.getTargetTerm()));
				}
			}
		} else if (StorageManagerLucene.indexExists(repository, TL_TL_LINK_INDEX.DIR_NAME)) {
			for (LinkInfo link : readLinks(repository, TL_TL_LINK_INDEX.DIR_NAME)) {
				addSpecific(linkNode(link.getSourceTerm(), link.getSourceType()), linkNode(link.getTargetTerm(), link.getTargetType()));
			}
		} else {
			loadPatterns(repository);
		}
	}

	/**
	 * Allowed types: those given without "_+_" for terms, those with it for TL patterns; all when
	 * none is given.
	 */
	private boolean isAllowed(String type, boolean pattern) {
		boolean any = true;
		for (String allowed : params.allowedTypeNames) {
			if (allowed.contains(TL_SEPARATOR) == pattern) {
				if (allowed.equals(type)) {
					return true;
				}
				any = false;
			}
		}
		return any;
	}

	private Node addNode(String name, String type, int nbDoc) {
		Node node = nodes.get(name);
		if (node == null) {
			node = new Node(name, type, nbDoc);
			nodes.put(name, node);
		}
		return node;
	}

	private static void addSpecific(Node node, Node specific) {
		if (node != null && specific != null && node != specific) {
			node.specifics.add(specific.name);
		}
	}

	/**
	 * A node of the tl_tl_link index: a term, or a TL "a+b" if its type is a type pattern; the
	 * index has no counts: one document each
	 */
	private Node linkNode(String name, String type) {
		if (!params.allowedTypeNames.isEmpty() && !params.allowedTypeNames.contains(type)) {
			return null;
		}
		Node node = nodes.get(name);
		if (node == null) {
			node = addNode(name, type, 1);
			node.descriptors.add(type.contains(TL_SEPARATOR) ? "[" + name + "]" : DescriptorExpr.backslashOperatorChars(name));
		}
		return node;
	}

	/**
	 * TL heads from the TL patterns of two slots: the term of the topic slot (of type
	 * topicTypeName, else the first) and the type of the other slot.
	 */
	private void loadPatterns(String repository) throws StorageException {
		String topicType = (params.topicTypeName == null) ? null : params.topicTypeName.replaceAll("[<>]", "");
		Map<String, Map<String, Node>> headsByType = new LinkedHashMap<String, Map<String, Node>>();
		for (TLAInfo pattern : readPatterns(repository, TopMostFreqConfig.SearchKind.TERM)) {
			String[] terms = pattern.getTermPattern().split("_\\+_");
			String[] types = pattern.getTypePattern().split("_\\+_");
			if (terms.length != 2 || types.length != 2) {
				continue;
			}
			int topic = types[1].equals(topicType) ? 1 : 0;
			String term = terms[topic];
			String qualifierType = types[1 - topic];
			Node head = addNode(term + "+<" + qualifierType + ">", pattern.getTypePattern(), 0);
			if (head.descriptors.isEmpty()) {
				List<Node> heads = headsByTerm.get(term);
				if (heads == null) {
					headsByTerm.put(term, heads = new ArrayList<Node>());
				}
				heads.add(head);
				Map<String, Node> heads2 = headsByType.get(qualifierType);
				if (heads2 == null) {
					headsByType.put(qualifierType, heads2 = new LinkedHashMap<String, Node>());
				}
				heads2.put(term, head);
			}
			head.nbDoc += pattern.getDocFreq();
			head.descriptors.add(DescriptorExpr.luceneTermPatternToNormalForm(pattern.getTermPattern()));
		}
		for (Map<String, Node> heads : headsByType.values()) {
			if (params.inclusionAlgorithm) {
				addInclusions(heads);
			}
		}
		if (params.semanticsAlgorithm) {
			for (LinkInfo link : readLinks(repository, LINK_INDEX.DIR_NAME)) {
				for (Map<String, Node> heads : headsByType.values()) {
					addSpecific(heads.get(link.getSourceTerm()), heads.get(link.getTargetTerm()));
				}
			}
		}
	}

	/**
	 * @return the TL patterns (SearchKind.TERM) or type patterns, by decreasing number of
	 *         documents, of the allowed type patterns
	 */
	private List<TLAInfo> readPatterns(String repository, TopMostFreqConfig.SearchKind searchKind) throws StorageException {
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(searchKind);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		for (String allowed : params.allowedTypeNames) {
			if (allowed.contains(TL_SEPARATOR)) {
				config.addTypePattern(allowed);
			}
		}
		tlaReader.open();
		try {
			return tlaReader.getTopMostFreq_V2(config);
		} finally {
			tlaReader.close();
		}
	}

	/**
	 * @return the HAS_SPE links of the index; none, with a warning, if there is no such index
	 */
	private static List<LinkInfo> readLinks(String repository, String dirName) throws StorageException {
		if (!StorageManagerLucene.indexExists(repository, dirName)) {
			logger.warn("No " + dirName + " index in " + repository + ": no links used");
			return Collections.emptyList();
		}
		LinkReaderLucene linkReader = new LinkReaderLucene(repository, dirName);
		GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING);
		config.addLinkType(LinkType.HAS_SPE);
		linkReader.open();
		try {
			return linkReader.getLinksPaged(config, Integer.MAX_VALUE / 2, 1).getList();
		} finally {
			linkReader.close();
		}
	}

	private static Map<String, Node> termMap(Collection<Node> nodes) {
		Map<String, Node> terms = new HashMap<String, Node>();
		for (Node node : nodes) {
			terms.put(node.name, node);
		}
		return terms;
	}

	/**
	 * Makes each term a specific of the largest terms whose words it holds in a row ("fast food"
	 * of "food", "fast food place" of "fast food").
	 */
	private static void addInclusions(Map<String, Node> terms) {
		for (Map.Entry<String, Node> entry : terms.entrySet()) {
			List<String> included = includedTerms(entry.getKey(), terms.keySet(), false);
			for (String term : included) {
				addSpecific(terms.get(term), entry.getValue());
			}
		}
	}

	/**
	 * @return the terms whose words text holds in a row, none held by another of them; text
	 *         itself only if whole
	 */
	private static List<String> includedTerms(String text, Set<String> terms, boolean whole) {
		String[] words = words(text);
		List<String> found = new ArrayList<String>();
		for (int length = words.length - (whole ? 0 : 1); length > 0; length--) {
			for (int start = 0; start + length <= words.length; start++) {
				String term = join(words, start, length);
				if (terms.contains(term) && !isHeldByAny(term, found)) {
					found.add(term);
				}
			}
		}
		return found;
	}

	private static boolean isHeldByAny(String term, List<String> terms) {
		for (String other : terms) {
			if (holdsWords(other, term)) {
				return true;
			}
		}
		return false;
	}

	private static String[] words(String text) {
		return text.trim().split("\\s+");
	}

	private static String join(String[] words, int start, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + length; i++) {
			sb.append((i == start) ? "" : " ").append(words[i]);
		}
		return sb.toString();
	}

	/**
	 * @return true if the words of part are words of text in a row
	 */
	private static boolean holdsWords(String text, String part) {
		return (" " + text.trim().replaceAll("\\s+", " ") + " ").contains(" " + part.trim().replaceAll("\\s+", " ") + " ");
	}

	private Set<String> allSpecifics(Node node) {
		if (node.allSpecifics == null) {
			Set<String> all = new LinkedHashSet<String>();
			Deque<String> todo = new ArrayDeque<String>(node.specifics);
			while (!todo.isEmpty()) {
				String name = todo.pop();
				if (!name.equals(node.name) && all.add(name)) {
					todo.addAll(nodes.get(name).specifics);
				}
			}
			node.allSpecifics = all;
		}
		return node.allSpecifics;
	}

	private List<Node> ranked(Collection<String> names) {
		List<Node> ranked = new ArrayList<Node>();
		for (String name : names) {
			ranked.add(nodes.get(name));
		}
		Collections.sort(ranked, byRank);
		return ranked;
	}

	// ---------------------------------------------------------------------------------------
	// build

	/**
	 * @return up to maxTopLevelCats trees, from the nodes with the most specifics
	 */
	List<CategoryInfo> build() throws StorageException, DescriptorParseException {
		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
		for (Node head : ranked(nodes.keySet())) {
			if (cats.size() >= params.maxTopLevelCats) {
				break;
			}
			if (!placedAny.contains(head.name) && !isUsed(head) && isHead(head)) {
				startTree();
				if (free(head).size() + 1 >= params.minElementsPerCat) {
					add(cats, buildTree(head));
				}
			}
		}
		return cats;
	}

	/**
	 * @return the tree of the term (of the type, if not null); null if there is none or the
	 *         term is excluded
	 */
	CategoryInfo build(String term, String type) throws StorageException, DescriptorParseException {
		Node node = nodes.get(term);
		if (EXCLUDED.contains(term) || node == null || (type != null && !type.equals(node.type))) {
			return null;
		}
		startTree();
		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
		add(cats, buildTree(node));
		return cats.isEmpty() ? null : cats.get(0);
	}

	/** Adds a new tree, generalized if asked, unless it is empty. */
	private void add(List<CategoryInfo> cats, CategoryInfo cat) throws StorageException, DescriptorParseException {
		if (params.generalizeWStar) {
			generalizeR(cat, new ArrayList<String>(), params.alsoGeneralizeSubcat);
		}
		if (!isEmpty(cat)) {
			cats.add(cat);
		}
	}

	private void startTree() {
		if (params.allowSharedDescriptors) {
			taken = new HashSet<String>(baseTaken);
			placed = new HashSet<String>();
		}
	}

	private boolean isHead(Node node) {
		if (EXCLUDED.contains(node.name)) {
			return false;
		}
		int nbDocR = node.nbDoc;
		for (String name : allSpecifics(node)) {
			nbDocR += nodes.get(name).nbDoc;
		}
		return nbDocR >= params.minNbD;
	}

	/** @return true if all the descriptors of the node are taken */
	private boolean isUsed(Node node) {
		return taken.containsAll(node.descriptors);
	}

	private List<Node> free(Node node) {
		List<Node> free = new ArrayList<Node>();
		for (String name : allSpecifics(node)) {
			if (!placed.contains(name)) {
				free.add(nodes.get(name));
			}
		}
		return free;
	}

	private CategoryInfo buildTree(Node head) {
		CategoryInfo cat = new CategoryInfo(head.name);
		place(head, cat);
		for (Node specific : ranked(head.specifics)) {
			if (placed.contains(specific.name) || isUsed(specific)) {
				continue;
			}
			List<Node> free = free(specific);
			if (!free.isEmpty() && free.size() + 1 >= params.minElementsPerCat && isHead(specific)) {
				CategoryInfo subcat = buildTree(specific);
				if (!isEmpty(subcat)) {
					cat.addSubcat(subcat);
				}
			} else {
				place(specific, cat);
				for (Node node : free) {
					place(node, cat);
				}
			}
		}
		return cat;
	}

	private void place(Node node, CategoryInfo cat) {
		for (String[] antiLink : params.antiLinks) {
			if ((node.name.equals(antiLink[0]) && cat.getDescriptors().contains(antiLink[1])) || (node.name.equals(antiLink[1]) && cat.getDescriptors().contains(antiLink[0]))) {
				return;
			}
		}
		placed.add(node.name);
		placedAny.add(node.name);
		for (String descriptor : node.descriptors) {
			if (cat.getNbDescriptors() < params.maxElementsPerCat && taken.add(descriptor)) {
				cat.addDescriptor(descriptor);
			}
		}
	}

	private static boolean isEmpty(CategoryInfo cat) {
		return cat.getDescriptors().isEmpty() && cat.getSubcats().isEmpty();
	}

	/**
	 * @return one category per term, type or TL (type) pattern of at least minNbD documents, the
	 *         most frequent first, then the category nonClassifiedCatName of the others: at most
	 *         maxTopLevelCats in all
	 */
	List<CategoryInfo> buildByFrequency() throws StorageException {
		List<Node> candidates = new ArrayList<Node>();
		boolean byType = params.kindOfDescriptor == CategoryParams.KindOfDescriptor.TYPE;
		if (params.usePatterns) {
			for (TLAInfo pattern : readPatterns(context.getRepository(), byType ? TopMostFreqConfig.SearchKind.TYPE : TopMostFreqConfig.SearchKind.TERM)) {
				String descriptor = byType ? typePatternToNormalForm(pattern.getTypePattern()) : DescriptorExpr.luceneTermPatternToNormalForm(pattern.getTermPattern());
				candidates.add(candidate(descriptor.substring(1, descriptor.length() - 1), descriptor, pattern.getDocFreq()));
			}
		} else if (byType) {
			ExtractionReader reader = context.getExtractionReader();
			for (String type : reader.getTypes()) {
				candidates.add(candidate(type, "<" + type + ">", reader.getTypeNbDoc(type)));
			}
		} else {
			Iterator<TermInfo> termInfos = context.getExtractionReader().getLeadTermInfos();
			while (termInfos.hasNext()) {
				TermInfo termInfo = termInfos.next();
				if (isAllowed(termInfo.getType(), false)) {
					candidates.add(candidate(termInfo.getForm(), DescriptorExpr.backslashOperatorChars(termInfo.getForm()), termInfo.getDocFreq()));
				}
			}
		}
		Collections.sort(candidates, new Comparator<Node>() {
			@Override
			public int compare(Node n1, Node n2) {
				return (n1.nbDoc != n2.nbDoc) ? n2.nbDoc - n1.nbDoc : n1.name.compareTo(n2.name);
			}
		});
		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
		CategoryInfo others = new CategoryInfo(params.nonClassifiedCatName);
		for (Node candidate : candidates) {
			String descriptor = candidate.descriptors.get(0);
			if (!taken.add(descriptor)) {
				continue;
			}
			if (cats.size() < params.maxTopLevelCats - 1 && candidate.nbDoc >= params.minNbD && !EXCLUDED.contains(candidate.name)) {
				cats.add(new CategoryInfo(candidate.name, Collections.singletonList(descriptor)));
			} else if (others.getNbDescriptors() < params.maxElementsInNonClassifiedCat) {
				others.addDescriptor(descriptor);
			}
		}
		if (!others.getDescriptors().isEmpty()) {
			cats.add(others);
		}
		return cats;
	}

	private static Node candidate(String name, String descriptor, int nbDoc) {
		Node node = new Node(name, null, nbDoc);
		node.descriptors.add(descriptor);
		return node;
	}

	/** "A_+_B" to "[&lt;A&gt;+&lt;B&gt;]", "A" to "[&lt;A&gt;+.]" */
	private static String typePatternToNormalForm(String typePattern) {
		StringBuilder sb = new StringBuilder("[");
		String[] types = typePattern.split("_\\+_");
		for (String type : types) {
			sb.append((sb.length() > 1) ? "+<" : "<").append(type).append('>');
		}
		return sb.append((types.length == 1) ? "+.]" : "]").toString();
	}

	// ---------------------------------------------------------------------------------------
	// extend

	/**
	 * Extends the category, and its subcategories if alsoExtendSubcat, in place: from its terms
	 * and TLs (and its name and annotation if asked), its rules by OR-ing terms into them, and
	 * generalizes them if asked. New subcategories have no id; generalized subcategories left
	 * empty are removed. Each changed category is marked extended.
	 */
	void extend(CategoryInfo cat, boolean top) throws StorageException, DescriptorParseException {
		List<String> before = new ArrayList<String>(cat.getDescriptors());
		List<CategoryInfo> oldSubcats = new ArrayList<CategoryInfo>(cat.getSubcats());
		boolean generalize = params.generalizeWStar && (top || params.alsoGeneralizeSubcat);
		if ((top || params.alsoExtendSubcat) && params.wantToExtendDescriptors && (!cat.isImported() || params.extendFromImport)) {
			extendFromSeeds(cat);
			for (int i = 0; i < cat.getDescriptors().size(); i++) {
				if (cat.getDescriptors().get(i).isEmpty()) {
					continue;
				}
				DescriptorExpr expr = parse(cat.getDescriptors().get(i));
				if (expr.isCategoryRule() && expr.getTLsR().isEmpty() && !expr.isWildCard()) {
					cat.getDescriptors().set(i, extendRule(expr, generalize));
				}
			}
		}
		if (params.alsoExtendSubcat || (params.generalizeWStar && params.alsoGeneralizeSubcat)) {
			for (CategoryInfo subcat : oldSubcats) {
				extend(subcat, false);
			}
		}
		if (generalize) {
			generalizeR(cat, new ArrayList<String>(), false);
			for (CategoryInfo subcat : new ArrayList<CategoryInfo>(cat.getSubcats())) {
				if ((subcat.getId() == null || params.alsoGeneralizeSubcat) && !generalizeR(subcat, cat.getDescriptors(), true)) {
					cat.getSubcats().remove(subcat);
					cat.getSubcatIds().remove(subcat.getId());
				}
			}
		}
		if (!cat.getDescriptors().equals(before) || !cat.getSubcats().equals(oldSubcats)) {
			cat.setExtended(true);
		}
	}

	private void extendFromSeeds(CategoryInfo cat) throws StorageException, DescriptorParseException {
		Set<String> terms = params.usePatterns && !headsByTerm.isEmpty() ? headsByTerm.keySet() : nodes.keySet();
		Set<String> seeds = new LinkedHashSet<String>();
		if (params.extendFromName) {
			seeds.addAll(includedTerms(cat.getName().toLowerCase(), terms, true));
		}
		if (params.extendFromAnnotation && cat.getAnnotation() != null) {
			seeds.addAll(includedTerms(cat.getAnnotation().toLowerCase(), terms, true));
		}
		for (String descriptor : new ArrayList<String>(cat.getDescriptors())) {
			if (descriptor.isEmpty()) {
				continue;
			}
			DescriptorExpr expr = parse(descriptor);
			Matcher wildcard = CONCEPT_WILDCARD.matcher(descriptor);
			if (expr.isTerm()) {
				seeds.add(unescape(wildcard.matches() ? wildcard.group(1) : descriptor));
			}
			for (String[] pair : tlPairs(expr)) {
				String type = (pair == null) ? null : typeOf(pair[1]);
				if (type != null) {
					seeds.add(pair[0] + "+<" + type + ">");
					seeds.add(pair[0] + "+" + pair[1]);
				}
			}
		}
		for (String seed : seeds) {
			List<Node> heads = headsByTerm.get(seed);
			if (params.usePatterns && heads != null) {
				for (Node head : heads) {
					if (!placed.contains(head.name)) {
						addSubcat(cat, buildTree(head));
					}
				}
			} else if (nodes.containsKey(seed) && !placed.contains(seed)) {
				merge(cat, buildTree(nodes.get(seed)));
			}
		}
	}

	/**
	 * Adds the subcategory, or merges it into the subcategory of the same name if
	 * mergeCategories (else leaves it out).
	 */
	private void addSubcat(CategoryInfo cat, CategoryInfo subcat) {
		if (isEmpty(subcat)) {
			return;
		}
		for (CategoryInfo existing : cat.getSubcats()) {
			if (existing.getName().equals(subcat.getName())) {
				if (params.mergeCategories) {
					merge(existing, subcat);
				}
				return;
			}
		}
		cat.addSubcat(subcat);
	}

	/**
	 * Adds the descriptors and subcategories of from that cat lacks.
	 */
	void merge(CategoryInfo cat, CategoryInfo from) {
		int nbDescriptors = cat.getDescriptors().size();
		int nbSubcats = cat.getSubcats().size();
		for (String descriptor : from.getDescriptors()) {
			if (!cat.getDescriptors().contains(descriptor)) {
				cat.addDescriptor(descriptor);
			}
		}
		for (CategoryInfo subcat : from.getSubcats()) {
			addSubcat(cat, subcat);
		}
		if (cat.getId() != null && (cat.getDescriptors().size() > nbDescriptors || cat.getSubcats().size() > nbSubcats)) {
			cat.setExtended(true);
		}
	}

	/**
	 * ORs up to maxExtension specifics of its terms into the rule: "a &amp; b" gives "(a | a1) &amp;
	 * b". Generalizing, the terms are first made "* a *" and only specifics they do not cover
	 * are added, also as "* a1 *".
	 */
	private String extendRule(DescriptorExpr expr, boolean generalize) throws DescriptorParseException {
		if (generalize) {
			expr = parse(generalizeConcept(expr));
		}
		int budget = params.maxExtension;
		Set<String> leaves = new LinkedHashSet<String>();
		for (DescriptorExpr leaf : expr.getTermsNonNegatedR(true)) {
			leaves.add(leaf.toString());
		}
		for (String leaf : leaves) {
			Matcher wildcard = CONCEPT_WILDCARD.matcher(leaf);
			String core = wildcard.matches() ? wildcard.group(1) : leaf;
			Node node = nodes.get(unescape(core));
			if (node == null || (wildcard.matches() != generalize)) {
				continue;
			}
			List<String> alternatives = new ArrayList<String>();
			alternatives.add(leaf);
			for (Node specific : ranked(allSpecifics(node))) {
				for (String descriptor : specific.descriptors) {
					if (budget > 0 && !taken.contains(descriptor) && !(generalize && isCoveredByAny(descriptor, alternatives))) {
						taken.add(descriptor);
						alternatives.add(generalize ? "* " + descriptor + " *" : descriptor);
						budget--;
					}
				}
			}
			if (alternatives.size() > 1) {
				expr.replaceLeafByBranch(parse(leaf), parse(String.join(" | ", alternatives)), false);
			}
		}
		return expr.toString();
	}

	// ---------------------------------------------------------------------------------------
	// generalize

	/**
	 * Generalizes the descriptors of the category, drops those that a descriptor of above covers,
	 * and does the same for the subcategories if subcatsToo, removing those left empty. A changed
	 * category keeps its number of descriptors before (nbDescriptorsGenR).
	 * 
	 * @return false if the category is left empty
	 */
	private boolean generalizeR(CategoryInfo cat, List<String> above, boolean subcatsToo) throws StorageException, DescriptorParseException {
		int nbDescriptorsR = cat.getNbDescriptorsR();
		List<String> generalized = generalize(cat.getDescriptors());
		for (Iterator<String> it = generalized.iterator(); it.hasNext();) {
			if (isCoveredByAny(it.next(), above)) {
				it.remove();
			}
		}
		if (!generalized.equals(cat.getDescriptors())) {
			cat.getDescriptors().clear();
			cat.getDescriptors().addAll(generalized);
			cat.setNbDescriptorsGenR(nbDescriptorsR);
		}
		if (subcatsToo) {
			List<String> covering = new ArrayList<String>(above);
			covering.addAll(generalized);
			for (CategoryInfo subcat : new ArrayList<CategoryInfo>(cat.getSubcats())) {
				if (!generalizeR(subcat, covering, true)) {
					cat.getSubcats().remove(subcat);
					cat.getSubcatIds().remove(subcat.getId());
				}
			}
		}
		return !isEmpty(cat);
	}

	/**
	 * @return the descriptors generalized: a term t becomes "* t *", so do the terms of a rule;
	 *         TLs [t+q] (alone or OR-ed) of qualifiers of type T become "[(* w * &amp; &lt;T&gt;)]"
	 *         for the word w their terms share ("[(t &amp; &lt;T&gt;)]" with generalizeTerm2Type if
	 *         they all are t); wildcards covered by another one are dropped
	 */
	private List<String> generalize(List<String> descriptors) throws StorageException, DescriptorParseException {
		List<Object> slots = new ArrayList<Object>();
		Map<String, List<String>> termsByType = new LinkedHashMap<String, List<String>>();
		for (String descriptor : descriptors) {
			DescriptorExpr expr;
			try {
				expr = parse(descriptor);
			} catch (DescriptorParseException e) {
				slots.add(descriptor);
				continue;
			}
			List<String[]> pairs = tlPairs(expr);
			if (pairs.isEmpty() || pairs.contains(null)) {
				slots.add(expr.getTLsR().isEmpty() ? generalizeConcept(expr) : descriptor);
				continue;
			}
			for (String[] pair : pairs) {
				String type = typeOf(pair[1]);
				if (type == null) {
					slots.add("[" + pair[0] + "+" + pair[1] + "]");
					continue;
				}
				List<String> terms = termsByType.get(type);
				if (terms == null) {
					termsByType.put(type, terms = new ArrayList<String>());
				}
				terms.add(unescape(pair[0]));
				slots.add(pair);
			}
		}
		Map<String, String> cores = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> entry : termsByType.entrySet()) {
			for (Map.Entry<String, String> core : cores(entry.getValue()).entrySet()) {
				cores.put(entry.getKey() + "\t" + core.getKey(), core.getValue());
			}
		}
		List<String> generalized = new ArrayList<String>();
		for (Object slot : slots) {
			String descriptor;
			if (slot instanceof String[]) {
				String[] pair = (String[]) slot;
				String type = typeOf(pair[1]);
				String core = cores.get(type + "\t" + unescape(pair[0]));
				boolean plain = params.generalizeTerm2Type && allTermsAre(termsByType.get(type), core, cores, type);
				String term = DescriptorExpr.backslashOperatorChars(core);
				descriptor = "[(" + (plain ? term : "* " + term + " *") + " & <" + type + ">)]";
			} else {
				descriptor = (String) slot;
			}
			if (!generalized.contains(descriptor)) {
				generalized.add(descriptor);
			}
		}
		for (Iterator<String> it = generalized.iterator(); it.hasNext();) {
			String descriptor = it.next();
			if (isCoveredByAny(descriptor, wildcardsOf(generalized, descriptor))) {
				it.remove();
			}
		}
		return generalized;
	}

	/** @return true if every term of the type generalized to core is core */
	private static boolean allTermsAre(List<String> terms, String core, Map<String, String> cores, String type) {
		for (String term : terms) {
			if (core.equals(cores.get(type + "\t" + term)) && !term.equals(core)) {
				return false;
			}
		}
		return true;
	}

	/** @return the descriptors but descriptor itself */
	private static List<String> wildcardsOf(List<String> descriptors, String descriptor) {
		List<String> others = new ArrayList<String>(descriptors);
		others.remove(descriptor);
		return others;
	}

	/**
	 * @return each term and the word it is generalized to: of its words, the one the most terms
	 *         hold, else one that is a term, else the longest
	 */
	private static Map<String, String> cores(List<String> terms) {
		Set<String> distinct = new LinkedHashSet<String>(terms);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (String term : distinct) {
			for (String word : new HashSet<String>(java.util.Arrays.asList(words(term)))) {
				counts.put(word, counts.containsKey(word) ? counts.get(word) + 1 : 1);
			}
		}
		Map<String, String> cores = new HashMap<String, String>();
		for (String term : distinct) {
			String best = null;
			for (String word : words(term)) {
				if (best == null || rank(word, counts, distinct) > rank(best, counts, distinct)) {
					best = word;
				}
			}
			cores.put(term, best);
		}
		return cores;
	}

	private static long rank(String word, Map<String, Integer> counts, Set<String> terms) {
		return counts.get(word) * 100000L + (terms.contains(word) ? 1000 : 0) + word.length();
	}

	/** The terms of a rule made "* t *"; others are returned as they are. */
	private String generalizeConcept(DescriptorExpr expr) throws DescriptorParseException {
		if (expr.isTerm() && !expr.isWildCard()) {
			return "* " + expr + " *";
		}
		Set<String> terms = new LinkedHashSet<String>();
		for (DescriptorExpr term : expr.getTermsR(false)) {
			terms.add(term.toString());
		}
		for (String term : terms) {
			expr.replaceLeafByBranch(parse(term), parse("* " + term + " *"), false);
		}
		return expr.toString();
	}

	/**
	 * @return the (term, qualifier) of each TL of two term slots if the descriptor is such a TL
	 *         or an OR of them, a null pair for a TL of another form; none if it holds no TL
	 */
	private static List<String[]> tlPairs(DescriptorExpr expr) {
		List<String[]> pairs = new ArrayList<String[]>();
		List<String> tls = new ArrayList<String>();
		for (DescriptorExpr tl : expr.getTLsR()) {
			List<DescriptorExpr> terms = tl.getTermsR(true);
			boolean pair = tl.isTermPattern() && terms.size() == 2;
			pairs.add(pair ? new String[] { terms.get(0).toString(), terms.get(1).toString() } : null);
			tls.add(tl.toString());
		}
		return String.join(" | ", tls).equals(expr.toString()) ? pairs : Collections.<String[]> emptyList();
	}

	/**
	 * @return true if one of coverings is the descriptor, or covers it: a wildcard "* w *" covers
	 *         a term or wildcard holding the words w, "[(* w * &amp; &lt;T&gt;)]" a generalized TL of
	 *         type T whose term holds them
	 */
	private static boolean isCoveredByAny(String descriptor, List<String> coverings) {
		Matcher tl = TL_GENERALIZED.matcher(descriptor);
		boolean isTL = tl.matches();
		Matcher concept = CONCEPT_WILDCARD.matcher(descriptor);
		String core = isTL ? tl.group(2) : concept.matches() ? concept.group(1) : descriptor;
		for (String covering : coverings) {
			Matcher coveringTL = TL_GENERALIZED.matcher(covering);
			Matcher coveringConcept = CONCEPT_WILDCARD.matcher(covering);
			if (covering.equals(descriptor)) {
				return true;
			}
			if (isTL && coveringTL.matches() && coveringTL.group(1) != null && coveringTL.group(4).equals(tl.group(4)) && holdsWords(core, coveringTL.group(2))) {
				return true;
			}
			if (!isTL && TERM.matcher(core).matches() && coveringConcept.matches() && holdsWords(core, coveringConcept.group(1))) {
				return true;
			}
		}
		return false;
	}

	private String typeOf(String term) throws StorageException {
		String text = unescape(term);
		if (!typeCache.containsKey(text)) {
			typeCache.put(text, context.getExtractionReader().getLeadTermType(text));
		}
		return typeCache.get(text);
	}

	private DescriptorExpr parse(String descriptor) throws DescriptorParseException {
		return context.getDescriptorParser().parse(descriptor);
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}
}
