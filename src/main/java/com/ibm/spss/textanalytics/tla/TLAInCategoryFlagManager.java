package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.CATEGORY_INDEX;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.category.TLRuleMatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * Flags text link patterns found in the categories of a repository. In term mode a term pattern
 * is a descriptor when a category lists it (e.g. [case+closed]) and is in a rule when a TL rule of
 * a category matches it with its slot types (e.g. [* &amp; &lt;Positive&gt;]); in type mode the
 * same holds for a type pattern (e.g. [&lt;Unknown&gt;+&lt;Negative&gt;]). Without a category
 * index nothing is flagged.
 */
public class TLAInCategoryFlagManager {
	private static final Logger logger = Logger.getLogger(TLAInCategoryFlagManager.class);

	private final String storagePath;
	private final boolean isTermPatternIndex;
	private final Set<String> literals = new HashSet<String>();
	private final Map<String, String> termToType = new HashMap<String, String>();
	private final TLRuleMatcher tlRuleMatcher = new TLRuleMatcher(new TLRuleMatcher.MapTypeProvider(termToType));
	private int nbRules = 0;

	/**
	 * @param isTermPatternIndex true to flag term patterns, false for type patterns
	 */
	public TLAInCategoryFlagManager(String storagePath, boolean isTermPatternIndex) {
		this.storagePath = storagePath;
		this.isTermPatternIndex = isTermPatternIndex;
	}

	/**
	 * Reads the TL descriptors of the live categories: the patterns of the mode's kind become
	 * literals in index form ("sound quality_+_good", "Unknown_+_Negative"), the other TLs rules.
	 */
	public void prepareCategoryRuleMatcher() throws StorageException {
		if (!StorageManagerLucene.indexExists(storagePath, CATEGORY_INDEX.DIR_NAME)) {
			return;
		}
		DescriptorParser parser = new DescriptorParser();
		try {
			DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(storagePath, CATEGORY_INDEX.DIR_NAME)));
			try {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (liveDocs != null && !liveDocs.get(i)) {
					continue;
				}
				String descriptors = reader.document(i).get(CATEGORY_INDEX.CATEGORY_DESCRIPTION);
				for (String descriptor : splitDescriptors(descriptors == null ? "" : descriptors)) {
					try {
						DescriptorExpr expr = parser.parse(descriptor);
						if (!expr.isTL()) {
							continue;
						}
						boolean isTypePattern = !expr.isTermPattern() && !expr.isCategoryRule();
						if (isTermPatternIndex ? expr.isTermPattern() : isTypePattern) {
							literals.add(DescriptorExpr.normalFormTermPatternToLuceneForm(descriptor).replace("\\", "").replace("<", "").replace(">", ""));
						} else if (isTermPatternIndex || !expr.isTermPattern()) {
							tlRuleMatcher.addRule(descriptor);
							nbRules++;
						}
					} catch (DescriptorParseException e) {
						logger.warn("descriptor ignored: " + descriptor);
					}
				}
			}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Sets both flags of each pattern.
	 */
	public void addCategoryFlagsToTLAINfo(List<TLAInfo> tlaInfos) throws StorageException {
		for (TLAInfo tlaInfo : tlaInfos) {
			addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
		}
	}

	/**
	 * Sets both flags of the pattern, to true or false.
	 */
	public void addCategoryFlagsToTLAInfo_usingRuleMatcher(TLAInfo tlaInfo) throws StorageException {
		String pattern = isTermPatternIndex ? tlaInfo.getTermPattern() : tlaInfo.getTypePattern();
		tlaInfo.setDescriptor(pattern != null && literals.contains(pattern));
		tlaInfo.setInCategoryRule(pattern != null && matchesRule(pattern, tlaInfo.getTypes()));
	}

	/**
	 * @return true if each term pattern is a descriptor or matches a rule, its slots having the
	 *         given types
	 */
	public boolean matchesAllTermPatterns(Set<String> termPatterns, List<String> types) throws StorageException {
		for (String termPattern : termPatterns) {
			if (!literals.contains(termPattern) && !matchesRule(termPattern, types)) {
				return false;
			}
		}
		return true;
	}

	// A term pattern "a_+_b" is matched as [a+b] with the types of its slots, a type pattern
	// "A_+_B" as [<A>+<B>].
	private boolean matchesRule(String pattern, List<String> types) throws StorageException {
		if (nbRules == 0) {
			return false;
		}
		String[] slots = pattern.split("_\\+_");
		String normalForm;
		if (isTermPatternIndex) {
			termToType.clear();
			for (int i = 0; i < slots.length && i < types.size(); i++) {
				termToType.put(slots[i], types.get(i));
			}
			normalForm = DescriptorExpr.luceneTermPatternToNormalForm(pattern);
		} else {
			StringBuilder sb = new StringBuilder("[");
			for (String type : slots) {
				sb.append((sb.length() > 1) ? "+<" : "<").append(type).append('>');
			}
			normalForm = sb.append((slots.length == 1) ? "+.]" : "]").toString();
		}
		try {
			return tlRuleMatcher.match(normalForm);
		} catch (DescriptorParseException e) {
			throw new StorageException(e);
		}
	}

	// The stored descriptors are joined by StringUtil.joinWithEscape with the separator of
	// CategoryWriterLucene.
	private static List<String> splitDescriptors(String joined) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < joined.length(); i++) {
			char c = joined.charAt(i);
			if (c == '\\' && i + 1 < joined.length()) {
				value.append(joined.charAt(++i));
			} else if (c == ',') {
				values.add(value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		values.add(value.toString());
		values.remove("");
		return values;
	}
}
